/*
 * Shows a picture from the intent's data Uri and lets the user confirm or cancel it. Confirming
 * returns the same Uri with RESULT_OK. Cancelling finishes without a result, so the caller gets
 * RESULT_CANCELED. The decoded bitmap is kept so it can be recycled when the activity is
 * destroyed.
 */
package com.melnoro.taojie;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.melnoro.taojie.framework.BaseActivity;
import com.melnoro.taojie.utils.ImageCacheUtil;

public class PhotoPreviewActivity extends BaseActivity implements View.OnClickListener {
	public static final int FROM_PUBLISH = 4;
	private Button mCancelBtn;
	private Button mOkBtn;
	private ImageView mImageView;
	private Uri mUri;
	private Bitmap mBitmap;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupViews();
	}

	private void setupViews() {
		Intent fromIntent = getIntent();
		mUri = fromIntent.getData();
		setBodyContentView(R.layout.photo_preview_activity,false);
		mCancelBtn = (Button) findViewById(R.id.photo_pre_act_cancel_btn);
		mOkBtn = (Button) findViewById(R.id.photo_pre_act_ok_btn);
		mImageView = (ImageView) findViewById(R.id.photo_pre_act_imageView);
		// The image is decoded from the Uri in a resized form, and autoFixOrientation then places
		// the bitmap in the ImageView.
		mBitmap = ImageCacheUtil.getResizedImage(null, null,mUri, 600, false,0);
		ImageCacheUtil.autoFixOrientation(mBitmap, mImageView, mUri, null);
		mCancelBtn.setOnClickListener(this);
		mOkBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		final int vId = v.getId();
		switch (vId) {
		case R.id.photo_pre_act_cancel_btn:
			finish();
			break;
		case R.id.photo_pre_act_ok_btn:
			Intent data = new Intent();
			data.setData(mUri);
			setResult(RESULT_OK, data);
			finish();
			break;
		default:
			break;
		}
	}
	@Override
	protected void onDestroy() {
		if(mBitmap!=null){
			// mBitmap is held until this point so its pixel memory can be released along with the
			// activity.
			mBitmap.recycle();
		}
		super.onDestroy();
	}
}
