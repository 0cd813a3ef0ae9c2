/*
 * Shows the message list. Loading goes through TApi.pollMessage, tagged with a message code, and
 * the replies come back as Message objects to mImMsgDispatch, which setupViews registers with
 * observe. The reply's what code decides what happens: ON_POLLED_MSG fills the first page,
 * ON_REFRESH_MSG replaces the list, and ON_LOADMORE_MSG appends a page. Each of these stores the
 * reply's "links" so onLoadMore can follow "next". Refresh and load-more also broadcast a
 * message-count reset.
 */
package com.melnoro.taojie.me;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.melnoro.taojie.R;
import com.melnoro.taojie.api.TApi;
import com.melnoro.taojie.data.MeMsgAdapter;
import com.melnoro.taojie.framework.BaseView;
import com.melnoro.taojie.framework.ImMsgDispatch;
import com.melnoro.taojie.framework.MsgDef;
import com.melnoro.taojie.framework.TApplication;
import com.melnoro.taojie.utils.JSONUtil;
import com.melnoro.taojie.views.XListView;

import org.json.JSONArray;
import org.json.JSONObject;

/** Me Msg tab container Content view. */
public class MeMsgView extends BaseView implements XListView.IXListViewListener {

	private JSONArray mDataJSONArray;
	private JSONArray mLinksJsonArray;
	private MeMsgAdapter mMeMsgAdapter;
	private View mMsgNullView;
	/**
	 * Static, so every instance shares it. The Context constructor resets it from the index
	 * "message" link, the url constructor overrides it, and the AttributeSet constructor leaves
	 * whatever value was last set.
	 */
	public static String mPollingUrl;
	private ImMsgDispatch mImMsgDispatch = new ImMsgDispatch() {

		@Override
		public Bundle handleImMsg(Message imMsg) {
			// PULL_MSG_FAIL does not read this payload.
			JSONObject msg = (JSONObject) imMsg.obj;
			switch (imMsg.what) {
			case MsgDef.ON_POLLED_MSG: // first poll
				mDataJSONArray = JSONUtil.getJsonArrays(msg, "messages");
				if (mDataJSONArray == null || mDataJSONArray.length() <= 0) {
					mMsgNullView.setVisibility(View.VISIBLE);
					mXLiListView.setVisibility(View.GONE);
				} else {
					mMsgNullView.setVisibility(View.GONE);
					mXLiListView.setVisibility(View.VISIBLE);
				}
				mXLiListView.setVisibility(View.VISIBLE);
				// The progress spinner is hidden once the first poll answers.
				findViewById(R.id.me_msg_progress).setVisibility(View.GONE);
				mLinksJsonArray = JSONUtil.getJsonArrays(msg, "links");
				mMeMsgAdapter.setData(mDataJSONArray);
				break;
			case MsgDef.ON_REFRESH_MSG: // pull to refresh
				mDataJSONArray = null;
				mDataJSONArray = JSONUtil.getJsonArrays(msg, "messages");
				if (mDataJSONArray == null || mDataJSONArray.length() <= 0) {
					mMsgNullView.setVisibility(View.VISIBLE);
					mXLiListView.setVisibility(View.GONE);
				} else {
					mMsgNullView.setVisibility(View.GONE);
					mXLiListView.setVisibility(View.VISIBLE);
				}
				mLinksJsonArray = JSONUtil.getJsonArrays(msg, "links");
				mMeMsgAdapter.setData(mDataJSONArray);
				mXLiListView.stopRefresh();
				// Only refresh and load-more broadcast the reset; the first poll does not.
				notifyResetMsgCount();
				break;
			case MsgDef.ON_LOADMORE_MSG: // load more
				mLinksJsonArray = JSONUtil.getJsonArrays(msg, "links");
				JSONArray data = JSONUtil.getJsonArrays(msg, "messages");
				// The merge runs before stopLoadMore, so the adapter already has the new rows when
				// the footer stops.
				loadMoreData(data);
				mXLiListView.stopLoadMore(data);
				notifyResetMsgCount();
				break;
			case MsgDef.PULL_MSG_FAIL: // time out
				// A timeout hides the spinner and reveals the list.
				findViewById(R.id.me_msg_progress).setVisibility(View.GONE);
				mXLiListView.setVisibility(View.VISIBLE);
				break;
			}
			return null;
		}

		// Appends into mDataJSONArray, which starts empty when an earlier poll gave no messages; a
		// page without messages adds nothing.
		private void loadMoreData(JSONArray data) {
			if (mDataJSONArray == null)
				mDataJSONArray = new JSONArray();
			for (int i = 0; data != null && i < data.length(); i++) {
				mDataJSONArray.put(JSONUtil.getJsonObjByIndex(data, i));
			}
			mMeMsgAdapter.setData(mDataJSONArray);
		}

	};
	/**
	 * The dispatcher above reads this field only when a message arrives, which is after setupViews
	 * has assigned it.
	 */
	private XListView mXLiListView;

	public MeMsgView(Context context) {
		super(context);
		mPollingUrl = JSONUtil.getHrefByRel(TApplication.mIndexLinks, "message");
		setupViews();
	}

	public MeMsgView(Context context, String url) {
		super(context);
		mPollingUrl = url;
		setupViews();
	}

	public MeMsgView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupViews();
	}

	private void setupViews() {
		setContentView(R.layout.me_msg_view);
		mXLiListView = (XListView) findViewById(R.id.msg_xlistView);
		mMsgNullView = findViewById(R.id.msg_null);
		mMeMsgAdapter = new MeMsgAdapter(mContext);
		mXLiListView.setAdapter(mMeMsgAdapter);
		mXLiListView.setXListViewListener(this);
		mXLiListView.setPullLoadEnable(true);
		mXLiListView.setPullRefreshEnable(true);
		// Starts the first poll, whose reply is tagged ON_POLLED_MSG.
		ajaxMessage();
		observe(mImMsgDispatch);
	}

	/* (non-Javadoc)
	 * @see com.melnoro.taojie.views.XListView.IXListViewListener#onRefresh()
	 */
	@Override
	public void onRefresh() {
		// Refresh always uses the index "message" link, not mPollingUrl, so a URL given to the url
		// constructor serves only the first poll.
		String href = JSONUtil.getHrefByRel(TApplication.mIndexLinks, "message");
		TApi.getInstance().pollMessage(href, MsgDef.ON_REFRESH_MSG);
	}

	/* (non-Javadoc)
	 * @see com.melnoro.taojie.views.XListView.IXListViewListener#onLoadMore()
	 */
	@Override
	public void onLoadMore() {
		// Uses the links from the most recent reply; until a reply arrives, mLinksJsonArray is
		// null.
		String nextHref = JSONUtil.getHrefByRel(mLinksJsonArray, "next");
		TApi.getInstance().pollMessage(nextHref, MsgDef.ON_LOADMORE_MSG);
	}

	public void notifyResetMsgCount() {
		Intent i = new Intent();
		i.setAction("com.melnoro.msg.count");
		// Sends -1 under me_msg_count on the com.melnoro.msg.count action.
		i.putExtra("me_msg_count", -1);
		mActivity.sendBroadcast(i);
	}

	public void ajaxMessage() {
		// Covers the AttributeSet constructor, which sets no URL, when no earlier instance set one
		// either.
		if (mPollingUrl == null) {
			mPollingUrl = JSONUtil.getHrefByRel(TApplication.mIndexLinks, "message");
		}
		TApi.getInstance().pollMessage(mPollingUrl, MsgDef.ON_POLLED_MSG);
	}

}
