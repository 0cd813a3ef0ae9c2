/*
 * Shows users matching a keyword from the "key_word" intent extra. The URL is the "search" link
 * held in the saved user info plus "?q=" and the URL-encoded keyword. The first load and
 * pull-to-refresh replace the list. Load-more follows the "next" link from the most recent
 * response and appends its users. Every successful response replaces mLinks.
 */
package com.melnoro.taojie;

import android.os.Bundle;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.melnoro.taojie.data.SerachResultAdapter;
import com.melnoro.taojie.framework.BaseActivity;
import com.melnoro.taojie.framework.UICore;
import com.melnoro.taojie.struts.UserInfo;
import com.melnoro.taojie.utils.JSONUtil;
import com.melnoro.taojie.views.XListView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchResultActivity extends BaseActivity implements
		XListView.IXListViewListener {

	private XListView mListView;
	/**
	 * Holds every page loaded so far; ajaxNext appends to it and hands the whole array back to the
	 * adapter.
	 */
	private JSONArray mJsonArray;
	/**
	 * Links from the latest successful response; onLoadMore reads its "next" entry.
	 */
	private JSONArray mLinks;

	private SerachResultAdapter mAdapter;
	private String mUrl;
	private String mKeyWord;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setupViews();
	}

	private void setupViews() {
		setBodyContentView(R.layout.seach_result_activity, true);
		mToptitleView.setTopTitle("搜索结果");
		mListView = (XListView) findViewById(R.id.contacts_list);
		mAdapter = new SerachResultAdapter(this);
		mListView.setAdapter(mAdapter);
		// 开启上拉加载
		mListView.setPullLoadEnable(true);
		mListView.setXListViewListener(this);
		serarchUser();
	}

	private void serarchUser() {

		// A null URL means generateSearchUrl has already shown a toast and opened the login
		// screen.
		mUrl = generateSearchUrl();
		// Without a search link the user was sent to login, and this screen closes.
		if (mUrl == null) {
			finish();
			return;
		}
		ajax(mUrl);
	}

	private String generateSearchUrl() {
		UserInfo info = UICore.getInstance().getUserInfo();
		String linkStr = info.getLinks();

		JSONArray linkArray = JSONUtil.createJSONOArray(linkStr);
		String searchUrl = JSONUtil.getHrefByRel(linkArray, "search");

		if (searchUrl == null) {
			UICore.getInstance().makeToast(this, "数据过期,请重新登陆!");
			UICore.getInstance().skipToLoginActivity(this);
			return null;
		}

		mKeyWord = getIntent().getStringExtra("key_word");

		try {
			// 关键字作为查询参数需要URL编码
			mKeyWord = URLEncoder.encode(mKeyWord, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		searchUrl += "?q=" + mKeyWord;
		return searchUrl;
	}

	/*
	 * 第一次加载
	 */
	public void ajax(String url) {

		aq.ajax(url, JSONObject.class,

		new AjaxCallback<JSONObject>() {

			@Override
			public void callback(String url, JSONObject json, AjaxStatus state) {

				// Only 2xx replies change the data, but stopRefresh runs in every case so the
				// refresh header resets after a failure too.
				if (state.getCode() >= 200 && state.getCode() < 300) {
					mJsonArray = JSONUtil.getJsonArrays(json,
							"users");
					mLinks = JSONUtil.getJsonArrays(json,
							"links");
					mAdapter.setData(mJsonArray);
				}
				mListView.stopRefresh();
				System.out.println(state.getCode());
				super.callback(url, json, state);
			}
		});
	}

	/*
	 * 第二次加载
	 */
	public void ajaxNext(String url) {

		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus state) {
				if (state.getCode() >= 200 && state.getCode() < 300) {
					JSONArray arrys = JSONUtil.getJsonArrays(json,
							"users");
					mLinks = JSONUtil.getJsonArrays(json,
							"links");
					// Copies each user from the new page onto the end of the accumulated array,
					// keeping earlier pages.
					for (int i = 0; i < arrys.length(); i++) {
						JSONObject obj = JSONUtil.getJsonObjByIndex(arrys, i);
						mJsonArray.put(obj);
					}
					mAdapter.setData(mJsonArray);
					mListView.stopLoadMore(arrys);
				} else {
					UICore.getInstance().makeToast(getApplicationContext(),
							"无法获取数据");
					mListView.stopLoadMore();
				}
				super.callback(url, json, state);
			}
		});
	}

	@Override
	public void onRefresh() {
		ajax(mUrl);

	}

	@Override
	public void onLoadMore() {
		// Uses the links from the last successful response, so each load-more asks for the page
		// after the one most recently received.
		String nextUrl = JSONUtil.getHrefByRel(mLinks,
				"next");
		ajaxNext(nextUrl);
	}
}
