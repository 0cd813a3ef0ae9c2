/*
 * Shows one month section of a store's photos: a month label over a four-column GridView sized to
 * hold all of its rows. setData sets the label and adapter items, sizes the grid from the screen
 * width, and records each item's link href in list order. Tapping a cell opens DetailActivity with
 * that position and the whole href list, so the detail screen can page through the month.
 */
package com.melnoro.taojie.views;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnoro.taojie.DetailActivity;
import com.melnoro.taojie.R;
import com.melnoro.taojie.data.MyPhotoItemAdapter;
import com.melnoro.taojie.framework.BaseView;
import com.melnoro.taojie.utils.DensityUtil;
import com.melnoro.taojie.utils.JSONUtil;

import java.util.ArrayList;

import org.json.JSONObject;

public class StoreInfoItemView extends BaseView implements AdapterView.OnItemClickListener {

	public TextView mMonthTextView;
	private GridView mGridView;
    private MyPhotoItemAdapter mStoreInfoItemAdapter;
	private String mItemMonthKey;
	private ArrayList<JSONObject> mDataList;
	private ArrayList<String> mHrefArrayList;

	public StoreInfoItemView(Context context) {
		super(context);
		setupViews();
	}

	public StoreInfoItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupViews();
	}

	private void setupViews() {
		setContentView(R.layout.store_info_item_view);
		mMonthTextView = (TextView) findViewById(R.id.store_info_date_textView);
		mGridView = (GridView) findViewById(R.id.store_info_gridView);
		mStoreInfoItemAdapter = new MyPhotoItemAdapter(mContext);
		mGridView.setAdapter(mStoreInfoItemAdapter);
		mGridView.setOnItemClickListener(this);
		
		mHrefArrayList = new ArrayList<String>();
	}

	public void setData(String key, ArrayList<JSONObject> dataList) {
		mItemMonthKey = key;
		mDataList = dataList;
		mMonthTextView.setText(mItemMonthKey);
		mStoreInfoItemAdapter.setData(mDataList);
		
		// The grid is given a fixed height for all rows, so it does not scroll inside its parent.
		setGridViewHeight(mGridView);
		
		mStoreInfoItemAdapter.setItemWidth(getColumnWidth()-DensityUtil.dip2px(3));
		
		saveHref(dataList);
		
	}

	private void setGridViewHeight(GridView gridView) {
		// Rounds the row count up: for example, 9 items give 2 full rows plus 1 partial row, so 3
		// rows.
		int rows = mDataList.size() / 4;
		if (mDataList.size() % 4 > 0) {
			rows++;
		}

		int xPx = getGridLayoutWidth();
		// Height is one column width per row (cells are square) plus 3dp.
		int yPx = getColumnWidth() * rows + DensityUtil.dip2px(3);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(xPx, yPx);
		lp.setMargins(DensityUtil.dip2px(5), 0, 0, 0);
		gridView.setLayoutParams(lp);
		gridView.setHorizontalSpacing(DensityUtil.dip2px(3));
		gridView.setVerticalSpacing(DensityUtil.dip2px(3));
	}

	

	/**
	 * Uses this view's own display density and adds 0.5 so the cast rounds to the nearest pixel.
	 */
	public int dip2px(float dipValue) {
		final float scale = mContext.getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		Intent i = new Intent();
		i.setClass(mContext, DetailActivity.class);

		Bundle bundle = new Bundle();
		// The position matches an index in hrefs because saveHref keeps the same order as
		// dataList.
		bundle.putInt("index", position);
		bundle.putStringArrayList("hrefs", mHrefArrayList);
		i.putExtras(bundle);
		mContext.startActivity(i);
	}
	
	private void saveHref(ArrayList<JSONObject> dataList){
		// Cleared first so hrefs from earlier data do not stay when the view is reused.
		mHrefArrayList.clear();
		for(int i=0;i<dataList.size();i++){
			JSONObject item = dataList.get(i);
			JSONObject link = JSONUtil.getJsonObject(item, "link");
			String href = JSONUtil.getString(link, "href");
			mHrefArrayList.add(href);
		}
		
	}
	/**
	 * 获得GridView的item宽度
	 */
	private int getColumnWidth(){
		int xPx = getGridLayoutWidth();
		// Takes 12dp (4 × 3dp) out for spacing and splits the rest four ways; for example, a 360dp
		// screen at density 2 gives (696 − 24) / 4 = 168px.
		xPx = xPx - DensityUtil.dip2px(4 * 3);
		return xPx / 4;
	}
	
	private int getGridLayoutWidth(){
		int x = DensityUtil.getScreenWidthDip();
		// Takes 12dp off the screen width in dp before converting to pixels.
		x=x-12;
		return DensityUtil.dip2px(x);
	}

}
