/*
 * Shows the about screen: the body layout and title are set, then the version label is filled from
 * the installed package's version name and version code.
 */
package com.melnoro.taojie;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.melnoro.taojie.framework.BaseActivity;

/**
 * @ClassName: AboutActivity
 * @Description: 关于
 */
public class AboutActivity extends BaseActivity {

	private TextView		mVersionTextView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupViews();
	}
	private void setupViews() {
		setBodyContentView(R.layout.about_activity,true);
		mToptitleView.setTopTitle("关于");
		mVersionTextView = (TextView)findViewById(R.id.version_num_textView);
		try {
			int mCurrentVersionCode = this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0).versionCode;
			// Example: version name 1.2 with code 15 gives "V1.2_build_15".
			String versionName = "V"+this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0).versionName+"_build_"+mCurrentVersionCode;

			mVersionTextView.setText(versionName);
		} catch (PackageManager.NameNotFoundException e) {
			// If the package lookup fails, the label keeps its layout text.
			e.printStackTrace();
		}
	}
}
