/*
 * Handles account login and routes to third-party or registration screens. Login is asynchronous:
 * the button sends the trimmed account and password through TApi and shows a progress dialog, and
 * results come back as messages on the application-wide UI handler. SUCCESS_LOGIN stores a partial
 * UserInfo and requests the full profile from the "user" link. The screen starts the push alarm
 * and closes only when OBTAIN_USER_TYPE arrives, while FAIL_LOGIN shows an error and keeps it
 * open. The observer is registered in setupViews and removed in onDestroy.
 */
package com.melnoro.taojie;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.melnoro.taojie.api.TApi;
import com.melnoro.taojie.framework.BaseActivity;
import com.melnoro.taojie.framework.ImMsgDispatch;
import com.melnoro.taojie.framework.MsgDef;
import com.melnoro.taojie.framework.TApplication;
import com.melnoro.taojie.framework.UICore;
import com.melnoro.taojie.manager.TAlarmManager;
import com.melnoro.taojie.struts.UserInfo;
import com.melnoro.taojie.utils.JSONUtil;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
	private Button mLoginButton;

	private EditText mUserAcountEditText;
	private EditText mUserPwdEditText;
	private int acountloginType;
	private ViewGroup mQQLogViewGroup;
	private ViewGroup mWeiboViewGroup;
	private ProgressDialog mProgressDialog;

	private ImMsgDispatch mImMsgDispatch = new ImMsgDispatch() {

		@Override
		public Bundle handleImMsg(Message msg) {
			switch (msg.what) {
			// Only account, user number, id, token and user URL come from the login reply; they
			// are saved before the profile request is issued.
			case MsgDef.SUCCESS_LOGIN:
				JSONObject obj = (JSONObject) msg.obj;
				String account = JSONUtil.getString(obj, "account");
				String user_no = JSONUtil.getString(obj, "user_no");
				String id = JSONUtil.getString(obj, "_id");
				String token = JSONUtil.getString(obj, "token");
				String userUrl = JSONUtil.getHrefByRel(JSONUtil.getJsonArrays(
						obj, "links"), "user");

				UserInfo userInfo = new UserInfo();
				userInfo.setAccount(account);
				userInfo.setUser_no(user_no);
				userInfo.set_id(id);
				userInfo.setToken(token);
				userInfo.setUserUrl(userUrl);

				UICore.getInstance().saveUserInfo(userInfo);
				TApi.getInstance().getUserInfo(userUrl);
				break;

			// The dialog is dismissed and the screen finished here, not on SUCCESS_LOGIN, so the
			// dialog stays up across both the login and profile requests.
			case MsgDef.OBTAIN_USER_TYPE:
				TAlarmManager mTAlarmManager = new TAlarmManager(
						LoginActivity.this);
				mTAlarmManager.StartPushAlarm();
				mProgressDialog.dismiss();
				finish();
				break;

			case MsgDef.FAIL_LOGIN:
				Toast.makeText(LoginActivity.this, "密码或帐号错误", 1500).show();
				mProgressDialog.dismiss();
				break;

			default:
				break;
			}
			return null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupViews();
		// Must follow setupViews, which is where mLoginButton is assigned; called earlier it would
		// throw a NullPointerException.
		mLoginButton.setOnClickListener(this);
	}

	/*
	 * 初始化控件
	 */
	public void setupViews() {
		setBodyContentView(R.layout.login, true);
		mToptitleView.showPublishView();
		mToptitleView.mPublishTextView.setText("注册");
		mToptitleView.mPublishTextView.setOnClickListener(this);
		mLoginButton = (Button) findViewById(R.id.userLoginButton);
		mUserAcountEditText = (EditText) findViewById(R.id.userAcountEditText);
		mUserPwdEditText = (EditText) findViewById(R.id.userLoginPwdEditText);
		mQQLogViewGroup = (ViewGroup) findViewById(R.id.qqlog_viewgroup);
		mWeiboViewGroup = (ViewGroup) findViewById(R.id.weibolog_viewgroup);
		mQQLogViewGroup.setOnClickListener(this);
		mWeiboViewGroup.setOnClickListener(this);
		mProgressDialog = new ProgressDialog(this);
		TApplication.getInstance().getUIMsgHandler()
				.registerObserver(mImMsgDispatch);
	}

	public void onClick(View v) {

		// 获取帐号文本框输入
		int viewId = v.getId();

		// Both fields are read and trimmed on every click, including the QQ, Weibo and register
		// views, though only the login case uses them.
		String inputAcount = mUserAcountEditText.getText().toString().trim();

		String inputUserPwd = mUserPwdEditText.getText().toString().trim();

		String aountTips = getResources().getString(
				R.string.userAcountCanNotBeNull);
		String pwdTips = getResources()
				.getString(R.string.userPwdCanNotBeNull);
		switch (viewId) {
		case R.id.userLoginButton:

			// The checks run in order, so an empty account is reported even when the password is
			// also empty; a value of only spaces counts as empty after trim.
			if (inputAcount.equals("")) {
				Toast.makeText(LoginActivity.this, aountTips, 3000).show();
			} else if (inputUserPwd.equals("")) {
				Toast.makeText(LoginActivity.this, pwdTips, 3000).show();
			} else {
				TApi.getInstance().TLogin(inputAcount, inputUserPwd);
				mProgressDialog.setTitle("请稍候..");
				mProgressDialog.setMessage("正在登录...");
				// Cancelable, so the user can close the dialog with back while the request is
				// pending; a later result message still reaches the registered observer.
				mProgressDialog.setCancelable(true);
				mProgressDialog.show();
			}
			break;
		case R.id.qqlog_viewgroup:
			// 第三方登录
			gotoAuthActivity("qq_auth");
			break;
		case R.id.weibolog_viewgroup:
			// 微博登录
			gotoAuthActivity("weibo_auth");
			break;
		case R.id.top_publish:
			gotoRegister();
			break;
		}

	}

	// 通过切换，使改变第三方登录的类型
	private void gotoAuthActivity(String authType) {
		// Receives "qq_auth" or "weibo_auth" from onClick as the auth_type extra; this screen then
		// finishes, so back from AuthActivity does not return to it.
		Intent intent = new Intent();
		intent.putExtra("auth_type", authType);
		intent.setClass(LoginActivity.this, AuthActivity.class);
		startActivity(intent);
		finish();
	}

	private void gotoRegister() {
		Intent i = new Intent();
		i.setClass(this, RegisterActivity.class);
		startActivity(i);
		this.finish();
	}

	/*
	 * 加载登录数据
	 */
	public void loadLoginData() {
		// Fills the account field from the saved "account" preference, or clears it when none is
		// stored.
		String account = sharePreferences.getString("account", null);
		if (account == null) {
			mUserAcountEditText.setText("");
		} else {
			mUserAcountEditText.setText("" + account);
		}
	}

	public int getAcountloginType() {

		return acountloginType;

	}

	public void setAcountloginType(int acountloginType) {

		this.acountloginType = acountloginType;
	}

	@Override
	protected void onDestroy() {
		TApplication.getInstance().getUIMsgHandler().unRegisterObserver(mImMsgDispatch);
		super.onDestroy();
	}
}
