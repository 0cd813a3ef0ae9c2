/*
 * Displays the items of a JSON feed as a two-column waterfall of image tiles, with
 * pull-to-refresh, paging at the bottom and lazy image loading. The fetch methods can reset the
 * shared state (items, mHrefArrayList, mViewsHasMap, column_height) and then pass each item to
 * addImage, which puts its tile in whichever column is currently shortest. onBottom follows the
 * "next" link kept in links through ajaxNext. ajaxNext appends to the same items array, so tile
 * indices keep counting up. Scroll, idle and init events call loadAndRecycle, which asks tiles in
 * the viewport to load their images and recycles the rest.
 */
package com.melnoro.taojie.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.melnoro.taojie.DetailActivity;
import com.melnoro.taojie.R;
import com.melnoro.taojie.framework.BaseView;
import com.melnoro.taojie.framework.ImMsgDispatch;
import com.melnoro.taojie.framework.MsgDef;
import com.melnoro.taojie.framework.UICore;
import com.melnoro.taojie.utils.DensityUtil;
import com.melnoro.taojie.utils.JSONUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class WaterfallView extends BaseView implements
		WaterfallScrollView.OnScrollListener, TScrollView.OnRefreshListener {

	private Display mDisplay;

	private ScrollContentView mScrollContentView;

	private WaterfallContainer mWaterfallContainer;

	private ArrayList<LinearLayout> mWaterfallItems;

	private WaterfallScrollView mWaterfallScrollView;

	/**
	 * Each column is half the display width, set in setupViews, and every tile height is scaled
	 * against it.
	 */
	private int mITEM_WIDTH = 0;
	private final static int COLUMN_COUNT = 2;
	private final static int MSG_AJAX_IMG = 1;

	/**
	 * Tiles keyed by their position in items. A key already present means that item has a tile, so
	 * addImage skips it.
	 */
	private HashMap<Integer, WaterfallItemView> mViewsHasMap;
	private ViewGroup mLoadMoreViewGroup;
	/**
	 * Detail link of each item, kept in items order and passed whole to DetailActivity along with
	 * the tapped index.
	 */
	private ArrayList<String> mHrefArrayList;
	private ScaleAnimation mScaleAnimation;

	private JSONArray items;
	/**
	 * Cleared when a next page comes back empty, which stops onBottom from paging until reset sets
	 * it again.
	 */
	private boolean hasMore = true;
	/**
	 * False while a next-page request is pending, so onBottom cannot start a second one.
	 */
	private boolean nextHasCallback = true;
	/**
	 * Set by onRefresh. While it is true, reset leaves the old tiles on screen and the fetch
	 * callback removes them once the response arrives.
	 */
	private boolean isRefresh = false;

	/**
	 * Public copies of each response's cats and links arrays. links supplies the "next" URL for
	 * paging.
	 */
	public JSONArray cats;
	public JSONArray links;

	private String url;
	private String nextUrl;
	/**
	 * Running pixel height of each column, used to choose where the next tile goes. reset zeroes
	 * it.
	 */
	private int[] column_height;

	public WaterfallView(Context context) {
		super(context);
	}

	public WaterfallView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupViews();
	}

	private void setupViews() {
		setContentView(R.layout.waterfall_view);
		mDisplay = mActivity.getWindowManager().getDefaultDisplay();
		// Integer halving: a 1080-pixel display gives 540-pixel columns.
		mITEM_WIDTH = mDisplay.getWidth() / 2;

		mViewsHasMap = new LinkedHashMap<Integer, WaterfallItemView>();
		mHrefArrayList = new ArrayList<String>();
		column_height = new int[COLUMN_COUNT];
		mScrollContentView = new ScrollContentView(mContext);

		// waterfall source
		mWaterfallContainer = (WaterfallContainer) mScrollContentView
				.findViewById(R.id.waterfall_container);
		mWaterfallScrollView = (WaterfallScrollView) this
				.findViewById(R.id.waterfall_scroll);
		mWaterfallScrollView.getView();
		mWaterfallScrollView.setOnScrollListener(this);
		mWaterfallScrollView.setonRefreshListener(this);
		// The content view, which holds the columns and the load-more row, becomes the scroll
		// view's child.
		mWaterfallScrollView.addChild(mScrollContentView);
		mLoadMoreViewGroup = (ViewGroup) mScrollContentView
				.findViewById(R.id.load_more_parent);

		mWaterfallItems = new ArrayList<LinearLayout>();
		// One vertical LinearLayout per column, each mITEM_WIDTH wide, so addImage can append
		// tiles by column index.
		for (int i = 0; i < COLUMN_COUNT; i++) {
			LinearLayout itemLayout = new LinearLayout(mContext);
			LinearLayout.LayoutParams itemParam = new LinearLayout.LayoutParams(
					mITEM_WIDTH, LinearLayout.LayoutParams.WRAP_CONTENT);
			itemLayout.setOrientation(LinearLayout.VERTICAL);
			itemLayout.setLayoutParams(itemParam);
			mWaterfallItems.add(itemLayout);
			mWaterfallContainer.addView(itemLayout);
		}

		// Shared tap feedback that grows a tile by 10% around its centre over 500 ms before the
		// detail screen opens.
		mScaleAnimation = new ScaleAnimation(1.0f, 1.1f, 1.0f, 1.1f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		mScaleAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
		mScaleAnimation.setDuration(500);
		// Registers the dispatcher so that a store-delete message reloads the current url.
		observe(mImMsgDispatch);
	}

	private void addItemToContainer(int index) {
		addImage(index);
	}

	private ImMsgDispatch mImMsgDispatch = new ImMsgDispatch() {

		@Override
		public Bundle handleImMsg(Message msg) {
			switch (msg.what) {
			case MsgDef.STORE_DELETE_SUCCESS: // reload the waterfall data
				// The one-argument ajax resets all state and refetches the last url.
				WaterfallView.this.ajax(url);
				break;
			default:
				break;
			}
			return null;
		}
	};

	/**
	 * Adds at most one tile per index. If items has no object at that index, nothing is added and
	 * no map entry is made.
	 */
	private void addImage(final int index) {
		if (!mViewsHasMap.containsKey(index)) {
			final JSONObject image = JSONUtil.getJsonObjByIndex(items, index);
			if (image == null) {
				return;
			} else {
				WaterfallItemView itemView = new WaterfallItemView(
						mContext);
				itemView.mImgWidth = mITEM_WIDTH;
				itemView.setPadding(3, 3, 3, 3);
				JSONObject imgObject = JSONUtil.getJsonObject(image, "image");
				int width = JSONUtil.getInt(imgObject, "width");
				int height = JSONUtil.getInt(imgObject, "height");
				// Keeps the image's aspect ratio at column width and multiplies before dividing,
				// so integer math loses less: a 400x600 image in a 360-pixel column gets
				// 360*600/400 = 540.
				int realHeight = (mITEM_WIDTH * height / width);

				itemView.setLayoutParams(mITEM_WIDTH, realHeight);

				// The tile goes to the shortest column, and that column's height then grows by the
				// tile's height, so the two columns stay roughly level.
				int columnIndex = GetMinValue(column_height);
				column_height[columnIndex] += realHeight;

				mViewsHasMap.put(index, itemView);
				mWaterfallItems.get(columnIndex).addView(itemView);
				itemView.setData(image, index);
				itemView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						// The listener is set on the shared animation at each tap, so the most
						// recently tapped tile decides which index the detail screen opens with.
						mScaleAnimation
								.setAnimationListener(new Animation.AnimationListener() {

									@Override
									public void onAnimationStart(
											Animation animation) {
									}

									@Override
									public void onAnimationRepeat(
											Animation animation) {
									}

									@Override
									public void onAnimationEnd(
											Animation animation) {
										// Rebuilds the link list from items if it has been
										// emptied, so the detail screen still receives every href.
										if (mHrefArrayList == null
												|| mHrefArrayList.size() <= 0)
											mHrefArrayList = getHrefs(items);

										Intent intent = new Intent();
										intent.setClass(mContext,
												DetailActivity.class);

										Bundle bundle = new Bundle();
										bundle.putInt("index", index);
										bundle.putStringArrayList("hrefs",
												mHrefArrayList);

										intent.putExtras(bundle);
										mContext.startActivity(intent);

									}
								});
						v.startAnimation(mScaleAnimation);
					}
				});
			}
		}
	}

	/**
	 * Works like ajax(url) except that reset is optional. Without reset, indices already in
	 * mViewsHasMap keep their old tiles, because addImage skips them.
	 */
	public void ajax(final String url, final boolean isReset) {
		this.url = url;
		if (isReset) {
			reset();
		}

		mAq.ajax(url, JSONObject.class,
				new AjaxCallback<JSONObject>() {
					@Override
					public void callback(String url, JSONObject object,
							AjaxStatus status) {
						// A pull-to-refresh response clears the old tiles and closes the refresh
						// header only now, before the new items are laid out.
						if (isRefresh) {
							isRefresh = !isRefresh;
							hideLoading();
							removeAllWaterItemViews();
							mWaterfallScrollView.onRefreshComplete();
						}
						hideLoading();

						// On a null response nothing is added. items stays null from reset, so
						// onBottom will not page.
						if (object != null) {
							items = JSONUtil.getJsonArrays(object, "items");

							// Each href is appended in items order, so positions in mHrefArrayList
							// match tile indices.
							for (int i = 0; i < items.length(); i++) {
								JSONObject obj = JSONUtil.getJsonObjByIndex(
										items, i);
								JSONObject link = JSONUtil.getJsonObject(obj,
										"link");
								String href = JSONUtil.getString(link, "href");
								mHrefArrayList.add(href);

								addItemToContainer(i);
							}

							links = JSONUtil.getJsonArrays(object, "links");
							cats = JSONUtil.getJsonArrays(object, "cats");

							mWaterfallScrollView.changeHeaderState(TScrollView.DONE);

							super.callback(url, object, status);
						}
					}
				}.header("X-Screen", DensityUtil.getX_Screen()));
	}

	/**
	 * Always resets before fetching. onRefresh and the store-delete message use this form.
	 */
	public void ajax(final String url) {
		this.url = url;
		reset();
		mAq.ajax(url, JSONObject.class,
				new AjaxCallback<JSONObject>() {
					@Override
					public void callback(String url, JSONObject object,
							AjaxStatus status) {
						if (isRefresh) {
							isRefresh = !isRefresh;
							hideLoading();
							removeAllWaterItemViews();
							mWaterfallScrollView.onRefreshComplete();
						}
						hideLoading();

						if (object != null) {
							items = JSONUtil.getJsonArrays(object, "items");

							for (int i = 0; i < items.length(); i++) {
								JSONObject obj = JSONUtil.getJsonObjByIndex(
										items, i);
								JSONObject link = JSONUtil.getJsonObject(obj,
										"link");
								String href = JSONUtil.getString(link, "href");
								mHrefArrayList.add(href);

								addItemToContainer(i);
							}

							links = JSONUtil.getJsonArrays(object, "links");
							cats = JSONUtil.getJsonArrays(object, "cats");

							mWaterfallScrollView.changeHeaderState(TScrollView.DONE);

							super.callback(url, object, status);
						}
					}
				}.header("X-Screen", DensityUtil.getX_Screen()));
	}

	/**
	 * Shows cached items at once when the cache has any, then fetches the url. A successful
	 * response resets again, replaces the tiles and writes the new items back to the cache. A
	 * failed fetch leaves the cached tiles in place.
	 */
	public void ajaxWithCacheType(final String url, final int cacheType) {
		this.url = url;
		JSONArray cacheArray = UICore.getInstance().getCachesByKeyType(
				cacheType);

		if (cacheArray != null) {
			reset();
			items = cacheArray;

			for (int i = 0; i < items.length(); i++) {
				JSONObject obj = JSONUtil.getJsonObjByIndex(items, i);
				JSONObject link = JSONUtil.getJsonObject(obj, "link");
				String href = JSONUtil.getString(link, "href");
				mHrefArrayList.add(href);
				addItemToContainer(i);
			}
		}
		mAq.ajax(url, JSONObject.class,
				new AjaxCallback<JSONObject>() {
					@Override
					public void callback(String url, JSONObject object,
							AjaxStatus status) {
						hideLoading();

						if (object != null) {
							// Clears the cached tiles and links before the fresh ones are added.
							WaterfallView.this.reset();
							items = JSONUtil.getJsonArrays(object, "items");
							UICore.getInstance().updateCacheByKeyTypes(
									cacheType, items);

							for (int i = 0; i < items.length(); i++) {
								JSONObject obj = JSONUtil.getJsonObjByIndex(
										items, i);
								JSONObject link = JSONUtil.getJsonObject(obj,
										"link");
								String href = JSONUtil.getString(link, "href");
								mHrefArrayList.add(href);

								addItemToContainer(i);
							}
							links = JSONUtil.getJsonArrays(object, "links");
							cats = JSONUtil.getJsonArrays(object, "cats");

							super.callback(url, object, status);
						}
					}
				}.header("X-Screen", DensityUtil.getX_Screen()));
	}

	/**
	 * Clears paging and layout state. Tiles are removed only when no refresh is in progress.
	 * During a refresh the callback removes them, so the screen is not blank while the request is
	 * waiting.
	 */
	private void reset() {
		mViewsHasMap.clear();
		mHrefArrayList.clear();
		items = null;
		hasMore = true;
		nextHasCallback = true;
		for (int i = 0; i < COLUMN_COUNT; i++) {
			column_height[i] = 0;
		}
		if (!isRefresh) {
			hideLoading();
			removeAllWaterItemViews();
		}
	}

	private void removeAllWaterItemViews() {
		for (int j = 0; j < mWaterfallItems.size(); j++) {
			LinearLayout linear = mWaterfallItems.get(j);
			linear.removeAllViews();
		}
		mWaterfallScrollView.restInit();
	}

	/**
	 * Appends a page. Each new item is put at the end of items and gets index items.length() - 1:
	 * with 10 items, the first new one becomes index 10, matching its href's position.
	 */
	public void ajaxNext(final String url) {
		mAq.ajax(url, JSONObject.class,
				new AjaxCallback<JSONObject>() {
					@Override
					public void callback(String url, JSONObject object,
							AjaxStatus status) {
						nextHasCallback = true;
						hideLoading();
						// A failed request keeps the links and paging, so the next bottom asks again.
						if (object == null)
							return;

						JSONArray arrys = JSONUtil.getJsonArrays(object,
								"items");
						links = JSONUtil.getJsonArrays(object, "links");

						String href;
						// An empty page ends paging and tells the user that everything has been
						// loaded.
						if (arrys == null || arrys.length() == 0) {
							hasMore = false;
							Toast.makeText(mContext, "已经全部加载完毕!",
									Toast.LENGTH_SHORT).show();
						} else {
							for (int i = 0; i < arrys.length(); i++) {
								JSONObject obj = JSONUtil.getJsonObjByIndex(
										arrys, i);
								items.put(obj);
								JSONObject link = JSONUtil.getJsonObject(obj,
										"link");
								href = JSONUtil.getString(link, "href");
								mHrefArrayList.add(href);
								int index = items.length() - 1;
								addItemToContainer(index);
							}

							super.callback(url, object, status);
						}
					}
				}.header("X-Screen", DensityUtil.getX_Screen()));
	}

	/**
	 * The flag is cleared after the request is handed to mAq and set again by ajaxNext's callback,
	 * which blocks repeat onBottom calls in between.
	 */
	private void showNext() {
		nextUrl = JSONUtil.getHrefByRel(links, "next");
		ajaxNext(nextUrl);
		nextHasCallback = false;
	}

	private void showLoading() {
		mLoadMoreViewGroup.setVisibility(View.VISIBLE);

	}

	private void hideLoading() {
		mLoadMoreViewGroup.setVisibility(View.INVISIBLE);
	}

	/**
	 * Builds a new href list in items order. The click path uses it when mHrefArrayList is empty.
	 */
	private ArrayList<String> getHrefs(JSONArray arrys) {
		ArrayList<String> arr = new ArrayList<String>();
		for (int i = 0; i < arrys.length(); i++) {
			JSONObject obj = JSONUtil.getJsonObjByIndex(arrys, i);
			JSONObject link = JSONUtil.getJsonObject(obj, "link");
			String href = JSONUtil.getString(link, "href");
			arr.add(href);
		}
		return arr;
	}

	/**
	 * Returns the index of the smallest value and keeps the lower index on ties: {0, 0} gives 0,
	 * and {900, 540} gives 1.
	 */
	private int GetMinValue(int[] array) {
		int m = 0;
		for (int i = 0, length = array.length; i < length; ++i) {
			if (array[i] < array[m])
				m = i;
		}
		return m;
	}

	/**
	 * Pages only when there is a network, a first page has loaded, more pages remain and no next
	 * request is pending.
	 */
	@Override
	public void onBottom() {
		if (!UICore.getInstance().checkNetWork(mActivity)) {
			UICore.getInstance().makeToast(mContext, "网络有误,请检查网络连接!!!");
		} else {
			if (items != null && hasMore && nextHasCallback) {
				showLoading();
				showNext();
				loadAndRecycle();
			}
		}
	}

	@Override
	public void onTop() {
	}

	/**
	 * Runs a load pass when the scroll reaches the bottom of the content or the very top.
	 */
	@Override
	public void onAutoScroll(int l, int t, int oldl, int oldt) {
		if (mWaterfallScrollView.getView().getMeasuredHeight() <= mWaterfallScrollView
				.getScrollY() + mWaterfallScrollView.getHeight()) {
			loadAndRecycle();// 实时加载
		}

		if (mWaterfallScrollView.getScrollY() == 0) {
			loadAndRecycle();
		}
	}

	/**
	 * Without a network the refresh header closes at once. Otherwise isRefresh makes reset keep
	 * the tiles until the response arrives.
	 */
	@Override
	public void onRefresh() {
		if (!UICore.getInstance().checkNetWork(mActivity)) {
			UICore.getInstance().makeToast(mContext, "网络有误,请检查网络连接!!!");
			mWaterfallScrollView.onRefreshComplete();
		} else {
			isRefresh = true;
			ajax(url);
		}
	}

	@Override
	public void onInit() {
		loadAndRecycle();
	}

	@Override
	public void onScrollIdle() {
		loadAndRecycle();
	}

	@Override
	public void onInterceptScroll() {
	}

	/**
	 * Clears state and removes the tiles when the view leaves the window.
	 */
	@Override
	protected void onDetachedFromWindow() {
		reset();
		super.onDetachedFromWindow();
	}

	/**
	 * load the view in screen and recycle the view which is not in screen
	 */

	private void loadAndRecycle() {
		final Rect bounds = new Rect();
		// The viewport is captured now. The pass itself is posted to the UI thread, which owns the
		// map and the views, and only compares rectangles against it.
		final Rect scrollBounds = new Rect(mWaterfallScrollView.getScrollX(),
				mWaterfallScrollView.getScrollY(),
				mWaterfallScrollView.getScrollX()
						+ mWaterfallScrollView.getWidth(),
				mWaterfallScrollView.getScrollY()
						+ mWaterfallScrollView.getHeight());
		post(new Runnable() {

			@Override
			public void run() {

				// Walks keys 0 to size - 1 of mViewsHasMap and skips any key with no tile.
				for (int i = 0; i < mViewsHasMap.size(); i++) {
					final WaterfallItemView v = mViewsHasMap.get(i);
					if (v != null) {
						// bounds is one Rect reused for every item.
						v.getHitRect(bounds);// 获取可视区域
						if (Rect.intersects(scrollBounds, bounds)) {
							if (v.mBitmap == null) {
								// Image loading is handed to the item's handler rather than run in
								// this pass.
								v.ajaxHandler.sendEmptyMessage(MSG_AJAX_IMG);
							}
						} else {
							// Recycling is posted through this view with a 5 ms delay instead of
							// running in this pass.
							postDelayed(new Runnable() {

								@Override
								public void run() {
									v.recycle();
								}
							}, 5);
						}

						// The scroll view's init is finished once the first tile has its bitmap.
						if (i == 0 && v.isBitmapLoaded()) {
							mWaterfallScrollView.finishInit();
						}
					}
				}
			}
		});
	}

	public WaterfallScrollView getWaterfallScrollView() {
		return this.mWaterfallScrollView;
	}
}
