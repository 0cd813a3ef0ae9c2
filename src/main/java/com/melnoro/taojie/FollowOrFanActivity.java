/*
 * Shows a paged list of users, either follows, fans or people who liked something, chosen by the
 * int "type" extra. setupViews picks the title, the empty hint and the JSON key, then loads the
 * "url" extra. ajax replaces mJsonArrays and shows either the list or the empty hint, while
 * ajaxNext appends later pages. mNextUrl comes from each response's "next" link and, with hasMore,
 * decides whether load-more sends a request; refresh resets hasMore.
 */
package com.melnoro.taojie;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.melnoro.taojie.data.FollowOrFanAdapter;
import com.melnoro.taojie.framework.BaseActivity;
import com.melnoro.taojie.framework.UICore;
import com.melnoro.taojie.utils.JSONUtil;
import com.melnoro.taojie.views.XListView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * "关注或者粉丝列表"
 * */
public class FollowOrFanActivity extends BaseActivity implements XListView.IXListViewListener{
	
	/**
	 * Any type other than FROM_FOLLOW or FROM_FAVOUR_USERS, FROM_FANS included, gets the fans
	 * title and hint.
	 */
	public static final int FROM_FOLLOW=0,FROM_FANS=1,FROM_FAVOUR_USERS=2;
	
	private int mType=FROM_FOLLOW;
	private String mUrl,mNoFollowOrFanHint,mNextUrl;
	private TextView mMsgNullView;
	private XListView mListView;
	private FollowOrFanAdapter mFollowOrFanAdapter;
	private JSONArray mJsonArrays;
	/**
	 * Cleared when a later page has no items and set again by onRefresh.
	 */
	private boolean hasMore=true;
	/**
	 * Key of the user array in each response: "favor_users" for FROM_FAVOUR_USERS, otherwise
	 * "users".
	 */
	private String mKeyWord="users";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupViews();
	}

	private void setupViews() {
		setBodyContentView(R.layout.followorfan_activity, true);
		mUrl=getIntent().getStringExtra("url");
		mType=getIntent().getIntExtra("type", FROM_FOLLOW);
		if(mType==FROM_FOLLOW){
			setTopTitle("关注");
			mNoFollowOrFanHint="暂时还没有关注哦";
		}else if(FROM_FAVOUR_USERS==mType){
			setTopTitle("喜欢过的人");
			mNoFollowOrFanHint ="暂时还没有喜欢过的人哦";
			mKeyWord="favor_users";
		}else{
			mNoFollowOrFanHint="暂时还没有粉丝哦";
			setTopTitle("粉丝");
		}
		mMsgNullView=(TextView)findViewById(R.id.msg_null);
		mMsgNullView.setText(mNoFollowOrFanHint);
		mListView=(XListView)findViewById(R.id.followorfan_listview);
		mListView.setPullLoadEnable(true);
		mListView.setXListViewListener(this);
		mFollowOrFanAdapter=new FollowOrFanAdapter(this);
		mListView.setAdapter(mFollowOrFanAdapter);
		// With no url, no request is sent and the list stays empty.
		if(mUrl!=null){
			ajax(mUrl);
		}
	}
	
	private void ajax(String url){
		aq.ajax(url, JSONObject.class, -1L,new AjaxCallback<JSONObject>(){
			@Override
			public void callback(String url, JSONObject object,
					AjaxStatus status) {
				// Only a parsed response updates the list; the header stops in any case.
				onLoad();
				if(object!=null){
					JSONArray links=JSONUtil.getJsonArrays(object, "links");
					mNextUrl=JSONUtil.getHrefByRel(links, "next");
					mJsonArrays=JSONUtil.getJsonArrays(object, mKeyWord);
					// A missing or empty array shows the hint and hides the list.
					if(mJsonArrays!=null&&mJsonArrays.length()>0){
						mMsgNullView.setVisibility(View.GONE);
						mListView.setVisibility(View.VISIBLE);
					}else{
						mMsgNullView.setVisibility(View.VISIBLE);
						mListView.setVisibility(View.GONE);
					}
					mFollowOrFanAdapter.setData(mJsonArrays);
					super.callback(url, object, status);
				}
			}
		});
	}
	
	private void ajaxNext(String nextUrl){
		aq.ajax(nextUrl, JSONObject.class, -1L,new AjaxCallback<JSONObject>(){
			@Override
			public void callback(String url, JSONObject object,
					AjaxStatus status) {
				// Called before the null and empty checks, so the footer stops in every branch.
				onLoad();
				if(object!=null){
					JSONArray links=JSONUtil.getJsonArrays(object, "links");
					mNextUrl=JSONUtil.getHrefByRel(links, "next");
					JSONArray array=JSONUtil.getJsonArrays(object, mKeyWord);
					if(array!=null&&array.length()>0){
					// Relies on mJsonArrays having been set by an earlier ajax call; the adapter
					// then gets the whole grown list.
					JSONUtil.append(mJsonArrays, array);
					mFollowOrFanAdapter.setData(mJsonArrays);
					super.callback(url, object, status);
					}else{
						UICore.getInstance().makeToast(FollowOrFanActivity.this, "已经全部加载完毕!");
						hasMore=false;
					}
				}
			}
		});
	}
	
	/**
	 * Stops both the header and the footer, and stamps the current time as HH:mm:ss, for example
	 * 14:05:09.
	 */
	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		SimpleDateFormat sdf=new SimpleDateFormat("HH:mm:ss");
		String time=sdf.format(new Date());
		mListView.setRefreshTime(time);
	}

	@Override
	public void onRefresh() {
		// Reset so that a list that reached its end can page again after a refresh.
		hasMore=true;
		ajax(mUrl);
	}

	@Override
	public void onLoadMore() {
		if(hasMore&&mNextUrl!=null){
			ajaxNext(mNextUrl);
		}else{
			// After the last page, or with no next link, load-more only stops the footer and sends
			// no request.
			onLoad();
		}
	}
	
}
