/*
 * Runs a Weibo account-binding flow in a WebView. On create it asks ShareManager for share info,
 * and callBack picks the authorisation URL for the "auth_type" intent extra and loads it. The
 * WebViewClient checks each page start; once a URL begins with that authorisation URL and contains
 * "code", it stops the page and requests that URL itself through AQuery with the user's token
 * cookie. A 2xx status ends the activity with RESULT_OK, any other status with RESULT_CANCELED,
 * each after a toast.
 */
package com.melnoro.taojie;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.melnoro.taojie.framework.BaseActivity;
import com.melnoro.taojie.framework.UICore;
import com.melnoro.taojie.utils.ShareManager;

import org.json.JSONObject;

public class WeiboAuthActivity extends BaseActivity implements ShareManager.OnSharesInfoCallBack  {
    private String                  authType;
    private ProgressBar             mProgressBar;
    private WebView                 mWebView;
    private ShareManager            mShareManager;
    /**
     * Authorisation URL from ShareManager; it is loaded first and is also the prefix a later URL
     * must start with to count as a successful redirect.
     */
    private String                  webviewUrl;
    private WebViewClient           mWebViewClient =new WebViewClient() { 

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // URLs that do not match load normally; a matching one is stopped and handed to
            // ajaxAuthUrl instead of being shown.
            if (!authSuccess(url, webviewUrl)) {
                super.onPageStarted(view, url, favicon);
            } else {
                UICore.getInstance().makeToast(WeiboAuthActivity.this, "正在验证...");
                view.stopLoading();  
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                ajaxAuthUrl(url);
            }
        } 
    };  

    private WebChromeClient client = new WebChromeClient() {  

        @Override  
        public boolean onJsAlert(WebView view, String url, String message,  
                JsResult result) {  
            // Returning true means the WebView shows no alert dialog for the page; the alert is
            // confirmed at once so the page's script goes on.
            result.confirm();
            return true;  
        }  

        @Override  
        public void onProgressChanged(WebView view, int newProgress) {  
            // The progress bar is hidden once a page reaches 100 and is not shown again in this
            // class.
            if (newProgress == 100) {  
                mProgressBar.setVisibility(android.view.View.GONE);
            }  
        }  

    };  

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupViews();
    }

    private void setupViews() {
        setBodyContentView(R.layout.auth_activity, true);
        mToptitleView.setTopTitle("微博验证");
        mWebView = (WebView) findViewById(R.id.authWebView);
        mProgressBar = (ProgressBar) findViewById(R.id.auth_progress);

        mWebView.setWebChromeClient(client);  
        mWebView.setWebViewClient(mWebViewClient);  
        mWebView.getSettings().setJavaScriptEnabled(true);  
        mWebView.getSettings().supportMultipleWindows();
        mShareManager = new ShareManager(this);
        mShareManager.setOnSharesInfoCallBack(this);
        mShareManager.ajaxSharesInfo();
        authType = getIntent().getStringExtra("auth_type");

    }

    /**
     * Receives the share info JSON, resolves the URL for authType, keeps it for authSuccess and
     * loads it.
     */
    public void callBack(JSONObject obj) {
        webviewUrl = mShareManager.getAuthUrlByType(authType, obj);
        loadWebiew(webviewUrl)  ;
    }

    /**
     * A failed share info request takes no action, so no page is loaded.
     */
    public void onError(int code) {
    }

    private void loadWebiew(String url) {
        mWebView.loadUrl(url);
    }

    /**
     * True only when url starts with urlCheck and contains "code" anywhere; urlCheck followed by
     * "?code=…" matches, while urlCheck followed by a query without that word does not.
     */
    private boolean authSuccess(String url, String urlCheck) {
        boolean res = false;
        if (url.startsWith(urlCheck) && url.contains("code")) {
            res = true;
        }
        return res;
    }

    /**
     * Fetches the matched URL as JSON with the "token" cookie; only the HTTP status decides the
     * outcome, and the body is not read.
     */
    private void ajaxAuthUrl(String url) {
        aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {

            public void callback(String url, JSONObject object, AjaxStatus status) {
                if (status.getCode() >= 200 && status.getCode() < 300) {
                    UICore.getInstance().makeToast(WeiboAuthActivity.this, "绑定成功");
                    setResult(RESULT_OK);
                    finish();
                } else {
                    UICore.getInstance().makeToast(WeiboAuthActivity.this, "绑定失败,请重试.");
                    setResult(RESULT_CANCELED);
                    finish();
                }
                // Hands the result on to AjaxCallback's own handling after the activity has been
                // told to finish.
                super.callback(url, object, status);
            }

        }.cookie("token", UICore.getInstance().getToken()));
    }
}
