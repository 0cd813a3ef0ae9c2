/*
 * Groups photo items by month and shows one StoreInfoItemView row per month, passing it the month
 * key and that month's items. setData appends to the existing groups, and RefreshData clears them
 * first. mKeysetList keeps the months in order of first appearance, because the HashMap has no
 * order, and both getView and the pinned header read months from it. As scroll listener it shows
 * the pinned header only once firstVisibleItem reaches viewCount. configurePinnedHeader then
 * labels it with the month at position - viewCount.
 */
package com.melnoro.taojie.data;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melnoro.taojie.R;
import com.melnoro.taojie.utils.DateUtil;
import com.melnoro.taojie.utils.JSONUtil;
import com.melnoro.taojie.views.PinnedHeaderListView;
import com.melnoro.taojie.views.StoreInfoItemView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyPhotoAdapter extends BaseAdapter implements
		PinnedHeaderListView.PinnedHeaderAdapter, AbsListView.OnScrollListener {
	private JSONArray mJsonArray;
	private Context mContext;
	/**
	 * Month key to that month's items; the row count is the number of distinct months.
	 */
	private HashMap<String, ArrayList<JSONObject>> mItemDataSource;

	/**
	 * Month keys in first-seen order; row N shows the month at index N.
	 */
	private ArrayList<String> mKeysetList;
	private String monthkey;
	/**
	 * Number of leading list rows before the month rows: 1 when isSelf, 2 otherwise.
	 */
	private int viewCount;
	/**
	 * Header position last labelled, compared to trigger a redraw when the pinned header moves.
	 */
	private int lastItem = 0;

	public MyPhotoAdapter(Context c, boolean isSelf) {
		mContext = c;
		mItemDataSource = new HashMap<String, ArrayList<JSONObject>>();
		mKeysetList = new ArrayList<String>();
		if (isSelf) {
			viewCount = 1;
		} else {
			viewCount = 2;
		}
	}

	@Override
	public int getCount() {
		return mItemDataSource.size();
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
		StoreInfoItemView itemView;
		if (convertView == null) {
			itemView = new StoreInfoItemView(mContext);

		} else {
			itemView = (StoreInfoItemView) convertView;

		}

		monthkey = mKeysetList.get(position);
		itemView.setData(monthkey, mItemDataSource.get(monthkey));
		Log.d("map size", "" + mItemDataSource.size());
		return itemView;
	}

	// Groups the items by the month of their "ins_time".
	public void setData(JSONArray jsonArray) {
		mJsonArray = jsonArray;
		if (mJsonArray != null) {
			// Items are appended to whatever groups already exist, so calling setData twice with
			// the same array lists each item twice.
			for (int i = 0; i < mJsonArray.length(); i++) {
				JSONObject fiterObject = JSONUtil.getJsonObjByIndex(mJsonArray,
						i);
				// The value is read as an int and handed to DateUtil.getMonthByMillis to get the
				// month key.
				int ins_time = JSONUtil.getInt(fiterObject, "ins_time");
				String monthTime = DateUtil.getMonthByMillis(ins_time);
				// A month seen for the first time is added to the key list, so row order follows
				// the first item of each month in the array.
				if (!mItemDataSource.containsKey(monthTime)) {
					ArrayList<JSONObject> ListJsonObjects = new ArrayList<JSONObject>();
					ListJsonObjects.add(fiterObject);
					mItemDataSource.put(monthTime, ListJsonObjects);
					mKeysetList.add(monthTime);

				} else {
					ArrayList<JSONObject> existJsonObjects = mItemDataSource
							.get(monthTime);
					existJsonObjects.add(fiterObject);
					mItemDataSource.put(monthTime, existJsonObjects);

				}

			}
			// Only a non-null array triggers a redraw; null leaves the groups as they were.
			notifyDataSetChanged();
		}
	}

	public ArrayList<String> getmKeysetList() {
		return mKeysetList;
	}

	/**
	 * Clearing both collections first turns the append in setData into a full replace.
	 */
	public void RefreshData(JSONArray jsonArray) {
		mItemDataSource.clear();
		mKeysetList.clear();

		setData(jsonArray);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (view instanceof PinnedHeaderListView) {
			PinnedHeaderListView pView = (PinnedHeaderListView) view;
			// With viewCount 2, the header stays hidden while list row 0 or 1 is at the top.
			if (firstVisibleItem >= viewCount) {
				pView.configureHeaderView(firstVisibleItem);
			} else {
				pView.setmHeaderViewVisible(false);
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public int getPinnedHeaderState(int position) {
		// Every position reports the pushed-up state.
		return PINNED_HEADER_PUSHED_UP;
	}

	@Override
	public void configurePinnedHeader(View header, int position) {
		TextView headerView = (TextView) header.findViewById(R.id.header_text);

		// A change in the header's position redraws the whole list.
		if (lastItem != position) {
			notifyDataSetChanged();
		}
		if (!mKeysetList.isEmpty() && position >= viewCount) {

			// Shifts by the leading rows: with viewCount 2, position 3 shows the month at key
			// index 1.
			headerView.setText(mKeysetList.get(position - viewCount));
			lastItem = position;
		}
	}
}
