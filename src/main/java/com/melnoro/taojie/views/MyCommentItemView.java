/*
 * Shows one of the user's comments: the commented item's image, the commenter's avatar, the
 * comment text and its time. setData copies fields from the comment JSON into fields: the time
 * from "ins_time", the text from "data", and more from the nested "item" and "owner" objects. It
 * then calls ajaxViewData, which loads both images with rounded corners and fills in the two
 * texts. Only the comment image has a click listener, and its clicks go to BaseView's handler.
 */
package com.melnoro.taojie.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnoro.taojie.R;
import com.melnoro.taojie.framework.BaseView;
import com.melnoro.taojie.utils.DateUtil;
import com.melnoro.taojie.utils.DensityUtil;
import com.melnoro.taojie.utils.JSONUtil;

import org.json.JSONObject;

public class MyCommentItemView extends BaseView
{
	private ImageView mCommentImageView;
	private ImageView mHeaderImageView;
	private TextView mCommentTextView;
	private TextView mTimeTextView;
	
	private int mItemId;
	private String mItemUrl;
	private String mCommentImageUrl;
	private String mHeaderImageUrl;
	private String mNickStr;
	private String mCommentStr;
	private int mTime;
	
	/**
	 * Keeps the whole object passed to setData.
	 */
	private JSONObject mDataJsonObject;

	
	public MyCommentItemView( Context context )
	{
		super(context);
		setupViews();
	}

	public MyCommentItemView( Context context, AttributeSet attrs )
	{
		super(context, attrs);
		setupViews();
	}

	private void setupViews()
	{
		setContentView(R.layout.my_comment_item);
		mCommentImageView = ( ImageView ) findViewById(R.id.my_comment_image);
		mHeaderImageView= ( ImageView ) findViewById(R.id.my_comment_header_imageView);
		mCommentTextView= ( TextView ) findViewById(R.id.my_comment_content);
		mTimeTextView= ( TextView ) findViewById(R.id.my_comment_time);
		mCommentImageView.setOnClickListener(this);
	}

	public void setData(JSONObject obj){
		mDataJsonObject = obj;
		// Read as an int and turned into display text by DateUtil.getDisplayTime in ajaxViewData.
		mTime = JSONUtil.getInt(obj, "ins_time");
		mCommentStr = JSONUtil.getString(obj, "data");
		JSONObject itemObj = JSONUtil.getJsonObject(obj, "item");
		// Follows the path item → image → src; the item's id and its link href are read from the
		// same item object.
		mCommentImageUrl = JSONUtil.getString(JSONUtil.getJsonObject(itemObj, "image"), "src");
		mItemId = JSONUtil.getInt(itemObj, "_id");
		mItemUrl = JSONUtil.getString(JSONUtil.getJsonObject(itemObj, "link"), "href");
		JSONObject ownerObj = JSONUtil.getJsonObject(obj, "owner");
		mNickStr = JSONUtil.getString(ownerObj, "nick");
		// The avatar url comes from owner → image → src.
		mHeaderImageUrl = JSONUtil.getString(JSONUtil.getJsonObject(ownerObj, "image"), "src");
		ajaxViewData();
	}
	
	private void ajaxViewData(){
		// Both images use a corner value of 2 dp converted to pixels for the screen.
		ajaxCornerImage(mHeaderImageView, mHeaderImageUrl, DensityUtil.dip2px(2));
		ajaxCornerImage(mCommentImageView, mCommentImageUrl, DensityUtil.dip2px(2));
		String text = DateUtil.getDisplayTime(mTime);
		mTimeTextView.setText(text);
		mCommentTextView.setText(mCommentStr);
	}
	
	
	@Override
	public void onClick( View v )
	{
		int viewId = v.getId();
		// The switch has only a default branch, so every click, including taps on the comment
		// image, ends in BaseView.onClick.
		switch(viewId){
			default:
				super.onClick(v);
				break;
		}
	}
}
