/*
 * List adapter over a JSONArray of category objects. Each row is a CategoryItemView filled with
 * the object and its position, and setData swaps the array and refreshes the list.
 */
package com.melnoro.taojie.data;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.melnoro.taojie.utils.JSONUtil;
import com.melnoro.taojie.views.CategoryItemView;

import org.json.JSONArray;

/**
 * 分类列表, one CategoryItemView per category. Null gives zero rows.
 */
public class CategoryAdapter extends BaseAdapter {
	private Context mContext;
	private JSONArray mJsonArray;

	public CategoryAdapter(Context context) {
		mContext = context;
	}

	public void setData(JSONArray categories) {
		mJsonArray = categories;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mJsonArray == null ? 0 : mJsonArray.length();
	}

	@Override
	public Object getItem(int position) {
		// A position past the end gives null rather than an exception, because optJSONObject
		// returns null there.
		return JSONUtil.getJsonObjByIndex(mJsonArray, position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CategoryItemView itemView;
		// Recycled rows are reused. The cast holds because this adapter builds every row as a
		// CategoryItemView.
		if (convertView == null) {
			itemView = new CategoryItemView(mContext);
		} else {
			itemView = (CategoryItemView) convertView;
		}
		itemView.setData(JSONUtil.getJsonObjByIndex(mJsonArray, position), position);
		return itemView;
	}
}
