/*
 * Shows a full-screen EducationView and passes it the int "fromtype" extra, which defaults to 0
 * when absent, before setting it as the body.
 */
package com.melnoro.taojie;

import android.os.Bundle;
import android.view.WindowManager;

import com.melnoro.taojie.framework.BaseActivity;
import com.melnoro.taojie.views.EducationView;

public class EducationActivity extends BaseActivity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		int fromtype = getIntent().getIntExtra("fromtype", 0);
		EducationView mEducationView = new EducationView(this);
		mEducationView.setFromType(fromtype);
		setBodyContentView(mEducationView, false);
	}
}
