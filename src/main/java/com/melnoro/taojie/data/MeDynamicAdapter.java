/*
 * Feeds a list whose first rows are publish cache entries and whose remaining rows come from a
 * JSON array, so getCount adds both sizes and JSON rows are read at position minus the cache
 * count. Each row's view type comes from its "images" count, and fitItemType uses it to set the
 * image slots before data is bound. A scrolling flag decides whether a row gets the tag and
 * handler message 47633 or 47632, and whether a cache row is bound at all. lockScrolling freezes
 * that flag against setScrolling, while setData and both notify methods reset it to false. Tapping
 * a JSON row opens DetailActivity with the whole array.
 */
package com.melnoro.taojie.data;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.melnoro.taojie.DetailActivity;
import com.melnoro.taojie.database.PublishCacheData;
import com.melnoro.taojie.framework.UICore;
import com.melnoro.taojie.me.MeDynamicItemView;
import com.melnoro.taojie.utils.JSONUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class MeDynamicAdapter extends BaseAdapter {
	public boolean isControl = false;
	private boolean isScrolling = false;
	private static final int SINGLE_TYPE = 0;
	private static final int DOUBLE_TYPE = 1;
	private static final int TRIPLE_TYPE = 2;
	private static final int CACHE_TYPE = 3;
	private static final int TYPE_COUNT = 4;
	/**
	 * Static, so every instance of this adapter shares the array last passed to setData on any of
	 * them.
	 */
	private static JSONArray mJsonArray;
	/**
	 * Set as the row's tag when not scrolling; rows bound while scrolling get a null tag instead.
	 */
	private String tag = "loaded";
	private Context mContext;
	private View mConvertView;
	/**
	 * While true, setScrolling calls are ignored and isScrolling keeps its value.
	 */
	private boolean lock = false;

	public MeDynamicAdapter(Context c) {
		mContext = c;
	}

	@Override
	public int getCount() {
		// The cache list is queried on each call, so the count follows it live; with 2 caches and
		// 5 array items the list has 7 rows.
		int count = UICore.getInstance().queryPublisCaches().size();
		if (mJsonArray != null) {
			count += mJsonArray.length();
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		return mConvertView;
	}

	/**
	 * The type is picked from the "images" count: 2 gives double, 3 or more gives triple, and 1 or
	 * 0 gives single. Publish cache rows report CACHE_TYPE, also while mJsonArray is null.
	 */
	@Override
	public int getItemViewType(int position) {
		int type = SINGLE_TYPE;
		int cacheSize = UICore.getInstance().queryPublisCaches().size();
		if (mJsonArray != null || isPublishCache(position)) {
			if (isPublishCache(position)) {
				type = CACHE_TYPE;
			} else {
				// Shifts past the cache rows: with 2 caches, position 3 reads array index 1.
				JSONObject jsonObject = JSONUtil.getJsonObjByIndex(mJsonArray,
						position - cacheSize);
				JSONArray arr = JSONUtil.getJsonArrays(jsonObject, "images");
				int len = arr.length();
				if (len == 1) {
					type = SINGLE_TYPE;
				} else if (len == 2) {
					type = DOUBLE_TYPE;
				} else if (len >= 3) {
					type = TRIPLE_TYPE;
				} else {
					type = SINGLE_TYPE;
				}
			}
		}
		return type;
	}

	@Override
	public int getViewTypeCount() {
		return TYPE_COUNT;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The type is worked out before binding so fitItemType can size the image slots of a
		// reused view before its data arrives.
		int itemType = getItemViewType(position);
		int cacheSize = UICore.getInstance().queryPublisCaches().size();
		MeDynamicItemView dynamicItemView;
		if (convertView == null) {
			dynamicItemView = new MeDynamicItemView(mContext);
		} else {
			dynamicItemView = (MeDynamicItemView) convertView;
		}
		dynamicItemView.setItemType(itemType);
		fitItemType(itemType, dynamicItemView);
		// Only JSON rows get item data here; cache rows are bound further down, and only while not
		// scrolling.
		if (!isPublishCache(position)) {
			JSONObject jsonObject = JSONUtil.getJsonObjByIndex(mJsonArray,
					position - cacheSize);
			dynamicItemView.setData(MeDynamicItemView.STOREDETAILVIEW_TYPE,
					jsonObject, position - cacheSize);
		}
		// While scrolling, JSON rows are sent message 47633 instead of 47632, and showImageView is
		// not called.
		if (isScrolling()) {
			dynamicItemView.setTag(null);
			if (itemType != CACHE_TYPE) {
				dynamicItemView.mMeStoreDetailView.mHandler
						.sendEmptyMessage(47633);
			}
		} else {
			dynamicItemView.setTag(tag);
			if (itemType != CACHE_TYPE) {
				dynamicItemView.showImageView();
				dynamicItemView.mMeStoreDetailView.mHandler
						.sendEmptyMessage(47632);
			} else if (itemType == CACHE_TYPE) {
				// Cache rows use the raw position as their index, which holds because caches fill
				// positions 0 to cacheSize - 1.
				PublishCacheData pData = (PublishCacheData) UICore.getInstance()
						.queryPublisCaches().get(position);
				dynamicItemView.setData(
						MeDynamicItemView.CACHEVIEW_TYPE, pData);
			}
		}

		// Cache rows get no click listener; this method does not remove one already set on a
		// reused view.
		if (itemType != CACHE_TYPE) {

			final MeDynamicItemView view = dynamicItemView;
			dynamicItemView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// mIndex is read at click time, so the view's index when it is clicked is the
					// one passed.
					gotoDetail(view.mIndex);
				}
			});
		}
		return dynamicItemView;
	}

	/**
	 * notifyDataSetChanged already clears isScrolling, so the later assignment repeats that reset.
	 */
	public void setData(JSONArray jsonArray) {
		mJsonArray = jsonArray;
		notifyDataSetChanged();
		isScrolling = false;
	}

	// Publish caches occupy the first positions of the list.
	private boolean isPublishCache(int position) {
		int cacheSize = UICore.getInstance().queryPublisCaches().size();
		// With no caches this is false for every position, so all rows come from the JSON array.
		if (cacheSize > 0 && position < cacheSize) {
			return true;
		}
		return false;
	}

	private void gotoDetail(int index) {
		Intent intent = new Intent();
		intent.setClass(mContext, DetailActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("index", index);
		// The detail screen gets the full array as a string together with the tapped index, not
		// just one item.
		bundle.putString("jsonarry", mJsonArray.toString());
		intent.putExtras(bundle);
		mContext.startActivity(intent);
	}

	/**
	 * Maps the row type to the number of image slots: single 1, double 2, triple 3; cache rows
	 * switch to the cache view instead.
	 */
	private void fitItemType(int itemType, MeDynamicItemView dynamicItemView) {
		switch (itemType) {
		case SINGLE_TYPE:
			dynamicItemView.mMeStoreDetailView.setImageCount(1);
			break;
		case DOUBLE_TYPE:
			dynamicItemView.mMeStoreDetailView.setImageCount(2);
			break;
		case TRIPLE_TYPE:
			dynamicItemView.mMeStoreDetailView.setImageCount(3);
			break;
		case CACHE_TYPE:
			dynamicItemView.showCacheView();
			break;
		default:
			dynamicItemView.mMeStoreDetailView.setImageCount(1);
			break;

		}
	}

	@Override
	public void notifyDataSetChanged() {
		// Resets the flag before the list redraws, so the rebind uses the non-scrolling path.
		isScrolling = false;
		super.notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetInvalidated() {
		isScrolling = false;
		super.notifyDataSetInvalidated();
	}

	/**
	 * Has no effect while lockScrolling(true) is in force.
	 */
	public void setScrolling(boolean scrolling) {
		if (!lock)
			isScrolling = scrolling;
	}

	public boolean isScrolling() {
		return isScrolling;
	}

	/**
	 * Pass true to keep isScrolling fixed, false to let setScrolling change it again.
	 */
	public void lockScrolling(boolean lock) {
		this.lock = lock;
	}

}
