/*
 * A horizontal photo pager with a row of dot indicators, one dot per page. addViewToPager adds
 * pages one at a time to mViewList, the same list PhotoPagerAdapter reads, and notifies the
 * adapter. Each call also adds a dot to the indicator row. When a page is selected, onPageSelected
 * moves the highlight from the previous dot to the new one and asks that page, which must be a
 * TPhotoView, to update its favour state.
 */
package com.melnoro.taojie.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melnoro.taojie.R;
import com.melnoro.taojie.data.PhotoPagerAdapter;
import com.melnoro.taojie.framework.BaseView;
import com.melnoro.taojie.utils.DensityUtil;

import java.util.ArrayList;

public class PhotoPagerView extends BaseView implements ViewPager.OnPageChangeListener {
	private TViewPager mViewPager;
	private LinearLayout mPagerIndicator;
	private ArrayList<View> mViewList;
	private PhotoPagerAdapter mPhotoPagerAdapter;
	/**
	 * Index of the highlighted dot, so onPageSelected can reset it; starts at 0 to match the first
	 * page.
	 */
	private int mBeforePosition = 0;
	
	public PhotoPagerView(Context context) {
		super(context);
		setupViews();
	}
	
	public PhotoPagerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupViews();
	}

	private void setupViews() {
		setContentView(R.layout.photo_pager_view);
		mPhotoPagerAdapter = new PhotoPagerAdapter(mContext);
		mViewPager = (TViewPager) findViewById(R.id.photo_viewPager);
		mPagerIndicator = (LinearLayout) findViewById(R.id.photo_viewPager_indicator);
		mViewList = new ArrayList<View>();
		// The adapter gets this same list, so pages added later appear after notifyDataSetChanged.
		mPhotoPagerAdapter.setViewList(mViewList);
		mViewPager.setAdapter(mPhotoPagerAdapter);
		mViewPager.setOnPageChangeListener(this);
	}

	public void addViewToPager(View v, int position, int listSize){
		mViewList.add(v);
		mPhotoPagerAdapter.notifyDataSetChanged();
		ImageView imageview = new ImageView(mContext);
		imageview.setImageResource(R.drawable.point_normal);
		imageview.setPadding(DensityUtil.dip2px(3), 0, 0, 0);
		// Only the first dot starts highlighted, matching page 0.
		if(mViewList.size() == 1){
			imageview.setImageResource(R.drawable.point_selected);
		}
		mPagerIndicator.addView(imageview);
		// A single dot is hidden, with INVISIBLE keeping its space, and the row becomes visible
		// once there are two or more.
		if(mPagerIndicator.getChildCount() == 1){
			mPagerIndicator.setVisibility(View.INVISIBLE);
		}else if(mPagerIndicator.getChildCount() > 1){
			mPagerIndicator.setVisibility(View.VISIBLE);
		}
		
		// Jumps only after the last page arrives; with listSize 3 and position 2, the third call
		// scrolls to page 2, which would not exist earlier.
		if(mViewList.size() == listSize){
			mViewPager.setCurrentItem(position, true);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Dots and pages share indices, which holds because each added page adds exactly one dot.
		ImageView beforeInicate = (ImageView)mPagerIndicator.getChildAt(mBeforePosition);
		ImageView currentInicate = (ImageView)mPagerIndicator.getChildAt(position);
		beforeInicate.setImageResource(R.drawable.point_normal);
		currentInicate.setImageResource(R.drawable.point_selected);
		mBeforePosition = position;
		// The cast requires every page passed to addViewToPager to be a TPhotoView.
		TPhotoView tPhotoView = (TPhotoView)mViewList.get(position);
		tPhotoView.upDateIsFavour();
	}

	
	/**
	 * Removes only the pager's child views; mViewList and the dots are left as they are.
	 */
	public void recycle() {
		mViewPager.removeAllViews();
	}
	
}
