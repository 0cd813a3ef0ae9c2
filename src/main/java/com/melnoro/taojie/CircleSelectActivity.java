/*
 * Lets the user pick a business circle near the current location and returns it to the caller. The
 * first page is requested through TApi with the app's latitude and longitude, and its result
 * reaches this screen as an OBTAIN_AUTH_CIRCLE message to the registered observer, which stores
 * the circles and the paging links. Pull-to-refresh repeats that request, while load-more follows
 * the "next" link directly and appends to the stored array. The observer is registered in onCreate
 * and removed in onDestroy.
 */
package com.melnoro.taojie;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.melnoro.taojie.api.TApi;
import com.melnoro.taojie.data.CircleSelectAdapter;
import com.melnoro.taojie.framework.BaseActivity;
import com.melnoro.taojie.framework.ImMsgDispatch;
import com.melnoro.taojie.framework.MsgDef;
import com.melnoro.taojie.framework.TApplication;
import com.melnoro.taojie.struts.TLocationInfo;
import com.melnoro.taojie.utils.JSONUtil;
import com.melnoro.taojie.views.XListView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 云站当中商圈选择
 * @ClassName: CircleSelectActivity
 */
public class CircleSelectActivity extends BaseActivity implements AdapterView.OnItemClickListener, XListView.IXListViewListener {
	private XListView mXListView;
	private CircleSelectAdapter mCircleSelectAdapter;
	private JSONArray mJSONArray;
	private JSONArray mLinks;
	/**
	 * Receives app-wide UI messages; only OBTAIN_AUTH_CIRCLE is handled, replacing the list and
	 * ending the refresh spinner.
	 */
	private ImMsgDispatch mImMsgDispatch = new ImMsgDispatch() {
		@Override
		public Bundle handleImMsg(Message msg) {
			switch (msg.what) {
			case MsgDef.OBTAIN_AUTH_CIRCLE:
				JSONObject obj = (JSONObject) msg.obj;
				mJSONArray = JSONUtil.getJsonArrays(obj, "circles");
				mLinks = JSONUtil.getJsonArrays(obj, "links");
				mCircleSelectAdapter.setData(mJSONArray);
				mXListView.stopRefresh();
				break;

			default:
				break;
			}
			return null;
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupViews();
		TLocationInfo loc = TApplication.getInstance().mTLocationInfo;
		TApi.getInstance().getAuthCircle(TApi.CIRCLE_RESOURCE_URL, loc.getLatitude(), loc.getLongitude());
		TApplication.getInstance().getUIMsgHandler().registerObserver(mImMsgDispatch);
	}

	private void setupViews() {
		setBodyContentView(R.layout.circle_select_activity, true);
		mToptitleView.setTopTitle("所属商圈选择");
		mXListView = (XListView) findViewById(R.id.circle_select_list);
		mCircleSelectAdapter = new CircleSelectAdapter(this);
		mXListView.setAdapter(mCircleSelectAdapter);
		mXListView.setPullLoadEnable(true);
		mXListView.setPullRefreshEnable(true);
		mXListView.setXListViewListener(this);
		mXListView.setOnItemClickListener(this);
	}

	/**
	 * 选择商圈后返回所选商圈并关闭当前界面
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent();
		// The list position is shifted by one, so row 1 maps to circle index 0; the chosen circle
		// goes back as its JSON text under "circle_name".
		intent.putExtra("circle_name", JSONUtil.getJsonObjByIndex(mJSONArray, position - 1).toString());
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onRefresh() {
		TLocationInfo loc = TApplication.getInstance().mTLocationInfo;
		TApi.getInstance().getAuthCircle(TApi.CIRCLE_RESOURCE_URL, loc.getLatitude(), loc.getLongitude());
	}

	@Override
	public void onLoadMore() {
		// Uses the "next" link from the latest page, so each load-more fetches the page after the
		// last one loaded.
		String url = JSONUtil.getHrefByRel(mLinks, "next");
		ajaxNext(url);
	}

	private void ajaxNext(String url) {
		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject object, AjaxStatus status) {
				int code = status.getCode();
				// Only 2xx replies are appended.
				if ((code >= 200)  && (code < 300)) {
					loadMoreData(object);
				}
				super.callback(url, object, status);

			}
		});
	}

	private void loadMoreData(JSONObject object) {
		JSONArray nextArray = JSONUtil.getJsonArrays(object, "circles");
		// Appends in place, e.g. 10 loaded plus 10 more gives 20; the adapter then gets the whole
		// array again.
		for (int i = 0; i < nextArray.length(); i++) {
			mJSONArray.put(JSONUtil.getJsonObjByIndex(nextArray, i));
		}
		// The links are swapped for the new page's so the next load-more moves on again.
		mLinks = JSONUtil.getJsonArrays(object, "links");
		mCircleSelectAdapter.setData(mJSONArray);
		mXListView.stopLoadMore(nextArray);
	}

	@Override
	protected void onDestroy() {
		TApplication.getInstance().getUIMsgHandler().unRegisterObserver(mImMsgDispatch);
		super.onDestroy();
	}
}
