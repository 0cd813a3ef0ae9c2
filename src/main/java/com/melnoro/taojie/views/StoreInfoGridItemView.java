/*
 * Shows one image cell of a store grid, loaded from the JSON "image" object's "src". setData also
 * stores the post time and the "link" href, but only the image is used in this class.
 */
package com.melnoro.taojie.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.melnoro.taojie.R;
import com.melnoro.taojie.framework.BaseView;
import com.melnoro.taojie.utils.JSONUtil;

import org.json.JSONObject;

public class StoreInfoGridItemView extends BaseView {

	private ImageView mImageView;
	private String mImageUrl;
	private int mIns_time;
	private String mLink;

	public StoreInfoGridItemView(Context context) {
		super(context);
		setupViews();
	}

	public StoreInfoGridItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupViews();
	}

	private void setupViews() {
		setContentView(R.layout.store_info_grid_item_view);
		mImageView = (ImageView) findViewById(R.id.storeInfoGridItemView_imageView);
	}

	public void setData(JSONObject obj) {

		JSONObject image = JSONUtil.getJsonObject(obj, "image");
		mImageUrl = JSONUtil.getString(image, "src");
		mIns_time = JSONUtil.getInt(obj, "ins_time");
		JSONObject linkObject = JSONUtil.getJsonObject(obj, "link");
		mLink = JSONUtil.getString(linkObject, "href");
		// AQuery loads with memory cache off, file cache on, target width 75, and the preset
		// drawable as the fallback.
		mAq.id(mImageView).image(mImageUrl, false, true, 75,
				R.drawable.preset);

	}
}
