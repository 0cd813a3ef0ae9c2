/*
 * A paged list of store banners loaded as JSON over HTTP. ajax fetches the first page, replaces
 * the list data and shows either the list or an empty view. ajaxNext appends the next page to the
 * same array. Pull-to-refresh repeats the last first-page URL, and load-more follows the link
 * whose rel is next from the latest response. Each request sends an X-Screen header.
 */
package com.melnoro.taojie.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.melnoro.taojie.R;
import com.melnoro.taojie.data.WFBannerAdapter;
import com.melnoro.taojie.framework.BaseView;
import com.melnoro.taojie.framework.UICore;
import com.melnoro.taojie.utils.DensityUtil;
import com.melnoro.taojie.utils.JSONUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class WFBannerView extends BaseView implements XListView.IXListViewListener{

	/**
	 * Set once a first-page request completes, whether or not it succeeded.
	 */
	public boolean isAjax = false;
	private XListView mXListView;
	private WFBannerAdapter mWfBannerAdapter;
	private JSONArray mJsonArray;
	/**
	 * The last first-page URL, which onRefresh reuses.
	 */
	private String url;
	private JSONArray mLinks;
	private View mWFNullView;
	
	public WFBannerView(Context context) {
		super(context);
		setupViews();
	}

	public WFBannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupViews();
	}
	
	private void setupViews(){
		setContentView(R.layout.wf_banner_view);
		mXListView = (XListView) findViewById(R.id.water_banner_list);
		mWFNullView = findViewById(R.id.wfbanner_null);
		mWfBannerAdapter = new WFBannerAdapter(mContext);
		mXListView.setAdapter(mWfBannerAdapter);
		mXListView.setPullLoadEnable(true);
		mXListView.setPullRefreshEnable(true);
		mXListView.setXListViewListener(this);
	}

	public void ajax(String ajaxUrl){
		url = ajaxUrl;
		mAq.ajax(ajaxUrl, JSONObject.class, new AjaxCallback<JSONObject>(){
			@Override
			public void callback(String url, JSONObject object, AjaxStatus status) {
				// Only 2xx responses replace the data. Any other code shows a toast and leaves the
				// previous list in place.
				if (status.getCode() >= 200 && status.getCode() < 300) {
					mJsonArray = JSONUtil.getJsonArrays(object, "stores");
					// A null or empty stores array hides the list and shows the empty view
					// instead.
					if (mJsonArray != null &&  mJsonArray.length() > 0) {
						mXListView.setVisibility(View.VISIBLE);
						mWFNullView.setVisibility(View.GONE);
					} else {
						mXListView.setVisibility(View.GONE);
						mWFNullView.setVisibility(View.VISIBLE);;
					}
					mWfBannerAdapter.setData(mJsonArray);
					mLinks = JSONUtil.getJsonArrays(object, "links");
				}else{
					UICore.getInstance().makeToast(mContext, "无法获取数据");
				}
				// Runs for every outcome, so the refresh indicator stops even after a failure.
				mXListView.stopRefresh();
				isAjax = true;
				super.callback(url, object, status);
			}
		}.header("X-Screen", DensityUtil.getX_Screen()));
	}
	
	
	public void ajaxNext(String nextUrl){
			mAq.ajax(nextUrl, JSONObject.class, new AjaxCallback<JSONObject>(){	
				
				@Override
				public void callback(String url, JSONObject object, AjaxStatus status) {
					if (status.getCode() >= 200 && status.getCode() < 300) {
						JSONArray arrys = JSONUtil.getJsonArrays(object, "stores");
						mLinks = JSONUtil.getJsonArrays(object, "links");
						JSONObject obj = null;
						for(int i =0; arrys != null && i<arrys.length(); i++){
							obj = JSONUtil.getJsonObjByIndex(arrys, i);
							// Appends to the array kept from ajax, so a first-page load that set a
							// non-null array must come before any load-more.
							mJsonArray.put(obj);
						}
						mWfBannerAdapter.setData(mJsonArray);
						mXListView.stopLoadMore(arrys);
					}else{
						UICore.getInstance().makeToast(mContext, "无法获取数据");
					}
				// On success both stopLoadMore calls run; on failure only this one does.
				mXListView.stopLoadMore();
				super.callback(url, object, status);
				}
			}.header("X-Screen", DensityUtil.getX_Screen()));
	}
	
	@Override
	public void onRefresh() {
		ajax(url);
	}

	@Override
	public void onLoadMore() {
		// Uses the links from the latest response, so each load-more advances one page.
		String nextUrl = JSONUtil.getHrefByRel(mLinks, "next");
		ajaxNext(nextUrl);
	}
}
