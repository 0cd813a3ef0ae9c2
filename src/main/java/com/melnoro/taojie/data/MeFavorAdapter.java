/*
 * Shows one MeFavourGridView per JSONArray held in a list, binding each row's array on every
 * getView. setData replaces the list and raises isRefresh, which the row bound with it clears
 * again 100 ms later through a posted Runnable.
 */
package com.melnoro.taojie.data;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.melnoro.taojie.me.MeFavourGridView;

import java.util.ArrayList;

import org.json.JSONArray;

public class MeFavorAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<JSONArray> arrayList;
	private boolean isRefresh = false;

	public MeFavorAdapter(Context c) {
		mContext = c;
	}

	@Override
	public int getCount() {
		// A null list gives zero rows, so getView is not called before setData.
		return arrayList != null ? arrayList.size() : 0;
	}

	public void setData(ArrayList<JSONArray> jsonArrays) {
		arrayList = jsonArrays;
		// Read only in getView, where it decides whether a reset is posted.
		isRefresh = true;
		notifyDataSetChanged();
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
		MeFavourGridView meFavourGridView = null;
		if (convertView == null) {
			meFavourGridView = new MeFavourGridView(mContext);
		} else {
			meFavourGridView = (MeFavourGridView) convertView;
		}
		// Every row is bound, a new view or a reused one. While isRefresh is true each bind posts a
		// reset of it 100 ms later.
		meFavourGridView.setData(arrayList.get(position));
		if (isRefresh) {
			meFavourGridView.postDelayed(new Runnable() {

				@Override
				public void run() {
					isRefresh = false;
				}
			}, 100);
		}
		return meFavourGridView;
	}
}
