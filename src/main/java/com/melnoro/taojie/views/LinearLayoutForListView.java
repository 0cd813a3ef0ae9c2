/*
 * Lays out every adapter row at once as a plain child view, with no view recycling and no
 * scrolling of its own.
 */
package com.melnoro.taojie.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

/**
 * LinearLayout filled from an adapter: its children are exactly the adapter's rows, in order.
 */
public class LinearLayoutForListView extends LinearLayout {
	private BaseAdapter mAdapter;

	public LinearLayoutForListView(Context context) {
		super(context);
	}

	public LinearLayoutForListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Each call rebuilds the rows from the adapter. */
	public void setAdapter(BaseAdapter adapter) {
		mAdapter = adapter;
		// Old rows are removed first, so repeated calls replace the rows instead of appending
		// duplicates.
		removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++) {
			// convertView is always null, so every row is built anew; nothing here listens for
			// adapter changes, so new data shows only after setAdapter is called again.
			addView(adapter.getView(i, null, this));
		}
	}

	public BaseAdapter getAdapter() {
		return mAdapter;
	}
}
