/*
 * Lays out up to three FrameImageViews, a main frame plus a side column, and sets the container
 * height to its measured width times a ratio for the image count. setImageData gives the frames
 * their URLs. handleCommand then posts to a Handler, so the frames load (ajaxData) or go to
 * standby (standBy) on the handler's thread. In both steps, frames with null data are skipped.
 */
package com.melnoro.taojie.views;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.melnoro.taojie.R;
import com.melnoro.taojie.framework.BaseView;
import com.melnoro.taojie.utils.JSONUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class DynamicFrameView extends BaseView {
	
	private FrameImageView mFrame1;
	private FrameImageView mFrame2;
	private FrameImageView mFrame3;
	private LinearLayout mSideContainer;
	private LinearLayout mContainer;
	
	private int mContainerWidth;
	
	private float singleRatio;
	private float doubleRatio;
	private float tripleRatio;
	
	/**
	 * Command codes accepted by handleCommand and dispatched by mHandler.
	 */
	public static final int CMD_AJAX_IMAGE = 17;
	public static final int CMD_READY = 18;
	
	/**
	 * Built with no Looper argument, so it runs messages on the thread that created this view.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CMD_AJAX_IMAGE:
				invokeAjax();
				break;
			case CMD_READY:
				invokeStandBy();
				break;
			}
		}
		
	};

	public DynamicFrameView(Context context) {
		super(context);
		setupViews();
	}

	public DynamicFrameView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupViews();
	}

	private void setupViews() {
		setContentView(R.layout.dynamic_frame_view);
		mSideContainer = (LinearLayout) findViewById(R.id.dynamic_side_container);
		mContainer = (LinearLayout) findViewById(R.id.dynamic_frame_container);
		mFrame1 = (FrameImageView) findViewById(R.id.dynamic_frame1);
		mFrame2 = (FrameImageView) findViewById(R.id.dynamic_frame2);
		mFrame3 = (FrameImageView) findViewById(R.id.dynamic_frame3);
		
		// Height to width ratios. For a 1080 px wide container, one image gives 1080 × 1.013636 ≈
		// 1094 px, and two or three give 1080 × 0.887387 ≈ 958 px, truncated by the int cast.
		singleRatio = 1.013636f;
		doubleRatio = 0.887387f;
		tripleRatio = 0.887387f;
	}
	
	
	/**
	 * Sizing waits for a global layout pass, because the measured width is 0 before layout. The
	 * listener removes itself after one run. A count other than 1 to 3 leaves the layout
	 * unchanged, and each call adds a new listener.
	 */
	public void adptByCount(final int count) {
		mContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				
				mContainerWidth = mContainer.getMeasuredWidth();
				
				switch (count) {
				case 1:
					adptSingle();
					break;
				case 2:
					adptDouble();
					break;
				case 3:
					adptTriple();
					break;
				}
				mContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});
	}
	
	/**
	 * All three frames stay visible; only the container height changes.
	 */
	private void adptTriple() {
		float ratio = getTripleRatio();
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mContainer.getLayoutParams();
		lp.height = (int) (mContainerWidth * ratio);
		mContainer.setLayoutParams(lp);
	}
	

	/**
	 * Hides frame 3 and sets frame 2's bottom margin to 0, so frame 2 is the last item in the side
	 * column with no gap below it.
	 */
	private void adptDouble() {
		float ratio = getDoubleRatio();
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mContainer.getLayoutParams();
		lp.height = (int) (mContainerWidth * ratio);
		mContainer.setLayoutParams(lp);
		
		mFrame3.setVisibility(View.GONE);
		LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams)mFrame2.getLayoutParams();
		lp2.bottomMargin = 0;
		mFrame2.setLayoutParams(lp2);
	}


	/**
	 * Hides the whole side column, so only frame 1 fills the container.
	 */
	private void adptSingle() {
		float ratio = getSingleRatio();
		mSideContainer.setVisibility(View.GONE);
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mContainer.getLayoutParams();
		lp.height = (int) (mContainerWidth * ratio);
		mContainer.setLayoutParams(lp);
	}

	public float getSingleRatio() {
		return singleRatio;
	}


	public void setSingleRatio(int singleRatio) {
		this.singleRatio = singleRatio;
	}


	public float getDoubleRatio() {
		return doubleRatio;
	}


	public void setDoubleRatio(int doubleRatio) {
		this.doubleRatio = doubleRatio;
	}


	public float getTripleRatio() {
		return tripleRatio;
	}


	public void setTripleRatio(int tripleRatio) {
		this.tripleRatio = tripleRatio;
	}

	
	/**
	 * A null URL skips that frame, which keeps whatever data it already had.
	 */
	public void setImageData(String url1, String url2, String url3) {
		if (url1!=null) {
			mFrame1.setData(url1);
		}
		if (url2!=null) {
			mFrame2.setData(url2);
		}
		if (url3!=null) {
			mFrame3.setData(url3);
		}
	}
	
	/**
	 * Only the first three array entries are used. fromHomePage reads "src" from each image
	 * object; otherwise "src" comes from its "thumbnail" child. A two-item array leaves url3 null,
	 * so frame 3 is not changed.
	 */
	public void setImageData(JSONArray array, boolean fromHomePage) {
		String url1 = null;
		String url2 = null;
		String url3 = null;
		for (int i = 0; i < array.length(); i++) {
			JSONObject imgObj = JSONUtil.getJsonObjByIndex(array,i);
			JSONObject thumbnailObj = JSONUtil.getJsonObject(imgObj, "thumbnail");
			String src;
			if(fromHomePage){
				src = JSONUtil.getString(imgObj, "src");
			}else{
				src = JSONUtil.getString(thumbnailObj, "src");
			}
			if (i==0) {
				url1 = src;
			}
			if (i==1) {
				url2 = src;
			}
			if (i==2) {
				url3 = src;
			}
		}
		setImageData(url1, url2, url3);
	}
	
	/**
	 * Unknown commands are ignored. Known ones are queued, not run at once.
	 */
	public void handleCommand(int cmd) {
		switch (cmd) {
		case CMD_AJAX_IMAGE:
			mHandler.sendEmptyMessage(CMD_AJAX_IMAGE);
			break;
		case CMD_READY:
			mHandler.sendEmptyMessage(CMD_READY);
			break;
		}
		
	}
	
	private void invokeAjax() {
		if (mFrame1.getData()!=null) {
			mFrame1.ajaxData();
		}
		if (mFrame2.getData()!=null) {
			mFrame2.ajaxData();
		}
		if (mFrame3.getData()!=null) {
			mFrame3.ajaxData();
		}
	}
	
	private void invokeStandBy() {
		if (mFrame1.getData()!=null) {
			mFrame1.standBy();
		}
		if (mFrame2.getData()!=null) {
			mFrame2.standBy();
		}
		if (mFrame3.getData()!=null) {
			mFrame3.standBy();
		}
	}
	
	/**
	 * Positions are 1-based; any other value returns null.
	 */
	public FrameImageView getFrameChild(int position) {
		FrameImageView child = null;
		switch (position) {
		case 1:
			child = mFrame1;
			break;
		case 2:
			child = mFrame2;
			break;
		case 3:
			child = mFrame3;
			break;
		}	
		return child;
	}
	
	

}
