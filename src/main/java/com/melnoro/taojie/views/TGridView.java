/*
 * Measures a grid as tall as all of its rows, so the grid never scrolls itself and an enclosing
 * view does the scrolling.
 */
package com.melnoro.taojie.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * GridView that takes the full height of its rows, for grids inside list rows and scroll views.
 */
public class TGridView extends GridView {

	public TGridView(Context context) {
		super(context);
	}

	public TGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Integer.MAX_VALUE >> 2 fits the size bits beside the two mode bits; with AT_MOST,
		// GridView sums the heights of all rows instead of filling the offered height.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
