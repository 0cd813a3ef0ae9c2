/*
 * Shows the signed-in user's comments in a pull-to-refresh list and opens a detail screen for a
 * tapped comment. setupViews finds the comment link among the user's links and requests the first
 * page. Responses come back through the registered message dispatcher, which sends first loads and
 * refreshes to setData and further pages to setMoreData. After each response, mNextUrl holds that
 * page's "next" link for the following load-more, and the href list is rebuilt so that taps can
 * index into it.
 */
package com.melnoro.taojie;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.melnoro.taojie.api.TApi;
import com.melnoro.taojie.data.MyCommentAdapter;
import com.melnoro.taojie.framework.BaseActivity;
import com.melnoro.taojie.framework.ImMsgDispatch;
import com.melnoro.taojie.framework.MsgDef;
import com.melnoro.taojie.framework.TApplication;
import com.melnoro.taojie.framework.UICore;
import com.melnoro.taojie.utils.JSONUtil;
import com.melnoro.taojie.views.XListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyCommentActivity extends BaseActivity implements XListView.IXListViewListener,AdapterView.OnItemClickListener{
	
	private XListView mXListView;
	/**
	 * Every comment loaded so far: setData replaces it with the first page, and addData appends
	 * each later page onto it.
	 */
	private JSONArray mCommentJsonArray;
	/**
	 * The "next" link from the most recent response; onLoadMore requests it.
	 */
	private String mNextUrl;
	private String mCommentUrl;
	private MyCommentAdapter mMyCommentAdapter;
	private JSONArray mMoreJsonArray;
	/**
	 * Item hrefs in the same order as mCommentJsonArray, passed whole to DetailActivity on a tap.
	 */
	private ArrayList<String>  mHrefArrayList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupViews();
		// Registered in onCreate and removed only in onDestroy, so responses that arrive while the
		// activity is in the background are still applied.
		TApplication.getInstance().getUIMsgHandler().registerObserver(mImMsgDispatch);
	}
	private ImMsgDispatch mImMsgDispatch = new ImMsgDispatch() {
		
		@Override
		public Bundle handleImMsg(Message msg) {
			switch (msg.what) {
			case MsgDef.OBTAIN_MY_COMMENT:
				setData(msg);
				
				break;
			case MsgDef.REFRESH_MY_COMMENT:
				 //刷新
				setData(msg);
				// A refresh rebuilds the data the same way as the first load, then ends the
				// pull-refresh indicator.
				mXListView.stopRefresh();
				break;
			case MsgDef.OBTAIN_MY_COMMENT_NEXT:
				// 上拉
				setMoreData(msg);
				break;
			default:
				break;
			}
			return null;
		}
	};
	
	private void setupViews() {
		setBodyContentView(R.layout.my_comment_activity, true);
		mXListView = (XListView)findViewById(R.id.my_comment_xlistView);
		mXListView.setXListViewListener(this);
		mXListView.setPullLoadEnable(true);
		mXListView.setPullRefreshEnable(true);
		mToptitleView.setTopTitle("我的评论");
		
		mHrefArrayList = new ArrayList<String>();
		
		mMyCommentAdapter = new MyCommentAdapter(this);
		mXListView.setAdapter(mMyCommentAdapter);
		mXListView.setOnItemClickListener(this);
		// 初始化
		mCommentUrl = JSONUtil.getHrefByRel(JSONUtil.createJSONOArray(UICore.getInstance().getUserInfo().getLinks()),"comment");
		TApi.getInstance().getMyComment(mCommentUrl, MsgDef.OBTAIN_MY_COMMENT);
	}
	@Override
	public void onRefresh() {
		TApi.getInstance().getMyComment(mCommentUrl,MsgDef.REFRESH_MY_COMMENT);
	}
	
	@Override
	public void onLoadMore() {
		TApi.getInstance().getMyComment(mNextUrl, MsgDef.OBTAIN_MY_COMMENT_NEXT);
	}
	/**
	 * 初始化
	 */
	public void setData(Message msg) {
		// The response's "comments" array replaces all earlier data, and its "links" array
		// supplies the next-page URL.
		JSONObject commentObj = (JSONObject) msg.obj;
		mCommentJsonArray = JSONUtil.getJsonArrays(commentObj, "comments");
		saveHref(mCommentJsonArray);
		mMyCommentAdapter.setData(mCommentJsonArray);
		mNextUrl = JSONUtil.getHrefByRel(
				JSONUtil.getJsonArrays(commentObj, "links"), "next");
		// An empty first page hides the list and shows a toast instead.
		if(mCommentJsonArray.length()==0){
			mXListView.setVisibility(View.INVISIBLE);
			Toast.makeText(this, "没有评论过任何商品", 1500).show();
		}
	}

	/**
	 * 加载更多数据
	 */
	public void setMoreData(Message msg) {
		JSONObject commentObj = (JSONObject) msg.obj;
		mMoreJsonArray = JSONUtil.getJsonArrays(commentObj, "comments");
		// The new page is appended first, so the adapter and saveHref both receive the merged
		// array and the href indexes stay in step with the rows.
		addData(mMoreJsonArray);
		mMyCommentAdapter.setData(mCommentJsonArray);
		saveHref(mCommentJsonArray);
		mNextUrl = JSONUtil.getHrefByRel(JSONUtil.getJsonArrays(commentObj,"links"), "next");
		// stopLoadMore is given only the new page, not the merged list.
		mXListView.stopLoadMore(mMoreJsonArray);
	}

	private void addData(JSONArray jsonArray) {
		JSONObject value = null;
		for(int i=0;i<jsonArray.length();i++){
			value = JSONUtil.getJsonObjByIndex(jsonArray, i);
			mCommentJsonArray.put(value);
		}
	}
	//获取全部的href链接
	private void saveHref(JSONArray commentsArrays) {
		mHrefArrayList.clear();
		String href = null;
		for(int i=0;i<commentsArrays.length();i++){
			JSONObject jsonObjByIndex = JSONUtil.getJsonObjByIndex(commentsArrays, i);
			JSONObject item = JSONUtil.getJsonObject(jsonObjByIndex, "item");
			JSONObject link = JSONUtil.getJsonObject(item,"link");
			href = JSONUtil.getString(link, "href");
			mHrefArrayList.add(href);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		Intent i = new Intent();
		i.setClass(this, DetailActivity.class);
		Bundle bundle = new Bundle();
		// The clicked row's position minus one becomes the index into the hrefs, so a tap at
		// position 1 opens the first saved href.
		bundle.putInt("index", position-1);
		bundle.putStringArrayList("hrefs", mHrefArrayList);
		i.putExtras(bundle);
		startActivity(i);
	}

	@Override
	protected void onDestroy() {
		TApplication.getInstance().getUIMsgHandler().unRegisterObserver(mImMsgDispatch);
		super.onDestroy();
	}
}
