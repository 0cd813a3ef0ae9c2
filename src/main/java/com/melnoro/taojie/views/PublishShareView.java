/*
 * Tracks, for Sina and Tencent weibo, whether the account is bound and whether the user has
 * selected it for syncing this publish. Bind state first comes from ShareManager's async callback.
 * Tapping an unbound, unselected icon starts the bind flow instead of selecting it, and the screen
 * later reports the result through setSinaBindState or setTencentBindState. getWeiboSyncTargets
 * returns only the targets that are both bound and selected.
 */
package com.melnoro.taojie.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.melnoro.taojie.PublishActivity2;
import com.melnoro.taojie.R;
import com.melnoro.taojie.framework.BaseView;
import com.melnoro.taojie.utils.ShareManager;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PublishShareView extends BaseView implements ShareManager.OnSharesInfoCallBack{
	
	private ImageView mSinaWeibo,mTencentWeibo;
	/**
	 * True means selected; the click helpers flip it and swap the icon to match.
	 */
	private boolean mSinaClickState = false,mTencentClickState = false;
	private ShareManager mShareManager;
	
	private boolean isTencentBind,isSinaBind;
	
	public PublishShareView(Context context) {
		super(context);
		setupViews();
	}

	public PublishShareView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupViews();
	}

	private void setupViews() {
		setContentView(R.layout.publish_share_view);
		mSinaWeibo = (ImageView) findViewById(R.id.sina_weibo);
		mTencentWeibo = (ImageView) findViewById(R.id.tencent_weibo);
		
		mSinaWeibo.setOnClickListener(this);
		mTencentWeibo.setOnClickListener(this);
		
		mShareManager = new ShareManager(mActivity);
		mShareManager.ajaxSharesInfo();
		mShareManager.setOnSharesInfoCallBack(this);
	}
	
	
	@Override
    public void callBack(JSONObject obj) {
		HashMap<String, Boolean> shareInfo= mShareManager.getSharesBindInfo(obj);
		setWeiboBindState(shareInfo);
    }

	@Override
	public void onError(final int errorId) {
		
	}
	
	private void setWeiboBindState(HashMap<String, Boolean> shareInfo) {
		// Both "qq" and "sina" keys must be present, because a missing key would unbox null and
		// throw a NullPointerException.
		isTencentBind = shareInfo.get("qq");
		setTecentState(isTencentBind);
		isSinaBind = shareInfo.get("sina");
		setSinaState(isSinaBind);
	}
	
	private void setSinaState(boolean isBind) {
		isSinaBind = isBind;
	}
	
	private void setTecentState(boolean isBind) {
		isTencentBind = isBind;
	}
	
	
	public void setSinaBindState(boolean bindSucceed) {
		// The flag is first set to the opposite of the result so that the toggle lands on it. For
		// bindSucceed true the flag is set false, the icon switches to pressed and the flag ends
		// true, leaving the account selected.
		mSinaClickState = !bindSucceed;
		clickSinaWeibo();
		isSinaBind = bindSucceed;
	}
	
	public void setTencentBindState(boolean bindSucceed) {
		mTencentClickState = !bindSucceed;
		clickTencentWeibo();
		isTencentBind = bindSucceed;
	}

	private void clickSinaWeibo() {
		if(!mSinaClickState) {
			mSinaWeibo.setImageResource(R.drawable.sina_state_pressed);
		}else{
			mSinaWeibo.setImageResource(R.drawable.sina_state_normal);
		}
		mSinaClickState = !mSinaClickState;
	}
	
	private void clickTencentWeibo() {
		if(!mTencentClickState) {
			mTencentWeibo.setImageResource(R.drawable.tencent_state_pressed);
		}else{
			mTencentWeibo.setImageResource(R.drawable.tencent_state_normal);
		}
		mTencentClickState = !mTencentClickState;
	}
	
	/*****
	 * 获得微博同步数据
	 */
	public JSONArray getWeiboSyncTargets(){
		JSONArray arrays = new JSONArray();
		if(isSinaBind && mSinaClickState){
			arrays.put("sina");
		}
		if(isTencentBind && mTencentClickState){
			arrays.put("qq");
		}
		return arrays;
	}

	@Override
    public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sina_weibo:{
			// Returning here skips super.onClick, and the icon stays unselected until the bind
			// result comes back.
			if(!isSinaBind && !mSinaClickState){
				mShareManager.bindSinaWeibo(PublishActivity2.FROM_SINA_BIND);
				return;
			}else{
				clickSinaWeibo();
			}
			break;
		}
		case R.id.tencent_weibo: {
			if(!isTencentBind && !mTencentClickState){
				mShareManager.bindTecentWeibo(PublishActivity2.FROM_TENCENT_BIND);
				return;
			}else{
				clickTencentWeibo();
			}
			break;
		}
		default:
			break;
		}
	    super.onClick(v);
    }
	
	
}
