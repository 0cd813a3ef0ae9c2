/*
 * Single image cell for a favourite item. setData reads image.src from the item JSON and loads it
 * through BaseView's ajaxImage. setImageDate loads a URL directly through AQuery with memory and
 * file caching off and R.drawable.preset as the fallback.
 */
package com.melnoro.taojie.me;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.melnoro.taojie.R;
import com.melnoro.taojie.framework.BaseView;
import com.melnoro.taojie.utils.JSONUtil;

import org.json.JSONObject;

/** Me Favour Item Layout & control Views. */
public class MeItemView extends BaseView {
	private ImageView mImageView;

	public MeItemView(Context context) {
		super(context);
		setupViews();
	}

	public MeItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupViews();
	}

	private void setupViews() {
		setContentView(R.layout.me_favourite_item);
		mImageView = (ImageView) findViewById(R.id.me_favour_item_imageView);
	}

	public void setImageDate(String url) {
		mAq.id(mImageView).image(url, false, false, 0, R.drawable.preset);
	}

	/**
	 * @param favourObj
	 *            把数据设置到控件上
	 */
	public void setData(JSONObject favourObj) {
		JSONObject imgObj = JSONUtil.getJsonObject(favourObj, "image");
		String iconUrl = JSONUtil.getString(imgObj, "src");
		ajaxImage(mImageView, iconUrl);
	}

}
