/*
 * Shows the list's load-more footer, whose only state is a progress bar that callers toggle while
 * more items load.
 */
package com.melnoro.taojie.home;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import com.melnoro.taojie.R;
import com.melnoro.taojie.framework.BaseView;

public class HomeFooterView extends BaseView {
	private ProgressBar mProgressBar;

	public HomeFooterView(Context context) {
		super(context);
		setupViews();
	}

	public HomeFooterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupViews();
	}

	public void setupViews() {
		setContentView(R.layout.home_item_footer);
		mProgressBar = (ProgressBar) findViewById(R.id.loadMoreProgress);
	}

	/**
	 * Hiding uses GONE, so the bar also gives up its space in the footer.
	 */
	public void setProgressVisible(boolean isVisible) {
		if (isVisible) {
			mProgressBar.setVisibility(View.VISIBLE);
		} else {
			mProgressBar.setVisibility(View.GONE);
		}
	}
}
