/*
 * A row for a popup list showing a title and an icon. setData fills it from JSON, taking "title"
 * and loading the icon from image.src. setDianpu fills it instead with a fixed title and the
 * bundled cat_store drawable.
 */
package com.melnoro.taojie.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnoro.taojie.R;
import com.melnoro.taojie.framework.BaseView;
import com.melnoro.taojie.utils.JSONUtil;

import org.json.JSONObject;

public class PopupItemView extends BaseView{

	private TextView mTitleTextView;
	private ImageView mCatIconImageView;
	
	
	public PopupItemView( Context context )
	{
		super(context);
		setupViews();
	}

	public PopupItemView( Context context, AttributeSet attrs )
	{
		super(context, attrs);
		setupViews();
	}
	
	private void setupViews()
	{
		setContentView(R.layout.popup_itemview);
		mTitleTextView = (TextView) findViewById(R.id.popup_item);
		mCatIconImageView = (ImageView) findViewById(R.id.cat_icon);
	}
	
	public void setData(JSONObject object){
		String title = JSONUtil.getString(object, "title");
		String imageHref = JSONUtil.getString(JSONUtil.getJsonObject(object, "image"), "src");
		mTitleTextView.setText(title);
		// The icon is fetched from the href through BaseView's ajaxImage.
		ajaxImage(mCatIconImageView, imageHref);
	}
	
	/**
	 * Sets a fixed title and a local drawable, so no network request is made.
	 */
	public void setDianpu(){
		mTitleTextView.setText("店铺");
		mCatIconImageView.setImageResource(R.drawable.cat_store);
	}
}
