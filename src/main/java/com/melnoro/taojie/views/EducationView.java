/*
 * Shows a full-screen, four-page intro pager built in code, where each page is an ImageView
 * stretched to fill. The first move gesture on the last page ends the intro. When mFromType is 0,
 * it starts MainActivity and finishes the host activity; any other value only finishes it. The
 * adapter reuses the four prebuilt image views instead of creating new ones.
 */
package com.melnoro.taojie.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.melnoro.taojie.MainActivity;
import com.melnoro.taojie.R;
import com.melnoro.taojie.framework.BaseView;

import java.util.ArrayList;

public class EducationView extends BaseView{
	private ViewPager mViewPager;
	private int[] imgResIds  = {R.drawable.edu1,R.drawable.edu2,R.drawable.edu3,R.drawable.edu4};
	private ArrayList<ImageView> mArrListImageViews;
	private boolean hasgo = false;
	private int mFromType = 0; //0表示离开教育页面后进入主页面，其他值直接关闭
	public EducationView(Context context) {
		super(context);
		setupViews();
	}
	public EducationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupViews();
	}
	
	/**
	 * Replaces mContext with this view's own context and casts it to Activity, so the view must be
	 * created with an Activity context.
	 */
	private void setupViews() {
		mContext = this.getContext();
		mActivity = (Activity) mContext;
		
		mViewPager = new ViewPager(mContext);
		mArrListImageViews = new ArrayList<ImageView>();
		for(int i=0;i<imgResIds.length;i++){
			ImageView imageView = new ImageView(mContext);
			imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView.setImageResource(imgResIds[i]);
			mArrListImageViews.add(imageView);
		}
		
		// 在最后一页滑动时离开教育页面
		mArrListImageViews.get(imgResIds.length-1).setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// hasgo makes this run once, even though a swipe sends many ACTION_MOVE events.
				if(event.getAction() == MotionEvent.ACTION_MOVE&&!hasgo){
					if(mFromType == 0){
						Intent intent = new Intent();
						intent.setClass(mContext, MainActivity.class);
						mContext.startActivity(intent);
						hasgo = true;
						mActivity.finish();
					}else{
						hasgo = true;
						mActivity.finish();
					}

				}
				// Returns true, so the last page's image view consumes every touch event it
				// receives.
				return true;
			}
		});
		
		mViewPager.setAdapter(new EducationAdapter());
		mViewPager.setOnPageChangeListener(listener);
		this.addView(mViewPager);
	}
	
	/**
	 * Read when the last page is touched, so it takes effect if set before that swipe.
	 */
	public void setFromType(int fromtype){
		mFromType = fromtype;
	}
	
	/**
	 * ViewPager适配器
	 */
	class EducationAdapter extends PagerAdapter{

		@Override
		public void destroyItem(View view, int position, Object object) {
			((ViewPager)view).removeView(mArrListImageViews.get(position));
		}

		@Override
		public void finishUpdate(View container) {
			
		}

		@Override
		public int getCount() {
			// The page count is the length of imgResIds, so adding a resource adds a page.
			return imgResIds.length;
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager)container).addView(mArrListImageViews.get(position), 0);
			// Adds the prebuilt view to the pager at child index 0 and returns the view itself as
			// the page key. isViewFromObject then matches it by identity.
			return mArrListImageViews.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view==(object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
			
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {
			
		}
	}

    private ViewPager.OnPageChangeListener listener=new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
		}
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	};
}
