/*
 * Shows a grid of StoreInfoGridItemView cells, one per JSONObject in a list, binding each cell's
 * object on every getView. After setItemWidth is called, each bound cell becomes a square of that
 * width; until then WRAP_CONTENT leaves its layout alone.
 */
package com.melnoro.taojie.data;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.melnoro.taojie.views.StoreInfoGridItemView;

import java.util.ArrayList;

import org.json.JSONObject;

public class MyPhotoItemAdapter extends BaseAdapter {
	private Context mContext;

	private ArrayList<JSONObject> mJsonObjArrayList;
	/**
	 * WRAP_CONTENT marks "no size set"; any other value becomes both width and height of each
	 * cell.
	 */
	private int mWidth = AbsListView.LayoutParams.WRAP_CONTENT;

	public MyPhotoItemAdapter(Context c) {
		mContext = c;
	}

	@Override
	public int getCount() {
		// A null list gives zero cells, so getView is not called before setData.
		return mJsonObjArrayList == null ? 0 : mJsonObjArrayList.size();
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
		StoreInfoGridItemView storeInfoGridItemView;
		if (convertView == null) {
			storeInfoGridItemView = new StoreInfoGridItemView(mContext);

		} else {

			storeInfoGridItemView = (StoreInfoGridItemView) convertView;
		}
		storeInfoGridItemView.setData(mJsonObjArrayList.get(position));

		// New params are set on each bind, so a reused cell picks up the current width.
		if (mWidth != AbsListView.LayoutParams.WRAP_CONTENT) {

			AbsListView.LayoutParams params = new AbsListView.LayoutParams(mWidth, mWidth);

			storeInfoGridItemView.setLayoutParams(params);
		}

		return storeInfoGridItemView;
	}

	public void setData(ArrayList<JSONObject> arrayList) {
		mJsonObjArrayList = arrayList;
		notifyDataSetChanged();
	}

	public void setItemWidth(int imgWidth) {
		// No redraw is triggered; cells take the width the next time they are bound.
		mWidth = imgWidth;
	}
}
