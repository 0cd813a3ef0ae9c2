package com.melnoro.taojie;

import android.os.Bundle;

import com.melnoro.taojie.framework.BaseActivity;

/**
 * 发布促销: the text box of a store's sale; no call for sending it exists.
 */
public class PublishSaleActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setBodyContentView(R.layout.publish_sale_activity, true);
		setTopTitle("发布促销");
	}
}
