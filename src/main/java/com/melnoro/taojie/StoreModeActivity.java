/*
 * Hosts a single WFBannerView as the whole body. The title comes from the "store_title" extra, and
 * the view loads its list from the URL in the "store_style" extra and does its own fetching and
 * display.
 */
package com.melnoro.taojie;

import android.os.Bundle;

import com.melnoro.taojie.framework.BaseActivity;
import com.melnoro.taojie.views.WFBannerView;

/**
 * 商圈店铺: the store list of a circle's "store_style" link, titled with the circle name.
 */
public class StoreModeActivity extends BaseActivity {
	private WFBannerView mWfBannerView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupViews();
	}

	private void setupViews() {
		mWfBannerView = new WFBannerView(this);
		setBodyContentView(mWfBannerView, true);
		setTopTitle(getIntent().getStringExtra("store_title"));
		mWfBannerView.ajax(getIntent().getStringExtra("store_style"));
	}
}
