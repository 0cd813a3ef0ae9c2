/*
 * Shows the user's dynamic feed in a pull-to-refresh XListView and pages through it. Cached items
 * appear at construction. A refresh asks TApi for mDynamicUrl, and the reply arrives through
 * mImMsgDispatch as OBTAIN_DYNAMIC, which replaces the cache and list and keeps the "next" link.
 * Load-more fetches that link with mAq and feeds the reply into the same dispatcher as
 * OBTAIN_DYNAMIC_NEXT, which appends to mJSONArray. When scrolling stops, each newly visible
 * non-cache row is signalled once.
 */
package com.melnoro.taojie.me;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Toast;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.melnoro.taojie.R;
import com.melnoro.taojie.api.TApi;
import com.melnoro.taojie.data.MeDynamicAdapter;
import com.melnoro.taojie.database.AppCacheData;
import com.melnoro.taojie.framework.BaseView;
import com.melnoro.taojie.framework.ImMsgDispatch;
import com.melnoro.taojie.framework.MsgDef;
import com.melnoro.taojie.framework.UICore;
import com.melnoro.taojie.utils.JSONUtil;
import com.melnoro.taojie.views.XListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeDynamicView extends BaseView implements XListView.IXListViewListener,
		AbsListView.OnScrollListener {

	private XListView mMeDynamicXListView;
	private MeDynamicAdapter mMeDynamicAdapter;
	/**
	 * Holds the items from the last refresh plus every page appended after it; this whole array is
	 * what the adapter shows after a load-more.
	 */
	private JSONArray mJSONArray;
	/**
	 * Href of the "next" link from the most recent page; onLoadMore passes it to ajaxNext.
	 */
	private String mNextUrl;
	public String mDynamicUrl;
	private boolean isOnMeWindow = true;
	private static final int CACHE_TYPE = 3;
	private MeWindow mMeWindow;
	
	private ImMsgDispatch mImMsgDispatch = new ImMsgDispatch() {

		@Override
		public Bundle handleImMsg(Message msg) {
			switch (msg.what) {
			case MsgDef.OBTAIN_DYNAMIC:
				JSONObject messageObj = (JSONObject) msg.obj;

				// A null reply leaves the list, the cache and mNextUrl unchanged.
				if (messageObj != null) {
					JSONArray messageArray = JSONUtil
							.getJsonArrays(messageObj,	"items");
					// The first page is cached under DYNAMIC so setupViews can show it at once the
					// next time the view is built.
					UICore.getInstance().updateCacheByKeyTypes(AppCacheData.DYNAMIC, messageArray);
					mJSONArray = messageArray;
					JSONArray linksArray = JSONUtil.getJsonArrays(messageObj,	"links");
					mNextUrl = JSONUtil.getHrefByRel(linksArray, "next");
					
					mMeDynamicAdapter.setData(messageArray);
					mMeDynamicXListView.stopRefresh();
				}
				break;
			case MsgDef.OBTAIN_DYNAMIC_NEXT:
				JSONObject object = (JSONObject) msg.obj;
				if (object == null) {
					mMeDynamicXListView.stopLoadMore();
					break;
				}
				JSONArray jsonArray = JSONUtil.getJsonArrays(object,
						"items");
				// Guards a missing "items" array; the items are appended in server order.
				for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
					try {
						// JSONArray.put returns the same array, so the append happens in place.
						mJSONArray = mJSONArray.put(jsonArray.get(i));
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
				JSONArray jsonArray2 = JSONUtil.getJsonArrays(object,
						"links");
				mNextUrl = JSONUtil.getHrefByRel(jsonArray2,
						"next");
				mMeDynamicAdapter.setData(mJSONArray);
				mMeDynamicXListView.stopLoadMore(jsonArray);
				break;
				
			case MsgDef.ACCUSATION_SUCCESS:		//举报成功
				Toast.makeText(mContext, "举报成功", 2000).show();
				break;
			case MsgDef.STORE_DELETE_SUCCESS:
				onRefresh();
				break;
				
			case MsgDef.STORE_EDIT_SUCCESS:
				// Only an edit reported with arg1 == 1 reloads the list.
				if (msg.arg1 == 1) {
					onRefresh();
				}
				break;
			
			case MsgDef.OBTAIN_FIRST_LINKS:
				if (mMeWindow != null) {
				}
				break;
			}
			return null;
		}
	};

	public MeDynamicView(Context context) {
		super(context);
		setupViews();
	}

	public MeDynamicView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupViews();
	}

	private void setupViews() {
		setContentView(R.layout.me_dynamic_view);
		mMeDynamicAdapter = new MeDynamicAdapter(mContext);
		mMeDynamicXListView = (XListView) findViewById(R.id.me_dynamic_xlistView);
		mMeDynamicXListView.setAdapter(mMeDynamicAdapter);
		
		// Cached items are shown before any network reply; without a cache the list starts empty.
		JSONArray mMeDynamicCacheArray = UICore.getInstance().getCachesByKeyType(AppCacheData.DYNAMIC);
		if (mMeDynamicCacheArray != null) {
			mMeDynamicAdapter.setData(mMeDynamicCacheArray);
		}
		
		observe(mImMsgDispatch);
		mMeDynamicXListView.setPullLoadEnable(true);
		mMeDynamicXListView.setXListViewListener(this);
		mMeDynamicXListView.setOnScrollListener(this);
	}

	public void setContainer(MeWindow meWindow) {
		mMeWindow = meWindow;
	}

	/**
	 * Bypasses TApi and fetches the page directly. The callback routes the result, possibly null,
	 * through handleMessage, so the result is handled exactly like a dispatched
	 * OBTAIN_DYNAMIC_NEXT message.
	 */
	public void ajaxNext(String nextUrl, double lat, double lon) {
		Log.d("TApi",
				"Http获取Dynamic next...");
		mAq.ajax(nextUrl, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject object, AjaxStatus status) {
				MeDynamicView.this.handleMessage(MsgDef.OBTAIN_DYNAMIC_NEXT, object);
				super.callback(url, object, status);
			}
		});
	}
	
	/**
	 * Builds a Message and calls the dispatcher directly, with no message queue in between.
	 */
	private void handleMessage(int what, Object object){
		Message msg = new Message();
		msg.what = what;
		msg.obj = object;
		mImMsgDispatch.handleImMsg(msg);
		
	}

	/**
	 * The url is stored so later pull-to-refresh calls reload the same feed.
	 */
	public void ajax(String url) {
		mDynamicUrl = url;
		TApi.getInstance().getDynamic(mDynamicUrl);
	}

	@Override
	public void onRefresh() {
		if(mDynamicUrl == null){
			if(isOnMeWindow){
			}
		}
		TApi.getInstance().getDynamic(mDynamicUrl);
	}

	@Override
	public void onLoadMore() {
		ajaxNext(mNextUrl, 12.0, 12.0);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Any scroll callback marks the adapter as scrolling; only the idle state clears it.
		mMeDynamicAdapter.setScrolling(true);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			mMeDynamicAdapter.setScrolling(false);
			int count = view.getChildCount();
			for (int i = 0; i < count; i++) {
				View viewItem = view.getChildAt(i);
				// The "tag" mark records that a row has already been signalled, so each row view
				// gets the message only once while its tag stays set.
				if (viewItem instanceof MeDynamicItemView && viewItem.getTag() == null && ((MeDynamicItemView) viewItem).getItemType() != CACHE_TYPE) {
					((MeDynamicItemView) viewItem).mMeStoreDetailView.mHandler.sendEmptyMessage(47632);
					viewItem.setTag("tag");
				}
			}
		}
	}

	public void setAjaxUrl(String url) {
		mDynamicUrl = url;
	}

	public void setIsOnMeWindow(boolean isOnMeWindow) {
		this.isOnMeWindow = isOnMeWindow;
	}

	public boolean isOnMeWindow() {
		return isOnMeWindow;
	}

	public void resetListView() {
		// Only the adapter is cleared; mJSONArray and mNextUrl keep their values until the next
		// refresh.
		mMeDynamicAdapter.setData(null);
		mMeDynamicAdapter.notifyDataSetChanged();
	}
	
	public MeDynamicAdapter getmMeDynamicAdapter(){
		return mMeDynamicAdapter;
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		// On gaining focus, the adapter's scrolling flag is cleared and locked for 100 ms, then
		// unlocked by the posted runnable.
		if(hasWindowFocus){
			mMeDynamicAdapter.setScrolling(false);
			mMeDynamicAdapter.lockScrolling(true);
			postDelayed(new Runnable() {
				
				@Override
				public void run() {
					mMeDynamicAdapter.lockScrolling(false);
					
				}
			}, 100);
		}
		super.onWindowFocusChanged(hasWindowFocus);
	}
}
