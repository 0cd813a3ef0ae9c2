/*
 * Works against the current user's shares endpoint. It starts the weibo authorization activity for
 * binding, fetches the share targets, reads bind status and links from that JSON, unbinds a target
 * with HTTP DELETE and posts a share. The endpoint URL comes from the user's links, and each
 * request sends the session token as a cookie. Unbinding reads shareJsonObject, which is set only
 * by a successful ajaxSharesInfo while a callback is registered, so that call must come first.
 */
package com.melnoro.taojie.utils;

import android.app.Activity;
import android.content.Intent;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.melnoro.taojie.WeiboAuthActivity;
import com.melnoro.taojie.framework.UICore;
import com.melnoro.taojie.struts.UserInfo;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareManager {
	private Activity mActivity;
	private AQuery aq;
	private OnSharesInfoCallBack mOnSharesInfoCallBack;
	private JSONObject shareJsonObject;

	public ShareManager(Activity activity) {
		mActivity = activity;
		aq = new AQuery(mActivity);
	}

	/**
	 * 绑定腾讯微博
	 */
	public void bindTecentWeibo(int requestCode) {
		Intent i = new Intent();
		i.setClass(mActivity, WeiboAuthActivity.class);
		i.putExtra("auth_type", "qq");
		// A request code of 0 means the caller wants no result, so plain startActivity is used.
		if (requestCode != 0) {
			mActivity.startActivityForResult(i, requestCode);
		} else {
			mActivity.startActivity(i);
		}
	}

	/**
	 * 绑定新浪微博
	 */
	public void bindSinaWeibo(int requestCode) {
		Intent i = new Intent();
		i.setClass(mActivity, WeiboAuthActivity.class);
		i.putExtra("auth_type", "sina");
		if (requestCode != 0) {
			mActivity.startActivityForResult(i, requestCode);
		} else {
			mActivity.startActivity(i);
		}
	}

	private String getUserSharesUrl() {
		UserInfo userInfo = UICore.getInstance().getUserInfo();
		String shareUrl = null;
		// With no user, null is returned without a redirect. A user whose links lack a "shares"
		// rel is sent to the login screen, and null is returned.
		if(userInfo == null){
			return null;
		}
		String linksStr = userInfo.getLinks();
		shareUrl = JSONUtil.getHrefByRel(JSONUtil.createJSONOArray(linksStr),
				"shares");
		if (shareUrl == null) {
			UICore.getInstance().skipToLoginActivity(mActivity);
		}
		return shareUrl;
	}

	/**
	 * Ajax shares接口
	 */
	public void ajaxSharesInfo() {
		String url = getUserSharesUrl();
		// A null URL skips the request, so neither callback fires.
		if (url != null) {
			aq.ajax(url, JSONObject.class,
					new AjaxCallback<JSONObject>() {

						@Override
						public void callback(String url, JSONObject object,
								AjaxStatus status) {
							System.out.println("share code: "
									+ status.getCode());
							// Only a 2xx status counts as success; any other status code goes to
							// onError.
							if (status.getCode() >= 200
									&& status.getCode() < 300) {
								if (mOnSharesInfoCallBack != null) {
									mOnSharesInfoCallBack.callBack(object);
									// The response is cached only when a listener is set, and
									// unbinding depends on this cache.
									shareJsonObject = object;
								}
							} else {
								if (mOnSharesInfoCallBack != null) {
									mOnSharesInfoCallBack.onError(status
											.getCode());
								}
							}
							super.callback(url, object, status);
						}
					}.cookie("token", UICore.getInstance().getToken()));
		}
	}

	public void setOnSharesInfoCallBack(OnSharesInfoCallBack cb) {
		mOnSharesInfoCallBack = cb;
	}

	public interface OnSharesInfoCallBack {
		void callBack(JSONObject object);

		void onError(int statusCode);
	}

	/**
	 * Maps each target's _id to its status flag. A repeated _id keeps the last entry's value.
	 */
	public HashMap<String, Boolean> getSharesBindInfo(JSONObject obj) {
		HashMap<String, Boolean> bindinfo = new HashMap<String, Boolean>();

		JSONArray targets = JSONUtil.getJsonArrays(obj, "targets");
		for (int i = 0; i < targets.length(); i++) {
			JSONObject shareInfo = JSONUtil.getJsonObjByIndex(targets, i);
			String key = JSONUtil.getString(shareInfo, "_id");
			Boolean value = JSONUtil.getBoolean(shareInfo, "status");
			bindinfo.put(key, value);
		}

		return bindinfo;
	}

	/**
	 * Returns the links array of the first target whose _id equals id, or null when none match.
	 */
	public JSONArray getSharesInfoLinks(JSONObject obj, String id) {
		JSONArray targets = JSONUtil.getJsonArrays(obj, "targets");
		for (int i = 0; i < targets.length(); i++) {
			JSONObject shareInfo = JSONUtil.getJsonObjByIndex(targets, i);
			String key = JSONUtil.getString(shareInfo, "_id");
			if (key.equals(id)) {
				return JSONUtil.getJsonArrays(shareInfo, "links");
			}
		}
		return null;
	}

	public String getAuthUrlByType(String type, JSONObject obj) {
		JSONArray linkjson = getSharesInfoLinks(obj, type);
		// The "bind" rel in the target's links is the authorization URL.
		return JSONUtil.getHrefByRel(linkjson, "bind");
	}

	public interface OnUnBindCallBack {
		void unBindCallBack(int statusCode);
	}

	/**
	 * 取消绑定腾讯微博
	 */
	public void unBindTecentWeibo(OnUnBindCallBack cb) {
		// The "edit" link of the cached qq target is the URL that gets the DELETE.
		JSONArray linkjson = getSharesInfoLinks(shareJsonObject, "qq");
		String url = JSONUtil.getHrefByRel(linkjson, "edit");
		unBindWeibo(url, cb);
	}

	/**
	 * 取消绑定新浪微博
	 */
	public void unBindSinaWeibo(OnUnBindCallBack cb) {
		JSONArray linkjson = getSharesInfoLinks(shareJsonObject, "sina");
		String url = JSONUtil.getHrefByRel(linkjson, "edit");
		unBindWeibo(url, cb);
	}

	private void unBindWeibo(String url, OnUnBindCallBack cb) {
		// Runs synchronously on the calling thread with a new client for each call. The callback
		// receives the HTTP status; if execute throws, the exception is printed and the callback
		// is not called.
		HttpDelete request = new HttpDelete(url);
		HttpClient client = new DefaultHttpClient();
		request.addHeader("Cookie", "token=" + UICore.getInstance().getToken());
		try {
			HttpResponse response = client.execute(request);
			cb.unBindCallBack(response.getStatusLine().getStatusCode());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 发送微博 @param txt 发送的text文字 @param imgUrl 图片的url @param
	 * targets 微博分享的绑定目标名称(qq,sina)
	 */
	public void sendWeibo(String txt, String imgUrl, String[] targets) {
		JSONObject object = new JSONObject();
		Map<String, Object> params = new HashMap<String, Object>();
		// Targets keep their array order, e.g. {"qq","sina"} becomes ["qq","sina"].
		JSONArray targetsArray = generateTargets(targets);
		try {
			object.put("txt", txt);
			object.put("img_url", imgUrl);
			object.put("targets", targetsArray);
			// The body is JSON of the form {"txt":…,"img_url":…,"targets":[…]}, encoded as UTF-8
			// and sent by AQuery as the POST entity.
			StringEntity entity = new StringEntity(object.toString(), "utf-8");
			params.put(AQuery.POST_ENTITY, entity);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// Only success is reported, as a toast; a failed status shows nothing to the user.
		aq.ajax(getUserSharesUrl(), params, JSONObject.class,
				new AjaxCallback<JSONObject>() {
					@Override
					public void callback(String url, JSONObject object,
							AjaxStatus status) {
						if (status.getCode() >= 200
								&& status.getCode() < 300) {
							UICore.getInstance().makeToast(mActivity,
									"分享成功!");
						}
						super.callback(url, object, status);
					}

				}.cookie("token", UICore.getInstance().getToken()));
	}

	private JSONArray generateTargets(String[] targets) {
		JSONArray array = new JSONArray();
		for (int i = 0; i < targets.length; i++) {
			array.put(targets[i]);
		}
		return array;
	}
}
