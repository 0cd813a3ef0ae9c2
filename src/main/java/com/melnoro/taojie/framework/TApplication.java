/*
 * Sets up process-wide services at app start. onCreate stores itself and its context in static
 * fields, configures AQuery's cache directory, network limit and user agent, installs a default
 * uncaught exception handler and sets statistics options. It then creates the UI message handler
 * and the location holder, and requests the index document whose links array goes into the static
 * mIndexLinks. Other classes reach this shared state through getInstance, getContext and the
 * getters and setters.
 */
package com.melnoro.taojie.framework;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AbstractAjaxCallback;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.AQUtility;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;
import com.baidu.mobstat.StatService;
import com.melnoro.taojie.database.TSQLiteManager;
import com.melnoro.taojie.manager.TExceptionManager;
import com.melnoro.taojie.manager.TLocationManager;
import com.melnoro.taojie.struts.TLocationInfo;
import com.melnoro.taojie.utils.ImageCacheUtil;
import com.melnoro.taojie.utils.JSONUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class TApplication extends Application {
	/**
	 * This is set in onCreate and is null before it; the static helpers and the listener below
	 * read it.
	 */
	private static Context mContext;
	private static TApplication instance;
	public static JSONArray mIndexLinks;
	private JSONArray mHomeFirstLinks;
	private JSONArray mHotSecondLinks;
	private String mTempSharesImageUrl;
	private String mTempSharesDescription;
	private static TSQLiteManager mTSQLiteManager;
	public static String LocationAddr;
	private UIMsgHandler mUiMsgHandler;
	public TLocationInfo mTLocationInfo;
	private String recommendUrl;


	public static final String mDebugIndexUrl = "http://api.test.shop-app.example/index";
	public static final String mReleaseIndexUrl = "http://api.shop-app.example/index";

	/*map*/
	public BMapManager mBMapMan;
  	/**
  	 * This is a static nested listener that shows its toast through the static mContext, so it
  	 * relies on onCreate having run.
  	 */
  	public static class MyGeneralListener implements MKGeneralListener {
  		
  		@Override
  		public void onGetNetworkState(int iError) {
  			Log.d("MyGeneralListener", "onGetNetworkState error is "+ iError);
  			Toast.makeText(mContext, "您的网络出错啦！",
  				Toast.LENGTH_LONG).show();
  		}
  		
  		@Override
  		public void onGetPermissionState(int iError) {
  			Log.d("MyGeneralListener", "onGetPermissionState error is "+ iError);
  		}
  	}	
  	
	
	public String getRecommendUrl() {
		return recommendUrl;
	}



	public void setRecommendUrl(String recommendUrl) {
		this.recommendUrl = recommendUrl;
	}



	/**
	 * @return the mTSQLiteManager
	 */
	public static TSQLiteManager getmTSQLiteManager() {
		// The manager is created on the first call and given the application context. If this is
		// called before onCreate, mContext is still null when it is passed to setContext.
		if (mTSQLiteManager == null) {
			mTSQLiteManager = new TSQLiteManager();
			TSQLiteManager.setContext(mContext);
		}
		return mTSQLiteManager;
	}

	public static TApplication getInstance() {
		return instance;
	}

	public static Context getContext() {
		return mContext;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		mContext = instance.getApplicationContext();

		AQUtility.setCacheDir(ImageCacheUtil.getCacheFile());
		// This allows AQuery at most 8 network requests at once.
		AbstractAjaxCallback.setNetworkLimit(8);

		try {
			// The agent string embeds the package versionCode. If the package lookup throws,
			// setAgent is skipped and the agent is left as it was.
			AbstractAjaxCallback.setAgent("Taojie/"
					+ getPackageManager().getPackageInfo(getPackageName(), 0).versionCode
					+ " Android[cp=tencent]");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// This replaces the handler used for uncaught exceptions on every thread that has none of
		// its own.
		Thread.setDefaultUncaughtExceptionHandler(new TExceptionManager(
				instance.getApplicationContext()));
		// 统计分析
		StatService.setAppKey("YOUR_BAIDU_STAT_APP_KEY");
		StatService.setAppChannel("tencent"); // 渠道号根据自己需要配置
		mUiMsgHandler = new UIMsgHandler();
		mTLocationInfo = new TLocationInfo();
		// This starts the asynchronous index request, and mIndexLinks stays null until its
		// callback succeeds.
		ajaxIndexLinks();
	}

	public void ajaxIndexLinks() {
		AQuery aq = new AQuery(mContext);
		String url = mReleaseIndexUrl; // 线上地址

		aq.ajax(url, JSONObject.class, -1, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject object, AjaxStatus status) {
				// A null object means the request or the parse failed. mIndexLinks then keeps its
				// earlier value and the base callback is not called.
				if (object != null) {
					mIndexLinks = JSONUtil.getJsonArrays(object, "links");
					super.callback(url, object, status);
				}
			}
		});

	}

	public void refresh() { // 对外提供的刷新
		AQuery aq = new AQuery(mContext);
		String url = mReleaseIndexUrl;
		aq.ajax(url, JSONObject.class, -1, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject object, AjaxStatus status) {
				if (object != null) {
					mIndexLinks = JSONUtil.getJsonArrays(object, "links");
					// Unlike ajaxIndexLinks, a successful refresh also asks a new TLocationManager
					// for the current circle.
					TLocationManager mTLocationManager = new TLocationManager(mContext);
					mTLocationManager.getCurrentCircle();
					super.callback(url, object, status);
				}
			}
		});
	}



	@Override
	public void onLowMemory() {
		// This drops AQuery's in-memory bitmap cache before requesting garbage collection.
		BitmapAjaxCallback.clearCache();
		System.gc();
		super.onLowMemory();
	}

	/**
	 * This returns null until onCreate has created the handler.
	 */
	public UIMsgHandler getUIMsgHandler() {
		return mUiMsgHandler;
	}

	/**
	 * @return the mHomeFirstLinks
	 */
	public JSONArray getmHomeFirstLinks() {
		return mHomeFirstLinks;
	}

	/**
	 * @param mLinks
	 *            the mHomeFirstLinks to set
	 */
	public void setmHomeFirstLinks(JSONArray mLinks) {
		mHomeFirstLinks = mLinks;
	}

	/**
	 * @return the mHotSecondLinks
	 */
	public JSONArray getmHotSecondLinks() {
		return mHotSecondLinks;
	}

	/**
	 * @param mHotSecondLinks
	 *            the mHotSecondLinks to set
	 */
	public void setmHotSecondLinks(JSONArray mHotSecondLinks) {
		this.mHotSecondLinks = mHotSecondLinks;
	}

	

	/**
	 * This is a plain holder for a value that one screen sets and another reads; nothing here
	 * clears it.
	 */
	public void setTempSharesImageUrl(String src) {
		this.mTempSharesImageUrl = src;
	}

	public String getTempSharesImageUrl() {
		return this.mTempSharesImageUrl;
	}

	/**
	 * @return the mTempSharesDescription
	 */
	public String getTempSharesDescription() {
		return mTempSharesDescription;
	}

	/**
	 * @param mTempSharesDescription
	 *            the mTempSharesDescription to set
	 */
	public void setTempSharesDescription(String mTempSharesDescription) {
		this.mTempSharesDescription = mTempSharesDescription;
	}


}
