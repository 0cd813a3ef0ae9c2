/*
 * Wraps an inflated container whose layout height is the header's visible height, so the header
 * opens by growing that height rather than by moving. XListView sets the height from the drag and
 * compares it with getContentHeight, the content's declared layout height, to choose NORMAL, READY
 * or REFRESHING. setState then swaps the arrow, the progress bar and the hint text.
 */
package com.melnoro.taojie.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melnoro.taojie.R;

/**
 * 下拉刷新的头部, its visible height grows as the list is pulled down.
 */
public class XListViewHeader extends LinearLayout {
	public static final int STATE_NORMAL = 0;
	public static final int STATE_READY = 1;
	public static final int STATE_REFRESHING = 2;

	private View mContainer;
	private View mContent;
	private ImageView mArrowImageView;
	private ProgressBar mProgressBar;
	private TextView mHintTextView;
	private TextView mTimeTextView;
	private int mState = STATE_NORMAL;

	public XListViewHeader(Context context) {
		super(context);
		init(context);
	}

	public XListViewHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		// The header starts with height 0 and is opened by setVisiableHeight.
		mContainer = LayoutInflater.from(context).inflate(R.layout.xlistview_header, this, false);
		addView(mContainer, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));
		mContent = mContainer.findViewById(R.id.xlistview_header_content);
		mArrowImageView = (ImageView) mContainer.findViewById(R.id.xlistview_header_arrow);
		mProgressBar = (ProgressBar) mContainer.findViewById(R.id.xlistview_header_progressbar);
		mHintTextView = (TextView) mContainer.findViewById(R.id.xlistview_header_hint_textview);
		mTimeTextView = (TextView) mContainer.findViewById(R.id.xlistview_header_time);
	}

	public void setState(int state) {
		// Repeated states are ignored, so XListView may call this on every move event.
		if (state == mState)
			return;
		mArrowImageView.setVisibility(state == STATE_REFRESHING ? View.INVISIBLE : View.VISIBLE);
		mProgressBar.setVisibility(state == STATE_REFRESHING ? View.VISIBLE : View.INVISIBLE);
		// The arrow flips 180 degrees in READY, set directly and not animated.
		mArrowImageView.setRotation(state == STATE_READY ? 180 : 0);
		switch (state) {
		case STATE_NORMAL:
			mHintTextView.setText(R.string.xlistview_header_hint_normal);
			break;
		case STATE_READY:
			mHintTextView.setText(R.string.xlistview_header_hint_ready);
			break;
		case STATE_REFRESHING:
			mHintTextView.setText(R.string.xlistview_header_hint_loading);
			break;
		}
		// A value outside the three states still changes visibility and is stored, but leaves the
		// hint text unchanged.
		mState = state;
	}

	public void setVisiableHeight(int height) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mContainer.getLayoutParams();
		// Negative heights clamp to 0, so collapsing stops at closed.
		lp.height = height < 0 ? 0 : height;
		mContainer.setLayoutParams(lp);
	}

	public int getVisiableHeight() {
		// Returns the height last set in the params, not a measured size.
		return mContainer.getLayoutParams().height;
	}

	/** Full height of the header content, the height at which release starts a refresh. */
	public int getContentHeight() {
		// Reads the declared layout height, so the content needs a fixed height in the layout;
		// MATCH_PARENT and WRAP_CONTENT are negative constants.
		return mContent.getLayoutParams().height;
	}

	public View getContent() {
		// XListView hides this content while keeping the container's height.
		return mContent;
	}

	public void setRefreshTime(String time) {
		mTimeTextView.setText(time);
	}
}
