/*
 * Shows a paged recommendation list in an XListView with pull-to-refresh and load-more. The first
 * page comes from RECOMMEND_URL, which the recommend_url extra can replace. Refresh reloads that
 * page and replaces the stored items, while load-more follows the "next" link from the latest
 * response's links and appends to the same array. Scroll callbacks flag the adapter while
 * scrolling, and when scrolling stops each visible item view is told once to start its own
 * loading.
 */
package com.melnoro.taojie;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.melnoro.taojie.data.RecommendAdapter;
import com.melnoro.taojie.framework.BaseActivity;
import com.melnoro.taojie.framework.UICore;
import com.melnoro.taojie.utils.JSONUtil;
import com.melnoro.taojie.views.RecommendItemView;
import com.melnoro.taojie.views.XListView;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecommendActivity extends BaseActivity implements AbsListView.OnScrollListener,XListView.IXListViewListener{
	private XListView mListView;
	private RecommendAdapter mAdapter;
	private JSONArray mJsonArray;
	private JSONArray mLinks;
	private String recommentName;
	/**
	 * 默认推荐链接, 传入 recommend_url 时被替换
	 * */
	private String RECOMMEND_URL = "http://api.shop.example/recommended/sz/";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String url = getIntent().getStringExtra("recommend_url");
		if(url != null){
			Log.e("recommendActivity", "get extra done");
			RECOMMEND_URL = url;
		}
		// recommend_name becomes the top title. setupViews runs after both extras are read, so the
		// first request already uses the final URL.
		recommentName = getIntent().getStringExtra("recommend_name");
		setupViews();
	}
	
	private void setupViews(){
		setBodyContentView(R.layout.recommend_activity, true);
		mListView = (XListView)findViewById(R.id.recommend_xlist_view);
		mToptitleView.setTopTitle(recommentName);
		mAdapter = new RecommendAdapter(this);
		mListView.setAdapter(mAdapter);
		mListView.setOnScrollListener(this);
		mListView.setPullLoadEnable(true);
		mListView.setPullRefreshEnable(true);
		mListView.setXListViewListener(this);
		ajax();
	}
	
	private void ajax(){
		aq.ajax(RECOMMEND_URL,JSONObject.class,new AjaxCallback<JSONObject>(){
			@Override
			public void callback(String url,JSONObject object,AjaxStatus status){
				System.out.println("ajax code:"+status.getCode());
				// Only a 2xx response replaces the items and links; any other code leaves them as
				// they were. The pull-to-refresh indicator is stopped either way.
				if (status.getCode() >= 200 && status.getCode() < 300) {
					mJsonArray = JSONUtil.getJsonArrays(object, "datas");
					mLinks = JSONUtil.getJsonArrays(object, "links");
					mAdapter.setData(mJsonArray);
				}
				mListView.stopRefresh();
				super.callback(url, object, status);
			}
		}.cookie("token",UICore.getInstance().getToken()));		
	}
	
	/**
	 * Appends each item of the next page to mJsonArray in place, so a first page must already have
	 * loaded. mLinks is replaced, so the following load-more uses this page's next link. On a
	 * non-2xx code a toast is shown and load-more stops with nothing added.
	 */
	public void ajaxNext(String url){
		aq.ajax(url,JSONObject.class,new AjaxCallback<JSONObject>(){
			@Override
			public void callback(String url,JSONObject object,AjaxStatus status){
				if (status.getCode() >= 200 && status.getCode() < 300) {
					JSONArray arrys = JSONUtil.getJsonArrays(object, "datas");
					mLinks = JSONUtil.getJsonArrays(object, "links");
					for(int i=0;i<arrys.length();i++){
						JSONObject obj = JSONUtil.getJsonObjByIndex(arrys, i);
						mJsonArray.put(obj);
					}
					mAdapter.setData(mJsonArray);
					mListView.stopLoadMore(arrys);
				}else{
					UICore.getInstance().makeToast(getApplicationContext(), "无法获取数据");
					mListView.stopLoadMore();
				}
				super.callback(url, object, status);
			}
		});		
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Set on every scroll callback; only onScrollStateChanged clears it.
		mAdapter.isScrolling = true;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// On idle, each visible RecommendItemView with no tag gets CMD_AJAX and is then tagged, so
		// later idle states skip rows that have already started loading.
		if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
			mAdapter.isScrolling = false;
			int count  = view.getChildCount();
			for(int i=0;i<count;i++){
				View itemView = view.getChildAt(i);
				if(itemView instanceof RecommendItemView){
					if(itemView.getTag() == null){
						((RecommendItemView)itemView).handleCommand(RecommendItemView.CMD_AJAX);
						itemView.setTag("tag");
					}
				}
			}
		}
	}

	@Override
	public void onRefresh() {
		ajax();
	}

	@Override
	public void onLoadMore() {
		// Uses the links from the last successful response, whether it came from the first page or
		// from a later one.
		String nextUrl = JSONUtil.getHrefByRel(mLinks, "next");
		ajaxNext(nextUrl);
	}
}
