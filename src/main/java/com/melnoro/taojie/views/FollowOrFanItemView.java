/*
 * Shows one row of a follow or fan list: avatar, nickname and a business badge. setData stores the
 * user's fields from JSON and fills the views. Tapping the row opens MyPhotoActivity with those
 * fields as extras, unless UICore says the user is the current one. setData must run before a tap,
 * or the extras are null.
 */
package com.melnoro.taojie.views;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnoro.taojie.MyPhotoActivity;
import com.melnoro.taojie.R;
import com.melnoro.taojie.framework.BaseView;
import com.melnoro.taojie.framework.UICore;
import com.melnoro.taojie.utils.DensityUtil;
import com.melnoro.taojie.utils.JSONUtil;

import org.json.JSONObject;

public class FollowOrFanItemView extends BaseView {
	
	private ImageView mIconImageView;
	private ImageView mBImageView;
	private TextView  mNickTextView;
	private JSONObject mObject;
	private String mNickName;
	private String mIconUrl;
	private String mType;
	private String mUserNo;
	private String mTimeLineHref;

	public FollowOrFanItemView(Context context) {
		super(context);
		setupViews();
	}

	public FollowOrFanItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupViews();
	}

	private void setupViews() {
		setContentView(R.layout.followorfan_itemview);
		mIconImageView=(ImageView) mView.findViewById(R.id.icon_img);
		mNickTextView=(TextView) mView. findViewById(R.id.nickname_txt);
		mBImageView = (ImageView) mView.findViewById(R.id.bussniss_img);
		// The whole row is the click target; onClick checks for mView.
		mView.setOnClickListener(this);
	}

	public void setData(JSONObject  object) {
		mObject=object;
		mNickName=JSONUtil.getString(mObject, "nick");
		mIconUrl=JSONUtil.getString(object, "portrait");
		mType=JSONUtil.getString(object, "type");
		mUserNo=JSONUtil.getString(object, "user_no");
		// Picks the href whose rel is "timeline" from the object's "links" array.
		mTimeLineHref = JSONUtil.getHrefByRel(JSONUtil.getJsonArrays(object, "links"), "timeline");
		// Type "B" shows the business badge and any other type hides it; mType must not be null.
		if(mType.equals("B")){
			mBImageView.setVisibility(View.VISIBLE);
		}else{
		    mBImageView.setVisibility(View.GONE);	
		}
		mNickTextView.setText(mNickName);	
		ajaxCornerImage(mIconImageView, mIconUrl, DensityUtil.dip2px(3));
	}
	
	public void onClick(View v) {
		if(v == mView){
			// For the user's own row, only super.onClick runs.
			if(!UICore.getInstance().isSelf(mContext, mUserNo)){
				Intent i=new Intent();
				i.putExtra("timeline", mTimeLineHref);
				i.putExtra("nick", mNickName);
				i.putExtra("iconUrl", mIconUrl);
				i.putExtra("type", mType);
				i.putExtra("user_no", mUserNo);
				i.setClass(mContext, MyPhotoActivity.class);
				mContext.startActivity(i);
			}
		}
		super.onClick(v);
	}

}
