/*
 * ViewPager adapter whose pages are ready-made views. A page is attached to the pager when
 * instantiated and removed when destroyed, and the view itself is the key that isViewFromObject
 * compares.
 */
package com.melnoro.taojie.data;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Pages are the views of the list given to setViewList; the list is kept, so views added to it
 * later show after notifyDataSetChanged.
 */
public class PhotoPagerAdapter extends PagerAdapter {
	private ArrayList<View> mViewList;

	/**
	 * The context is not kept.
	 */
	public PhotoPagerAdapter(Context context) {
	}

	/**
	 * Does not refresh the pager; the caller must call notifyDataSetChanged afterwards.
	 */
	public void setViewList(ArrayList<View> viewList) {
		mViewList = viewList;
	}

	@Override
	public int getCount() {
		return mViewList == null ? 0 : mViewList.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = mViewList.get(position);
		// A view can have only one parent, so each list entry must be a distinct view that is not
		// attached elsewhere.
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
