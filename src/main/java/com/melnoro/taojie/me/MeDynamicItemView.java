/*
 * Wraps one MeStoreDetailView as a row of the dynamic list. It inflates me_dynamic_item_view and
 * exposes the detail view, so MeDynamicView can message it once scrolling stops. JSON rows forward
 * the object and index to the detail view; showCacheView and showImageView only toggle its
 * visibility.
 */
package com.melnoro.taojie.me;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.melnoro.taojie.R;
import com.melnoro.taojie.database.PublishCacheData;
import com.melnoro.taojie.framework.BaseView;

import org.json.JSONObject;

public class MeDynamicItemView extends BaseView {
	/**
	 * MeDynamicView skips rows whose type equals its CACHE_TYPE (3) when signalling detail views.
	 */
	private int itemType;
	public int mViewType = 1;
	public static int CACHEVIEW_TYPE = 0;
	public static int STOREDETAILVIEW_TYPE = 1;
	public MeStoreDetailView mMeStoreDetailView;
	public int mIndex = 0;

	public int getItemType() {
		return itemType;
	}

	public void setItemType(int itemType) {
		this.itemType = itemType;
	}

	public MeDynamicItemView(Context context) {
		super(context);
		setupViews();
	}

	public MeDynamicItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupViews();
	}


	private void setupViews() {
		setContentView(R.layout.me_dynamic_item_view);
		mMeStoreDetailView = (MeStoreDetailView) findViewById(R.id.store_detailview);
	}

	/**
	 * The cache variant records only the view type; it passes nothing to the detail view.
	 */
	public void setData(int viewType, PublishCacheData cacheData) {
		mViewType = viewType;
	}
	
	
	public void setData(int viewType, JSONObject jsonObject, int index) {
		mViewType = viewType;
		mIndex = index;
			mMeStoreDetailView.setData(jsonObject, index);
	}

	public void showCacheView() {
		mMeStoreDetailView.setVisibility(View.GONE);
	}

	public void showImageView() {
		mMeStoreDetailView.setVisibility(View.VISIBLE);
	}
}
