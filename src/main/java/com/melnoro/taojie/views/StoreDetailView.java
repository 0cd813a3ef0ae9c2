/*
 * Shows a store's detail page as one list: a store header view, a comment title header, then
 * comments loaded page by page. ajax(href) fetches the store JSON with a token cookie and an
 * X-Screen header. A non-null reply goes to setData, which fills the header, reads the "comment"
 * link and loads the first comment page; that page replaces the adapter data and stores the "next"
 * link in mNextUrl. Pull-up loading calls onLoadMore, which fetches mNextUrl and appends the
 * result, while scrolling shows or hides a pinned comment title.
 */
package com.melnoro.taojie.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.melnoro.taojie.R;
import com.melnoro.taojie.data.CommentAdapter;
import com.melnoro.taojie.framework.BaseView;
import com.melnoro.taojie.framework.UICore;
import com.melnoro.taojie.utils.DensityUtil;
import com.melnoro.taojie.utils.JSONUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoreDetailView extends BaseView implements XListView.IXListViewListener,
		AbsListView.OnScrollListener {

	private static final String TAG = "StoreDetailView";
	private StoreDetailHeaderView mStoreDetailHeaderView;
	private XListView mCommentListView;
	private CommentAdapter mCommentAdapter;
	/**
	 * links and commentHref come from the store JSON in setData; commentArrays holds every comment
	 * loaded so far, replaced by ajaxComment and grown by ajaxNextComment.
	 */
	private JSONArray links, commentArrays;
	private String commentHref;
	private String mNextUrl;
	/**
	 * Only the empty-page branch of ajaxNextComment sets this to false, and nothing here sets it
	 * back, so later load-more requests just show the no-more footer.
	 */
	private boolean hasMore = true;

	public StoreDetailView(Context context) {
		super(context);
		setupViews();
	}

	public StoreDetailView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupViews();
	}

	private void setupViews() {
		setContentView(R.layout.store_de_view);
		mStoreDetailHeaderView = new StoreDetailHeaderView(mContext);
		mStoreDetailHeaderView.setOnClickListener(null);

		mCommentListView = (XListView) mView
				.findViewById(R.id.store_detailview_listView);

		// Both headers are added before setAdapter; onScroll's threshold of 2 matches these two
		// headers.
		mCommentListView.addHeaderView(mStoreDetailHeaderView);
		mCommentListView.addHeaderView(new CommentPinnedView(mContext));

		mCommentListView.setPullLoadEnable(true);
		// Only pull-up paging is on, and onRefresh below is empty.
		mCommentListView.setPullRefreshEnable(false);
		mCommentListView.setXListViewListener(this);

		mCommentAdapter = new CommentAdapter(mContext);
		mCommentListView.setAdapter(mCommentAdapter);
		mCommentListView.setOnScrollListener(this);

	}

	public void ajax(String href) {
		AjaxCallback<JSONObject> callback = new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject object, AjaxStatus status) {
				// A null reply leaves the page unchanged: no header data, no comment request, and
				// the parent callback is not called.
				if(object!=null){
				setData(object);
				super.callback(url, object, status);
				}
			}
		}
		.cookie("token", UICore.getInstance().getToken())
		.header("X-Screen", DensityUtil.getX_Screen());
		
		mAq.ajax(href,
				JSONObject.class, callback);
	}

	private void ajaxComment(final String commentHref) {
		mAq.ajax(commentHref, JSONObject.class,
				new AjaxCallback<JSONObject>() {
					@Override
					public void callback(String url, JSONObject object,
							AjaxStatus status) {
						if (object != null) {

							JSONArray links = JSONUtil.getJsonArrays(object,
									"links");
							Log.i(TAG, links.toString());
							// Each first-page load resets the paging cursor to that page's "next"
							// link.
							mNextUrl = JSONUtil.getHrefByRel(links, "next");
							Log.i(TAG, "nexturl--->" + mNextUrl);
							commentArrays = JSONUtil.getJsonArrays(object,
									"comments");
							// Replaces rather than appends, so loadComment starts the list over
							// from the first page.
							mCommentAdapter.setData(commentArrays, commentHref);
							super.callback(url, object, status);
						}
					}
				});

	}

	private void ajaxNextComment(final String nextCommentHref) {
		mAq.ajax(nextCommentHref, JSONObject.class,
				new AjaxCallback<JSONObject>() {
					@Override
					public void callback(String url, JSONObject object,
							AjaxStatus status) {
						if (object != null) {

							JSONArray array = JSONUtil.getJsonArrays(object,
									"comments");
							// A missing or empty "comments" array is treated as the end of the
							// list.
							if (array != null && array.length() > 0) {
								JSONArray links = JSONUtil.getJsonArrays(
										object, "links");
								Log.i(TAG, links.toString());
								mNextUrl = JSONUtil.getHrefByRel(links, "next");
								commentArrays = JSONUtil.append(commentArrays,
										array);
								// The adapter is always given the first-page comment link, not the
								// page URL just fetched.
								mCommentAdapter.setData(commentArrays,
										commentHref);
								mCommentListView.stopLoadMore();
								super.callback(url, object, status);
							} else {
								// Sets hasMore first so the onLoadMore call below takes its else
								// branch, ends the loading state and marks the footer as having no
								// more items.
								hasMore = false;
								onLoadMore();
							}
						}
					}
				});

	}

	public void setData(JSONObject obj) {

		links = JSONUtil.getJsonArrays(obj, "links");
		commentHref = JSONUtil.getHrefByRel(links, "comment");

		mStoreDetailHeaderView.setData(obj);
		ajaxComment(commentHref);

	}

	public void recycle() {
		mStoreDetailHeaderView.recycle();
	}

	/**
	 * Reads the link from the header view, not this class's commentHref field.
	 */
	public String getCommentHref() {
		return mStoreDetailHeaderView.getCommentHref();
	}

	public void loadComment() {
		ajaxComment(commentHref);
	}

	public void addCommentCnt() {
		mStoreDetailHeaderView.addCommentCnt();
	}

	public boolean isRecycle() {
		return mStoreDetailHeaderView.isRecycle;
	}

	public void reload() {
		mStoreDetailHeaderView.reload();
	}

	public void pinnedTittle(boolean visiable) {
		// Only writes visibility when it differs from the current state, so repeated scroll
		// callbacks cost little.
		View v = findViewById(R.id.comment_pinned_view);
		if (visiable) {
			if (v.getVisibility() != View.VISIBLE)
				v.setVisibility(View.VISIBLE);
		} else {
			if (v.getVisibility() != View.GONE)
				v.setVisibility(View.GONE);
		}
	}

	/**
	 * callback when ListView is scrolling
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		// For example, firstVisibleItem 1 hides the pinned title and 2 shows it.
		if (firstVisibleItem >= 2) {
			pinnedTittle(true);
		} else {
			pinnedTittle(false);
		}

	}

	/**
	 * callback when ListView 's scroll state has changed
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onRefresh() {

	}

	@Override
	public void onLoadMore() {
		if (hasMore) {
			ajaxNextComment(mNextUrl);
		} else {
			mCommentListView.stopLoadMore();
			XListViewFooter footerView = mCommentListView.getFooterView();
			footerView.setState(XListViewFooter.STATE_NOMORE);
		}
	}

}
