/*
 * Inflates the publish form header and exposes its widgets as public fields, so the owning screen
 * reads and fills the three image slots, the description, brand and price inputs and the share
 * label directly.
 */
package com.melnoro.taojie.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnoro.taojie.R;
import com.melnoro.taojie.framework.BaseView;

public class PublishHeaderView extends BaseView {

	public ImageView mPublishImageView0, mPublishImageView1, mPublishImageView2;
	public EditText mDescriptEditText, mBrandEditText, mPriceEditText;
	public TextView shareText;
	public PublishHeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setUpViews();
	}

	public PublishHeaderView(Context context) {
		super(context);
		setUpViews();
	}

	public 	LinearLayout mRightSideContainer;

	/**
	 * Both constructors call this after super, so every public field is assigned by the time
	 * construction returns. An id missing from publish_header_view leaves its field null, since
	 * findViewById returns null.
	 */
	private void setUpViews() {
		setContentView(R.layout.publish_header_view);
		mPublishImageView0 = (ImageView)findViewById(R.id.publish_image);
		mPublishImageView1= (ImageView)findViewById(R.id.publish_image2);
		mPublishImageView2 = (ImageView)findViewById(R.id.publish_image3);
		mRightSideContainer = (LinearLayout)findViewById(R.id.pulish_img_contaner1);
		mDescriptEditText = (EditText)findViewById(R.id.store_description);
		mBrandEditText  = (EditText)findViewById(R.id.store_brand_edit);
		mPriceEditText = (EditText)findViewById(R.id.price_text);
		shareText = (TextView)findViewById(R.id.share_text);
	}

}
