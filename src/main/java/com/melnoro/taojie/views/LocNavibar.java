/*
 * Provides a two-tab bar, store and circle, where each tab is a RelativeLayout container holding a
 * Button. The view registers itself as the click listener for all four, so a tap on either the
 * container or its button marks that tab selected and resets the other. Selecting a tab sets its
 * pressed background, its pressed icon and its selected text style. The optional OnNaviBarListener
 * is notified next, and BaseView's onClick runs last.
 */
package com.melnoro.taojie.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.melnoro.taojie.R;
import com.melnoro.taojie.framework.BaseView;

public class LocNavibar extends BaseView {
	private OnNaviBarListener mNaviBarListener;
	private RelativeLayout mStoreTab, mCircleTab;
	private Button mStoreBtn, mCircleBtn;

	public LocNavibar(Context context) {
		super(context);
		setupViews();
	}
	
	public LocNavibar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupViews();
	}

	/**
	 * Both the containers and their buttons get listeners because a clickable Button handles its
	 * own taps; all four ids must exist in loc_rec_navbar or the casts and registrations fail.
	 */
	private void setupViews() {
		setContentView(R.layout.loc_rec_navbar);
		mStoreTab = (RelativeLayout) findViewById(R.id.loc_rec_store);
		mCircleTab = (RelativeLayout) findViewById(R.id.loc_rec_share_circle);
		mStoreTab.setOnClickListener(this);
		mCircleTab.setOnClickListener(this);
		mStoreBtn = (Button) findViewById(R.id.loc_rec_store_btn);
		mCircleBtn = (Button) findViewById(R.id.loc_rec_share_btn);
		mStoreBtn.setOnClickListener(this);
		mCircleBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Each container id shares a case with its button id, so both produce the same restyle and
		// callback; any other id reaches only super.onClick.
		switch (v.getId()) {
		case R.id.loc_rec_store:
		case R.id.loc_rec_store_btn:
			// The restyle happens before the listener check, so the bar changes even when no
			// listener is set.
			setStoreStyle();
			if (mNaviBarListener != null) {
				mNaviBarListener.onStoreTabClick(v);
			}
			break;
		case R.id.loc_rec_share_circle:
		case R.id.loc_rec_share_btn:
			setCircleStyle();
			if (mNaviBarListener != null) {
				mNaviBarListener.onCircleTabClick(v);
			}
			break;
		}
		// super.onClick runs for every click, after the tab handling.
		super.onClick(v);
	}

	/**
	 * Each style method sets all four views, so the result does not depend on the previous state
	 * and repeated taps give the same look.
	 */
	private void setStoreStyle() {
		mStoreTab.setBackgroundResource(R.drawable.loc_tab_bg_press);
		mStoreBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.tab_store_press, 0, 0, 0);
		mCircleTab.setBackgroundResource(android.R.color.transparent);
		mCircleBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.tab_daren, 0, 0, 0);
		mStoreBtn.setTextAppearance(mContext, R.style.loc_tab_style_select_style);
		mCircleBtn.setTextAppearance(mContext, R.style.loc_tab_style);
	}

	/**
	 * Mirrors setStoreStyle with the roles of the two tabs swapped.
	 */
	private void setCircleStyle() {
		mCircleBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.tab_daren_press, 0, 0, 0);
		mStoreBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.tab_store, 0, 0, 0);
		mCircleTab.setBackgroundResource(R.drawable.loc_tab_bg_press);
		mStoreTab.setBackgroundResource(android.R.color.transparent);
		mStoreBtn.setTextAppearance(mContext, R.style.loc_tab_style);
		mCircleBtn.setTextAppearance(mContext, R.style.loc_tab_style_select_style);
	}

	public void setOnNaviBarListener(OnNaviBarListener naviBarListener) {
		mNaviBarListener = naviBarListener;
	}

	/**
	 * The view passed in is whichever was tapped, either the container or its button.
	 */
	public interface OnNaviBarListener {
		public void onStoreTabClick(View view);

		public void onCircleTabClick(View view);
	}
}
