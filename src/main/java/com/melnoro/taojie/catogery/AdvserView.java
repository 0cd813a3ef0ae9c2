/*
 * Shows a swipeable advert banner: a ViewPager of image pages with a strip of indicator dots along
 * its bottom, one dot per advert. On construction it shows the cached advert list, registers an
 * observer on the app's UI message handler and requests a fresh list. When the OBTAIN_ADV reply
 * arrives, the observer caches the array, and setData and init rebuild the pages and dots before
 * AQuery loads each image. Tapping a page opens AdvDetailActivity with that advert's view type,
 * link href and title. invokeRefresh sets a flag so that the next reply also ends the
 * pull-to-refresh and scrolls back to the first page.
 */
package com.melnoro.taojie.catogery;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.melnoro.taojie.AdvDetailActivity;
import com.melnoro.taojie.R;
import com.melnoro.taojie.api.TApi;
import com.melnoro.taojie.database.AppCacheData;
import com.melnoro.taojie.framework.ImMsgDispatch;
import com.melnoro.taojie.framework.MsgDef;
import com.melnoro.taojie.framework.TApplication;
import com.melnoro.taojie.framework.UICore;
import com.melnoro.taojie.utils.DensityUtil;
import com.melnoro.taojie.utils.JSONUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdvserView extends FrameLayout {

	private FrameLayout mTipParentFrameLayout;
	private LinearLayout mTipLinearLayout;
	/**
	 * Holds one page view per advert; the adapter hands out these same instances, so its count and
	 * its pages follow this list.
	 */
	private ArrayList<ImageView> mAdvImageViews;
	private ViewPager mViewPager;
	private AdvAdpater mAdvAdpater;
	private Bitmap mPointNorBitmap;
	private Bitmap mPointSelBitmap;
	private Context mContext;
	private AQuery mAQuery;
	private JSONArray mAdvImgArrays;
	/**
	 * Index of the dot shown as selected; onPageSelected reads it to dim the previous dot, and
	 * init sets it back to 0.
	 */
	private int mCurrentIndex = 0;
	/**
	 * Gives each page its placeholder image by index modulo the array length, so advert 7 uses
	 * entry 7 % 5 = 2.
	 */
	private int[] imgResIds = new int[] { R.drawable.preset, R.drawable.preset,
			R.drawable.preset, R.drawable.preset, R.drawable.preset };
	/**
	 * Advert endpoint taken from the "advert" rel of the home links; invokeRefresh requests it
	 * again.
	 */
	private String advUrl;
	/**
	 * Set by invokeRefresh and cleared after the next non-null advert reply, which is the only
	 * reply that signals the refresh is complete.
	 */
	private boolean isInvokeRefresh;

	public AdvserView(Context context) {
		super(context);
		setupViews();
	}

	public AdvserView(Context context, AttributeSet attr) {
		super(context, attr);
		setupViews();
	}

	private void setupViews() {
		mContext = getContext();
		mAQuery = new AQuery(mContext);
		mViewPager = new ViewPager(mContext);
		mAdvImageViews = new ArrayList<ImageView>();
		mTipParentFrameLayout = new FrameLayout(mContext);
		// The dot strip is 15dp tall and aligned to the bottom of this FrameLayout.
		mTipParentFrameLayout.setLayoutParams(new LayoutParams(
				LayoutParams.MATCH_PARENT, DensityUtil.dip2px(15),
				Gravity.BOTTOM));
		mTipLinearLayout = new LinearLayout(mContext);
		mTipLinearLayout.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		mTipParentFrameLayout.setBackgroundResource(R.drawable.category_indicator_bg);
		mPointNorBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.point_normal);
		mPointSelBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.point_selected);
		mAdvAdpater = new AdvAdpater();
		mViewPager.setAdapter(mAdvAdpater);
		mTipParentFrameLayout.addView(mTipLinearLayout);
		mTipLinearLayout.setPadding(0, 0, DensityUtil.dip2px(4),
				DensityUtil.dip2px(4));
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {

				// Lights the new dot first, then dims the dot at mCurrentIndex, and updates
				// mCurrentIndex last so the next change knows which dot to dim; moving from page 1
				// to page 2 lights dot 2 and dims dot 1.
				ImageView tipImageView = (ImageView) mTipLinearLayout
						.getChildAt(position);
				tipImageView.setImageBitmap(mPointSelBitmap);
				ImageView mLastTipImageView = (ImageView) mTipLinearLayout
						.getChildAt(mCurrentIndex);
				mLastTipImageView.setImageBitmap(mPointNorBitmap);
				mCurrentIndex = position;
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		// The pager is added first, so the dot strip added after it is drawn on top of it.
		addView(mViewPager);
		addView(mTipParentFrameLayout);
		
		// cache key type 5: advert list
		JSONArray advCacheArray = UICore.getInstance().getCachesByKeyType(AppCacheData.ADV);
		// The cached list is shown before any network reply arrives.
		if (advCacheArray != null) {
			setData(advCacheArray);
		}
		// Registering the observer here lets the OBTAIN_ADV reply to the request below reach
		// handleImMsg.
		TApplication.getInstance().getUIMsgHandler()
				.registerObserver(mImMsgDispatch);

		JSONArray links = TApplication.getInstance().getmHomeFirstLinks();
		// Without the home links no request is made and advUrl stays null, so only the cached list
		// appears.
		if (links != null) {
			advUrl = JSONUtil.getHrefByRel(links, "advert");
			TApi.getInstance().getAdv(advUrl);
		}
	}

	/**
	 * Rebuilds pages and dots for advCount adverts and throws away the old ones; both are built by
	 * the same index, so page i matches dot i, and dot 0 starts selected to agree with
	 * mCurrentIndex being reset to 0.
	 */
	private void init(int advCount) {
		mTipLinearLayout.removeAllViews();
		mCurrentIndex = 0;
		mAdvImageViews.clear();
		for (int i = 0; i < advCount; i++) {
			ImageView imageView = new ImageView(mContext);
			imageView.setLayoutParams(new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			imageView.setImageResource(imgResIds[i % imgResIds.length]);
			imageView.setBackgroundResource(R.color.preset_bg);
			// The tag keeps the page index, so the click handler can find the matching advert in
			// mAdvImgArrays.
			imageView.setTag(Integer.valueOf(i));
			imageView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Reads mAdvImgArrays when the tap happens, not when the page was built; if
					// the lookup gives a null object, the tap does nothing.
					if (mAdvImgArrays != null) {
						int position = (Integer) v.getTag();
						JSONObject advObject = JSONUtil.getJsonObjByIndex(
								mAdvImgArrays, position);
						if (advObject != null) {
							String viewType = JSONUtil.getString(advObject,"viewtype");
							String advUrl = JSONUtil.getString(
									JSONUtil.getJsonObject(advObject, "link"),
									"href");
							String advTitle = JSONUtil.getString(advObject,"title");
							gotoAdvDetailActivity(viewType,advUrl,advTitle);
						}
					}
				}
			});

			mAdvImageViews.add(imageView);
		}
		for (int j = 0; j < advCount; j++) {
			ImageView imageview = new ImageView(mContext);
			if (j == 0) {
				imageview.setImageBitmap(mPointSelBitmap);
			} else {
				imageview.setImageBitmap(mPointNorBitmap);
			}

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// A 2dp left margin and a 3dp top margin space the dots apart, and the strip's 4dp
			// right and bottom padding keeps them away from the edge.
			params.setMargins(DensityUtil.dip2px(2), DensityUtil.dip2px(3), 0, 0);
			imageview.setLayoutParams(params);
			mTipLinearLayout.addView(imageview);
		}
		
		// Set again only after the list is rebuilt, so the pager drops the old pages, reads the new
		// count and starts at page 0, as the dots do.
		mViewPager.setAdapter(mAdvAdpater);
		
	}
	
	/**
	 * Stores the array even when it is null or empty, but only a non-empty array rebuilds the
	 * pages and starts image loads, so an empty one leaves the current pages on screen.
	 */
	public void setData(JSONArray arrays) {
		mAdvImgArrays = arrays;
		if (arrays != null && arrays.length() > 0) {
			init(arrays.length());
			for (int i = 0; i < arrays.length(); i++) {
				JSONObject advObject = JSONUtil.getJsonObjByIndex(mAdvImgArrays, i);
				JSONObject imageObject = JSONUtil.getJsonObject(advObject, "image");
				String url = JSONUtil.getString(imageObject, "src");
				ImageView imageview = mAdvImageViews.get(i);
				// Loads with the file cache but without the memory cache, scaled to a target width
				// of 600 pixels; the callback switches the scale type from CENTER_INSIDE to
				// CENTER_CROP before super sets the bitmap, so a loaded advert fills its page
				// while the placeholder stays centred.
				mAQuery.id(imageview).image(url, false, true, 600, 0,
						new BitmapAjaxCallback() {
							@Override
							protected void callback(String url,
									ImageView iv, Bitmap bm, AjaxStatus status) {
								iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
								super.callback(url, iv, bm, status);
							}
						});
			}
		}
	}
	
	/**
	 * Serves pages straight from mAdvImageViews: instantiateItem adds the stored view to the pager
	 * and returns it as the key, isViewFromObject compares by identity, and destroyItem removes
	 * the view so it can be added again later.
	 */
	class AdvAdpater extends PagerAdapter {

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {
			return mAdvImageViews.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(mAdvImageViews.get(position), 0);
			return mAdvImageViews.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {

		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}

	}
	
	/**
	 * Passes the advert's view type, link href and title to the detail screen as intent extras.
	 */
	private void gotoAdvDetailActivity(String viewType, String advUrl,
			String advTitle) {
		Intent intent = new Intent();
		intent.setClass(mContext, AdvDetailActivity.class);
		intent.putExtra("view_type", viewType);
		intent.putExtra("adv_url", advUrl);
		intent.putExtra("adv_title", advTitle);
		mContext.startActivity(intent);
	}

	private ImMsgDispatch mImMsgDispatch = new ImMsgDispatch() {
		
		@Override
		public Bundle handleImMsg(Message msg) {
			// Only OBTAIN_ADV is handled; any other message falls through, and null is returned in
			// every case.
			switch (msg.what) {
			case MsgDef.OBTAIN_ADV: // advert list loaded
				JSONObject adJsonObject = (JSONObject) msg.obj;
				if (adJsonObject != null) {
					JSONArray adArrays = JSONUtil.getJsonArrays(
							adJsonObject, "ads");
					// The array is cached under ADV before it is shown, so the next construction
					// of this view starts from it.
					UICore.getInstance().updateCacheByKeyTypes(
							AppCacheData.ADV, adArrays);
					setData(adArrays);
					// Only a refresh started by invokeRefresh reports completion; the first load
					// at construction leaves the flag false.
					if(isInvokeRefresh){
							// 82: tells the scroll view that the refresh is done
							TApplication.getInstance().getUIMsgHandler().sendEmptyMessage(MsgDef.ACT_REFRESH_COMPLETED);
							mViewPager.setCurrentItem(0, true);
							isInvokeRefresh = false;
					}
				}
				break;
			}
			return null;
		}
	};
	
	/** Registers the observer again while this view is in a window (it first registers in setupViews). */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		TApplication.getInstance().getUIMsgHandler().registerObserver(mImMsgDispatch);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Unregisters so that a detached banner no longer receives advert replies.
		TApplication.getInstance().getUIMsgHandler().unRegisterObserver(mImMsgDispatch);
		super.onDetachedFromWindow();
	}

	public void invokeRefresh(){
		// The flag is raised before the request, so the reply handled in mImMsgDispatch knows it
		// must report completion.
		isInvokeRefresh = true;
		TApi.getInstance().getAdv(advUrl);
	}
}
