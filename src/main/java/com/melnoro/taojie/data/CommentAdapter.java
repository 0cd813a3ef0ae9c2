/*
 * Lists comments from a JSON array in recycled CommentItemView rows and acts as every row's reply
 * listener. When a row reports a reply, the adapter writes a colored "回复@nick" prefix into the
 * comment EditText set by setCommentEditText. It also records the prefix length and the reply URL,
 * which callers read back through getCurrentReplyNickLength and getReplyUrl. setCommentEditText
 * must be called before any reply is pressed, since onReplyPressed writes to that field directly.
 */
package com.melnoro.taojie.data;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;

import com.melnoro.taojie.utils.JSONUtil;
import com.melnoro.taojie.views.CommentItemView;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentAdapter extends BaseAdapter implements CommentItemView.onReplyPressedListener {
	
	private Context mContext;
	private JSONArray mCommentArrays;
	/**
	 * Passed unchanged to every row, together with that row's comment object.
	 */
	private String commentHref;
	private EditText mCommentEditText;
	/**
	 * Length of the whole inserted prefix, nick included; it is 0 until a reply is pressed.
	 */
	private int replyNickLength;
	/**
	 * Null until a reply is pressed; afterwards it holds the URL reported by the last pressed row.
	 */
	private String replyUrl = null;
	
	public CommentAdapter(Context context) {
		
		this.mContext = context;
	}
	
	public void setData(JSONArray arrays, String commentHref) {
		
		this.mCommentArrays = arrays;
		this.commentHref = commentHref;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		
		return mCommentArrays == null ? 0 : mCommentArrays.length();
	}

	@Override
	public Object getItem(int position) {
		
		return null;
	}

	@Override
	public long getItemId(int position) {
		
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		CommentItemView commentItemView = null;
		if (convertView == null) {
			commentItemView = new CommentItemView(mContext);
		}
		else {
			commentItemView = (CommentItemView)convertView;
		}
		final JSONObject commentObj = JSONUtil.getJsonObjByIndex(mCommentArrays, position);
		commentItemView.setData(commentObj, commentHref);
		// Clears any click listener on the row view, including one left on a recycled view.
		commentItemView.setOnClickListener(null);
		commentItemView.setOnReplyPressedListener(this);
		return commentItemView;
	}

	public void setCommentEditText(EditText et) {
		
		mCommentEditText = et;
	}
	
	@Override
	public void onReplyPressed(String nick, String replyUrl) {
		
		String text = "回复@" + nick;

		SpannableString spanStr = new SpannableString(text);
		final int color = Color.rgb(216, 31, 96);
		// The span starts at index 2, the '@' after the two-character prefix. For nick "amy" the
		// text "回复@amy" has length 6, so "@amy" (indices 2 to 6) is colored; the exclusive flags
		// keep text typed at either edge uncolored.
		spanStr.setSpan(new ForegroundColorSpan(color), 2, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		mCommentEditText.setText(spanStr);
		// Puts the cursor after the prefix so the user types the reply text there.
		mCommentEditText.setSelection(spanStr.length());
		setCurrentReplyNickLength(text.length());
		setReplyUrl(replyUrl);
	}

	public int getCurrentReplyNickLength() {
		return replyNickLength;
	}

	public void setCurrentReplyNickLength(int replyNickLength) {
		this.replyNickLength = replyNickLength;
	}

	public String getReplyUrl() {
		return replyUrl;
	}

	public void setReplyUrl(String replyUrl) {
		this.replyUrl = replyUrl;
	}
}
