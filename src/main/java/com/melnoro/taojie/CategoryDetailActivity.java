/*
 * Shows one category's items: the "name" extra becomes the title and the "href" extra is loaded
 * into the waterfall view.
 */
package com.melnoro.taojie;

import android.os.Bundle;

import com.melnoro.taojie.framework.BaseActivity;
import com.melnoro.taojie.views.WaterfallView;

/**
 * 分类的详细页面
 * @ClassName: CategoryDetailActivity
 */
public class CategoryDetailActivity extends BaseActivity {
	private String mCatogeryName;
	private String mCatogeryHref;
  	private WaterfallView mWaterfallView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both extras are read before setupViews, which needs them for the title and the request.
		mCatogeryName = getIntent().getStringExtra("name");
		mCatogeryHref = getIntent().getStringExtra("href");
		setBodyContentView(R.layout.catogerydetail_activity, true);
		setupViews();
	}
	private void setupViews(){
		setTopTitle(mCatogeryName);
		mWaterfallView = (WaterfallView) findViewById(R.id.activity_waterfallview);
		mWaterfallView.ajax(mCatogeryHref);
	}
}
