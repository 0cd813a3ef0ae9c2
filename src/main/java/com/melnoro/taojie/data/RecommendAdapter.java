/*
 * Shows one RecommendItemView per object in a JSON array. The public isScrolling flag, set from
 * outside, decides which command each bound row gets: CMD_READY with a null tag while scrolling,
 * CMD_AJAX with the "loaded" tag otherwise. setData clears the flag, so rows bound after new data
 * take the CMD_AJAX path.
 */
package com.melnoro.taojie.data;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.melnoro.taojie.utils.JSONUtil;
import com.melnoro.taojie.views.RecommendItemView;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecommendAdapter extends BaseAdapter {
	private Context mContext;

	private JSONArray mJsonArray;
	/**
	 * Public and written by callers; this adapter only reads it in getView and resets it in
	 * setData.
	 */
	public boolean isScrolling = false;
	/**
	 * Set as the tag on rows bound while not scrolling; rows bound while scrolling get a null tag.
	 */
	private final String tag = "loaded";

	public RecommendAdapter(Context c) {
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
		RecommendItemView recommendItemView;
		if (convertView == null) {
			recommendItemView = new RecommendItemView(mContext);

		} else {

			recommendItemView = (RecommendItemView) convertView;
		}
		JSONObject RecommendObject = JSONUtil.getJsonObjByIndex(mJsonArray,
				position);
		recommendItemView.setData(RecommendObject);

		// Each bind sends one command or the other, so a reused view always gets a command for its
		// new data.
		if (isScrolling) {
			recommendItemView.setTag(null);
			recommendItemView.handleCommand(RecommendItemView.CMD_READY);
		} else {
			recommendItemView.setTag(tag);
			recommendItemView.handleCommand(RecommendItemView.CMD_AJAX);

		}
		return recommendItemView;

	}

	public void setData(JSONArray jsonArray) {
		// Reset before the redraw, so the rows rebound for the new array take the CMD_AJAX path.
		isScrolling = false;
		mJsonArray = jsonArray;
		notifyDataSetChanged();

	}

}
