/*
 * Shows a list of MyCommentItemView rows, one per object in a JSON array; each row is rebound on
 * every getView, whether the view is new or reused. setData swaps in a new array and redraws the
 * list.
 */
package com.melnoro.taojie.data;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.melnoro.taojie.utils.JSONUtil;
import com.melnoro.taojie.views.MyCommentItemView;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyCommentAdapter extends BaseAdapter {

	private JSONArray mDataJsonArray;

	private Context mContext;

	public MyCommentAdapter(Context c) {
		mContext = c;
	}

	@Override
	public int getCount() {
		// Returns zero until setData gives a non-null array.
		return mDataJsonArray == null ? 0 : mDataJsonArray.length();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MyCommentItemView commentItemView;
		if (convertView == null) {
			commentItemView = new MyCommentItemView(mContext);
		} else {
			commentItemView = (MyCommentItemView) convertView;
		}
		JSONObject jsonObject = JSONUtil.getJsonObjByIndex(mDataJsonArray,
				position);
		// The object is fetched by position each time, so a reused view always shows the current
		// row's data.
		commentItemView.setData(jsonObject);
		return commentItemView;
	}

	public void setData(JSONArray jsonArray) {
		mDataJsonArray = jsonArray;
		notifyDataSetChanged();
	}

}
