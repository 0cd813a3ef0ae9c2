/*
 * Shows one tile of a waterfall grid: an image with a corner label holding a favorite count.
 * Callers fill it from a JSON item with setData or setCatogeryData, size the image with
 * setLayoutParams(width, height), and start the download through setImgUrl, reload or a what==1
 * message to ajaxHandler. The download callback keeps the bitmap, marks the tile loaded and may
 * show the label; recycle frees the bitmap but keeps the URL so reload can fetch it again.
 */
package com.melnoro.taojie.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.melnoro.taojie.R;
import com.melnoro.taojie.framework.BaseView;
import com.melnoro.taojie.utils.JSONUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class WaterfallItemView extends BaseView {
	public ImageView mImageView; 
	public ConnerTextView mConnerTextView;
	public Bitmap mBitmap;
	private JSONObject mObject;
	protected int mImgWidth;
	protected int mTop;
	protected int mBottom;
	private String url;
	private String favorsNum;
	private String type;
	private boolean isBitmapLoaded;
	private int mIndex;
	
	/**
	 * Lets other code request the image by message. What 1 loads the url stored by the last
	 * setData or setCatogeryData, and other codes are ignored.
	 */
	public Handler ajaxHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				setImgUrl(url);
				break;
			default:
				break;
			}
		}
	};
	
	ViewGroup.LayoutParams lp;
	
	public WaterfallItemView(Context context) {
		super(context);
		setupViews();
	}
	
	public WaterfallItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupViews();
	}
	private void setupViews()
	{
		setContentView(R.layout.waterfall_itemview);
		mImageView=(ImageView)mView.findViewById(R.id.water_img);
		mConnerTextView=(ConnerTextView)mView.findViewById(R.id.water_text1);
	}
	public void setIndex(int index) {
		mIndex = index;
	}
	
	public int getIndex() {
		return mIndex;
	}
	
	/**
	 * Stores the URL, count and type but starts no download. The reads run in order, so a missing
	 * later key leaves the earlier fields updated and the label text unchanged.
	 */
	public void setData(JSONObject obj,int index)
	{
		mIndex = index;
		mObject=obj;
		if(mObject!=null)
		{
			try {
				url=JSONUtil.getJsonObject(obj, "image").getString("src");
				favorsNum=obj.getString("favors_num");
				type=obj.getString("type");
				mConnerTextView.setText(favorsNum);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void setCatogeryData(JSONObject obj)
	{
		mObject=obj;
		if(mObject!=null)
		{
			try {
				url=obj.getJSONObject("image").getString("src");
				favorsNum=obj.getString("favors_num");
				mConnerTextView.setText(favorsNum);
				// Hidden only until the image arrives: the download callback shows it again when
				// the count is non-empty and not "0", so "12" reappears while "0" stays hidden.
				mConnerTextView.setVisibility(View.INVISIBLE);
				setImgUrl(url);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void recycle() {
		mObject = null;
		// The view is cleared before the bitmap is recycled, since drawing a recycled bitmap
		// fails.
		mImageView.setImageBitmap(null);
		if (mBitmap != null && !mBitmap.isRecycled()) {
			mBitmap.recycle();
			mBitmap = null;
		}
		
	}
	
	public void reload() {
		if (url != null) {
			setImgUrl(url);
		}
	}
	/**设置图片的真实宽高
	 * @param width
	 * @param height
	 */
	public void setLayoutParams(int width,int height)
	{
		mImgWidth=width;
		// Relies on the image view already having layout params, which are edited in place and
		// then reassigned so the new size takes effect.
		lp = mImageView.getLayoutParams();
		lp.width=width;
		lp.height=height;
		mImageView.setLayoutParams(lp);
	}
	
	public void setImgUrl(String url) {
		// Memory caching is off and file caching is on, with a target width of 600 and
		// R.drawable.test1 as the fallback image.
		mAq.id(mImageView).image(url, false, true, 600, R.drawable.test1, new BitmapAjaxCallback() {
			@Override
			protected void callback(String url, ImageView iv, Bitmap bm,
					AjaxStatus status) {
				mBitmap = bm;
				isBitmapLoaded = true;
				if (favorsNum != null && favorsNum.length() > 0 && !favorsNum.equals("0")) {
					mConnerTextView.setVisibility(View.VISIBLE);
				}
				super.callback(url, iv, bm, status);
			}
		});
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}
	
	public boolean isBitmapLoaded() {
		return isBitmapLoaded;
	}
}
