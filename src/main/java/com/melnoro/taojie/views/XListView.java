/*
 * Extends ListView with a pull-down header and a pull-up footer whose sizes follow raw finger
 * movement. onTouchEvent grows the header's height or the footer's bottom margin by the drag
 * divided by OFFSET_RADIO; on release it decides whether to start a refresh or a load, then
 * animates the size back through a Scroller that computeScroll polls. The list registers itself as
 * its own scroll listener to learn the total row count, and forwards every callback to any
 * listener set by callers. Owners end each round with stopRefresh or stopLoadMore.
 */
package com.melnoro.taojie.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Scroller;

import org.json.JSONArray;

/**
 * 下拉刷新、上拉加载更多的列表. Its refresh header is always header row 0 and its footer the last row.
 * Load-more starts on a pull up past the end or a tap on the footer, never while the footer is in
 * its no-more state (3).
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

	public interface IXListViewListener {
		public void onRefresh();

		public void onLoadMore();
	}

	/**
	 * Tells computeScroll which view the single shared Scroller is animating, so a new reset
	 * replaces any running one.
	 */
	private static final int SCROLLBACK_HEADER = 0;
	private static final int SCROLLBACK_FOOTER = 1;
	private static final int SCROLL_DURATION = 400;
	/**
	 * Footer bottom margin in px beyond which a release starts a load.
	 */
	private static final int PULL_LOAD_MORE_DELTA = 50;
	/**
	 * Drag divisor: a 90 px finger move changes the size by 50 px.
	 */
	private static final float OFFSET_RADIO = 1.8f;

	/**
	 * -1 means no gesture is being tracked; it is reset on every action other than DOWN and MOVE.
	 */
	private float mLastY = -1;
	private Scroller mScroller;
	private int mScrollBack;
	private OnScrollListener mScrollListener;
	private IXListViewListener mListViewListener;

	private XListViewHeader mHeaderView;
	private boolean mEnablePullRefresh = true;
	private boolean mPullRefreshing = false;

	private XListViewFooter mFooterView;
	private boolean mEnablePullLoad;
	private boolean mPullLoading;
	/**
	 * Counts the header and footer rows, so the last visible position equals mTotalItemCount - 1
	 * exactly when the footer is on screen.
	 */
	private int mTotalItemCount;

	public XListView(Context context) {
		super(context);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mScroller = new Scroller(context, new DecelerateInterpolator());
		// The call goes to super because the override below only stores the caller's listener.
		super.setOnScrollListener(this);
		mHeaderView = new XListViewHeader(context);
		// Added in the constructor, so the header is always position 0; it cannot be selected.
		addHeaderView(mHeaderView, null, false);
		mFooterView = new XListViewFooter(context);
		mFooterView.hide();
		addFooterView(mFooterView, null, false);
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		// Only the content is hidden; pulling itself is blocked by mEnablePullRefresh in
		// onTouchEvent.
		mHeaderView.getContent().setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		if (!enable) {
			mFooterView.hide();
			mFooterView.setOnClickListener(null);
		} else {
			// Re-enabling clears a leftover loading flag and resets the footer, so a footer in
			// STATE_NOMORE can load again.
			mPullLoading = false;
			mFooterView.show();
			mFooterView.setState(XListViewFooter.STATE_NORMAL);
			mFooterView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startLoadMore();
				}
			});
		}
	}

	public void setXListViewListener(IXListViewListener l) {
		mListViewListener = l;
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		// The caller's listener is only stored; the list stays registered and forwards each
		// callback to it.
		mScrollListener = l;
	}

	public XListViewFooter getFooterView() {
		return mFooterView;
	}

	public void stopRefresh() {
		if (mPullRefreshing) {
			mPullRefreshing = false;
			mHeaderView.setState(XListViewHeader.STATE_NORMAL);
			// mPullRefreshing is now false, so the header animates from its height down to 0.
			resetHeaderHeight();
		}
	}

	/** Ends a load; a footer in the no-more state keeps it. */
	public void stopLoadMore() {
		if (mPullLoading) {
			mPullLoading = false;
			if (mFooterView.getState() != XListViewFooter.STATE_NOMORE)
				mFooterView.setState(XListViewFooter.STATE_NORMAL);
		}
	}

	/** Ends a load given only the page it fetched: a missing or empty page means no more remain. */
	public void stopLoadMore(JSONArray newPage) {
		stopLoadMore();
		// Runs after stopLoadMore so that NOMORE is not overwritten by NORMAL; a non-empty page
		// leaves the footer as stopLoadMore set it.
		if (newPage == null || newPage.length() == 0)
			mFooterView.setState(XListViewFooter.STATE_NOMORE);
	}

	public void setRefreshTime(String time) {
		mHeaderView.setRefreshTime(time);
	}

	/** Opens the header in its refreshing state; the caller does the reload itself. */
	public void showHeaderRefreshing() {
		mPullRefreshing = true;
		mHeaderView.setState(XListViewHeader.STATE_REFRESHING);
		// Opens the header at once without animation; because mPullRefreshing is set, a later
		// release settles it at content height rather than at 0.
		mHeaderView.setVisiableHeight(mHeaderView.getContentHeight());
	}

	private void updateHeaderHeight(float delta) {
		mHeaderView.setVisiableHeight((int) delta + mHeaderView.getVisiableHeight());
		if (!mPullRefreshing) {
			// The state turns READY once the header is pulled past its content height; during a
			// refresh it stays REFRESHING.
			mHeaderView.setState(mHeaderView.getVisiableHeight() > mHeaderView.getContentHeight()
					? XListViewHeader.STATE_READY : XListViewHeader.STATE_NORMAL);
		}
		// Keeps the list at its top so the growing header stays in view.
		setSelection(0);
	}

	private void resetHeaderHeight() {
		int height = mHeaderView.getVisiableHeight();
		int finalHeight = mPullRefreshing ? mHeaderView.getContentHeight() : 0;
		// Nothing to animate when the header is closed, or when it is refreshing and not pulled
		// beyond its content height.
		if (height == 0 || (mPullRefreshing && height <= finalHeight))
			return;
		mScrollBack = SCROLLBACK_HEADER;
		// While refreshing, a header at 120 with content height 80 animates y from 120 by -40 over
		// 400 ms.
		mScroller.startScroll(0, height, 0, finalHeight - height, SCROLL_DURATION);
		invalidate();
	}

	private void updateFooterHeight(float delta) {
		int height = mFooterView.getBottomMargin() + (int) delta;
		// A running load and the NOMORE state keep their state; the margin still follows the
		// finger.
		if (!mPullLoading && mFooterView.getState() != XListViewFooter.STATE_NOMORE) {
			mFooterView.setState(height > PULL_LOAD_MORE_DELTA
					? XListViewFooter.STATE_READY : XListViewFooter.STATE_NORMAL);
		}
		mFooterView.setBottomMargin(height);
	}

	private void resetFooterHeight() {
		int bottomMargin = mFooterView.getBottomMargin();
		// A margin of 0 means the footer is already retracted.
		if (bottomMargin > 0) {
			mScrollBack = SCROLLBACK_FOOTER;
			mScroller.startScroll(0, bottomMargin, 0, -bottomMargin, SCROLL_DURATION);
			invalidate();
		}
	}

	private void startRefresh() {
		mPullRefreshing = true;
		mHeaderView.setState(XListViewHeader.STATE_REFRESHING);
		if (mListViewListener != null)
			mListViewListener.onRefresh();
	}

	private void startLoadMore() {
		// Guards both the tap and the pull paths.
		if (!mEnablePullLoad || mPullLoading || mFooterView.getState() == XListViewFooter.STATE_NOMORE)
			return;
		mPullLoading = true;
		mFooterView.setState(XListViewFooter.STATE_LOADING);
		if (mListViewListener != null)
			mListViewListener.onLoadMore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// When no DOWN has been seen since the last reset, the first event seeds mLastY, so its
		// delta is 0.
		if (mLastY == -1)
			mLastY = ev.getRawY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Positive deltaY is a downward drag.
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// The header responds only at the top of the list; once open, it follows the finger
			// both ways until closed.
			if (mEnablePullRefresh && getFirstVisiblePosition() == 0
					&& (mHeaderView.getVisiableHeight() > 0 || deltaY > 0)) {
				updateHeaderHeight(deltaY / OFFSET_RADIO);
			} else if (mEnablePullLoad && getLastVisiblePosition() == mTotalItemCount - 1
					&& (mFooterView.getBottomMargin() > 0 || deltaY < 0)) {
				// An upward drag (negative deltaY) grows the footer margin, which is why the sign
				// is flipped.
				updateFooterHeight(-deltaY / OFFSET_RADIO);
			}
			break;
		default:
			// UP, CANCEL and any other action end the gesture: a header pulled past content height
			// starts a refresh, a footer margin over 50 starts a load, and both then animate back.
			mLastY = -1;
			if (mHeaderView.getVisiableHeight() > 0) {
				if (!mPullRefreshing && mHeaderView.getVisiableHeight() > mHeaderView.getContentHeight())
					startRefresh();
				resetHeaderHeight();
			}
			if (mFooterView.getBottomMargin() > 0) {
				if (mFooterView.getBottomMargin() > PULL_LOAD_MORE_DELTA)
					startLoadMore();
				resetFooterHeight();
			}
			break;
		}
		// super still runs, so the list scrolls normally alongside the pull.
		return super.onTouchEvent(ev);
	}

	@Override
	public void computeScroll() {
		// True while the animation runs; each frame writes the current y to the chosen view and
		// posts another redraw.
		if (mScroller.computeScrollOffset()) {
			if (mScrollBack == SCROLLBACK_HEADER)
				mHeaderView.setVisiableHeight(mScroller.getCurrY());
			else
				mFooterView.setBottomMargin(mScroller.getCurrY());
			postInvalidate();
		}
		super.computeScroll();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (mScrollListener != null)
			mScrollListener.onScrollStateChanged(view, scrollState);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Stored for the pull-up check in onTouchEvent.
		mTotalItemCount = totalItemCount;
		if (mScrollListener != null)
			mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
	}
}
