/*
 * Shows favourite items in a four-column grid sized from the screen width, and opens
 * DetailActivity on a tap. setData gives the array to the adapter and collects each item's
 * link.href into mHrefArrayList in the same order. Because of that order, a tapped grid position
 * indexes its own href. Column width is worked out before the adapter gets its item width.
 */
package com.melnoro.taojie.me;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.melnoro.taojie.DetailActivity;
import com.melnoro.taojie.R;
import com.melnoro.taojie.data.MeFavouriteAdapter;
import com.melnoro.taojie.framework.BaseView;
import com.melnoro.taojie.utils.DensityUtil;
import com.melnoro.taojie.utils.JSONUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** Me Favourite tab container Content view. */
public class MeFavouriteView extends BaseView implements AdapterView.OnItemClickListener {

	/**
	 * One href per grid item, in adapter order; each setData call rebuilds it.
	 */
	public ArrayList<String> mHrefArrayList;
	private GridView mGridView;
	private MeFavouriteAdapter mMeFavouriteAdapter;
	private int mColumnWidth;

	public MeFavouriteView(Context context) {
		super(context);
		setupViews();
	}

	public MeFavouriteView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupViews();
	}

	private void setupViews() {
		setContentView(R.layout.me_favourite_view);
		mGridView = (GridView) findViewById(R.id.me_favourite_gridView);
		mMeFavouriteAdapter = new MeFavouriteAdapter(mContext);
		// Must run before the next line, because it sets mColumnWidth; without it getColumnWidth
		// would return 0.
		adptGridView();
		mMeFavouriteAdapter.setItemViewWidth(getColumnWidth() - DensityUtil.dip2px(3));
		mGridView.setAdapter(mMeFavouriteAdapter);
		mGridView.setOnItemClickListener(this);
		mHrefArrayList = new ArrayList<String>();
	}

	public void setData(JSONArray folowArrays) {
		mMeFavouriteAdapter.setData(folowArrays);
		saveHref(folowArrays);
	}

	/**
	 * arrys must be non-null, because its length is read directly.
	 */
	private void saveHref(JSONArray arrys) {
		mHrefArrayList.clear();
		for (int i = 0; i < arrys.length(); i++) {
			JSONObject objSub = JSONUtil.getJsonObjByIndex(arrys, i);
			JSONObject linkObj = JSONUtil.getJsonObject(objSub, "link");
			String href = JSONUtil.getString(linkObj, "href");
			mHrefArrayList.add(href);
		}
	}

	/* (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Sends the whole href list plus the tapped position, so DetailActivity gets every item
		// and knows which one to show.
		Intent i = new Intent();
		i.setClass(mContext, DetailActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("index", position);
		bundle.putStringArrayList("hrefs", mHrefArrayList);
		i.putExtras(bundle);
		mContext.startActivity(i);
	}

	/**
	 * The grid is 12dp narrower than the screen. The 6dp left margin is half of that gap, and
	 * spacing is 4dp.
	 */
	private void adptGridView() {
		int gvWidth = getGridviewLayoutWidth();
		RelativeLayout.LayoutParams laParams = new RelativeLayout.LayoutParams(gvWidth,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		mGridView.setLayoutParams(laParams);
		mGridView.setHorizontalSpacing(DensityUtil.dip2px(4));
		mGridView.setVerticalSpacing(DensityUtil.dip2px(4));
		laParams.setMargins(DensityUtil.dip2px(6), 0, 0, 0);
		setColumnWidth(gvWidth);
	}

	private void setColumnWidth(int width) {
		// Subtracts 12dp (three 4dp gaps between four columns) and splits the rest four ways. At 2
		// px per dp on a 360dp screen: gvWidth 696, column (696 - 24) / 4 = 168, item width 168 -
		// 6 = 162.
		mColumnWidth = (width - DensityUtil.dip2px(12)) / 4;
	}

	private int getColumnWidth() {
		return mColumnWidth;
	}

	private int getGridviewLayoutWidth() {
		int width = DensityUtil.getScreenWidthDip();
		// The 12 is subtracted in dp before the result is converted to pixels.
		int reValue = width - 12;
		return DensityUtil.dip2px(reValue);
	}

}
