/*
 * Shows a grid of MeItemView cells, one per object in a JSON array, binding each cell's object on
 * every getView. A column width given through setItemViewWidth makes each cell a square of that
 * size; left at WRAP_CONTENT, the cells keep their own layout.
 */
package com.melnoro.taojie.data;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.melnoro.taojie.me.MeItemView;
import com.melnoro.taojie.utils.JSONUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class MeFavourGridAdapter extends BaseAdapter {
	private Context mContext;
	private JSONArray mFavourArray;
	/**
	 * WRAP_CONTENT marks "no width set"; any other value is used for both width and height.
	 */
	private int mColumnWidth = AbsListView.LayoutParams.WRAP_CONTENT;

	public MeFavourGridAdapter(Context context) {
		super();
		mContext = context;
	}

	@Override
	public int getCount() {
		// A null array gives zero cells.
		return mFavourArray == null ? 0 : mFavourArray.length();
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
		MeItemView favourItemView;
		if (convertView == null) {
			favourItemView = new MeItemView(mContext);
		} else {
			favourItemView = (MeItemView) convertView;
		}
		JSONObject data = JSONUtil.getJsonObjByIndex(mFavourArray, position);
		favourItemView.setData(data);

		// New layout params are built on each bind, so a width set later reaches each cell the
		// next time it is bound.
		if (mColumnWidth != AbsListView.LayoutParams.WRAP_CONTENT) {

			AbsListView.LayoutParams params = new AbsListView.LayoutParams(mColumnWidth, mColumnWidth);

			favourItemView.setLayoutParams(params);

		}
		return favourItemView;
	}

	public void setData(JSONArray jsonArray) {
		mFavourArray = jsonArray;
		notifyDataSetChanged();
	}

	public void setItemViewWidth(int colWidth) {
		// Does not notify the grid; the width applies only to cells bound after this call.
		mColumnWidth = colWidth;
	}

}
