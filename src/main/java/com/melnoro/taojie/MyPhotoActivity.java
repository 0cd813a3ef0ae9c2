/*
 * Shows a user's timeline in a paged list with pinned headers, plus a cover with the user's name,
 * number, counts and follow controls. The timeline URL comes either from the user's own "timeline"
 * link when the intent carries show2 equal to SHOW_FLAG, or from a "timeline" extra when the
 * screen is opened for another user. Results come back as messages to mImMsgDispatch: the first
 * page fills the list and triggers a second request for the user's extended profile, and
 * showExtinfo stores the follow, fan, favour and follow-action links and counts that later clicks
 * use. Follow and cancel-follow results update the buttons and the fan count locally.
 */
package com.melnoro.taojie;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.melnoro.taojie.api.TApi;
import com.melnoro.taojie.data.MyPhotoAdapter;
import com.melnoro.taojie.framework.BaseActivity;
import com.melnoro.taojie.framework.ImMsgDispatch;
import com.melnoro.taojie.framework.MsgDef;
import com.melnoro.taojie.framework.TApplication;
import com.melnoro.taojie.framework.UICore;
import com.melnoro.taojie.utils.JSONUtil;
import com.melnoro.taojie.views.CoverView;
import com.melnoro.taojie.views.PinnedHeaderListView;
import com.melnoro.taojie.views.XListView;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyPhotoActivity extends BaseActivity implements
		XListView.IXListViewListener,View.OnClickListener {

	private MyPhotoAdapter mStoreInfoAdapter;
	private PinnedHeaderListView mXListView;
	private String mUrl;
	private String mNextUrl;
	private String mUserUrl;
	private CoverView mCoverView;
	private JSONArray mInfoJSONArray;
	private TextView photoInfoDataView;
	private String mFollowUrl;
	private String mFanUrl;
	private String mFavorUrl;
	private String mFollowsUrl;
	private int follows;//关注
	private int followers;//粉丝
	private int favors;//喜好
	/**
	 * True when the shown timeline belongs to the signed-in user; setupViews reads it to decide
	 * whether the cover becomes a list header.
	 */
	private boolean isSelf = false;
	/**
	 * Compared with the "show2" int extra to select the own-timeline path.
	 */
	private final static int SHOW_FLAG = 4097;
	/**
	 * Current follow state from the extended info, flipped by the follow result messages and
	 * passed to every follow call.
	 */
	private boolean mFollowing;

	/** 是否从陌生人过来的 */
	protected boolean isFromDetail = false;
	private String user_no;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent i = getIntent();
		Bundle bundle = i.getExtras();
		// In the own-timeline case isSelf is set before setupViews, so the cover is not added as a
		// header and the adapter is built with isSelf true.
		if (bundle!=null && SHOW_FLAG == bundle.getInt("show2")) {
			isSelf = true;
			String linkStr = UICore.getInstance().getUserInfo().getLinks();
			mUrl = JSONUtil.getHrefByRel(JSONUtil.createJSONOArray(linkStr),"timeline");
			TApi.getInstance().getStoreInfo(mUrl);
		}
		setupViews();
		// 陌生人过来url处理
		String timeline = i.getStringExtra("timeline");
		if (timeline != null) {
			mUrl = timeline;
			String nick = i.getStringExtra("nick");
			String iconUrl = i.getStringExtra("iconUrl");
			user_no = i.getStringExtra("user_no");
			
			mCoverView.setName(nick, "C");
			mCoverView.setNum("街猫号 : "+user_no);
			mCoverView.ajaxIcon(iconUrl);
			TApi.getInstance().getStoreInfo(mUrl);
			isFromDetail = true;
			isSelf = UICore.getInstance().isSelf2(this, user_no);
			if (isSelf) {
				mToptitleView.setTopTitle("我");
				// The top follow button is hidden when the number belongs to the signed-in user,
				// and shown otherwise.
				mToptitleView.mFollowTextView.setVisibility(View.GONE);
			} else {
				mToptitleView.setTopTitle(nick);
				mToptitleView.mFollowTextView.setVisibility(View.VISIBLE);
			}
		}

	}

	private void setupViews() {
		setBodyContentView(R.layout.store_info_activity, true);
		mToptitleView.mFollowTextView.setOnClickListener(this);
		mToptitleView.mCancleFollowTextView.setOnClickListener(this);
		mCoverView = new CoverView(this);
		mCoverView.setIconMarkInVisible();
		mCoverView.mFocusView.setOnClickListener(this);
		mCoverView.mFansView.setOnClickListener(this);
		mCoverView.mFavoriteView.setOnClickListener(this);
		mXListView = (PinnedHeaderListView) findViewById(R.id.store_info_act_XListView);
		mStoreInfoAdapter = new MyPhotoAdapter(this, isSelf);
		
		//不是显示自己的时候 头部显示封面
		if (!isSelf) {
			mXListView.addHeaderView(mCoverView);
		}
		mXListView.setAdapter(mStoreInfoAdapter);
		mXListView.setXListViewListener(this);
		mXListView.setPullLoadEnable(true);
		// Pull-to-refresh is off here; onRefresh is still called after a successful delete.
		mXListView.setPullRefreshEnable(false);
		mXListView.setOnScrollListener(mStoreInfoAdapter);
		mXListView.setPinnedHeaderView(getLayoutInflater().inflate(
				R.layout.pinned_section,
				mXListView, false));
	}

	private ImMsgDispatch mImMsgDispatch = new ImMsgDispatch() {

		@Override
		public Bundle handleImMsg(Message msg) {
			switch (msg.what) {
			case MsgDef.OBTAIN_STORE_INFO_NEXT:
				// 更多
				JSONObject nextObj = (JSONObject) msg.obj;
				// A next page is given to the adapter through setData, and stopLoadMore receives
				// the same array.
				mInfoJSONArray = JSONUtil.getJsonArrays(nextObj, "items");
				mStoreInfoAdapter.setData(mInfoJSONArray);
				mXListView.stopLoadMore(mInfoJSONArray);
				JSONArray nextLinksArray = JSONUtil.getJsonArrays(nextObj,
						"links");
				mNextUrl = JSONUtil.getHrefByRel(nextLinksArray, "next");
				break;
			case MsgDef.REFRESH_STORE_INFO:
				JSONObject refreshObj = (JSONObject) msg.obj;
				mInfoJSONArray = JSONUtil.getJsonArrays(refreshObj, "items");
				// A refresh is applied only when the response has an "items" array; otherwise the
				// list, the refresh indicator and mNextUrl are left as they were.
				if (mInfoJSONArray != null) {
					mStoreInfoAdapter.RefreshData(mInfoJSONArray);
					mXListView.stopRefresh();
					final JSONArray refreshLinksArray = JSONUtil
							.getJsonArrays(refreshObj, "links");
					mNextUrl = JSONUtil.getHrefByRel(refreshLinksArray, "next");
				}
				break;
			case MsgDef.OBTAIN_STORE_INFO:
				JSONObject storeObj = (JSONObject) msg.obj;
				mInfoJSONArray = JSONUtil.getJsonArrays(storeObj, "items");
				loadStoreData(storeObj);
				// A missing or empty first page hides the footer, so load-more is not offered.
				if(mInfoJSONArray==null||mInfoJSONArray.length()<=0){
					mXListView.hideFooter();
				}
				mStoreInfoAdapter.setData(mInfoJSONArray);
				JSONArray storeLinksArray = JSONUtil.getJsonArrays(storeObj, "links");
				mNextUrl = JSONUtil.getHrefByRel(storeLinksArray, "next");
				// The "user" link drives the follow-up profile request that fills the cover counts
				// and the follow links.
				mUserUrl = JSONUtil.getHrefByRel(storeLinksArray, "user");
				ajaxExtinfo(mUserUrl);
				break;
			case MsgDef.FOLLOW_SUCCESS:
				//关注
				mToptitleView.mFollowTextView.setVisibility(View.GONE);
				mToptitleView.mCancleFollowTextView.setVisibility(View.VISIBLE);
				mFollowing = true;
				// The fan count shown is adjusted locally rather than reloaded: 10 followers
				// become 11 here, and a cancel turns them back into 10.
				followers++;
				mCoverView.setFansNum(followers);
				UICore.getInstance().makeToast(MyPhotoActivity.this, "关注成功!");
				break;
			case MsgDef.CANCEL_FOLLOW_SUCCESS:
				//取消关注
				mToptitleView.mFollowTextView.setVisibility(View.VISIBLE);
				mToptitleView.mCancleFollowTextView.setVisibility(View.GONE);
				mFollowing = false;
				followers--;
				mCoverView.setFansNum(followers);
				UICore.getInstance().makeToast(MyPhotoActivity.this, "取消关注成功!");
				break;
			case MsgDef.STORE_DELETE_SUCCESS:
				onRefresh();
				break;
			default:
				break;
			}
			return null;
		}
	};

	/**
	 * Empty and not marked as an override; list scroll events go to the adapter, which setupViews
	 * registers as the scroll listener.
	 */
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onRefresh() {
		TApi.getInstance().getStoreInfo(mUrl, MsgDef.REFRESH_STORE_INFO);
	}

	@Override
	public void onLoadMore() {
		TApi.getInstance().getStoreInfo(mNextUrl, MsgDef.OBTAIN_STORE_INFO_NEXT);
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.focus:
			gotoFollowOrFanActivity(FollowOrFanActivity.FROM_FOLLOW,mFollowUrl);
			break;
		case R.id.fans:
			gotoFollowOrFanActivity(FollowOrFanActivity.FROM_FANS,mFanUrl);
			break;
		case R.id.favorite:
			Intent favorIntent = new Intent();
			favorIntent.setClass(this, FavorActivity.class);
			favorIntent.putExtra("favorurl", mFavorUrl);
			startActivity(favorIntent);
			break;
		// Follow needs a login, is refused for one's own number, and is skipped until showExtinfo
		// has supplied the follow link.
		case R.id.top_follow:
			//关注
			if(UICore.getInstance().isLogin(this)){
				if (UICore.getInstance().isSelf2(this, user_no)){
					UICore.getInstance().makeToast(this, "亲,不能自己关注自己哦~");
					break;
				}
				if(mFollowsUrl==null)break;
				TApi.getInstance().follow(mFollowsUrl,mFollowing);
			}
			break;
		case R.id.top_cancel_follow:
			//取消关注
			if(mFollowsUrl==null)break;
			// Both follow buttons make the same call with the current mFollowing value; only the
			// result messages change the state and the buttons.
			TApi.getInstance().follow(mFollowsUrl,mFollowing);
			break;
		default:
			break;
		}
	}

	private void gotoFollowOrFanActivity(int type,String url) {
		Intent intent = new Intent();
		intent.setClass(this, FollowOrFanActivity.class);
		intent.putExtra("url", url);
		intent.putExtra("type", type);
		startActivity(intent);
	}

	/***
	 * 加载扩展信息
	 * 
	 * @param userUrl
	 */
	private void ajaxExtinfo(String userUrl) {
		// The request is sent with the stored token as a cookie, and showExtinfo runs only when a
		// JSON object comes back.
		aq.ajax(mUserUrl, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject object, AjaxStatus status) {
				if (object!=null) {
					showExtinfo(object);
					super.callback(url, object, status);
				}
			}

		}.cookie("token", UICore.getInstance().getToken()));
	}
	
	/***
	 * 显示扩展信息
	 * @param object
	 */
	private void showExtinfo(JSONObject object) {
		String background = JSONUtil.getString(object, "background");
		JSONArray links = JSONUtil.getJsonArrays(object, "links");

		// These links come from the extended info, so the follow, fan and favour taps open their
		// screens with null URLs until it arrives.
		mFollowUrl = JSONUtil.getHrefByRel(links, "follows");
		mFanUrl = JSONUtil.getHrefByRel(links, "followers");
		mFavorUrl = JSONUtil.getHrefByRel(links, "favors");
		mFollowsUrl = JSONUtil.getHrefByRel(links, "follow");
		
		JSONObject extObj = JSONUtil.getJsonObject(object, "ext_info");
		follows = JSONUtil.getInt(extObj, "follows");
		followers = JSONUtil.getInt(extObj, "followers");
		favors = JSONUtil.getInt(extObj, "favors");
		mFollowing = JSONUtil.getBoolean(extObj, "following");
		
		String intro = JSONUtil.getString(object, "intro");
		String name = JSONUtil.getString(object, "nick");
		String type = JSONUtil.getString(object, "type");
		JSONObject storeObj = JSONUtil.getJsonObject(object, "store");
		/**
		 * 加载封面
		 */
		mToptitleView.setTopTitle(name);
		mCoverView.setName(name, type);
		mCoverView.ajaxCover(background);
		mCoverView.setFousNum(follows);
		mCoverView.setFansNum(followers);
		mCoverView.setFavorNum(favors);
		mCoverView.setIntro(intro);
		mCoverView.setStore(storeObj);
		
		// Only the following case changes the buttons here; when the user is not followed, the
		// current visibility is left as it is.
		if (mFollowing) {
			mToptitleView.mFollowTextView.setVisibility(View.GONE);
			mToptitleView.mCancleFollowTextView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onResume() {
		// The dispatcher is attached in onResume and detached in onStop, so messages that arrive
		// while the screen is stopped are not handled.
		TApplication.getInstance().getUIMsgHandler()
				.registerObserver(mImMsgDispatch);
		super.onResume();
	}

	@Override
	protected void onStop() {
		TApplication.getInstance().getUIMsgHandler()
				.unRegisterObserver(mImMsgDispatch);
		super.onStop();
	}

	private void loadStoreData(JSONObject obj) {
		String type = JSONUtil.getString(obj, "type");
		// This local user_no comes from the response and only sets the cover number; the field
		// read from the intent is unchanged.
		String user_no = JSONUtil.getString(obj, "user_no");
		mCoverView.setNum("街猫号 : " + user_no);
		// Any type other than "B" on someone else's timeline gets the generic personal-details
		// title.
		if (!type.equals("B") && !isSelf) {
			mToptitleView.setTopTitle("个人详情");
		}
	}

}
