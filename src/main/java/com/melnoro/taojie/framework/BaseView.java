/*
 * FrameLayout base for composite views. init records the context, the Activity when the context is
 * one, and an AQuery bound to this view; subclasses then call setContentView and find children
 * with fid. An observer passed to observe stays on the application's UIMsgHandler while the view
 * is attached and comes off when it is detached. ajaxImage and ajaxCornerImage load pictures
 * through AQuery, and the second also rounds the corners.
 */
package com.melnoro.taojie.framework;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.melnoro.taojie.R;
import com.melnoro.taojie.utils.ImageCacheUtil;

/**
 * Base of the app's composite views. The content layout is inflated into this view itself.
 */
public class BaseView extends FrameLayout implements View.OnClickListener {

	protected Context mContext;
	/**
	 * Null when the view was built with a context that is not an Activity.
	 */
	protected Activity mActivity;
	protected View mView;
	protected AQuery mAq;
	private ImMsgDispatch mObserver;

	public BaseView(Context context) {
		super(context);
		init(context);
	}

	public BaseView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mContext = context;
		if (context instanceof Activity)
			mActivity = (Activity) context;
		mAq = new AQuery(this);
	}

	public void setContentView(int layoutResId) {
		// Inflating with this view as parent but not attaching gives the root its layout params;
		// addView then makes that root one child of this frame.
		mView = LayoutInflater.from(mContext).inflate(layoutResId, this, false);
		addView(mView);
	}

	@Override
	public void onClick(View v) {

	}

	/** Registers the observer with the application handler, and keeps it there only while this view is in a window. */
	protected void observe(ImMsgDispatch observer) {
		mObserver = observer;
		// Registers at once in case the view is already attached; registerObserver skips the
		// repeat add on attach.
		TApplication.getInstance().getUIMsgHandler().registerObserver(observer);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Puts the observer back after a detach. If observe was never called this passes null,
		// which registerObserver ignores.
		TApplication.getInstance().getUIMsgHandler().registerObserver(mObserver);
	}

	@Override
	protected void onDetachedFromWindow() {
		TApplication.getInstance().getUIMsgHandler().unRegisterObserver(mObserver);
		super.onDetachedFromWindow();
	}

	public View fid(int id) {
		return findViewById(id);
	}

	public Bitmap cornerBitmap(Bitmap bitmap, int px) {
		return ImageCacheUtil.cornerBitmap(bitmap, px);
	}

	/**
	 * Uses the file cache but not the memory cache, and shows R.drawable.test1 as the fallback.
	 */
	public void ajaxImage(ImageView imageview, String url) {
		// Target width 0 keeps the full size.
		mAq.id(imageview).image(url, false, true, 0, R.drawable.test1, new BitmapAjaxCallback() {

			@Override
			protected void callback(String url, ImageView iv, Bitmap bm,
					AjaxStatus status) {
				iv.setImageBitmap(bm);
				super.callback(url, iv, bm, status);
			}
		});
	}

	/**
	 * Loads the same way as ajaxImage, but px is the corner radius in pixels passed to
	 * cornerBitmap.
	 */
	public void ajaxCornerImage(ImageView imageview, String url, final int px) {
		mAq.id(imageview).image(url, false, true, 0, R.drawable.test1, new BitmapAjaxCallback() {

			@Override
			protected void callback(String url, ImageView iv, Bitmap bm,
					AjaxStatus status) {
				// A null bitmap from a failed load comes out of cornerBitmap as null.
				iv.setImageBitmap(ImageCacheUtil.cornerBitmap(bm, px));
			}
		});
	}
}
