/*
 * Shows an advertisement's detail either as a waterfall feed or as a web page, picked by the
 * view_type extra of the starting intent. adv_url feeds whichever view is chosen, and adv_title
 * sets the top title. The web view loads only http or https addresses, both on first load and for
 * every link the page follows, checked through isWebUrl. The bitmap library's image cache is
 * cleared when the activity is destroyed.
 */
package com.melnoro.taojie;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.androidquery.callback.BitmapAjaxCallback;
import com.melnoro.taojie.framework.BaseActivity;
import com.melnoro.taojie.views.WaterfallView;

public class AdvDetailActivity extends BaseActivity {

	/**
	 * Expected values of the view_type extra; any other value leaves both views as the layout sets
	 * them and loads nothing.
	 */
	public final static String WEBVIEWTYPE = "WEBVIEW";
	public final static String WATERFALLTYPE = "WATERFALL";

	private String				mAdvTitle;
	private String 				mViewType;
	private String				mAdvUrl;
	private WaterfallView       mWaterfallView;
	private WebView             mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupViews();
	}

	private void setupViews() {
		mViewType = getIntent().getStringExtra("view_type");
		mAdvUrl = getIntent().getStringExtra("adv_url");
		mAdvTitle = getIntent().getStringExtra("adv_title");
		setBodyContentView(R.layout.advdetail_activity, true);
		mToptitleView.setTopTitle(mAdvTitle);
		mWaterfallView = (WaterfallView)findViewById(R.id.advdetail_waterfall);
		mWebView = (WebView)findViewById(R.id.advdetail_webview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setAllowFileAccess(false);
		mWebView.setWebViewClient(mWebViewClient);
		// The view_type extra must be present, since equals is called on it directly.
		if (mViewType.equals(WATERFALLTYPE)) {
			mWaterfallView.setVisibility(View.VISIBLE);
			mWebView.setVisibility(View.GONE);
			mWaterfallView.ajax(mAdvUrl);
		}else if(mViewType.equals(WEBVIEWTYPE)){
			mWebView.setVisibility(View.VISIBLE);
			mWaterfallView.setVisibility(View.GONE);
			if (isWebUrl(mAdvUrl)) {
				mWebView.loadUrl(mAdvUrl);
			}
		}
	}

	private static boolean isWebUrl(String url) {
		if (url == null) {
			return false;
		}
		String scheme = Uri.parse(url).getScheme();
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}

	private WebViewClient mWebViewClient = new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (isWebUrl(url)) {
				view.loadUrl(url);
			}
			// Returning true means the app handles every link itself: web links are loaded again
			// in this same view, and other schemes are dropped.
			return true;
		}
	};

	@Override
	protected void onDestroy() {
		// The shared image cache is cleared before the base teardown runs.
		BitmapAjaxCallback.clearCache();
		super.onDestroy();
	}
}
