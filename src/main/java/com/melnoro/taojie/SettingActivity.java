/*
 * Shows push and XScreen settings as two slide switchers, sets them from the stored SettingInfo
 * and saves a flag each time a switch changes. onSwitched and onCheckedChanged both dispatch on
 * the view id to setPush or setXScreen. Tapping the intro text opens EducationActivity with
 * fromtype 1.
 */
package com.melnoro.taojie;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.melnoro.taojie.framework.BaseActivity;
import com.melnoro.taojie.framework.UICore;
import com.melnoro.taojie.manager.TAlarmManager;
import com.melnoro.taojie.struts.SettingInfo;
import com.melnoro.taojie.views.TSlideSwitcherView;

public class SettingActivity extends BaseActivity implements View.OnClickListener, TSlideSwitcherView.OnSwitchListener {

    private TextView mJiemallIntroTextView;
    private TSlideSwitcherView mPushSwitcher;
    private TSlideSwitcherView mXScreenSwitcher;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setupViews();
	}
	
	private void setupViews() {
    	setBodyContentView(R.layout.setting, true);
    	setTopTitle("设置");
    	
    	mJiemallIntroTextView = (TextView)findViewById(R.id.jiemall_intro_text);
    	mJiemallIntroTextView.setOnClickListener(this);
    	mPushSwitcher = (TSlideSwitcherView)findViewById(R.id.push_setting);
    	mXScreenSwitcher = (TSlideSwitcherView)findViewById(R.id.xscreen_setting);
    	// The stored state is applied before the listeners are attached, so showing it cannot call
    	// setPush or setXScreen.
    	LoadSettingInfo();
    	
    	mXScreenSwitcher.setOnSwitchListener(this);
    	mPushSwitcher.setOnSwitchListener(this);
    }

	/**
	 * Only turns switchers off; a switcher whose flag is enabled keeps the state set by the
	 * layout.
	 */
	private void LoadSettingInfo() {
		SettingInfo setting = UICore.getInstance().getSettings();
		if (!setting.isPushEnable()) {
			mPushSwitcher.setSwitchState(false);
		}
		if (!setting.isXScreenEnable()) {
			mXScreenSwitcher.setSwitchState(false);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.jiemall_intro_text:
			Intent intent = new Intent();
            intent.setClass(this, EducationActivity.class);
            // Splash passes fromtype 0; 1 marks a visit opened from settings.
            intent.putExtra("fromtype", 1);
            this.startActivity(intent);
		
			break;
		}
	}

	/**
	 * Dispatches on the view id exactly as onSwitched does.
	 */
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.push_setting:
			setPush(isChecked);
			break;
		case R.id.xscreen_setting:
			setXScreen(isChecked);
			break;
		}
	}

	/**
	 * Enabling starts the push alarm and disabling calls CancelPushAlarm. The flag is saved after
	 * the alarm call either way.
	 */
	private void setPush(boolean isChecked) {
		// Reads fresh settings each time, so the other flag is saved unchanged.
		SettingInfo setting = UICore.getInstance().getSettings();
		if (isChecked) {
			new TAlarmManager(this).StartPushAlarm();
			setting.setPushEnable(true);
		} else {
			new TAlarmManager(this).CancelPushAlarm();
			setting.setPushEnable(false);
		}
		UICore.getInstance().saveSetting(setting);
	}
	
	/**
	 * Same read, change and save as setPush, without any alarm call.
	 */
	private void setXScreen(boolean isChecked) {
		SettingInfo setting = UICore.getInstance().getSettings();
		if (isChecked) {
			setting.setXScreenEnable(true);
		} else {
			setting.setXScreenEnable(false);
		}
		UICore.getInstance().saveSetting(setting);
	}

	@Override
	public void onSwitched(View v, boolean isSwitchOn) {
		switch (v.getId()) {
		case R.id.push_setting:
			setPush(isSwitchOn);
			break;
		case R.id.xscreen_setting:
			setXScreen(isSwitchOn);
			break;
		}
	}
}
