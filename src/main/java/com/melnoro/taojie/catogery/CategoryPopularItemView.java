/*
 * Builds one grid cell for a popular activity from category_popular_item; setData keeps the
 * Category, shows its name and loads its image through ajaxImage.
 */
package com.melnoro.taojie.catogery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnoro.taojie.R;
import com.melnoro.taojie.framework.BaseView;
import com.melnoro.taojie.struts.Category;

public class CategoryPopularItemView extends BaseView {

	private ImageView mCategoryImageView;
	private TextView mCategoryTextView;
	/**
	 * Public so that the grid's item-click handler can read the tapped cell's href and name.
	 */
	public Category mCategory;

	public CategoryPopularItemView(Context context) {
		super(context);
		setupViews();
	}

	public CategoryPopularItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupViews();
	}

	private void setupViews() {
		setContentView(R.layout.category_popular_item);
		mCategoryImageView = (ImageView) mView
				.findViewById(R.id.categoryPopularItemImageView);
		mCategoryTextView = (TextView) mView
				.findViewById(R.id.categoryPopularItemTextView);
	}

	public void setData(Category category) {
		mCategory = category;
		// A null category throws here, because getName is called on it.
		mCategoryTextView.setText(mCategory.getName());
		String url = mCategory.getImgSrc();
		ajaxImage(mCategoryImageView, url);

	}

	/**
	 * Does nothing here; the grid's item listener in CategoryPopularView opens the detail screen
	 * instead.
	 */
	@Override
	public void onClick(View v) {
		
	}
}
