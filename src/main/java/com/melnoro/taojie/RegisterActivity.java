/*
 * Runs the account registration screen: it reads account, nickname and password, checks them
 * locally with a toast for the first failed rule, then sends a register request through TApi to
 * the "register" link taken from the index links and shows a blocking progress dialog. Results
 * come back as messages to mImMsgDispatch, which is registered with the application's UI message
 * handler in setupViews and removed in onDestroy. On success the returned credentials are saved
 * and the user info is requested. OBTAIN_USER_TYPE then dismisses the dialog and closes the
 * screen.
 */
package com.melnoro.taojie;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.melnoro.taojie.api.TApi;
import com.melnoro.taojie.framework.BaseActivity;
import com.melnoro.taojie.framework.ImMsgDispatch;
import com.melnoro.taojie.framework.MsgDef;
import com.melnoro.taojie.framework.TApplication;
import com.melnoro.taojie.framework.UICore;
import com.melnoro.taojie.struts.UserInfo;
import com.melnoro.taojie.utils.JSONUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Resolved once in setupViews and reused for every register request sent from this screen.
     */
    private String mUrl;

    private EditText mAccountEditText;
    private EditText mNickEditText;
    private EditText mPasswordEditText;
    private Button mRegButton;
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    	setupViews();
    }
    
    private void setupViews() {
    	setBodyContentView(R.layout.register, true);
    	setTopTitle("注册");
    	
    	mAccountEditText = (EditText)findViewById(R.id.accountedittext);
    	mNickEditText = (EditText)findViewById(R.id.nickname_edittext);
    	mPasswordEditText = (EditText)findViewById(R.id.password_edittexit);
    	mRegButton = (Button)findViewById(R.id.register_button);
    	mRegButton.setOnClickListener(this);
    	
        // Created up front so the message handlers always have a dialog to dismiss, even if no
        // request was sent from this instance.
        mProgressDialog = new ProgressDialog(this);
        
        // Must be registered before any request goes out, or the reply messages would have no
        // observer here.
        TApplication.getInstance().getUIMsgHandler().registerObserver(mImMsgDispatch);
        
        mUrl = JSONUtil.getHrefByRel(TApplication.mIndexLinks, 
        		"register");
    }

	@Override
	public void onClick(View v) {
		if (v == mRegButton) {
			// 注册
			String account = mAccountEditText.getText().toString().trim();
			String nick = mNickEditText.getText().toString().trim();
			String pwd = mPasswordEditText.getText().toString().trim();
			
			// Account rules run first, and the && skips the nickname and password rules when the
			// account fails, so at most one toast appears per tap.
			if (isAccountValid(account) && isNickPwdValid(nick, pwd)) {
				TApi.getInstance().registerTid(mUrl, account, nick, pwd);
				
				// The dialog cannot be cancelled, so the user cannot send a second request while
				// waiting. The success case leaves it showing until OBTAIN_USER_TYPE arrives; the
				// two failure cases dismiss it.
				mProgressDialog = new ProgressDialog(this);
		        mProgressDialog.setTitle("请稍候..");
		        mProgressDialog.setMessage("正在注册...");
		        mProgressDialog.setCancelable(false);
		        mProgressDialog.show();
			}
		} 
	}

	/**
	 * Checks an empty nickname first, then an empty password, then a password shorter than 6
	 * characters; only the first failure is toasted. Example: nick "cat" with pwd "12345" (length
	 * 5) shows the short-password toast and returns false.
	 */
	public boolean isNickPwdValid(String nick, String pwd) {
		boolean bRet = false;
		
		if (nick.length() == 0 || nick == null) {
			Toast.makeText(RegisterActivity.this, "昵称不能为空", 1500).show();
		} else {
			if (nick.length() < 0) {
				Toast.makeText(RegisterActivity.this, "", 1500).show();
			} else {
				if (pwd.length() == 0 || pwd == null) {
					Toast.makeText(RegisterActivity.this, "密码不能为空", 1500).show();
				} else if (pwd.length() < 6) {
					Toast.makeText(RegisterActivity.this, "密码长度不能少于6位", 1500).show();
				} else {
					bRet = true;
				}
			}
		}
		
		return bRet;
	}
	
	/**
	 * Rules run in order: empty, shorter than 6 characters, then it must be a phone number or an
	 * email. Example: "abc12345" has 8 characters but is neither, so the third toast shows.
	 */
	public boolean isAccountValid(String account) {
		boolean bRet = false; 
		
		if (account.length() == 0 || account == null) {
			Toast.makeText(RegisterActivity.this, "帐号不能为空", 1500).show();
		} else if (account.length() < 6) {
			Toast.makeText(RegisterActivity.this, "帐号长度不能少于6位", 1500).show();
		}  else if (!isPhoneNumberValid(account) && !isEmailValid(account)) {
			Toast.makeText(RegisterActivity.this, "注册帐号必须为手机号或者邮箱", 1500).show();
		} else {
			bRet = true;
		}
		
		return bRet;  
	}
	
	/**
	 * Accepts two 11-digit layouts, 3-3-5 or 3-4-4. The first group may be in parentheses and
	 * groups may be split by one dash or space. Example: "138-1234-5678" fails the first pattern
	 * and matches the second.
	 */
	public boolean isPhoneNumberValid(String phoneNumber) {
		boolean isValid = false;
		String expression = "^\\(?(\\d{3})\\)?[- ]?(\\d{3})[- ]?(\\d{5})$";
		String expression2 = "^\\(?(\\d{3})\\)?[- ]?(\\d{4})[- ]?(\\d{4})$";
		CharSequence inputStr = phoneNumber;
		Pattern pattern = Pattern.compile(expression);
		Matcher matcher = pattern.matcher(inputStr);
		Pattern pattern2 = Pattern.compile(expression2);
		Matcher matcher2 = pattern2.matcher(inputStr);
		if (matcher.matches() || matcher2.matches()) {
			isValid = true;
		}
		return isValid;
	}
	
	public boolean isEmailValid(String eamil) {
		boolean isValid = false;
		String expression = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
		CharSequence inputStr = eamil;
		Pattern pattern = Pattern.compile(expression);
		Matcher matcher = pattern.matcher(inputStr);
		if (matcher.matches()) {
			isValid = true;
		}
		return isValid;
	}
    
	private ImMsgDispatch mImMsgDispatch = new ImMsgDispatch() {
		
		@Override
		public Bundle handleImMsg(Message msg) {
			switch (msg.what) {
			case MsgDef.OBTAIN_USER_TYPE:
				mProgressDialog.dismiss();
				finish();
				break;
			// Saves the password, id, token and the "user" link from the reply, then fetches that
			// user's info. The progress dialog stays up for that fetch.
			case MsgDef.REG_TID_SUCCESS:
				Toast.makeText(RegisterActivity.this, "注册成功！", 1500).show();
				JSONObject userObj = (JSONObject)msg.obj;
				String password = JSONUtil.getString(userObj, "passwd");
				String accountId = JSONUtil.getString(userObj, "_id");
				String token = JSONUtil.getString(userObj, "token");
				JSONArray linksArray = JSONUtil.getJsonArrays(userObj, "links");
				String userUrl = JSONUtil.getHrefByRel(linksArray, "user");
				
				UserInfo userInfo = new UserInfo();
				userInfo.setPassword(password);
				userInfo.set_id(accountId);
				userInfo.setToken(token);
				userInfo.setUserUrl(userUrl);
				UICore.getInstance().saveUserInfo(userInfo);
				
				TApi.getInstance().getUserInfo(userUrl);
				
				break;
			case MsgDef.REG_TID_FAIL_1: // 注册帐号已经存在
				Toast.makeText(RegisterActivity.this, "注册失败！已经存在相同帐号",
						1500).show();
				mProgressDialog.dismiss();
				
				break;
			case MsgDef.REG_TID_FAIL:
				Toast.makeText(RegisterActivity.this, "注册失败！", 1500)
						.show();
				mProgressDialog.dismiss();
				
				break;
			default:
				break;
			}
			return null;
		}
		
	};

	@Override
	protected void onDestroy() {
		// Unregistered before super.onDestroy so later messages cannot reach a destroyed activity.
		TApplication.getInstance().getUIMsgHandler().unRegisterObserver(mImMsgDispatch);
		super.onDestroy();
	}
}
