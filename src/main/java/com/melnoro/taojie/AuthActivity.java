/*
 * Logs the user in through QQ or Weibo in a web page; the auth_type extra picks which
 * authorization address, taken from the application's index links, is loaded. When the page starts
 * loading an address that begins with an authorization address and contains "code", loading stops
 * and that address is fetched as JSON instead. The first response is stored as a partial user and
 * its user link is fetched. A 2xx answer there records a statistics event, saves the full user and
 * token, posts AUTH_SUCCESS to the application's UI handler and closes the screen.
 */
package com.melnoro.taojie;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.baidu.mobstat.StatService;
import com.melnoro.taojie.framework.BaseActivity;
import com.melnoro.taojie.framework.MsgDef;
import com.melnoro.taojie.framework.TApplication;
import com.melnoro.taojie.framework.UICore;
import com.melnoro.taojie.struts.UserInfo;
import com.melnoro.taojie.utils.JSONUtil;

import org.json.JSONObject;

/**
 * @ClassName: AuthActivity
 * @Description: QQ/微博授权认证页面
 */
public class AuthActivity extends BaseActivity {

	public static final String	QQAUTH = "qq_auth";
	public static final String	WEIBOAUTH = "weibo_auth";

	/**
	 * Read once when the class is loaded, so the index links must already be filled by then; later
	 * changes to them are not seen here.
	 */
	private static final String	QQAUTHURL     					    =	JSONUtil.getHrefByRel(TApplication.mIndexLinks, "auth-qq");
	private static final String	WEIBOAUTHURL     				    =	JSONUtil.getHrefByRel(TApplication.mIndexLinks, "auth-sina");

	private WebView				mWebView;
	private ProgressBar         mProgressBar;
	/**
	 * Holds the auth_type extra; it is read again after login to choose which statistics event to
	 * record.
	 */
	private String              mAuthType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupViews();
	}

	private void setupViews() {
		setBodyContentView(R.layout.auth_activity, true);
		mProgressBar = (ProgressBar) findViewById(R.id.auth_progress);
		setTopTitle("登录");
		mWebView = (WebView) findViewById(R.id.authWebView);
		mWebView.setWebChromeClient(client);
		mWebView.setWebViewClient(mWebViewClient);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().supportMultipleWindows();
		mAuthType = getIntent().getStringExtra("auth_type");
		// auth_type must be present; a value other than the two constants loads no page.
		if (mAuthType.equals(QQAUTH)) {
			mWebView.loadUrl(QQAUTHURL);
		}else if (mAuthType.equals(WEIBOAUTH)){
			mWebView.loadUrl(WEIBOAUTHURL);
		}
	}

	private WebViewClient mWebViewClient = new WebViewClient() {

		@Override
		public void onPageStarted (WebView view, String url, Bitmap favicon) {
			// Checked when a page starts, so the callback address carrying the code is sent to the
			// server by ajax instead of being shown in the web view.
			if (authSuccess(url)) {
				UICore.getInstance().makeToast(AuthActivity.this,"正在验证...");
				view.stopLoading();
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				ajax(url); // ajax 获取返回值
			} else {
				super.onPageStarted(view, url, favicon);
			}
		}
	};

	private WebChromeClient client = new WebChromeClient() {
		// Page alerts are never shown; each is confirmed at once so the page's script goes on.
		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				JsResult result) {
			result.confirm();
			return true;
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// The bar is hidden once a page reaches 100 and is never shown again for later pages.
			if (newProgress == 100) {
				mProgressBar.setVisibility(View.GONE);
			}
		}
	};

	// 认证回调地址且带有 code 参数时视为认证返回
	private boolean authSuccess(final String url) {
		    // Example: once the QQ address is loaded, that address followed by "?code=" and a
		    // value matches. Any occurrence of "code" in the address counts, not only a parameter
		    // of that name.
		    return (url.startsWith(QQAUTHURL)
					|| url.startsWith(WEIBOAUTHURL))
					&& url.contains("code");
	}

	// 用返回值 ajax 访问服务器
	private void ajax(final String url) {
		// The first response is saved as a partial user; its user link is then fetched to finish
		// the login. A failed fetch saves nothing.
		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject object, AjaxStatus status) {
				if (object != null)
					saveQQUser(object);
				super.callback(url, object, status);
			}
		});
	}

	private void ajaxUserType(final String url) {
		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject object, AjaxStatus status) {
				System.out.println("user type code: "+status.getCode());
				// Only a 2xx status finishes login; any other status leaves the screen open, with
				// the partial user from saveQQUser already saved.
				if (status.getCode()>=200 && status.getCode()<300) {
					if (mAuthType.equals(QQAUTH)) {
						StatService.onEvent(AuthActivity.this, "QQ_LOGIN", "pass",1);
					}else if (mAuthType.equals(WEIBOAUTH)) {
						StatService.onEvent(AuthActivity.this, "WEIBO_LOGIN", "pass",1);
					}
					// The token from this second response is stored both inside the saved user
					// data and as the current token.
					final String token = JSONUtil.getString(object, "token");
					UICore.getInstance().saveUserInfo(object);
					UICore.getInstance().setToken(token);
					TApplication.getInstance().getUIMsgHandler().sendEmptyMessage(MsgDef.AUTH_SUCCESS);
					Toast.makeText(AuthActivity.this, "登录成功!", Toast.LENGTH_SHORT).show();
					AuthActivity.this.finish();
				}
				super.callback(url, object, status);
			}
		});
	}

	@Override
	protected void onDestroy() {
		mWebView.clearHistory();	
	    super.onDestroy();
	}
	
	/**
	 * Used for both QQ and Weibo responses. It copies account, user_no, _id, token and the "user"
	 * link into a UserInfo, saves it, then fetches that link to complete the login.
	 */
	private void saveQQUser(final JSONObject jsonObj) {
		final String account = JSONUtil.getString(jsonObj, "account");
		final String user_no = JSONUtil.getString(jsonObj, "user_no");
		final String _id = JSONUtil.getString(jsonObj, "_id");
		final String token = JSONUtil.getString(jsonObj, "token");
		final String userUrl = JSONUtil.getHrefByRel(JSONUtil.getJsonArrays(jsonObj, "links"), "user");

		UserInfo userInfo = new UserInfo();
		userInfo.setAccount(account);
		userInfo.setUser_no(user_no);
		userInfo.set_id(_id);
		userInfo.setToken(token);
		userInfo.setUserUrl(userUrl);
		UICore.getInstance().saveUserInfo(userInfo);
		ajaxUserType(userUrl);
	}
	
}
