/*
 * Pages StoreDetailView screens for a ViewPager, from either a JSON array (DEYNAMIC_TYPE) or a
 * list of hrefs (any other type). Pages are built once per position, kept in mHashMap and reloaded
 * when instantiated again. destroyItem only recycles the page: it stays in the map and in the
 * pager's children. removeAllViews empties the map, and the pager itself is left unchanged.
 */
package com.melnoro.taojie.data;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.melnoro.taojie.utils.JSONUtil;
import com.melnoro.taojie.views.StoreDetailView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class StoreDetailAdapter extends PagerAdapter {
	private Context mContext;
	private ArrayList<String> mHrefs;
	private JSONArray mJsonArrays;
	public static final int DEYNAMIC_TYPE = 1;
	public static final int WATER_FALL_TYPE = 0;

	public HashMap<Integer, StoreDetailView> mHashMap;
	/**
	 * Picks the data source: DEYNAMIC_TYPE reads mJsonArrays, any other value reads mHrefs.
	 */
	private int mFromeType;

	public StoreDetailAdapter(Context context, int fromeType, JSONArray arrays) {
		super();
		this.mContext = context;
		this.mFromeType = fromeType;
		this.mJsonArrays = arrays;
		mHashMap = new HashMap<Integer, StoreDetailView>();
	}

	/**
	 * Only mHrefs is set here, so fromeType must not be DEYNAMIC_TYPE or getCount reads a null
	 * array; the other constructor needs the reverse.
	 */
	public StoreDetailAdapter(Context context, int fromeType,
			ArrayList<String> hrefs) {
		super();
		this.mContext = context;
		this.mFromeType = fromeType;
		this.mHrefs = hrefs;
		mHashMap = new HashMap<Integer, StoreDetailView>();
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((StoreDetailView) object).recycle();
	}

	@Override
	public void finishUpdate(View container) {
	}

	@Override
	public int getCount() {
		int count = 0;
		if (mFromeType == DEYNAMIC_TYPE) {
			count = mJsonArrays.length();
		} else {
			count = mHrefs.size();

		}
		return count;
	}

	// Pages are cached by position and reloaded when shown again.
	@Override
	public Object instantiateItem(View container, int position) {
		StoreDetailView sdv;
		// A cached page is reloaded and returned as is; it was already added to the pager when
		// first built.
		if (mHashMap.containsKey(position)) {
			sdv = mHashMap.get(position);
			sdv.reload();
		} else {
			sdv = new StoreDetailView(mContext);
			// Array pages are filled straight from the JSON object; href pages load through ajax
			// with the URL at that position.
			if (mFromeType == DEYNAMIC_TYPE) {
				sdv.setData(JSONUtil.getJsonObjByIndex(mJsonArrays, position));
			} else {
				sdv.ajax(mHrefs.get(position));
			}
			((ViewPager) container).addView(sdv, 0);
			mHashMap.put(position, sdv);
		}
		return sdv;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Pages are their own keys, so a view matches only the exact object instantiateItem
		// returned.
		return view == object;
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
	}

	@Override
	public Parcelable saveState() {
		// Returning null means no pager state is saved.
		return null;
	}

	@Override
	public void startUpdate(View container) {
	}

	public StoreDetailView getStoreDetailView(int item) {
		// Returns null for a position that was never instantiated or after removeAllViews.
		return mHashMap.get(item);
	}

	public void removeAllViews() {
		mHashMap.clear();
	}

}
