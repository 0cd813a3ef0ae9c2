/*
 * Shows the "喜欢" list: MeFavourView starts loading the "favorurl" extra, then becomes the body and
 * the title is set.
 */
package com.melnoro.taojie;

import android.os.Bundle;

import com.melnoro.taojie.framework.BaseActivity;
import com.melnoro.taojie.me.MeFavourView;

/**
 * "喜欢"列表
 * */
public class FavorActivity extends BaseActivity{
	
	private String mFavorUrl;
	private MeFavourView mMeFavourView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupViews();
	}

	private void setupViews() {
		mFavorUrl=getIntent().getStringExtra("favorurl");
		mMeFavourView=new MeFavourView(this);
		mMeFavourView.ajax(mFavorUrl);
		setBodyContentView(mMeFavourView, true);
		mToptitleView.setTopTitle("喜欢");
	}
}
