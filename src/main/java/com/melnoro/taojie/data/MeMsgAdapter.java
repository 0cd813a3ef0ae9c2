/*
 * Shows a list of MeMsgItemView rows, one per object in a JSON array, binding each row's object on
 * every getView. setData replaces the array and redraws the list.
 */
package com.melnoro.taojie.data;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.melnoro.taojie.me.MeMsgItemView;
import com.melnoro.taojie.utils.JSONUtil;

import org.json.JSONArray;

public class MeMsgAdapter extends BaseAdapter {
	private Context mContext;
	private JSONArray mJsonArray;

	public MeMsgAdapter(Context c) {
		mContext = c;
	}

	@Override
	public int getCount() {
		// A null array gives zero rows.
		return mJsonArray == null ? 0 : mJsonArray.length();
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
		MeMsgItemView meMsgItemView;
		if (convertView == null) {
			// The position is passed only when a view is created; a reused view keeps the position
			// it was built with, while its data comes from the current position.
			meMsgItemView = new MeMsgItemView(mContext, position);
		} else {
			meMsgItemView = (MeMsgItemView) convertView;
		}
		meMsgItemView.setData(JSONUtil.getJsonObjByIndex(mJsonArray, position));
		return meMsgItemView;
	}

	public void setData(JSONArray jsonArray) {
		mJsonArray = jsonArray;
		notifyDataSetChanged();
	}
}
