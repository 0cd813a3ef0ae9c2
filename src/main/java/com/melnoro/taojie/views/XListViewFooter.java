/*
 * Wraps an inflated layout whose content view holds the visible parts and carries the bottom
 * margin that XListView grows during a pull-up. setState maps a state number to the progress bar,
 * the hint's visibility and the hint's text, and keeps the state for XListView's checks. hide and
 * show toggle only the content, so the footer row itself stays in the list.
 */
package com.melnoro.taojie.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnoro.taojie.R;

/**
 * 加载更多的底部. States 3 (no more data) and 4 (reset) are set by the lists' owners.
 */
public class XListViewFooter extends LinearLayout {
	public static final int STATE_NORMAL = 0;
	public static final int STATE_READY = 1;
	public static final int STATE_LOADING = 2;
	/** No more data: the hint is hidden and XListView starts no further load-more. */
	public static final int STATE_NOMORE = 3;
	/** Back to STATE_NORMAL, so load-more works again. */
	public static final int STATE_RESET = 4;

	private View mContentView;
	private View mProgressBar;
	private TextView mHintView;
	private int mState = STATE_NORMAL;

	public XListViewFooter(Context context) {
		super(context);
		init(context);
	}

	public XListViewFooter(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		// Inflated with this as parent but not attached, so the layout's own params are kept;
		// addView attaches it.
		View footer = LayoutInflater.from(context).inflate(R.layout.xlistview_footer, this, false);
		addView(footer);
		mContentView = footer.findViewById(R.id.xlistview_footer_content);
		mProgressBar = footer.findViewById(R.id.xlistview_footer_progressbar);
		mHintView = (TextView) footer.findViewById(R.id.xlistview_footer_hint_textview);
	}

	public void setState(int state) {
		if (state == STATE_RESET)
			state = STATE_NORMAL;
		mProgressBar.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.INVISIBLE);
		// The hint hides while loading and when nothing more remains; its text is the ready hint
		// only in READY and the normal hint otherwise.
		mHintView.setVisibility(state == STATE_LOADING || state == STATE_NOMORE ? View.INVISIBLE : View.VISIBLE);
		mHintView.setText(state == STATE_READY ? R.string.xlistview_footer_hint_ready : R.string.xlistview_footer_hint_normal);
		// Stored after mapping, so after STATE_RESET getState returns STATE_NORMAL, never 4.
		mState = state;
	}

	public int getState() {
		return mState;
	}

	public void setBottomMargin(int height) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mContentView.getLayoutParams();
		// Negative heights clamp to 0, so a downward drag can never shrink the content below its
		// resting place.
		lp.bottomMargin = height < 0 ? 0 : height;
		mContentView.setLayoutParams(lp);
	}

	public int getBottomMargin() {
		// The margin doubles as the pull distance that XListView reads and compares with
		// PULL_LOAD_MORE_DELTA.
		return ((LinearLayout.LayoutParams) mContentView.getLayoutParams()).bottomMargin;
	}

	public void hide() {
		// GONE takes away the content's space, while this layout stays in the list.
		mContentView.setVisibility(View.GONE);
	}

	public void show() {
		mContentView.setVisibility(View.VISIBLE);
	}
}
