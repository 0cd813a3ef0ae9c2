/*
 * Shows the user's favourited items in a pull-to-refresh list, fetched as JSON pages. ajax keeps
 * its URL so that onRefresh can repeat it. Each ajax reply replaces mJsonArrays, records the
 * reply's "next" link and gives the adapter a one-element list that wraps that array. onLoadMore
 * follows the stored "next" link through ajaxNext, which merges the new page into mJsonArrays, so
 * ajax has to succeed before load-more has anything to extend. Both requests send the token cookie
 * and the X-Screen header.
 */
package com.melnoro.taojie.me;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.melnoro.taojie.R;
import com.melnoro.taojie.data.MeFavorAdapter;
import com.melnoro.taojie.framework.BaseView;
import com.melnoro.taojie.framework.UICore;
import com.melnoro.taojie.utils.DensityUtil;
import com.melnoro.taojie.utils.JSONUtil;
import com.melnoro.taojie.views.XListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** Me Favour tab container Content view. */
public class MeFavourView extends BaseView implements XListView.IXListViewListener {

	/**
	 * Item array that the adapter shows. Each ajax reply replaces it, and each ajaxNext reply
	 * passes it to JSONUtil.append.
	 */
	private JSONArray mJsonArrays;
	/**
	 * Set by ajax and reused by onRefresh; it is null until ajax has been called once.
	 */
	private String mFavorUrl;
	/**
	 * Href of the "next" link in the latest reply, read by onLoadMore.
	 */
	private String mNextUrl;
	private ViewGroup mLikeNullViewGroup;
	private MeFavorAdapter mMeFavorAdapter;
	private XListView mXLiListView;
	/**
	 * Holds at most one element, because both callbacks clear it before they add mJsonArrays.
	 */
	private ArrayList<JSONArray> mArrayLists;

	public MeFavourView(Context context) {
		super(context);
		mContext = context;
		setupViews();
	}

	public MeFavourView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupViews();
	}

	private void setupViews() {
		setContentView(R.layout.me_favour_view);
		mXLiListView = (XListView) findViewById(R.id.me_favour_xlistView);
		mLikeNullViewGroup = (ViewGroup) findViewById(R.id.like_null);
		mArrayLists = new ArrayList<JSONArray>();
		mMeFavorAdapter = new MeFavorAdapter(mContext);
		mXLiListView.setAdapter(mMeFavorAdapter);
		mXLiListView.setXListViewListener(this);
		mXLiListView.setPullLoadEnable(true);
		mXLiListView.setPullRefreshEnable(true);
	}

	/* (non-Javadoc)
	 * @see com.melnoro.taojie.views.XListView.IXListViewListener#onRefresh()
	 */
	@Override
	public void onRefresh() {
		ajax(mFavorUrl);
	}

	/* (non-Javadoc)
	 * @see com.melnoro.taojie.views.XListView.IXListViewListener#onLoadMore()
	 */
	@Override
	public void onLoadMore() {
		ajaxNext(mNextUrl);
	}

	public void ajax(String favorUrl) {
		mFavorUrl = favorUrl;
		AjaxCallback<JSONObject> callback = new AjaxCallback<JSONObject>() {

			@Override
			public void callback(String url, JSONObject object, AjaxStatus status) {
				// On a null response nothing changes but the refresh header, which stops: items, next
				// link and visibility stay as they were.
				if (object != null) {
					mJsonArrays = JSONUtil.getJsonArrays(object, "items");
					// A missing or empty "items" array swaps the list for the like_null
					// placeholder.
					if (mJsonArrays == null || mJsonArrays.length() <= 0) {
						mXLiListView.setVisibility(View.GONE);
						mLikeNullViewGroup.setVisibility(View.VISIBLE);
					} else {
						mXLiListView.setVisibility(View.VISIBLE);
						mLikeNullViewGroup.setVisibility(View.GONE);
					}
					JSONArray linksJsonArrays = JSONUtil.getJsonArrays(object, "links");
					mNextUrl = JSONUtil.getHrefByRel(linksJsonArrays, "next");
					// Refresh replaces the content and does not merge it, so earlier pages are
					// dropped.
					mArrayLists.clear();
					mArrayLists.add(mJsonArrays);
					mMeFavorAdapter.setData(mArrayLists);
					super.callback(url, object, status);
				}
				// Runs on both paths, so the refresh header stops even when the reply is null.
				mXLiListView.stopRefresh();
			}

		};
		// The same cookie and header are set again in ajaxNext.
		callback.cookie("token", UICore.getInstance().getToken()).header("X-Screen", DensityUtil.getX_Screen());
		mAq.ajax(favorUrl, JSONObject.class, callback);
	}

	private void ajaxNext(String nextUrl) {
		AjaxCallback<JSONObject> callback = new AjaxCallback<JSONObject>() {

			@Override
			public void callback(String url, JSONObject object, AjaxStatus status) {
				if (object != null) {
					JSONArray linksJsonArrays = JSONUtil.getJsonArrays(object, "links");
					mNextUrl = JSONUtil.getHrefByRel(linksJsonArrays, "next");
					JSONArray data = JSONUtil.getJsonArrays(object, "items");
					// The merge target is the array from the last ajax reply, and that array is
					// what the adapter gets next.
					JSONUtil.append(mJsonArrays, data);
					mArrayLists.clear();
					mArrayLists.add(mJsonArrays);
					mMeFavorAdapter.setData(mArrayLists);
					// The new page is passed so the list can react to what it got; the failure
					// path uses the no-argument form.
					mXLiListView.stopLoadMore(data);
					super.callback(url, object, status);
				} else {
					mXLiListView.stopLoadMore();
				}
			}

		};
		callback.cookie("token", UICore.getInstance().getToken()).header("X-Screen", DensityUtil.getX_Screen());
		mAq.ajax(nextUrl, JSONObject.class, -1, callback);
	}

}
