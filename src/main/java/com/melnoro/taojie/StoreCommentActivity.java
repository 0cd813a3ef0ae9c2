/*
 * Shows the comment list and comment box for one comment link. onCreate registers a dispatcher on
 * the application's UI message handler and asks TApi for the first page. TApi's replies come back
 * as messages, which setData merges into mCommentArrays and hands to CommentAdapter.
 * Pull-to-refresh reloads the first page, load-more follows mNextUrl, and the send button posts
 * either a comment to mCommentHref or a reply to the adapter's reply URL. onDestroy must
 * unregister the dispatcher, or the application's handler keeps calling into the closed screen.
 */
package com.melnoro.taojie;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.melnoro.taojie.api.TApi;
import com.melnoro.taojie.data.CommentAdapter;
import com.melnoro.taojie.framework.BaseActivity;
import com.melnoro.taojie.framework.ImMsgDispatch;
import com.melnoro.taojie.framework.MsgDef;
import com.melnoro.taojie.framework.TApplication;
import com.melnoro.taojie.utils.JSONUtil;
import com.melnoro.taojie.views.XListView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 评论页面: lists the comments of "commentHref" and posts a comment, or a reply when
 * "comment_reply_href" and "reply_nick" are given or a reply icon is pressed.
 */
public class StoreCommentActivity extends BaseActivity implements View.OnClickListener, XListView.IXListViewListener {

	private EditText mCommentEditText;
	private XListView mCommentListView;
	private CommentAdapter mCommentAdapter;
	/**
	 * Holds every comment shown so far. A first-page reply replaces it; a next-page reply grows it
	 * in place.
	 */
	private JSONArray mCommentArrays;
	private String mCommentHref;
	/**
	 * Href of the "next" link of the latest page. It is null before any page arrives and after a
	 * page without that link, and onLoadMore then only shows a toast.
	 */
	private String mNextUrl;

	/**
	 * 18 carries a comment page ("arg1" is "comment" for the first page, "next" for more). 19 means
	 * a comment was posted: the box is cleared and the list reloaded.
	 */
	private ImMsgDispatch mImMsgDispatch = new ImMsgDispatch() {
		@Override
		public Bundle handleImMsg(Message msg) {
			switch (msg.what) {
			case MsgDef.OBTAIN_STOREDETAIL_COMMENT:
				setData(msg.getData().getString("arg1"), (JSONObject) msg.obj);
				break;
			case MsgDef.COMMENT_SUCCESS:
				// Clearing both the box and the reply URL makes the next send a plain comment
				// again.
				mCommentEditText.setText("");
				mCommentAdapter.setReplyUrl(null);
				// Reloads from the first page so the new comment appears in a fresh list.
				TApi.getInstance().getStoreDetailComments("comment", mCommentHref);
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
		// This must come before the request on the next line, because that request's reply reaches
		// this screen only as a message to this dispatcher.
		TApplication.getInstance().getUIMsgHandler().registerObserver(mImMsgDispatch);
		TApi.getInstance().getStoreDetailComments("comment", mCommentHref);
	}

	private void setupViews() {
		setBodyContentView(R.layout.storecomment_activity, true);
		mToptitleView.setTopTitle("评论");
		mToptitleView.mPublishTextView.setText("发送");
		mToptitleView.showPublishView();
		mToptitleView.mPublishTextView.setOnClickListener(this);
		mCommentEditText = (EditText) findViewById(R.id.comment_title);
		mCommentListView = (XListView) findViewById(R.id.comment_listview);
		mCommentListView.setPullLoadEnable(true);
		mCommentListView.setPullRefreshEnable(true);
		mCommentListView.setXListViewListener(this);
		mCommentAdapter = new CommentAdapter(this);
		// The box is handed over before any reply can be chosen, including the one set from the
		// intent below.
		mCommentAdapter.setCommentEditText(mCommentEditText);
		mCommentListView.setAdapter(mCommentAdapter);

		mCommentHref = getIntent().getStringExtra("commentHref");
		String replyHref = getIntent().getStringExtra("comment_reply_href");
		// Opened from a reply icon: the box starts with the "回复@nick" prefix.
		if (replyHref != null) {
			mCommentAdapter.onReplyPressed(getIntent().getStringExtra("reply_nick"), replyHref);
		}
	}

	/**
	 * key is the tag passed to getStoreDetailComments: "next" appends a page, anything else
	 * replaces the list. A first-page reply without "comments" keeps the old list but still ends
	 * the refresh. A next-page reply without it only ends load-more.
	 */
	private void setData(String key, JSONObject obj) {
		JSONArray array = JSONUtil.getJsonArrays(obj, "comments");
		if ("next".equals(key)) {
			if (array != null) {
				mNextUrl = JSONUtil.getHrefByRel(JSONUtil.getJsonArrays(obj, "links"), "next");
				mCommentArrays = JSONUtil.append(mCommentArrays, array);
				mCommentListView.stopLoadMore(array);
			} else {
				mCommentListView.stopLoadMore();
			}
		} else {
			if (array != null) {
				mNextUrl = JSONUtil.getHrefByRel(JSONUtil.getJsonArrays(obj, "links"), "next");
				mCommentArrays = array;
			}
			mCommentListView.stopRefresh();
		}
		// A null commentHref makes each row's reply icon call onReplyPressed on this adapter.
		mCommentAdapter.setData(mCommentArrays, null);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.top_publish) {
			String content = mCommentEditText.getText().toString();
			// The default target is the page's comment link; the reply branch below may swap it.
			String href = mCommentHref;
			// For example, with the text "回复@amy hi" and a length of 6, the cut below leaves "
			// hi", which is trimmed to "hi". If the user deleted the prefix, the text goes to
			// mCommentHref as a plain comment, even though a reply URL is still set.
			int nickLength = mCommentAdapter.getCurrentReplyNickLength();
			// A kept "回复@nick" prefix makes this a reply; only the text after it is sent.
			if (mCommentAdapter.getReplyUrl() != null && content.startsWith("回复@") && content.length() >= nickLength) {
				href = mCommentAdapter.getReplyUrl();
				content = content.substring(nickLength);
			}
			// Trimming after the prefix is cut means a reply with only spaces after the nick
			// counts as empty.
			content = content.trim();
			if (content.equals("")) {
				Toast.makeText(this, getResources().getString(R.string.commnet_null), 2000).show();
			} else {
				TApi.getInstance().storeDetailComment(content, href);
			}
		}
	}

	@Override
	public void onRefresh() {
		TApi.getInstance().getStoreDetailComments("comment", mCommentHref);
	}

	@Override
	public void onLoadMore() {
		// No next link means the last page is already shown; stopLoadMore must still run to end
		// the footer's loading state.
		if (mNextUrl == null) {
			mCommentListView.stopLoadMore();
			Toast.makeText(this, getResources().getString(R.string.toast_comment_pull_finish), 2000).show();
		} else {
			TApi.getInstance().getStoreDetailComments("next", mNextUrl);
		}
	}

	@Override
	protected void onDestroy() {
		TApplication.getInstance().getUIMsgHandler().unRegisterObserver(mImMsgDispatch);
		super.onDestroy();
	}
}
