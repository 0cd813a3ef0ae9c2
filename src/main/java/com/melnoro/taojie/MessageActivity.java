/*
 * Shows a MeMsgView screen titled with the "message_name" extra, which
 * MainActivity.checkNotification supplies.
 */
package com.melnoro.taojie;

import android.os.Bundle;

import com.melnoro.taojie.framework.BaseActivity;
import com.melnoro.taojie.me.MeMsgView;

public class MessageActivity extends BaseActivity {

	private MeMsgView msgView;
	private String msgName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read before setUpViews uses it as the title. With no extra, the title is null.
		msgName    = getIntent().getStringExtra("message_name");
		setUpViews();
	}
	
	private void setUpViews()
	{
		setBodyContentView(R.layout.message_activity,true);
		mToptitleView.setTopTitle(msgName);
		msgView = (MeMsgView) findViewById(R.id.me_message);
	}
}
