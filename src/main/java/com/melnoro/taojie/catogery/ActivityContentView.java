/*
 * Stacks an advert banner over a grid of popular activities, both taken from the
 * activity_content_view layout, and passes one refresh request on to each of them, so a single
 * pull reloads the adverts and the activity list together.
 */
package com.melnoro.taojie.catogery;

import android.content.Context;
import android.util.AttributeSet;

import com.melnoro.taojie.R;
import com.melnoro.taojie.framework.BaseView;

public class ActivityContentView extends BaseView {
	
	private AdvserView mAdvserView;
	private CategoryPopularView mCategoryPopularView;

	public ActivityContentView(Context context) {
		super(context);
		setupViews();
	}
	
	public ActivityContentView(Context context,AttributeSet attrs) {
		super(context,attrs);
		setupViews();
	}

	private void setupViews() {
		setContentView(R.layout.activity_content_view);
		mAdvserView = (AdvserView) findViewById(R.id.content_view_adv);
		mCategoryPopularView = (CategoryPopularView) findViewById(R.id.content_category_popular_view);
	}

	public void invokeRefresh() {
		mAdvserView.invokeRefresh();
		mCategoryPopularView.invokeRefresh();
	}

}
