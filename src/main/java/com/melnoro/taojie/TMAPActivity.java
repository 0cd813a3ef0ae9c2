/*
 * Finds what is near the user. TLocationManager reports a coordinate and, separately, an address
 * through the listener methods here. The first coordinate is kept in mLocInfo and starts the store
 * tab's request. The circle tab is requested at most once, as soon as it is both visible and a fix
 * exists, in whichever order those happen. LocNavibar's tab clicks only switch which tab view is
 * visible, and onDestroy releases the location manager.
 */
package com.melnoro.taojie;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.melnoro.taojie.framework.BaseActivity;
import com.melnoro.taojie.framework.LinkDef;
import com.melnoro.taojie.framework.TApplication;
import com.melnoro.taojie.manager.TLocationManager;
import com.melnoro.taojie.struts.TLocationInfo;
import com.melnoro.taojie.utils.JSONUtil;
import com.melnoro.taojie.views.LocCircleTabView;
import com.melnoro.taojie.views.LocNavibar;
import com.melnoro.taojie.views.LocStoreTabView;

/**
 * 附近: stores and circles near the current fix, posted to the index "location" link with the key
 * "store" or "circle". The store tab loads on the first fix, the circle tab on its first showing.
 */
public class TMAPActivity extends BaseActivity implements LocNavibar.OnNaviBarListener, TLocationManager.OnAddrLocateListener {
	private TextView mAddrTextView;
	private LocNavibar mLocNavibar;
	private LocStoreTabView mStoreTabView;
	private LocCircleTabView mCircleTabView;
	private TLocationManager mTLocationManager;
	/**
	 * Holds the first fix. It is null until that fix arrives, and later fixes never replace it.
	 */
	private TLocationInfo mLocInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupViews();
	}

	private void setupViews() {
		setBodyContentView(R.layout.taojie_map, true);
		setTopTitle(R.string.location_nearby);
		mAddrTextView = (TextView) findViewById(R.id.tmap_addr);
		mLocNavibar = (LocNavibar) findViewById(R.id.navibar);
		mStoreTabView = (LocStoreTabView) findViewById(R.id.loc_store_tab);
		mCircleTabView = (LocCircleTabView) findViewById(R.id.loc_circle_tab);
		mLocNavibar.setOnNaviBarListener(this);
		mTLocationManager = new TLocationManager(this);
		mTLocationManager.setOnAddrLocateListener(this);
		mTLocationManager.getLocationAddrStr();
	}

	private String getNearbyUrl() {
		// Reads TApplication.mIndexLinks on every call, so the URL is null while those links lack
		// the location rel.
		return JSONUtil.getHrefByRel(TApplication.mIndexLinks, LinkDef.LOCATION);
	}

	private void loadCircleTab() {
		// The view's isFirstLoading flag allows one request; it is cleared before the call so a
		// second call cannot repeat it.
		if (mCircleTabView.isFirstLoading) {
			mCircleTabView.isFirstLoading = false;
			// This reads mLocInfo, which is why both callers check first that a fix exists.
			mCircleTabView.ajax(getNearbyUrl(), mLocInfo.getLatitude(), mLocInfo.getLongitude(), "circle");
		}
	}

	@Override
	public void onCoordinateObtain(TLocationInfo locInfo) {
		// Only the first fix starts the loads; pull-to-refresh repeats them at that point.
		if (mLocInfo != null) {
			return;
		}
		mLocInfo = locInfo;
		mStoreTabView.ajax(getNearbyUrl(), locInfo.getLatitude(), locInfo.getLongitude(), "store");
		// If the circle tab is already showing it loads now; otherwise onCircleTabClick loads it
		// later.
		if (mCircleTabView.getVisibility() == View.VISIBLE) {
			loadCircleTab();
		}
	}

	@Override
	public void onLocateFinish(TLocationInfo locInfo) {
		mAddrTextView.setText(locInfo.getAddr());
	}

	@Override
	public void onStoreTabClick(View view) {
		mStoreTabView.setVisibility(View.VISIBLE);
		mCircleTabView.setVisibility(View.GONE);
	}

	@Override
	public void onCircleTabClick(View view) {
		mCircleTabView.setVisibility(View.VISIBLE);
		mStoreTabView.setVisibility(View.GONE);
		// Without a fix the tab stays empty until onCoordinateObtain loads it.
		if (mLocInfo != null) {
			loadCircleTab();
		}
	}

	@Override
	protected void onDestroy() {
		mTLocationManager.releaseResource();
		super.onDestroy();
	}
}
