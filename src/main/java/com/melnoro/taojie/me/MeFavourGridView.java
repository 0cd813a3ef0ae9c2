/*
 * Lays out the user's favourite stores as a four-column grid, sized from the screen width and item
 * count, and opens DetailActivity on tap. setData sizes the grid, passes the column width to the
 * adapter, hands it the items and collects each item's link href in the same order. Because of
 * that order, a tapped position is also the index of its href in the list sent along.
 */
package com.melnoro.taojie.me;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.melnoro.taojie.DetailActivity;
import com.melnoro.taojie.R;
import com.melnoro.taojie.data.MeFavourGridAdapter;
import com.melnoro.taojie.framework.BaseView;
import com.melnoro.taojie.utils.DensityUtil;
import com.melnoro.taojie.utils.JSONUtil;
import com.melnoro.taojie.views.TGridView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MeFavourGridView extends BaseView implements AdapterView.OnItemClickListener {
	private JSONArray mFavourArray;
	private TGridView mGridView;
	private MeFavourGridAdapter mMeFavouriteAdapter;
	public ArrayList<String> mHrefArrayList;
	private int mColumnWidth;

	public MeFavourGridView(Context context, JSONArray mFavouriteJSONArray) {
		super(context);
		setupViews();
	}

	public MeFavourGridView(Context context) {
		super(context);
		setupViews();
	}

	public MeFavourGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupViews();
	}

	private void setupViews() {
		setContentView(R.layout.me_favour_gridview);
		mGridView = (TGridView) findViewById(R.id.me_favourite_gridView);
		mMeFavouriteAdapter = new MeFavourGridAdapter(mContext);
		mGridView.setAdapter(mMeFavouriteAdapter);
		mGridView.setOnItemClickListener(this);
		mHrefArrayList = new ArrayList<String>();
	}

	/**
	 * The order matters: adptGridView sets mColumnWidth before the adapter reads it through
	 * getColumnWidth.
	 */
	public void setData(JSONArray arrays) {
		mFavourArray = arrays;
		adptGridView();
		mMeFavouriteAdapter.setItemViewWidth(getColumnWidth());
		mMeFavouriteAdapter.setData(arrays);
		saveHref(arrays);
	}

	private void saveHref(JSONArray arrys) {
		// Cleared first so repeated setData calls do not pile up hrefs; the list stays
		// index-aligned with arrays.
		mHrefArrayList.clear();
		for (int i = 0; i < arrys.length(); i++) {
			JSONObject storeObj = JSONUtil.getJsonObjByIndex(arrys, i);
			JSONObject obj = JSONUtil.getJsonObject(storeObj,
					"link");// 当前店铺
			String href = JSONUtil.getString(obj,
					"href");
			mHrefArrayList.add(href);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View item, int position,
			long id) {
		Intent i = new Intent();
		i.setClass(mContext, DetailActivity.class);
		Bundle bundle = new Bundle();
		// DetailActivity receives every href plus the tapped index, so it can page through all
		// favourites starting at the one tapped.
		bundle.putInt("index", position);
		bundle.putStringArrayList("hrefs", mHrefArrayList);
		i.putExtras(bundle);
		mContext.startActivity(i);
	}

	private void adptGridView() {
		int width = getGridviewLayoutWidth();
		setColumnWidth(width);

		int height = getGridViewLayoutHeight(mFavourArray.length());
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width,
				height);
		mGridView.setHorizontalSpacing(DensityUtil.dip2px(4));
		mGridView.setVerticalSpacing(DensityUtil.dip2px(4));
		layoutParams.setMargins(DensityUtil.dip2px(6), 0, 0, 0);
		mGridView.setLayoutParams(layoutParams);
	}

	private void setColumnWidth(int width) {
		// Four columns share the width minus 12dip of spacing, e.g. a 1080px width with dip2px(12)
		// = 36 gives (1080 - 36) / 4 = 261px per column.
		mColumnWidth = (width - DensityUtil.dip2px(12)) / 4;
	}

	private int getColumnWidth() {
		return mColumnWidth;
	}

	private int getGridviewLayoutWidth() {
		int screenWidthDip = DensityUtil.getScreenWidthDip();
		// Leaves 6dip on each side; the left one matches the 6dip margin set in adptGridView.
		int gridViewWidthInDip = screenWidthDip - 6 - 6;
		return DensityUtil.dip2px(gridViewWidthInDip);
	}

	private int getGridViewLayoutHeight(int length) {
		// Rounds rows up, e.g. 9 items gives 9 / 4 = 2 plus 1 for the remainder, so 3 rows.
		int lines = length / 4;
		if (length % 4 > 0) {
			lines += 1;
		}
		// Uses the column width as the row height, so cells are square and the vertical spacing
		// adds nothing; mColumnWidth must already be set.
		return getColumnWidth() * lines;
	}
}
