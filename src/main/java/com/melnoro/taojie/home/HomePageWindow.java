/*
 * Drives the home feed: it fetches a paged dashboard of events as JSON over HTTP with a token
 * cookie, fills a HomePageAdapter with the results, and handles pull-to-refresh and load-more from
 * an XListView. Three fields carry the paging state: the accumulated events, the next-page link
 * and a hasMore flag. onRefresh resets them and reloads the dashboard, and onLoadMore follows the
 * next link until an empty page ends paging. Scroll callbacks pause image loading and resume it
 * for visible rows, app messages trigger refreshes or redraws, and item clicks route to other
 * screens by each row's rel value.
 */
package com.melnoro.taojie.home;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.melnoro.taojie.R;
import com.melnoro.taojie.data.HomePageAdapter;
import com.melnoro.taojie.framework.BaseView;
import com.melnoro.taojie.framework.ImMsgDispatch;
import com.melnoro.taojie.framework.MsgDef;
import com.melnoro.taojie.framework.TApplication;
import com.melnoro.taojie.framework.UICore;
import com.melnoro.taojie.utils.JSONUtil;
import com.melnoro.taojie.views.XListView;
import com.melnoro.taojie.views.XListViewFooter;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomePageWindow extends BaseView implements
		XListView.IXListViewListener, AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

	private XListView mHomePageXListView;
	private HomePageTitleView mHomeTittleView;
	private HomePageAdapter mHomePageAdapter;
	/**
	 * All events shown so far; ajax replaces it with the first page and ajaxNext appends later
	 * pages to it.
	 */
	private JSONArray mJsonArrays;
	/**
	 * Taken from the "next" link of the latest response; onLoadMore follows it only while hasMore
	 * is true and it is non-null.
	 */
	private String mAjaxNextUrl;
	/**
	 * Cleared when a response has no events; only onRefresh sets it back to true.
	 */
	private boolean hasMore=true;
	/**
	 * Resolved once in setupViews from the app's index links; every refresh and reload requests
	 * this address.
	 */
	private String dashboardUrl ;
	public HomePageWindow(Context context) {
		super(context);
		setupViews();
	}

	public HomePageWindow(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupViews();
	}

	private void setupViews() {
		setContentView(R.layout.home_page_view);
		mHomePageXListView = (XListView) mView
				.findViewById(R.id.homePageXListView);
		mHomeTittleView = (HomePageTitleView) mView
				.findViewById(R.id.homePageTittleView);
		mHomeTittleView.setTittleText(getContext().getString(R.string.app_name),20);

		// this is passed as the location button's listener, and onClick routes the click by view
		// id.
		mHomeTittleView.setViewOnclickListener(R.id.locaImageButton, this);
		mHomeTittleView.showLogo();
		mHomeTittleView.getLeftButton().setVisibility(View.GONE);
		mHomePageXListView.setPullLoadEnable(true);
		mHomePageAdapter = new HomePageAdapter(mContext);
		mHomePageXListView.setAdapter(mHomePageAdapter);
		mHomePageXListView.setOnItemClickListener(this);
		mHomePageXListView.setXListViewListener(this);
		mHomePageXListView.setOnScrollListener(this);
		// mImMsgDispatch is already set here, because field initializers run after super() returns
		// and before the constructor calls setupViews.
		observe(mImMsgDispatch);
		dashboardUrl = JSONUtil.getHrefByRel(TApplication.mIndexLinks, "dashboard");
		// The first load passes isFirst true; every later reload of the dashboard passes false.
		ajax(dashboardUrl, true);
	}

	private ImMsgDispatch mImMsgDispatch = new ImMsgDispatch() {
		// Login, logout, auth success and publish-store success reload the whole feed; publish
		// start, publish fail and delete-publish-cache only redraw the current rows. Every case
		// returns null.
		public Bundle handleImMsg(Message msg) {
			switch (msg.what) {
			case MsgDef.SUCCESS_LOGIN:
				onRefresh();
				break;
			case MsgDef.PUBLISH_STORE_SUCCESS:
				if(mHomePageAdapter!=null)
					onRefresh();
				break;
			case MsgDef.IMG_LOGOUT:
				onRefresh();
				break;
			case MsgDef.PUBLISH_FAIL:
				if(mHomePageAdapter!=null)
					mHomePageAdapter.notifyDataSetChanged();
				break;
			case MsgDef.DELETE_PUBLISHCACHEVIEW:
				mHomePageAdapter.notifyDataSetChanged();
				break;
			case MsgDef.AUTH_SUCCESS:
				onRefresh();
				break;
			case MsgDef.PUBLISH_STORE_START:
				mHomePageAdapter.notifyDataSetChanged();
				break;
			}
			return null;
		}
	};

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// When scrolling stops, image loading resumes: each visible HomeItemView not yet tagged
		// and not of CACHE_TYPE gets command 8210 once, and the non-null tag keeps later idle
		// states from sending it again.
		if(scrollState==SCROLL_STATE_IDLE){
			//加载全部图片
			mHomePageAdapter.setScrolling(false);
			//开始加载屏幕中可见的图片
			int count = view.getChildCount();
			for(int i =0 ;i<count;i++){
				View v = view.getChildAt(i);
				if(v instanceof HomeItemView){
					HomeItemView hiv = (HomeItemView) v;
					if(hiv.getTag()==null){
						if(hiv.getType()!=HomePageAdapter.CACHE_TYPE){
							hiv.handCommand(8210);
							hiv.setTag("tag");
						}
					}
				}
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
			//停止加载图片
			mHomePageAdapter.setScrolling(true);
	}
	
	
	public void setCity(String cityName){
		mHomeTittleView.getLeftButton().setText(cityName);
	}
	
	/**
	 * A null or empty url falls back to a fixed dashboard address. isFirst is passed through to
	 * the adapter. The request carries the current token as a cookie.
	 */
	public void ajax(String url,final boolean isFirst){
		if(url == null || url.length()<=0){
			url = "http://api.service.example/dashboard";
		}
		mAq.ajax(url, JSONObject.class,
				new AjaxCallback<JSONObject>() {

					@Override
					public void callback(String url, JSONObject object,
							AjaxStatus status) {
						if (object == null) {
							UICore.getInstance().makeToast(mContext,
									"当前网络没有连接");
							// Only the refresh indicator is stopped on failure; the paging state
							// keeps its earlier values.
							mHomePageXListView.stopRefresh();
						} else {
							// 获取解析
							JSONArray links = JSONUtil.getJsonArrays(object,
									"links");
							// The next link is stored before the empty check, so an empty first
							// page still replaces mAjaxNextUrl.
							mAjaxNextUrl = JSONUtil.getHrefByRel(links, "next");
							mJsonArrays = JSONUtil.getJsonArrays(object,
									"events");
							// An empty dashboard ends paging: the indicators stop and the footer is
							// set to state 3, without reloading the dashboard.
							if(mJsonArrays==null || mJsonArrays.length()<=0){
								hasMore = false;
								onLoad();
								mHomePageXListView.getFooterView().setState(XListViewFooter.STATE_NOMORE);
								return;
							}
							mHomePageAdapter.setData(mJsonArrays, isFirst, true);
							onLoad();
							// super.callback runs only when the response held events.
							super.callback(url, object, status);
						}
					}

				}.cookie("token", UICore.getInstance().getToken()));
	}
	
	/**
	 * Loads one further page and merges it into the list the adapter shows.
	 */
	private void ajaxNext(String url){
		mAq.ajax(url, JSONObject.class, -1,					
				new AjaxCallback<JSONObject>() {

					@Override
					public void callback(String url, JSONObject object,
							AjaxStatus status) {
						if (object == null) {							
							UICore.getInstance().makeToast(mContext, "无法获取数据");
							mHomePageXListView.stopLoadMore();
						} else {
							// 获取解析
							JSONArray links = JSONUtil.getJsonArrays(object,"links");							
							mAjaxNextUrl = JSONUtil.getHrefByRel(links, "next");
							JSONArray arrays = JSONUtil.getJsonArrays(object,"events");
							// An empty page here ends paging: with hasMore false, onLoadMore takes
							// its else branch, which reloads the dashboard and sets footer state 3.
							if(arrays==null || arrays.length()<=0){//适配没有下一页在此处
								hasMore = false;
								onLoadMore();
								return;
							}
							// The new page is added onto the accumulated array, and the full array
							// is passed back to the adapter with both flags false, then the list
							// redraws.
							JSONUtil.append(mJsonArrays, arrays);
							mHomePageAdapter.setData(mJsonArrays, false,false);
							mHomePageAdapter.notifyDataSetChanged();
							super.callback(url, object, status);
						}
					}

				}.cookie("token", UICore.getInstance().getToken()));
	}
	 

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.locaImageButton:
			UICore.getInstance().skipToTMAP(mActivity);
			break;
		default:
			break;
		}
		// super.onClick runs after the switch for every clicked view, including the location
		// button.
		super.onClick(v);
	}

	@Override
	public void onRefresh() {
		// Paging restarts from the first page: hasMore is reset, the footer returns to its reset
		// state, and the dashboard is fetched again with isFirst false.
		hasMore = true;
		mHomePageXListView.getFooterView().setState(XListViewFooter.STATE_RESET);
		ajax(dashboardUrl, false);
	}

	@Override
	public void onLoadMore() {
		// ajaxNext sends an empty page back here with hasMore false, so an empty page always ends
		// in the else branch.
		if(hasMore && mAjaxNextUrl != null){
			ajaxNext(mAjaxNextUrl);
		}
		else{
			// With no more pages or no next link, the dashboard is reloaded and the indicators are
			// stopped at once.
			ajax(dashboardUrl, false);
			onLoad();
			mHomePageXListView.getFooterView().setState(XListViewFooter.STATE_NOMORE);
		}
	}
	
	private void onLoad(){
		mHomePageXListView.stopRefresh();
		mHomePageXListView.stopLoadMore();
		// The refresh time is local wall-clock time, for example "14:05:09"; a new formatter is
		// built on each call.
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        String time = sdf.format(new  Date());
        mHomePageXListView.setRefreshTime(time);
	}

	private void loadMoreData(JSONObject obj){
	}
	
	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Only HomeItemView rows act on a click; header and footer views pass through unchanged.
		if(view instanceof HomeItemView){
			HomeItemView hiv = (HomeItemView) view;
			String href = hiv.getHref();
			String rel = hiv.getRel();
			String name = hiv.getShopName();	
			Log.v("rel", rel);
			if(rel.equals("jiemall_dynamic")){
				UICore.getInstance().saveLastTeamClickStatus(true);
			}
			
			if(rel.equals("recommended")){
				UICore.getInstance().saveLastRecommendClickStatus(true);
			}
			// The row's unread marker and message badge are cleared before navigation, so the row
			// looks read when the user comes back.
			hiv.setUnRead(-1);
			hiv.getShopView().clearMsgCount();
			skipByRel(href, rel,name);
		}
	}

	//rel链接跳转
	private void skipByRel(String href ,String rel,String name){
		// The rel value picks the target screen: "dynamic" and "jiemall_dynamic" open the same
		// screen with the same arguments, "circle_dynamic" uses the longer overload with source
		// "home", and any other rel is only logged.
		if(rel.equals("message")){
			UICore.getInstance().skipToMessage(mActivity, href, name);
		}
		else if(rel.equals("recommended")){//跳转推荐
			UICore.getInstance().skipToRecommed(mActivity, href,name);
		}
		else if(rel.equals("dynamic")){//通盟跳转到活动
			UICore.getInstance().skipToDynamicActivity(mActivity, href,name,false);
		}
		else if(rel.equals("circle_dynamic")){
			UICore.getInstance().skipToDynamicActivity(mActivity,"home", href,name,true,true,null);
		}
		else if(rel.equals("jiemall_dynamic")){
			UICore.getInstance().skipToDynamicActivity(mActivity, href,name,false);
		}
		else{
			Log.e("skipTag", rel);
		}
	}
	
	public void scrollTopToRefresh(){
		if(mHomePageXListView!=null){
			// The header shows its refreshing state first, and then the list jumps to position 0.
			mHomePageXListView.showHeaderRefreshing();
			mHomePageXListView.setSelection(0);
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		if(hasWindowFocus){
			// When focus returns, loading resumes and the adapter stays locked for 100 ms; the
			// posted runnable then unlocks it on the UI thread.
			mHomePageAdapter.setScrolling(false);
			mHomePageAdapter.lockScrolling(true);
			this.postDelayed(new Runnable() {
				@Override
				public void run() {
					mHomePageAdapter.lockScrolling(false);
				}
			}, 100);
			
		}
		super.onWindowFocusChanged(hasWindowFocus);
	}
}
