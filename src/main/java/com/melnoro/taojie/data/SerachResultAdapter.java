/*
 * Shows a list of SearchResultItemView rows, one per object in a JSON array, binding each row's
 * object on every getView. setData replaces the array and redraws the list.
 */
package com.melnoro.taojie.data;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.melnoro.taojie.utils.JSONUtil;
import com.melnoro.taojie.views.SearchResultItemView;

import org.json.JSONArray;

public class SerachResultAdapter extends BaseAdapter {
	private Context mContext;

	private JSONArray mJsonArray;

	public SerachResultAdapter(Context c) {
		mContext = c;
	}

	@Override
	public int getCount() {
		// A null array gives zero rows, so nothing is bound before setData.
		return mJsonArray == null ? 0 : mJsonArray.length();
	}

	@Override
	public Object getItem(int position) {
		// No item object is exposed; callers must read the data by position.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SearchResultItemView itemView;
		if (convertView == null) {
			itemView = new SearchResultItemView(mContext);
		} else {
			itemView = (SearchResultItemView) convertView;
		}
		// Rebound on every call, so a reused view shows the current row's object.
		itemView.setData(JSONUtil.getJsonObjByIndex(mJsonArray,
				position));

		return itemView;
	}

	public void setData(JSONArray jsonArray) {
		mJsonArray = jsonArray;
		notifyDataSetChanged();
	}
}
