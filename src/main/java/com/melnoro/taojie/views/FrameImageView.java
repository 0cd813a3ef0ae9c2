/*
 * Shows one image inside a layout-inflated ImageView, starting with a preset drawable until the
 * URL stored by setData is loaded through the inherited AndroidQuery object mAq. setData must come
 * before ajaxData, because each load reads mUrl when it is called. Each load attaches a callback
 * that switches the scale type on a 2xx status and then hands the result to the default callback.
 * When both a listener and a callback id are set, the callback also posts message 0x01 to a
 * Handler, which passes the id to the listener's onAjaxDone.
 */
package com.melnoro.taojie.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.melnoro.taojie.R;
import com.melnoro.taojie.framework.BaseView;

public class FrameImageView extends BaseView {

	private String mUrl;
	private ImageView mImageView;
	/**
	 * -1 means no id has been assigned, and callbacks never notify the listener while it stays at
	 * -1.
	 */
	private int mCallBackId = -1;
	private FrameAjaxListener mFrameAjaxListener;

	/**
	 * The Handler binds to the looper of the thread that constructs the view, so onAjaxDone runs
	 * on that thread; 0x01 is the only message code it handles.
	 */
	private Handler mHander = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0x01:
				mFrameAjaxListener.onAjaxDone(mCallBackId);
				break;
			}
		};
	};

	public FrameImageView(Context context) {
		super(context);
		setupViews();
	}

	public FrameImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupViews();
	}

	private void setupViews() {
		setContentView(R.layout.frame_image_view);
		mImageView = (ImageView) findViewById(R.id.imageView);
		mImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		mImageView.setImageResource(R.drawable.preset);
	}

	public ImageView getImageView() {
		return mImageView;
	}

	public void setData(String url) {
		mUrl = url;
	}

	public String getData() {
		return mUrl;
	}

	public void setCallBackId(int id) {
		mCallBackId = id;
	}

	/**
	 * Each call builds a new callback; a 2xx status switches to CENTER_CROP, while any other
	 * status leaves the current scale type, CENTER_INSIDE after setupViews or standBy.
	 */
	public void ajaxData() {
		BitmapAjaxCallback callback = new BitmapAjaxCallback() {
			@Override
			protected void callback(String url, ImageView iv, Bitmap bm,
					AjaxStatus status) {
				if (mFrameAjaxListener != null && mCallBackId != -1)
					mHander.sendEmptyMessage(0x01);

				if (status.getCode() >= 200 && status.getCode() < 300) {
					mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				}
				// super.callback runs for every status, so the default bitmap handling, including
				// the fade-in set below, is never skipped.
				super.callback(url, iv, bm, status);
			}
		};
		callback.animation(R.anim.jm_fade_in);
		// R.drawable.me_preset is passed as the fallback image, and the two boolean flags here are
		// the reverse of the ones in the ScaleType overload.
		mAq.id(mImageView).image(mUrl, false, true, 0, R.drawable.me_preset,
				callback);
	}

	/**
	 * Visibility depends only on whether mUrl is null, so an empty URL counts as present; for
	 * example, LocStoreTabItemView passes INVISIBLE and VISIBLE, which keeps the space of a frame
	 * that has no URL. The load still runs in both cases, and a null type falls back to the
	 * CENTER_CROP overload.
	 */
	public void ajaxData(int emptyVisibility, int urlVisibility, final ImageView.ScaleType type) {
		if (mUrl == null) {
			this.setVisibility(emptyVisibility);
		} else {
			this.setVisibility(urlVisibility);
		}

		if (type != null)
			ajaxData(type);
		else
			ajaxData();
	}

	public void ajaxData(final ImageView.ScaleType type) {
		BitmapAjaxCallback callback = new BitmapAjaxCallback() {
			@Override
			protected void callback(String url, ImageView iv, Bitmap bm,
					AjaxStatus status) {
				if (mFrameAjaxListener != null && mCallBackId != -1)
					mHander.sendEmptyMessage(0x01);

				if (status.getCode() >= 200 && status.getCode() < 300) {
					// The caller's scale type is applied only after a 2xx load; the final type
					// parameter lets the callback read it.
					mImageView.setScaleType(type);
				}
				super.callback(url, iv, bm, status);
			}
		};
		callback.animation(R.anim.jm_fade_in);
		mAq.id(mImageView).image(mUrl, true, false, 0, R.drawable.me_preset,
				callback);
	}

	/**
	 * Returns to the CENTER_INSIDE look, but with me_preset instead of the preset drawable used in
	 * setupViews.
	 */
	public void standBy() {
		mImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		mImageView.setImageResource(R.drawable.me_preset);
	}

	public void setFramAjaxListener(
			FrameAjaxListener frameAjaxListener) {
		mFrameAjaxListener = frameAjaxListener;
	}

	/**
	 * onAjaxDone receives the id set through setCallBackId and is delivered on the Handler's
	 * thread.
	 */
	public interface FrameAjaxListener {
		public void onAjaxDone(int callBackId);

		public void onAjaxFail(int callBackId);

	}
}
