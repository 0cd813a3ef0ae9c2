/*
 * Draws one extra header view over an XListView without adding it as a child. The adapter must
 * also implement PinnedHeaderAdapter and decides for each position whether the header is gone,
 * shown at the top, or pushed up. configureHeaderView lays the header out to match, onLayout
 * repeats that placement after each list layout, and dispatchDraw paints it after the rows so it
 * covers them. onMeasure records the header size that the layout code reuses, so
 * setPinnedHeaderView should come before the first layout.
 */
package com.melnoro.taojie.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;

/**
 * XListView whose section title stays pinned at the top. The adapter sets the title text and its
 * scroll listener calls configureHeaderView with the first visible position.
 */
public class PinnedHeaderListView extends XListView {

	/**
	 * setAdapter casts the list's adapter to this interface, so the adapter must implement it.
	 */
	public interface PinnedHeaderAdapter {
		public static final int PINNED_HEADER_GONE = 0;
		public static final int PINNED_HEADER_VISIBLE = 1;
		public static final int PINNED_HEADER_PUSHED_UP = 2;

		int getPinnedHeaderState(int position);

		void configurePinnedHeader(View header, int position);
	}

	private PinnedHeaderAdapter mAdapter;
	private View mPinnedHeaderView;
	private boolean mHeaderViewVisible;
	private int mHeaderViewWidth;
	private int mHeaderViewHeight;
	private int mHeaderViewTop;

	public PinnedHeaderListView(Context context) {
		super(context);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPinnedHeaderView(View view) {
		mPinnedHeaderView = view;
		requestLayout();
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		// An adapter that does not implement PinnedHeaderAdapter throws ClassCastException here,
		// after super.setAdapter has already run.
		mAdapter = (PinnedHeaderAdapter) adapter;
	}

	public void setmHeaderViewVisible(boolean visible) {
		// A redraw is requested only when the flag actually changes.
		if (mHeaderViewVisible != visible) {
			mHeaderViewVisible = visible;
			invalidate();
		}
	}

	/** A missing or empty first page: the load-more footer is hidden and paging switched off. */
	public void hideFooter() {
		setPullLoadEnable(false);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (mPinnedHeaderView != null) {
			// Measured with the list's own specs, so the header's width follows the list's width.
			measureChild(mPinnedHeaderView, widthMeasureSpec, heightMeasureSpec);
			mHeaderViewWidth = mPinnedHeaderView.getMeasuredWidth();
			mHeaderViewHeight = mPinnedHeaderView.getMeasuredHeight();
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Re-applies the last top set by configureHeaderView, so a relayout of the list keeps the
		// header where it was.
		if (mPinnedHeaderView != null)
			mPinnedHeaderView.layout(0, mHeaderViewTop, mHeaderViewWidth, mHeaderViewTop + mHeaderViewHeight);
	}

	public void configureHeaderView(int position) {
		if (mPinnedHeaderView == null || mAdapter == null)
			return;
		switch (mAdapter.getPinnedHeaderState(position)) {
		case PinnedHeaderAdapter.PINNED_HEADER_GONE:
			// GONE only stops drawing; the header keeps its last content and position.
			mHeaderViewVisible = false;
			break;
		case PinnedHeaderAdapter.PINNED_HEADER_VISIBLE:
			mAdapter.configurePinnedHeader(mPinnedHeaderView, position);
			// Top 0 pins the header flush with the list's top edge.
			layoutPinnedHeader(0);
			break;
		case PinnedHeaderAdapter.PINNED_HEADER_PUSHED_UP:
			// The title moves up with the bottom of the row it belongs to.
			View firstView = getChildAt(0);
			// With no child, bottom equals the header height, which yields top 0 below.
			int bottom = firstView == null ? mHeaderViewHeight : firstView.getBottom();
			mAdapter.configurePinnedHeader(mPinnedHeaderView, position);
			// With a 40 px header and the first row's bottom at 25, top is 25 - 40 = -15, so the
			// header's lower edge meets the row's bottom; once that bottom is 40 or more the
			// header sits at 0.
			layoutPinnedHeader(bottom < mHeaderViewHeight ? bottom - mHeaderViewHeight : 0);
			break;
		}
		// A redraw is always requested, including for GONE, so dispatchDraw sees the new
		// visibility.
		invalidate();
	}

	private void layoutPinnedHeader(int top) {
		mHeaderViewTop = top;
		mPinnedHeaderView.layout(0, top, mHeaderViewWidth, top + mHeaderViewHeight);
		mHeaderViewVisible = true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// mHeaderViewVisible is changed only by configureHeaderView, layoutPinnedHeader and
		// setmHeaderViewVisible.
		if (mHeaderViewVisible && mPinnedHeaderView != null)
			drawChild(canvas, mPinnedHeaderView, getDrawingTime());
	}
}
