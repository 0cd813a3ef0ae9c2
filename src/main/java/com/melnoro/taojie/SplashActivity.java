/*
 * Shows a full-screen splash for SPLASH_TIME milliseconds, then opens EducationActivity with
 * fromtype 0 on the first launch or MainActivity otherwise, and finishes. The first-launch flag
 * lives in sharePreferences.
 */
package com.melnoro.taojie;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.WindowManager;

import com.melnoro.taojie.framework.BaseActivity;
import com.melnoro.taojie.utils.DensityUtil;

public class SplashActivity extends BaseActivity {

	/**
	 * Delay in milliseconds passed to postDelayed.
	 */
	private static final int SPLASH_TIME = 2000;

	private Runnable mRunnable = new Runnable() {
		public void run() {
			Intent intent = new Intent();
			SharedPreferences sharePreferences = SplashActivity.this.sharePreferences;
			// A missing key defaults to true, so a fresh install counts as a first launch. The
			// flag is committed as false before the next screen starts.
			if (sharePreferences.getBoolean("firstLaunch", true)) {
				intent.setClass(SplashActivity.this, EducationActivity.class);
				intent.putExtra("fromtype", 0);
				SharedPreferences.Editor editor = sharePreferences.edit();
				editor.putBoolean("firstLaunch", false);
				editor.commit();
			} else {
				intent.setClass(SplashActivity.this, MainActivity.class);
			}
			SplashActivity.this.startActivity(intent);
			SplashActivity.this.finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.splash);
		DensityUtil.px2dip(10.0f);
		// Posted on the splash image view; onBackPressed removes it through the same view.
		findViewById(R.id.splash_img).postDelayed(mRunnable, SPLASH_TIME);

	}

	@Override
	public void onBackPressed() {
		// Leaving the splash drops the pending Runnable, so it neither opens the next screen nor
		// marks the first launch done.
		findViewById(R.id.splash_img).removeCallbacks(mRunnable);
		super.onBackPressed();
	}
}
