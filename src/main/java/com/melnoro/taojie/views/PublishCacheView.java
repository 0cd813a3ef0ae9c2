/*
 * Shows one locally cached item publish as a row of up to three thumbnails with a status line, and
 * lets the user resend or delete it. setData must be called before any click is handled, because
 * both buttons work on the PublishCacheData it stores. setData counts the images, reshapes the
 * thumbnail layout for that count, shows the cached status, then loads the image files. Resend
 * marks the cache as sending and hands it to TApi. Delete asks for confirmation, removes the
 * database row and notifies the UI handler.
 */
package com.melnoro.taojie.views;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melnoro.taojie.R;
import com.melnoro.taojie.api.TApi;
import com.melnoro.taojie.database.PublishCacheData;
import com.melnoro.taojie.framework.BaseView;
import com.melnoro.taojie.framework.MsgDef;
import com.melnoro.taojie.framework.TApplication;
import com.melnoro.taojie.utils.DensityUtil;
import com.melnoro.taojie.views.componet.TaoDialog;

import java.io.File;

public class PublishCacheView extends BaseView {

	private ImageView mCacheImageView, mCacheImageView2, mCacheImageView3, mResendImageView,
		mCancelImageView;
	private ProgressBar mProgressBar;
	private PublishCacheData mCacheData;
	private TextView mTipTextView;
	private LinearLayout mRightSideContainer;
	private String[] imgIds;
	/**
	 * Mirrors the cached status: 0 is shown as a failed send with the resend button, and 1 as
	 * sending with the progress bar.
	 */
	private int status = 0;

	public PublishCacheView(Context context) {
		super(context);
		setupViews();
	}

	public PublishCacheView(Context context, AttributeSet attr) {
		super(context, attr);
		setupViews();
	}

	private void setupViews() {
		setContentView(R.layout.publish_cache_view);
		mCacheImageView = (ImageView) mView.findViewById(R.id.cache_img);
		mCacheImageView2 = (ImageView) mView.findViewById(R.id.cache_img2);
		mCacheImageView3 = (ImageView) mView.findViewById(R.id.cache_img3);
		mRightSideContainer = (LinearLayout)findViewById(R.id.cache_img_contaner1);
		mTipTextView = (TextView) mView.findViewById(R.id.publish_tips);
		mResendImageView = (ImageView) mView.findViewById(R.id.resend);
		mCancelImageView = (ImageView) mView.findViewById(R.id.cancel);

		mResendImageView.setOnClickListener(this);
		mCancelImageView.setOnClickListener(this);
		mProgressBar = (ProgressBar) mView.findViewById(R.id.publish_progress);
	}

	public void setData(PublishCacheData cacheData) {
		mCacheData = cacheData;
		// The count is computed once and used for both the layout and the loading, so the two stay
		// in step.
		int count = getImageCount(mCacheData);
		showPhotosCount(count);
		status = cacheData.getStatus();
		// Any status other than 0 or 1 leaves the resend button, progress bar and tip as the
		// layout or a previous call left them.
		if(status == 0) {
			mResendImageView.setVisibility(View.VISIBLE);
			mProgressBar.setVisibility(View.GONE);
			mTipTextView.setText("商品发送失败");
		} else if(status == 1) {
			mResendImageView.setVisibility(View.GONE);
			mProgressBar.setVisibility(View.VISIBLE);
			mTipTextView.setText("正在发送...");
		}
		loadImageView(count);
	}


	@Override
    public void onClick(View v) {
		if(v == mResendImageView) {
			mResendImageView.setVisibility(View.GONE);
			mProgressBar.setVisibility(View.VISIBLE);
			mTipTextView.setText("正在发送...");
			// Only the in-memory status is set to 1 here, and publishStore receives the same
			// object.
			mCacheData.setStatus(1);
			TApi.getInstance().publishStore(mCacheData);
		} else if(v == mCancelImageView) {
			showDeleteConfirmDialog();
		}
	    super.onClick(v);
    }

	private void showDeleteConfirmDialog() {
			(new TaoDialog.Builder(mActivity)).setTitle(R.string.publish_cache_delete).setMessage(R.string.publish_cache_delete_query)
	    	.setDialogButtons(new int[] { R.string.ok, R.string.cancel }, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					// No break: confirming deletes the row, posts DELETE_PUBLISHCACHEVIEW to the UI handler,
					// then falls through so the dialog is also dismissed.
					case TaoDialog.BUTTON0_ID: // 确定
						mCacheData.delete(TApplication.getmTSQLiteManager().getWritableDatabase());
						// notify the UI that a cached item was deleted
						TApplication.getInstance().getUIMsgHandler().sendEmptyMessage(MsgDef.DELETE_PUBLISHCACHEVIEW);
					case TaoDialog.BUTTON1_ID: // 取消
						dialog.dismiss();
						break;
					default:
						break;
					}
				}
			}).show();
	}

	private void showPhotosCount(int count) {
		int padding = DensityUtil.dip2px(3);
		// Count 3 keeps the layout as inflated. Count 2 hides the third view and lets the second
		// fill its container. Count 1 hides the whole right-hand container so the first image
		// stands alone.
		switch (count) {
		case 3:
			break;
		case 2:
			mCacheImageView3.setVisibility(View.GONE);
			mCacheImageView2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
			mCacheImageView2.setPadding(0, padding, padding, padding);
			break;
		case 1:
			mCacheImageView.setPadding(padding, padding, padding, padding);
			mRightSideContainer.setVisibility(View.GONE);
			break;
		}
	}

	private void loadImageView(int count) {
			// Each image value is a local file path turned into a File, and mAq loads it into the
			// matching view; a count outside 1 to 3 loads nothing.
			switch (count) {
			case 3:
				File firstImageFile = new File(mCacheData.getImage());
				File secondImageFile = new File(mCacheData.getImage2());
				File thirdImageFile = new File(mCacheData.getImage3());
				mAq.id(mCacheImageView).image(firstImageFile, true, 0, null);
				mAq.id(mCacheImageView2).image(secondImageFile, true, 0, null);
				mAq.id(mCacheImageView3).image(thirdImageFile, true, 0, null);
				break;
			case 2:
				File firstImageFile2 = new File(mCacheData.getImage());
				File secondImageFile2 = new File(mCacheData.getImage2());
				mAq.id(mCacheImageView).image(firstImageFile2, true, 0, null);
				mAq.id(mCacheImageView2).image(secondImageFile2, true, 0, null);
				break;
			case 1:
				File firstImageFile3 = new File(mCacheData.getImage());
				mAq.id(mCacheImageView).image(firstImageFile3, true, 0, null);
				break;
			}
	}

	/**
	 * The count is decided from image2 and image3 only: both null gives 1, image2 set with image3
	 * null gives 2, and every other combination, including image2 null with image3 set, gives 3.
	 */
	public int getImageCount(PublishCacheData cacheData) {
		int imageCount = 3;
		if(cacheData.getImage3() == null && cacheData.getImage2() == null) {
			imageCount = 1;
		}
		if(cacheData.getImage2() != null && cacheData.getImage3() == null) {
			imageCount = 2;
		}
		return imageCount;
	}
}
