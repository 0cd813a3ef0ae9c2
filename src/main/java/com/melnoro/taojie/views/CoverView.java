/*
 * Builds a profile header. A cover image is sized to 35% of the screen height, and an avatar
 * overlaps its bottom edge. Below sit three counters, the name, number and intro, and optional
 * store phone and address rows. Public setters update one view each, and ajaxIcon and ajaxCover
 * load images through BaseView helpers. Clicks are handled in onClick: the act name opens
 * PublishSaleActivity, and the phone row dials the number that the last setStore call stored in
 * mobile.
 */
package com.melnoro.taojie.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnoro.taojie.PublishSaleActivity;
import com.melnoro.taojie.R;
import com.melnoro.taojie.framework.BaseView;
import com.melnoro.taojie.framework.UICore;
import com.melnoro.taojie.utils.DensityUtil;
import com.melnoro.taojie.utils.JSONUtil;

import org.json.JSONObject;

public class CoverView extends BaseView{
	
	public  ImageView     mCoverImageView;//封面
	public  ImageView     mIconImageView;//头像
	public  ImageView     mIconMarkImageView;//店铺markview
	public  TNumTextView  mFocusView;//关注view
	public  TNumTextView  mFansView;//粉丝view
	public  TNumTextView  mFavoriteView;//喜欢view
	private TextView      mNameTextView;//昵称view
	private TextView      mNumTextView;//号码view
	public  TextView      mIntroTextView;//简介view
	private TextView      mCallTextView;
	private TextView      mLocateTextView;
	private ViewGroup     mConverContainer;
	private ViewGroup     mIconContainer;
	private TextView      mActTextView;
	/**
	 * Phone number read by the last setStore call and dialed by onClick; setStore(null) leaves it
	 * as it was but hides the call row.
	 */
	private String        mobile;
	
	public CoverView(Context context) {
		super(context);
		setupViews();
	}

	public CoverView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupViews();
	}

	/**
	 * Heights depend on the screen, so they are set here in code. With a screen height of 2000 px,
	 * the cover is 700 px and the container is 700 px plus 45 dp. The avatar container starts 35
	 * dp above the cover's bottom edge, so it overlaps the cover.
	 */
	private void setupViews() {
		setContentView(R.layout.coverview);
		mActTextView=(TextView) findViewById(R.id.act_name_textView);
		// Clicks on this view and on the call view go to this class's onClick.
		mActTextView.setOnClickListener(this); 
		mCoverImageView=(ImageView) mView.findViewById(R.id.cover_bg);
		FrameLayout.LayoutParams coverParams=(FrameLayout.LayoutParams) mCoverImageView.getLayoutParams();
		coverParams.height=(int) (DensityUtil.getScreenHeight()*0.35);
		mCoverImageView.setLayoutParams(coverParams);		
		mConverContainer=(ViewGroup) mView.findViewById(R.id.cover_container);
		ViewGroup.LayoutParams coverContainerParams=mConverContainer.getLayoutParams();
		coverContainerParams.height=(int) (DensityUtil.getScreenHeight()*0.35)+DensityUtil.dip2px(45);
		mConverContainer.setLayoutParams(coverContainerParams);
		mIconContainer=(ViewGroup) mView.findViewById(R.id.icon_container);
		FrameLayout.LayoutParams iconContainerParams=(FrameLayout.LayoutParams) mIconContainer.getLayoutParams();
		iconContainerParams.setMargins(DensityUtil.dip2px(9), (int) (DensityUtil.getScreenHeight()*0.35)-DensityUtil.dip2px(35), 0, 0);
		mIconContainer.setLayoutParams(iconContainerParams);
		mIconImageView=(ImageView) mView.findViewById(R.id.icon);
		mIconMarkImageView=(ImageView) mView.findViewById(R.id.icon_mark);
		mFocusView=(TNumTextView) mView.findViewById(R.id.focus);
		// Counters start at "0" until the set*Num methods replace them.
		mFocusView.setName("关注");
		mFocusView.setNum("0");
		mFansView=(TNumTextView) mView.findViewById(R.id.fans);
		mFansView.setName("粉丝");
		mFansView.setNum("0");
		mFavoriteView=(TNumTextView) mView.findViewById(R.id.favorite);
		mFavoriteView.setName("喜欢");
		mFavoriteView.setNum("0");
		mNameTextView=(TextView) mView.findViewById(R.id.name);
		mNumTextView=(TextView) mView.findViewById(R.id.num);
		mIntroTextView=(TextView) mView.findViewById(R.id.intro);
		mCallTextView = (TextView)mView.findViewById(R.id.call);
		mCallTextView.setOnClickListener(this);
		mLocateTextView = (TextView)mView.findViewById(R.id.address);
	}
	
    /**
     * Converts the count to its decimal string, e.g. 12 becomes "12".
     */
    public void setFousNum(int num){
    	mFocusView.setNum(num+"");
    }
   
    public void setFansNum(int num){
    	mFansView.setNum(num+"");
    }   
    
    public void setFavorNum(int num){
    	mFavoriteView.setNum(num+"");
    } 
    
    /**
     * Type "B" puts the store_tag drawable to the right of the name; any other value clears the
     * drawables. type must not be null, because equals is called on it.
     */
    public void setName(String name,String type){
    	mNameTextView.setText(name);
    	if(type.equals("B")){
    		Drawable storeDrawable = mContext.getResources().getDrawable(R.drawable.store_tag);
    		mNameTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, storeDrawable, null);
    	}else{
    	    mNameTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);	
    	}
    }
    
    public void setIconMarkInVisible(){
    	mIconMarkImageView.setVisibility(View.INVISIBLE);
    }
    
    public void setNum(String num){
    	mNumTextView.setText(num);
    }
    
    public void setIntro(String intro){
    	mIntroTextView.setText(intro);
    }
    
    /**
     * A null store hides both the call row and the address row. Otherwise the string is parsed as
     * JSON, and a row is hidden when JSONUtil.isNull reports its value empty.
     */
    public void setStore(String store){
    	Log.i("CoverView", "setStore(String store)");
    	if(store == null){
    		mCallTextView.setVisibility(View.GONE);
    		mLocateTextView.setVisibility(View.GONE);
    	}else{
    		mCallTextView.setVisibility(View.VISIBLE);
    		mLocateTextView.setVisibility(View.VISIBLE);
    		JSONObject storeObj = JSONUtil.createJSONObject(store);
    		String address = JSONUtil.getString(storeObj, "address");	
    		mobile = JSONUtil.getString(storeObj, "mobile");
    		Log.i("CoverView", mobile + "---");
    		mCallTextView.setText(mobile);
    		mLocateTextView.setText(address);
    		if(JSONUtil.isNull(address)){
    			mLocateTextView.setVisibility(View.GONE);
    		}
    		if(JSONUtil.isNull(mobile)){
    			mCallTextView.setVisibility(View.GONE);
    		}
    	}

    }
    
    /**
     * Same visibility rules as the String overload, but it reads an already parsed object.
     */
    public void setStore(JSONObject storeObj){
    	Log.i("CoverView", "setStore(JSONObject storeObj)");
    	if(storeObj == null){
    		mCallTextView.setVisibility(View.GONE);
    		mLocateTextView.setVisibility(View.GONE);
    	}else{
    		mCallTextView.setVisibility(View.VISIBLE);
    		mLocateTextView.setVisibility(View.VISIBLE);
    		String address = JSONUtil.getString(storeObj, "address");	
    		if(JSONUtil.isNull(address)){
    			mLocateTextView.setVisibility(View.GONE);
    		}
    		Log.i("CoverView", mobile + "---");
    		mobile = JSONUtil.getString(storeObj, "mobile");
    		mCallTextView.setText(mobile);
    		if(JSONUtil.isNull(mobile)){
    			mCallTextView.setVisibility(View.GONE);
    		}
    		mLocateTextView.setText(address);
    	}

    }
    
    public void ajaxIcon(String iconHref){
       // Loads the avatar through ajaxCornerImage and passes 3 dp, converted to pixels, as the
       // corner size.
       ajaxCornerImage(mIconImageView, iconHref, DensityUtil.dip2px(3));
    }
    
    public void ajaxCover(String coverHref){
        ajaxImage(mCoverImageView, coverHref);
     }
    
    /**
     * super.onClick runs after the local cases, including for views not matched here.
     */
    public void onClick(View v) {
		switch (v.getId()) {
		case R.id.act_name_textView:
			gotoPublishSale();
			break;
		case R.id.call:
			UICore.getInstance().makeDialogPhoneCall(mActivity, mobile);
			break;
		default:
			break;
		}
		super.onClick(v);
	}
    
	private void gotoPublishSale() {
		Intent i=new Intent();
    	i.setClass(mContext, PublishSaleActivity.class);
		mContext.startActivity(i);
	}
	
	/**
	 * Hiding uses GONE, so the progress view gives up its layout space.
	 */
	public void showIconProgress(boolean visible){
		if(visible)
		    findViewById(R.id.header_progress).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.header_progress).setVisibility(View.GONE);
	}
	

}
