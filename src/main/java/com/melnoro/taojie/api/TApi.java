/*
 * Wraps the app's HTTP API as a lazily created singleton whose methods send requests and report
 * results back to the UI layer as Android Messages. Most calls go through AQuery asynchronously,
 * and their callbacks turn the JSON reply into a Message sent to the shared UIMsgHandler, with a
 * MsgDef code as what. The PUT and DELETE calls use Apache HttpClient and block the calling thread
 * until the response is read. Endpoint URLs come from TApplication.mIndexLinks by rel name, and
 * getInstance re-reads them when none were resolved. Most requests carry the session token from
 * UICore as a "token" cookie. Publishing an item keeps its draft in a local database row while
 * images upload in parallel, and posts the item only after every image id has arrived.
 */
package com.melnoro.taojie.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.melnoro.taojie.database.PublishCacheData;
import com.melnoro.taojie.framework.MsgDef;
import com.melnoro.taojie.framework.TApplication;
import com.melnoro.taojie.framework.UICore;
import com.melnoro.taojie.framework.UIMsgHandler;
import com.melnoro.taojie.struts.UserInfo;
import com.melnoro.taojie.utils.DensityUtil;
import com.melnoro.taojie.utils.HmacUtil;
import com.melnoro.taojie.utils.JSONUtil;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络接口
 *
 */
public class TApi {
	
	/**
	 * Resolved once, when the class loads, from whatever TApplication.mIndexLinks holds at that
	 * moment; getInstance fills these in again only when all five of them are still null.
	 */
	public static String USER_URL = JSONUtil.getHrefByRel(TApplication.mIndexLinks, "user");
	public static String CIRCLE_RESOURCE_URL = JSONUtil.getHrefByRel(TApplication.mIndexLinks, "location");

	public static String LOGIN_URL = JSONUtil.getHrefByRel(TApplication.mIndexLinks, "auth");
	/**
	 * Unlike the link-derived URLs, this is a fixed string and does not depend on the index links.
	 */
	private static final String FEEDBACK_URL = "http://api.shop.example/feedback";
	public static String CITY_LIST_URL = JSONUtil.getHrefByRel(TApplication.mIndexLinks, "cities");
	
	private static String BOOK_PUSH_URL = JSONUtil.getHrefByRel(TApplication.mIndexLinks, "notify");
	public static final String UPLOAD_URL="http://api.shop.example/portrait";
	/**
	 * Created on the first getInstance call and then reused by every later call.
	 */
	private static TApi mInstance;
	/**
	 * Every result leaves this class through this handler; it is captured once when the singleton
	 * is built, so all Messages go to the same UIMsgHandler.
	 */
	private UIMsgHandler mUiMsgHandler = TApplication.getInstance().getUIMsgHandler();
	private AQuery mAq = new AQuery(TApplication.getContext());
	private static Context mContext = TApplication.getContext();
	
	/**
	 * Written by the callback in getUserInfoById and returned by it, so it holds the last user
	 * read that way.
	 */
	private UserInfo mUserInfo;
	private PublishCacheData cacheData;
	public static final int LOGIN_BYID = 0;

	public static final int LOGIN_BYEMAIL = 1;


	public static final int LOGIN_BYPHONE = 2;

	/**
	 * Besides returning the singleton, each call checks the index links: if they are loaded and no
	 * URL was resolved, it resolves them; if they are missing, it asks TApplication to fetch them.
	 */
	public static TApi getInstance() {
		if (mInstance == null) {
			mInstance = new TApi();
		}
		if(TApplication.mIndexLinks != null){
			// Re-resolution runs only when every one of the five URLs is null; if even one
			// resolved earlier, the others are left as they are.
			if(USER_URL == null && CIRCLE_RESOURCE_URL == null && LOGIN_URL == null && CITY_LIST_URL == null && BOOK_PUSH_URL == null){
				USER_URL = JSONUtil.getHrefByRel(TApplication.mIndexLinks, "user");
				CIRCLE_RESOURCE_URL = JSONUtil.getHrefByRel(TApplication.mIndexLinks, "location");
				LOGIN_URL = JSONUtil.getHrefByRel(TApplication.mIndexLinks, "auth");
				CITY_LIST_URL = JSONUtil.getHrefByRel(TApplication.mIndexLinks, "cities");
				BOOK_PUSH_URL = JSONUtil.getHrefByRel(TApplication.mIndexLinks, "notify");
			}
		}else{
			// The instance is still returned straight away, so the URL fields can stay null until
			// a later getInstance call runs after the fetch has finished.
			TApplication.getInstance().ajaxIndexLinks();
			
		}
		return mInstance;
	}

	
	
	/**
	 * 上传头像
	 * @param url
	 */
	public void upload(String url,String path){
		
		// Because the value is a File, AQuery sends the parameters as a multipart upload, with the
		// picture under the "image" part.
		Map<String, Object> params = new HashMap<String, Object>();
		File file = new File(path);	
		params.put("image", file);
		mAq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject object,
					AjaxStatus status) {
				// Only 200 and 201 count as success here; any other code, including AQuery's
				// negative network codes, is only printed.
				if(status.getCode() == 200|| status.getCode() == 201){
					Toast.makeText(TApplication.getContext(), "上传头像成功!", Toast.LENGTH_SHORT).show();
					TApi.this.handleMessage(MsgDef.SUCCESS_PHOTO_UPLOAD, object);
				}else{
					System.out.println("upload fail !");
				}
				super.callback(url, object, status);
			}
			
		}.cookie("token",UICore.getInstance().getToken()));
	}
	/**
	 * 注册
	 */
	public void registerUser() {

		// Passing a params map makes AQuery issue a POST, and when the map holds an "%entity"
		// entry AQuery sends that entity as the raw body; here the body is an empty JSON object.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("message", "Message");
		try {
			JSONObject object = new JSONObject();
			StringEntity entity = new StringEntity(object.toString(), "utf-8");
			params.put("%entity", entity);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		mAq.ajax(LOGIN_URL, params, JSONObject.class,
				new AjaxCallback<JSONObject>() {

					@Override
					public void callback(String url, JSONObject object,
							AjaxStatus status) {
						System.out.println("REG CODE :" + status.getCode());
						// Posted whatever the status code is, so receivers of FIRST_REGEISTER can
						// get a null object when the request failed.
						TApi.this.handleMessage(MsgDef.FIRST_REGEISTER, object);
						super.callback(url, object, status);
					}

				});
	}

	/**
	 * 通过Id获取用户信息
	 * @param id
	 * @return
	 */
	public UserInfo getUserInfoById(String id,String token){
		String url = USER_URL + "/" + id;
		// sync runs the request on the calling thread and returns only after the callback has run,
		// which is why mUserInfo already holds the parsed user at the return below.
		mAq.sync(new AjaxCallback<JSONObject>(){

			@Override
			public void callback(String url, JSONObject object,
					AjaxStatus status) {
				mUserInfo = UserInfo.readFromJson(object);
				super.callback(url, object, status);
			}
			
		}.url(url).type(JSONObject.class).cookie("token", token));
		return mUserInfo;
	}
	
	/**
	 * 更新用户信息
	 * @param userInfo
	 * @param isRegister
	 */
	public void updateUser(UserInfo userInfo,boolean isRegister) {
		// Runs a blocking PUT on the calling thread, and the result reaches the UI only through
		// handleMessage.
		HttpPut request = new HttpPut(USER_URL + "/" + userInfo.get_id());
		HttpClient client = new DefaultHttpClient();
		JSONObject object = new JSONObject();
		try {
			object.put("user_no",userInfo.getUser_no());
			// The password goes into the body only on registration; ordinary updates leave the
			// passwd key out.
			if(isRegister){
				object.put("passwd",userInfo.getPassword());
			}
			object.put("token",userInfo.getToken());
			object.put("email",userInfo.getEmail());
			object.put("mobile",userInfo.getPhone());
			object.put("nick",userInfo.getNick());
			object.put("image", userInfo.getPortrait());
		} catch (JSONException e1) {
			e1.printStackTrace();
			Log.d("JSON", "JSON ERROR");
		}
		
		try {
			StringEntity entiy = new StringEntity(object.toString(), "utf-8");
			request.setEntity(entiy);
			// The token is sent twice: as a body field and as the Cookie header that the server
			// reads for the session.
			request.addHeader("Cookie", "token="
					+ userInfo.getToken());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		try {
			HttpResponse response = client.execute(request);
			// Only exactly 200 counts as success; 201 or any other code is printed and no Message
			// is sent, and exceptions are printed the same way.
			if (response.getStatusLine().getStatusCode() == 200) {
				String result = EntityUtils.toString(response.getEntity());
				JSONObject obj = new JSONObject(result);
				handleMessage(MsgDef.SUCCESS_REGEISTER, obj);
			}else{
				System.out.println("error code:"+response.getStatusLine().getStatusCode());
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * 个人资料修改
	 * 
	 */
	public void modifyUserInfo(UserInfo userInfo) {
		// Same flow as updateUser, but it never sends a password and puts the picture under
		// "portrait" rather than "image".
		HttpPut request = new HttpPut(USER_URL +"/"+userInfo.get_id());
		HttpClient client = new DefaultHttpClient();
		JSONObject object = new JSONObject();
		try {
			object.put("user_no",userInfo.getUser_no());
			object.put("token",userInfo.getToken());
			object.put("email",userInfo.getEmail());
			object.put("mobile",userInfo.getPhone());
			object.put("nick",userInfo.getNick());
			object.put("portrait", userInfo.getPortrait());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		try {
			StringEntity entiy = new StringEntity(object.toString(), "utf-8");
			request.setEntity(entiy);
			request.addHeader("Cookie", "token="
					+ userInfo.getToken());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		try {
			HttpResponse response = client.execute(request);
			if (response.getStatusLine().getStatusCode() == 200) {
				String result = EntityUtils.toString(response.getEntity());
				JSONObject obj = new JSONObject(result);
				handleMessage(MsgDef.SUCCESS_MODIFY, obj);
			}else{
				System.out.println("error code:"+response.getStatusLine().getStatusCode());
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 临时修改用户资料
	 * @param imgurl
	 * @param intro
	 * @param nick
	 */
	public void tempModifyUserInfo(String imgurl,String intro,String nick){
		// Needs UICore to hold a current user, because get_id() is called on it directly; the
		// token also comes from UICore, not from a passed-in UserInfo.
		String id = UICore.getInstance().getUserInfo().get_id();
		String token = UICore.getInstance().getToken();
		HttpPut request = new HttpPut(USER_URL +"/"+id);
		HttpClient client = new DefaultHttpClient();
		JSONObject object = new JSONObject();
		try {
			// Only these three fields make up the body, so this PUT leaves email, mobile and the
			// other profile fields out.
			object.put("portrait", imgurl);
			object.put("intro", intro);
			object.put("nick", nick);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		try {
			StringEntity entiy = new StringEntity(object.toString(), "utf-8");
			request.setEntity(entiy);
			request.addHeader("Cookie", "token="
					+ token);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		try {
			HttpResponse response = client.execute(request);
			if (response.getStatusLine().getStatusCode() == 200) {
				Toast.makeText(TApplication.getContext(), "修改成功!!", Toast.LENGTH_SHORT).show();
				String result = EntityUtils.toString(response.getEntity());
				JSONObject obj = new JSONObject(result);
				handleMessage(MsgDef.TEMP_SUCCESS_MODIFTY, obj);
			}else{
				System.out.println("error code:"+response.getStatusLine().getStatusCode());
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * 用账户，密码登陆
	 * @param account
	 * @param password
	 */
	public void TLogin(String account,String password)
	{
		try {
			JSONObject object = new JSONObject();
			// ts is whole seconds since the epoch, cut to an int; for example, 5,000,999 ms gives
			// 5000.
			long time = System.currentTimeMillis()/1000;
			int ts = (int)time;
			object.put("account", account);
			object.put("ts", ts);
			// The password is never placed in the body; only the account, ts and the token that
			// HmacUtil builds from them and the password are sent.
			object.put("token", HmacUtil.create_token(account, password, "account", account, ts+""));
			StringEntity entity = new StringEntity(object.toString(), "utf-8");
			Map<String, Object> params = new HashMap<String, Object>();
			
			params.put("%entity", entity);
			mAq.ajax(LOGIN_URL, params, JSONObject.class, new AjaxCallback<JSONObject>(){
				@Override
				public void callback(String url, JSONObject object,
						AjaxStatus status) {
					// Codes above 200 and below 300 (for example 201) give SUCCESS_LOGIN, and
					// codes above 400 (for example 401) give FAIL_LOGIN; exactly 200, 300 to 400,
					// and AQuery's negative codes send nothing.
					if(status.getCode()>200 &&status.getCode()<300){
						TApi.this.handleMessage(MsgDef.SUCCESS_LOGIN, object);
					}else{
						if(status.getCode()>400)
						TApi.this.handleMessage(MsgDef.FAIL_LOGIN, object);
					}
					super.callback(url, object, status);
				}
			});
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取所有商场
	 */
	public void getCircles(String Url){
		// "?ver=2" is appended directly, so the given Url is expected to have no query string of
		// its own.
		String url = Url + "?ver=2";
		Log.d("TApi", "getCircles");
		
		// Each of these GETs sends an X-Screen header with the value from DensityUtil, so the
		// server can answer per screen.
		mAq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>(){
			@Override
			public void callback(String url, JSONObject object,
					AjaxStatus status) {
				if(status.getCode()>=200 && status.getCode()<300){
					TApi.this.handleMessage(MsgDef.OBTAIN_CIRCLE_DATA, object);
				}
				super.callback(url, object, status);
			}
		}.header("X-Screen", DensityUtil.getX_Screen()));
	}
	
	
	/**
	 * Unlike the one-argument version, this uses the URL unchanged and lets the caller choose the
	 * message code the reply is sent under.
	 */
	public void getCircles(String url, final int msgDef){
		Log.d("TApi", "getCircles");
		mAq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>(){
			@Override
			public void callback(String url, JSONObject object,
					AjaxStatus status) {
				if(status.getCode()>=200 && status.getCode()<300){
					TApi.this.handleMessage(msgDef, object);
				}
				super.callback(url, object, status);
			}
		}.header("X-Screen", DensityUtil.getX_Screen()));
	}
	
	/**
	 * POSTs the coordinates as a JSON body to the location link; a 2xx reply is sent as
	 * OBTAIN_FIRST_LINKS.
	 */
	public void getFirstLinks(double lat, double lon) {
		JSONObject object = new JSONObject();
		Map<String, Object> params = new HashMap<String, Object>();
		try {
			object.put("lat", lat);
			object.put("lon", lon);
			Log.d("coordinate ：", lat + "," + lon);
			StringEntity entity = new StringEntity(object.toString(), "utf-8");
			params.put("%entity", entity);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		mAq.ajax(CIRCLE_RESOURCE_URL, params, JSONObject.class,
				new AjaxCallback<JSONObject>() {

					@Override
					public void callback(String url, JSONObject object,
							AjaxStatus status) {
						Log.d("TApi", "getFirstLink");
						if (status.getCode() >= 200 && status.getCode() < 300) {
							TApi.this.handleMessage(MsgDef.OBTAIN_FIRST_LINKS, object);
						}
						super.callback(url, object, status);
					}

				});
	}
	
	/**
	 * 获取默认城市的首页链接
	 */
	public void getDefaultLinks(){
		
		// Loads the city list and stores the links of the city flagged default; publishStore later
		// reads its "publish" link from these stored home links.
		mAq.ajax(CITY_LIST_URL, JSONObject.class, new AjaxCallback<JSONObject>() {
			
			@Override
			public void callback(String url, JSONObject object, AjaxStatus status) {
				if(status.getCode()>=200 && status.getCode()<300){
					JSONArray cityArrays = JSONUtil.getJsonArrays(object, "cities");
					for(int i = 0; i <cityArrays.length(); i++){
						JSONObject city = JSONUtil.getJsonObjByIndex(cityArrays, i);
						// The first city with "default" true wins and the loop stops there; if no
						// city has the flag, the stored home links stay as they were.
						if(JSONUtil.getBoolean(city, "default")){
							JSONArray homeLinks = JSONUtil.getJsonArrays(city, "links");
							TApplication.getInstance().setmHomeFirstLinks(homeLinks);
							break;
						}
					}
				}
				super.callback(url, object, status);
			}
		});
	}
	
	/**
	 * 获取城市列表
	 */
	public void getCityList(String Url){
		Log.d("TApi", "Http获取城市列表...");
		String url;
		// A null or empty argument falls back to the index-link city list with "?ver=2"; any other
		// value is used as given, without the suffix.
		if(Url == null || Url.length() == 0){
			url = CITY_LIST_URL + "?ver=2";
		}else{
			url = Url;
		}
		
			mAq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
	
				@Override
				public void callback(String url, JSONObject object,
						AjaxStatus status) {
					System.out.println("code: "+status.getCode());
					if(status.getCode()>=200 && status.getCode()<300){
						TApi.this.handleMessage(MsgDef.OBTAIN_CITY_LIST, object);
					}
					super.callback(url, object, status);
				}
	
			});
		
	}
	
	/**
	 * 获取分类标题
	 * @param activityUrl
	 */
	public void getCategory(String activityUrl){
		// No status check is made, so OBTAIN_CATEGORY can arrive with a null object when the
		// request failed.
		mAq.ajax(activityUrl, JSONObject.class, new AjaxCallback<JSONObject>(){
			@Override
			public void callback(String url, JSONObject object,
					AjaxStatus status) {
				TApi.this.handleMessage(MsgDef.OBTAIN_CATEGORY, object);
				super.callback(url, object, status);
			}	
		}.header("X-Screen", DensityUtil.getX_Screen()));
	}

	/**
	 * 获取广告
	 * @param  advUrl : to be ajax
	 */
	public void getAdv(String advUrl){
		mAq.ajax(advUrl, JSONObject.class, new AjaxCallback<JSONObject>(){
			@Override
			public void callback(String url, JSONObject object,
					AjaxStatus status) {
				if(status.getCode()>=200 && status.getCode()<300){
					TApi.this.handleMessage(MsgDef.OBTAIN_ADV, object);
				}
				super.callback(url, object, status);
			}
			
		}.header("X-Screen", DensityUtil.getX_Screen()));
	}
	
	/**
	 * 获取商品详情
	 */
	public void getStoreDetail(String href){
		mAq.ajax(href, JSONObject.class, new AjaxCallback<JSONObject>(){
			@Override
			public void callback(String url, JSONObject object,
					AjaxStatus status) {
				if(status.getCode()>=200 && status.getCode()<300){
					// The request URL goes along in the Bundle under "arg1", so the receiver can
					// tell which item the detail belongs to.
					TApi.this.handleMessage(MsgDef.OBTAIN_STOREDETAIL, url, object);
				}
				super.callback(url, object, status);
			}
		});
	}
	
	/**
	 * 获取商品详情评论
	 * @param key
	 * @param commentHref
	 */
	public void getStoreDetailComments(final String key,String commentHref){
		mAq.ajax(commentHref, JSONObject.class, new AjaxCallback<JSONObject>(){
			@Override
			public void callback(String url, JSONObject object,
					AjaxStatus status) {
				// The caller's key rides in the Bundle under "arg1", and the message is sent even
				// on failure, when the object may be null.
				TApi.this.handleMessage(MsgDef.OBTAIN_STOREDETAIL_COMMENT, key, object);
				super.callback(url, object, status);
			}
		});

	}
	
	/**
	 *评论
	 * @param commentContent
	 * @param commentHref
	 */
	public void storeDetailComment(String commentContent,final String commentHref){
		JSONObject object = new JSONObject();
		Map<String, Object> params = new HashMap<String, Object>();
		try {
			object.put("data", commentContent);
			StringEntity entity = new StringEntity(object.toString(), "utf-8");
			params.put("%entity", entity);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		mAq.ajax(commentHref, params, JSONObject.class, new AjaxCallback<JSONObject>(){
			@Override
			public void callback(String url, JSONObject object,
					AjaxStatus status) {
				if(status.getCode()>=200 && status.getCode()<300){
					UICore.getInstance().makeToast(TApplication.getContext(), "评论成功!");
					// The comment link is passed under "arg1" so the receiver can tell which
					// item's comments changed.
					TApi.this.handleMessage(MsgDef.COMMENT_SUCCESS, commentHref, object);
				}else{
					UICore.getInstance().makeToast(TApplication.getContext(), "评论失败!");
				}
				super.callback(url, object, status);
			}
		}.cookie("token", UICore.getInstance().getToken()));

	}
	
	/*********************商品操作*********************/
	/**
	 * 收藏
	 * @param favorHref
	 */
	public void storeDetailFavorite(String favorHref){
		// A blocking PUT with no body; only a 200 reply is forwarded as FAVOR_SUCCESS, while other
		// codes and exceptions send nothing to the UI.
		HttpPut request = new HttpPut(favorHref);
		request.addHeader("Cookie", "token=" + UICore.getInstance().getToken());
		HttpClient client = new DefaultHttpClient();
		try {
			request.setEntity(null);
			HttpResponse response = client.execute(request);
			if (response.getStatusLine().getStatusCode() == 200) {
				String result = EntityUtils.toString(response.getEntity());
				JSONObject obj = new JSONObject(result);
				handleMessage(MsgDef.FAVOR_SUCCESS, obj);
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

	
	}
	/**
	 * 取消收藏
	 * @param favorHref
	 */
	public void storeDetailFavoriteCancel(String favorHref){
		// A blocking DELETE on the favour link; as with adding a favour, only 200 produces a
		// message.
		HttpDelete request = new HttpDelete(favorHref);
		request.addHeader("Cookie", "token=" + UICore.getInstance().getToken());
		HttpClient client = new DefaultHttpClient();
		try {
			HttpResponse response = client.execute(request);
			if (response.getStatusLine().getStatusCode() == 200) {
				String result  = EntityUtils.toString(response.getEntity());
				JSONObject obj = new JSONObject(result);
				handleMessage(MsgDef.CANCEL_FAVOR_SUCCESS,obj);
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	
	}
	
	/**
	 * 获取收藏
	 * @param mFavorUrl
	 */
	public void getFavour(String mFavorUrl){
		// The token cookie is sent because the favour list belongs to the logged-in user.
		mAq.ajax(mFavorUrl, JSONObject.class, new AjaxCallback<JSONObject>(){
			@Override
			public void callback(String url, JSONObject object,
					AjaxStatus status) {
				System.out.println("code: "+status.getCode());
				if(status.getCode()>=200 && status.getCode()<300){
					TApi.this.handleMessage(MsgDef.OBTAIN_FAVOUR, object);
				}
				super.callback(url, object, status);
			}
		}.cookie("token", UICore.getInstance().getToken()));
		
	}

	/**
	 * The first path is always added, even when it is null, and the second and third only when
	 * they are not null; for example, (a, null, c) gives [a, c], so list positions need not match
	 * argument slots.
	 */
	private ArrayList<String> getImgArrs( String imgPath1, String imgPath2, String imgPath3){
		ArrayList<String> res = new ArrayList<String>();
		res.add(imgPath1);
		if(imgPath2 != null){
			res.add(imgPath2);
		}
		if(imgPath3 != null){
			res.add(imgPath3);
		}
		return res;
	}
	
	/**
	 * Inserts size empty strings; an empty entry marks an image whose server id has not come back
	 * yet.
	 */
	private ArrayList<String> initList(ArrayList<String> list, int size){
		for(int i = 0; i < size; i++){
			list.add(i, "");
		}
		return list;
	}
	
	/**
	 * True only when no entry is null or empty; an empty list also gives true, since the loop
	 * never runs.
	 */
	private boolean getAllImgIds(ArrayList<String> imgList){
		boolean flag = true;
		for(String img : imgList){
			if(img == null || "".equals(img)){
				flag = false;
				break;
			}
		}
		return flag;
	}
	
	/**
	 * Each thread uploads one image and reports to the publishing Handler, using what 1 with its
	 * slot position on success and what 0 on failure.
	 */
	class UploadImgThread extends Thread {

		private Handler mHandler;

		private String mImgPath;

		private String mImgPostUrl;

		/**
		 * The slot in publishStore's id list that this upload's returned id is written to.
		 */
		private int mPostion;

		public UploadImgThread(Handler handler, String postUrl, String imgPath,
				int position) {
			this.mHandler = handler;
			this.mImgPath = imgPath;
			this.mImgPostUrl = postUrl;
			this.mPostion = position;
		}

		@Override
		public void run() {
			File file = new File(mImgPath);
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("image", file);
			// Each image goes up as a multipart "image" file, together with a refer_type field of
			// "ITEM".
			params.put("refer_type", "ITEM");
			mAq.ajax(mImgPostUrl, params, JSONObject.class,
					new AjaxCallback<JSONObject>() {
						@Override
						public void callback(String url, JSONObject object,
								AjaxStatus status) {
							if (status.getCode() >= 200 && status.getCode() < 300) {
								Message msg = new Message();
								// The what and arg1 values must match the case labels in
								// publishStore's Handler: 1 carries the position and the reply,
								// and 0 is the failure signal.
								msg.what = 1;
								msg.arg1 = mPostion;
								msg.obj = object;
								mHandler.sendMessage(msg);
							} else {
								mHandler.sendEmptyMessage(0);
							}
							super.callback(url, object, status);
						}
					}.cookie("token", UICore.getInstance().getToken()));

			super.run();
		}

	}
	
	
	/**
	 * 发布商品
	 */
	public void publishStore(final String imgpath1,final String imgpath2,final String imgpath3,final JSONObject obj,final PublishCacheData cachedata){
		
		// Images go to the index link with rel "image", while the item itself goes to the
		// "publish" link of the home links stored by getDefaultLinks.
		final String postImgUrl = JSONUtil.getHrefByRel(TApplication.mIndexLinks, "image");
		final String postUrl = JSONUtil.getHrefByRel(TApplication.getInstance().getmHomeFirstLinks(), "publish");
	
		final ArrayList<String> imgs = getImgArrs(imgpath1, imgpath2, imgpath3);
		
		// The id list is pre-sized to match the image count, so that uploads finishing in any
		// order can each set their own position.
		final ArrayList<String> imgList = initList(new ArrayList<String>(),
				imgs.size());     
		
		PublishCacheData cds;  //本地缓存
		long id; //缓存在数据库中的id
		// A new draft gets a new database row; a resent draft reuses its existing row. In both
		// cases the row's status is set to 1 while publishing, and failures later set it back to
		// 0.
		if(cachedata == null){
			cds = new PublishCacheData(imgpath1, imgpath2, imgpath3, obj.toString(), 1);
			id = cds.insertTo(TApplication.getmTSQLiteManager().getWritableDatabase());
		}else{
			cds = cachedata;
			id = cds.getDbId();
			PublishCacheData.update(TApplication.getmTSQLiteManager().getWritableDatabase(), id, 1);
		}
		
		final 	PublishCacheData data =cds;
		final long dbId = id;
		
		
		
		// A Handler made without a Looper binds to the calling thread's Looper, so publishStore
		// must be called on a thread that has one; upload results are then handled one at a time
		// on that thread, which keeps imgList updates in order.
		Handler handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// A single failed upload marks the whole publish as failed and sets the draft
				// status to 0, so it can be sent again later through
				// publishStore(PublishCacheData).
				case 0:
					UICore.getInstance().makeToast(mContext,"商品发布失败!");
					TApi.getInstance().handleMessage(MsgDef.PUBLISH_FAIL,null);
					PublishCacheData.update(TApplication.getmTSQLiteManager().getWritableDatabase(), dbId, 0);
					break;
				case 1:
					int position = msg.arg1;
					JSONObject object = (JSONObject) msg.obj;
					String _id = JSONUtil.getString(object, "_id");
					// The "_id" of the uploaded image is written into that upload's slot.
					imgList.set(position, _id);
					// Example with two images: imgList starts as ["", ""]; if position 1 returns
					// first with id B, it becomes ["", B] and nothing is posted; when position 0
					// returns A, it becomes [A, B] and the item is posted.
					if (getAllImgIds(imgList)) {
						Map<String, Object> params = new HashMap<String, Object>();
						try {
							// The ids are added to the caller's obj itself, under "images", in
							// upload-slot order rather than arrival order.
							obj.put("images", JSONUtil.array2JsonArray(imgList));
							Log.i("TApi", obj.toString());
							StringEntity entity = new StringEntity(obj.toString(),
									"utf-8");
							params.put("%entity", entity);
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						mAq.ajax(postUrl, params, JSONObject.class,
										new AjaxCallback<JSONObject>() {
											@Override
											public void callback(
													String url,
													JSONObject object,
													AjaxStatus status) {
												// Only 200 or 201 counts as published; any other
												// code sets the draft row's status back to 0 so it
												// is kept.
												if (status.getCode() != 200&& status.getCode() != 201) {
													UICore.getInstance().makeToast(mContext,"商品发布失败!");
													TApi.getInstance().handleMessage(MsgDef.PUBLISH_FAIL,object);
													PublishCacheData.update(TApplication.getmTSQLiteManager().getWritableDatabase(), dbId, 0);
												} else {
													// On success the draft row is deleted, so the local
													// copy lasts only until the server has accepted the
													// item.
													UICore.getInstance().makeToast(mContext,"商品发布成功!");
													TApi.getInstance().handleMessage(MsgDef.PUBLISH_STORE_SUCCESS,object);
													//删除本地缓存
													data.delete(TApplication.getmTSQLiteManager().getWritableDatabase());
												}
												System.out.println(" publicsh code :"+ status.getCode());
												super.callback(url, object,status);
											}

										}.cookie("token", UICore.getInstance().getToken()));
					}
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}

		};
		
		//开始发布
		TApi.this.handleMessage(MsgDef.PUBLISH_STORE_START, null);
		
		// One thread starts for each image, all at once, so replies can arrive in any order; the
		// slot index keeps each id in its place.
		for (int i = 0; i < imgs.size(); i++) {
			UploadImgThread imgThread = new UploadImgThread(handler,
					postImgUrl, imgs.get(i), i);
			imgThread.start();
		}

		
	}
	
	/**
	 * 发布商品
	 * @param cacheData
	 */
	public void publishStore(PublishCacheData cacheData){
		// Rebuilds the arguments from a saved draft and passes the draft along, so its existing
		// database row is reused instead of a new one being inserted.
		String imgPath1 = cacheData.getImage();
		String imgPath2 = cacheData.getImage2();
		String imgPath3 = cacheData.getImage3();
		JSONObject object = JSONUtil.createJSONObject(cacheData.getData());
		publishStore(imgPath1, imgPath2, imgPath3, object, cacheData);
	}
	
	/**
	 * 个人动态
	 * @param dynamicUrl
	 */
	public void getDynamic(String dynamicUrl){
		// Needs the token cookie; only a 2xx reply is sent as OBTAIN_DYNAMIC.
		mAq.ajax(dynamicUrl, JSONObject.class, new AjaxCallback<JSONObject>(){
			@Override
			public void callback(String url, JSONObject object,
					AjaxStatus status) {
				System.out.println("d code: "+status.getCode());
				if(status.getCode()>=200 && status.getCode()<300){
					TApi.this.handleMessage(MsgDef.OBTAIN_DYNAMIC, object);
				}
				super.callback(url, object, status);
			}
		}.cookie("token", UICore.getInstance().getToken()));
	}
	
	/**
	 * 举报
	 * @param Reason
	 */
	public void upLoadAccusation(String Reason, String accusseHref){
		Log.d("TApi", "Http获取Accusation...");
		// The token is read once, before the request is built, and sent as a cookie with the JSON
		// "reason" body.
		String token = UICore.getInstance().getToken();
		JSONObject object = new JSONObject();
		Map<String, Object> params = new HashMap<String, Object>();
		try {
			object.put("reason", Reason);
			StringEntity entity = new StringEntity(object.toString(), "utf-8");
			params.put("%entity", entity);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		mAq.ajax(accusseHref, params, JSONObject.class,
				new AjaxCallback<JSONObject>() {
					@Override
					public void callback(String url, JSONObject object,
							AjaxStatus status) {
						if(status.getCode()>=200 && status.getCode()<300){
							UICore.getInstance().makeToast(mContext, "举报成功");
							TApi.this.handleMessage(MsgDef.ACCUSATION_SUCCESS, object);
						}
						System.out.println("ACCUSATION CODE:" + status.getCode());
						super.callback(url, object, status);
					}
				}.cookie("token", token));
	}
	

	/**
	 * 获取店铺信息
	 * @param link
	 */
	public void getStoreInfo(String link){
		Log.d("TApi", "Http获取StoreInfo...");
		String url;
		String token = UICore.getInstance().getToken();
		// An empty link falls back to a fixed timeline URL; a null link throws a
		// NullPointerException at length(), since it is not checked.
		if(link.length() == 0){
			url = "http://api.shop.example/timeline/abcdefgh";
		}else{
			url = link;
		}
		
		mAq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
			
			@Override
			public void callback(String url, JSONObject object, AjaxStatus status) {
				System.out.println("code: "+status.getCode());
				if(status.getCode()>=200 && status.getCode()<300){
					TApi.this.handleMessage(MsgDef.OBTAIN_STORE_INFO, object);
				}
				super.callback(url, object, status);
			}
			
		}.cookie("token", token));

	}
	
	
	/**
	 * 获取店铺信息
	 * @param link
	 */
	public void getStoreInfo(String link, final int msgDef){
		Log.d("TApi", "Http获取StoreInfo...");
		String url;
		// Same URL choice as the other overload, but no token cookie is sent, and the caller picks
		// the message code.
		if(link.length() == 0){
			url = "http://api.shop.example/timeline/abcdefgh";
		}else{
			url = link;
		}
		
		mAq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
			
			@Override
			public void callback(String url, JSONObject object, AjaxStatus status) {
				System.out.println("code: "+status.getCode());
				if(status.getCode()>=200 && status.getCode()<300){
					TApi.this.handleMessage(msgDef, object);
				}
				super.callback(url, object, status);
			}
			
		});

	}
	
	
	/**
	 * 意见反馈
	 */
	public void sendFeedBack(String version, String content){
		Log.d("TApi", "Http发送feedBack...");
		JSONObject object = new JSONObject();
		Map<String, Object> params = new HashMap<String, Object>();
		try {
			object.put("client", version);
			object.put("content", content);
			StringEntity entity = new StringEntity(object.toString(), "utf-8");
			params.put("%entity", entity);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		// Feedback always goes to the fixed FEEDBACK_URL, whatever the index links hold.
		mAq.ajax(FEEDBACK_URL, params, JSONObject.class, new AjaxCallback<JSONObject>(){
			@Override
			public void callback(String url, JSONObject object,
					AjaxStatus status) {
				if(status.getCode()>=200 && status.getCode()<300){
					TApi.this.handleMessage(MsgDef.FEED_BACK_SUCCESS, object);
				}
				System.out.println(status.getCode());
				super.callback(url, object, status);
			}
		});
	
	}
	
	/**
	 * 获取我的评论
	 */
	public void getMyComment(String url, final int msgDef){
		// Uses the token cookie and sends a 2xx reply under the message code the caller passes in.
		mAq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>(){
			@Override
			public void callback(String url, JSONObject object,
					AjaxStatus status) {
				System.out.println("code: "+status.getCode());
				if(status.getCode()>=200 && status.getCode()<300){
					TApi.this.handleMessage(msgDef, object);
				}
				super.callback(url, object, status);
			}
		}.cookie("token", UICore.getInstance().getToken()));
	}
	
	/**
	 * 发送认证信息
	 */
	public void sendAuthInfo(String url, String name, String addr, String mobile, String circleId, String upImg, String backImg, String license){
		
		// The token is read once here, before the files and fields are put together.
		String token = UICore.getInstance().getToken();
		Map<String, Object> params = new HashMap<String, Object>();
		JSONObject data = new JSONObject();
		try {
			data.put("city_id", "sz");
			data.put("circle_id", circleId);
			data.put("name", name);
			data.put("address", addr);
			data.put("mobile", mobile);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		File upImage = new File(upImg);
		File backImage = new File(backImg);
		File lisImg = new File(license);
		
		// Three File values and a JSONObject in the params make AQuery send one multipart request,
		// with the JSON under "data".
		params.put("idcard_front", upImage);
		params.put("idcard_back", backImage);
		params.put("license", lisImg);
		params.put("data", data);
		
		// A null or empty URL ends the call here, after the parameters are built but before any
		// request is sent.
		if(url == null || url.length() == 0){
			return ;
		}
		
		mAq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>(){
			@Override
			public void callback(String url, JSONObject object,
					AjaxStatus status) {
				// On a 2xx reply the cached user's type is set to "B" and saved before
				// SEND_AUTH_OK goes out; any other code gives SEND_AUTH_FAIL.
				if(status.getCode()>=200 && status.getCode()<300){
					UserInfo userInfo = UICore.getInstance().getUserInfo();
					userInfo.setType("B");
					UICore.getInstance().saveUserInfo(userInfo);
					TApi.this.handleMessage(MsgDef.SEND_AUTH_OK, object);
				}else{
					TApi.this.handleMessage(MsgDef.SEND_AUTH_FAIL ,object);
				}
				System.out.println("AUTH CODE :"+status.getCode());
				super.callback(url, object, status);
			}
			
		}.cookie("token", token));
		
	}
	
	/**
	 * 修改商家店铺信息
	 * @param url
	 * @param cb
	 */
	public void modifyStoreInfo(String url,String name,String addr,String mobile,String intro,String nick,APICallBack cb){
		
		JSONObject object = new JSONObject();
		try {
			object.put("address",addr);
			// Only name is checked; org.json drops a key whose value is null, so the other fields
			// are simply left out of the body when they are null.
			if(name != null){
				object.put("name",name);
			}
				object.put("mobile",mobile);
				object.put("intro", intro);
				object.put("nick", nick);

		} catch (JSONException e1) {
			e1.printStackTrace();
			Log.d("JSON", "JSON ERROR");
		}
		// The PUT blocks the calling thread, and the result reaches cb directly instead of going
		// through the UI handler.
		putStore(url, object, cb);
	}

	/**
	 * 发布促销
	 * @param url 用户的store链接
	 * @param cb
	 */
	public void publishSale(String url,String sale,APICallBack cb){
		try {
			// JSONObject.put returns the same object, so the one-field body can be built inline.
			putStore(url, new JSONObject().put("sale", sale), cb);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** PUTs the body to the store link with the token cookie; a 2xx answer goes to callBack, others to onError. */
	private void putStore(String url,JSONObject object,APICallBack cb){
		HttpPut request = new HttpPut(url);
		HttpClient client = new DefaultHttpClient();
		try {
			// If UTF-8 encoding failed, the request would still be sent, without a body and
			// without the cookie header.
			StringEntity entiy = new StringEntity(object.toString(), "utf-8");
			request.setEntity(entiy);
			request.addHeader("Cookie", "token="
					+UICore.getInstance().getToken() );
		
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		try {
			// Runs on the calling thread, and cb is also called on that thread.
			HttpResponse response = client.execute(request);
		if(response.getStatusLine().getStatusCode()>=200 && 
				response.getStatusLine().getStatusCode()<300){
			String result = EntityUtils.toString(response.getEntity());
			JSONObject obj = new JSONObject(result);
			cb.callBack(obj);			
		}else{
			cb.onError(response.getStatusLine().getStatusCode());
		}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			// Transport failures are reported as AQuery's NETWORK_ERROR, and a body that cannot be
			// parsed as TRANSFORM_ERROR, so cb sees AQuery's codes in the same way as the HTTP
			// codes.
			cb.onError(AjaxStatus.NETWORK_ERROR);
		} catch (IOException e) {
			e.printStackTrace();
			cb.onError(AjaxStatus.NETWORK_ERROR);
		} catch (JSONException e) {
			e.printStackTrace();
			cb.onError(AjaxStatus.TRANSFORM_ERROR);
		}
	}
	
	/**
	 * 获取用户类型
	 * @param url
	 */
	public void getUserInfo(String url){
		Log.d("TApi", "Http获取UserType...");
		
		// Sends no token cookie; the URL alone is expected to identify the user.
		mAq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
			
			@Override
			public void callback(String url, JSONObject object, AjaxStatus status) {
				System.out.println("user type code: "+status.getCode());
				if(status.getCode()>=200 && status.getCode()<300){
					// The reply is saved into UICore before OBTAIN_USER_TYPE is sent, so receivers
					// can read the updated user from UICore.
					UICore.getInstance().saveUserInfo(object);
					TApi.this.handleMessage(MsgDef.OBTAIN_USER_TYPE, object);
				}
				System.out.println("User obj :"+object);
				super.callback(url, object, status);
			}
			
		});

	}

	/**
	 * 注册Tid
	 * @param url
	 * @param acount
	 * @param nick
	 * @param pwd
	 */
	public void registerTid(String url, String acount, String nick, String pwd){
		Log.d("TApi", "Http注册tid...");
		JSONObject object = new JSONObject();
		Map<String, Object> params = new HashMap<String, Object>();
		try {
			object.put("account", acount);
			object.put("passwd", pwd);
			object.put("nick", nick);
			StringEntity entity = new StringEntity(object.toString(), "utf-8");
			params.put("%entity", entity);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		mAq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>(){
			@Override
			public void callback(String url, JSONObject object,
					AjaxStatus status) {
				// 201 gives REG_TID_SUCCESS, codes above 300 (for example 409) give REG_TID_FAIL,
				// and exactly 200 gives REG_TID_FAIL_1; exactly 300 and AQuery's negative codes
				// send nothing.
				if(status.getCode()>200 && status.getCode()<300){
					TApi.this.handleMessage(MsgDef.REG_TID_SUCCESS, object);
				}else{
					if(status.getCode()>300){
						TApi.this.handleMessage(MsgDef.REG_TID_FAIL, object);
					}else if(status.getCode()==200){
						TApi.this.handleMessage(MsgDef.REG_TID_FAIL_1, object);
					}
						
				}
				System.out.println(status.getCode()+":"+object);
				super.callback(url, object, status);
			}
		});

	
	}
	
	/**
	 * 检查软件更新
	 */
	public void checkUpdate(){
		// The "version" link is looked up in the index links on every call, not cached in a field.
		mAq.ajax(JSONUtil.getHrefByRel(TApplication.mIndexLinks, "version"), JSONObject.class, new AjaxCallback<JSONObject>() {


			@Override
			public void callback(String url, JSONObject object, AjaxStatus status) {
				// Sent whatever the status is, so OBTAIN_UPDATE_SUCCESS can carry a null object
				// when the request failed.
				TApi.this.handleMessage(MsgDef.OBTAIN_UPDATE_SUCCESS, object);
				super.callback(url, object, status);
			}

			
	});

	}
	
	/**
	 * 订阅Push消息
	 */
	public void bookPush(){
		Log.d("TApi", "订阅Push");
		UserInfo userInfo = UICore.getInstance().getUserInfo();
		// Without a cached user, nothing is sent and no message is posted.
		if(userInfo!= null){
		// This token comes from the cached UserInfo, not from UICore.getToken() as in the other
		// methods.
		String token = userInfo.getToken();
		JSONObject object = new JSONObject();
		Map<String, Object> params = new HashMap<String, Object>();
		try {
			object.put("apple_id", "");
			StringEntity entity = new StringEntity(object.toString(), "utf-8");
			params.put("%entity", entity);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// The body holds only an apple_id key, posted to the "notify" link resolved from the index
		// links.
		mAq.ajax(BOOK_PUSH_URL, params, JSONObject.class, new AjaxCallback<JSONObject>(){
			@Override
			public void callback(String url, JSONObject object,
					AjaxStatus status) {
				if(status.getCode()>=200 && status.getCode()<300){
					TApi.this.handleMessage(MsgDef.ON_PUSH_LOGIN, object);
				}
				System.out.println(status.getCode());
				super.callback(url, object, status);
			}
		}.cookie("token", token));

		}
	}
	
	/**
	 * 推送轮询
	 * @param pollingUrl
	 */
	public void polling(String pollingUrl){
		String token = UICore.getInstance().getToken();
		// Only a 2xx reply produces ON_POLLING; failures are printed and otherwise dropped.
		mAq.ajax(pollingUrl, JSONObject.class, new AjaxCallback<JSONObject>(){
			@Override
			public void callback(String url, JSONObject object,
					AjaxStatus status) {
				if(status.getCode()>=200 && status.getCode()<300){
					TApi.this.handleMessage(MsgDef.ON_POLLING, object);
				}
				System.out.println("polling code:"+status.getCode());
				super.callback(url, object, status);
			}
		}.cookie("token", token));
	}
	
	/**
	 * 轮询查看信息
	 * @param pollingUrl
	 * @param msgDef
	 */
	public void pollMessage(String pollingUrl, final int msgDef){
		Log.d("TApi", "pollMsg..");
		String token = UICore.getInstance().getToken();

		mAq.ajax(pollingUrl, JSONObject.class, new AjaxCallback<JSONObject>() {

			@Override
			public void callback(String url, JSONObject object,
					AjaxStatus status) {
				// A 2xx reply goes out under the caller's code; any other outcome sends message 35
				// instead, and a network error also shows a toast.
				if (status.getCode() >= 200 && status.getCode() < 300) {
					TApi.this.handleMessage(msgDef,object);
				}else if(status.getCode() ==AjaxStatus.NETWORK_ERROR){   //网络错误
					TApi.this.handleMessage(35,object);
					UICore.getInstance().makeToast(mContext,"你的网络不给力...");
				}else{
					TApi.this.handleMessage(35,object);
				}
				System.out.println("pollMsgCode: "+status.getCode());
				super.callback(url, object, status);
			}

		}.cookie("token", token));
	}
	
	/**
	 * 获取我的关注或俘虏关注
	 * @param url
	 * @param msgDef
	 */
	public void getFollows(String url,final int msgDef){
		// The caller's code tells apart the lists that come from the same request shape.
		mAq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {

			@Override
			public void callback(String url, JSONObject object,
					AjaxStatus status) {
				if (status.getCode() >= 200 && status.getCode() < 300) {
					TApi.this.handleMessage(msgDef, object);
				}
				super.callback(url, object, status);
			}

		}.cookie("token", UICore.getInstance().getToken()));
	}
	

	/**
	 * 关注
	 * @param url
	 * @param following
	 */
	public void follow(String url, boolean following){
		HttpPut request = new HttpPut(url);
		HttpClient client = new DefaultHttpClient();
		JSONObject object = new JSONObject();
		int msgDef = MsgDef.FOLLOW_SUCCESS;
		String operation = "+";
		// The body's "data" is "+" to follow or "-" to unfollow; following is true when the user
		// already follows, so true leads to "-" and CANCEL_FOLLOW_SUCCESS.
		if(following){
			operation = "-";
			msgDef = MsgDef.CANCEL_FOLLOW_SUCCESS;
		}
			
		try {
			object.put("data", operation);
		} catch (JSONException e1) {
			e1.printStackTrace();
			Log.d("JSON", "JSON ERROR");
		}
		
		try {
			StringEntity entiy = new StringEntity(object.toString(), "utf-8");
			request.setEntity(entiy);
			request.addHeader("Cookie", "token="
					+ UICore.getInstance().getToken());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		try {
			HttpResponse response = client.execute(request);
			if (response.getStatusLine().getStatusCode() >= 200 && response.getStatusLine().getStatusCode() < 300) {
				String result = EntityUtils.toString(response.getEntity());
				JSONObject obj = new JSONObject(result);
				handleMessage(msgDef, obj);
			}else{
				System.out.println("error code:"+response.getStatusLine().getStatusCode());
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	
	/**
	 * 删除商品
	 * @param deleteHref
	 */
	public void deleteStore(String deleteHref){
		// The cookie is set before execute; the DELETE blocks the calling thread.
		HttpDelete request = new HttpDelete(deleteHref);
		HttpClient client = new DefaultHttpClient();
		request.addHeader("Cookie", "token="
				+ UICore.getInstance().getToken());
		try {
			HttpResponse response = client.execute(request);
			
			// Only a 2xx reply gives a toast and STORE_DELETE_SUCCESS, which carries a null
			// object; other codes send nothing.
			if (response.getStatusLine().getStatusCode() >= 200 && response.getStatusLine().getStatusCode() < 300) {
				UICore.getInstance().makeToast(mContext, "删除成功!!!");
				handleMessage(MsgDef.STORE_DELETE_SUCCESS,null);
			}
		} catch (Exception e) {
			// Every exception is caught here and printed, so failures never reach the UI.
			e.printStackTrace();
		}
	}
	/**
	 * 更新商品
	 * @param editHref
	 * @param data
	 * @param fromtype
	 */
	public void  editStore(String editHref,String data,int fromtype){
		HttpPut   request = new HttpPut(editHref);
		HttpClient client = new DefaultHttpClient();
		try {
			// data is sent exactly as given, so the caller must pass the complete JSON body text.
			StringEntity entiy = new StringEntity(data,"utf-8");
			request.setEntity(entiy);
			request.addHeader("Cookie", "token="
					+ UICore.getInstance().getToken());						
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			HttpResponse response = client.execute(request);
			if (response.getStatusLine().getStatusCode() >= 200 && response.getStatusLine().getStatusCode() < 300) {
				UICore.getInstance().makeToast(mContext, "修改商品成功!");
				String result = EntityUtils.toString(response.getEntity());
				JSONObject obj = new JSONObject(result);				
				// fromtype goes back in arg1, so the receiver knows which screen started the edit.
				handleMessage(MsgDef.STORE_EDIT_SUCCESS, fromtype, obj);
			}else{
				UICore.getInstance().makeToast(mContext, "修改商品失败!");
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * 通过Json 生成 msg
	 * @param msg_what
	 * @param obj
	 */
	public void handleMessage(int msg_what, JSONObject obj) {
		// Shared by callbacks that may run on other threads; sendMessage queues the Message for
		// the UIMsgHandler's own thread.
		Message message = new Message();
		message.what = msg_what;
		message.obj = obj;
		mUiMsgHandler.sendMessage(message);
	}
	
	
	
	/**
	 * The string goes into the Message's Bundle under the key "arg1", not into the int field arg1.
	 */
	private void handleMessage(int msg_what,String arg1, JSONObject obj){
		Message message = new Message();
		message.what = msg_what;
		Bundle bundle = new Bundle();
		bundle.putString("arg1", arg1);
		message.setData(bundle);
		message.obj = obj;
		mUiMsgHandler.sendMessage(message);
	}
	
	private void handleMessage(int msg_what,Bundle bundle, JSONObject object)
	{
		Message msg= new Message();
		msg.what  = msg_what;
		msg.setData(bundle);
		msg.obj = object;
		mUiMsgHandler.sendMessage(msg);
	}

	public void getAuthCircle(String url, double lat, double lon)
	{
		
		JSONObject object = new JSONObject();
		Map<String, Object> params = new HashMap<String, Object>();
		try {
			object.put("lat", lat);
			object.put("lon", lon);
			// Differs from getFirstLinks only by the "lite" flag, the caller-supplied URL and the
			// message code.
			object.put("lite", true);
			Log.d("coordinate ：", lat + "," + lon); 
			StringEntity entity = new StringEntity(object.toString(), "utf-8");
			params.put("%entity", entity);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		mAq.ajax(url, params, JSONObject.class,
				new AjaxCallback<JSONObject>() {

					@Override
					public void callback(String url, JSONObject object,
							AjaxStatus status) {
						Log.d("TApi", "getFirstLink");
						if (status.getCode() >= 200 && status.getCode() < 300) {
							TApi.this.handleMessage(MsgDef.OBTAIN_AUTH_CIRCLE, object);
						}
						System.out.println("auth circle :"+status.getCode());
						super.callback(url, object, status);
					}

				});
	}
	
	/**
	 * 修改背景
	 * @param url
	 * @param imgPath
	 */
	public void changeBackGround(String url,String imgPath){
		Map<String, Object> params = new HashMap<String, Object>();
		File file = new File(imgPath);	
		// Sent as a multipart "background" file with the token cookie; a toast reports either
		// outcome.
		params.put("background", file);
		mAq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject object,
					AjaxStatus status) {
				if(status.getCode() >= 200 && status.getCode() < 300){
					TApi.this.handleMessage(MsgDef.CHNAGE_BACKGROUND_SUCCESS, object);
					UICore.getInstance().makeToast(mContext, "更换背景成功!");
				}else{
					UICore.getInstance().makeToast(mContext, "更换背景失败!");
				}
				super.callback(url, object, status);
			}
			
		}.cookie("token",UICore.getInstance().getToken()));
	}
	
	
	/**
	 * Puts an int in Message.arg1, as editStore does with fromtype.
	 */
	private void handleMessage(int msg_what,int arg1, JSONObject obj){
		Message message = new Message();
		message.what = msg_what;
		message.arg1 = arg1;
		message.obj = obj;
		mUiMsgHandler.sendMessage(message);
	}
	
	/**
	 * Sends an error message whose Bundle holds a user-facing text chosen by getBundleByCode; no
	 * object is attached.
	 */
	public void handleErrorMessage(int msg_what, int code){
		Message message = new Message();
		message.what = msg_what;
		Bundle bundle = getBundleByCode(code);
		message.setData(bundle);
		mUiMsgHandler.sendMessage(message);
	}
	
	private Bundle getBundleByCode(int code){
		Bundle b = new Bundle();
		// Negative codes, such as AQuery's network errors, get the connection text; codes above
		// 500 (for example 503) get the server text; anything else, including 500 and 404, gets
		// the unknown-error text with the code appended.
		if(code < 0){
			b.putString("error_msg", "内部错误，请检查网络是否连接.");
		}else if(code > 500){
			b.putString("error_msg", "服务器错误，请稍后再试.");
		}else{
			b.putString("error_msg", "未知错误，请稍后再试."+code);
		}
		return b;
	}
	
	
	/**
	 * 收藏
	 * @param favorHref
	 */
	public void Favour(String favorHref, APICallBack callBack){
		HttpPut request = new HttpPut(favorHref);
		request.addHeader("Cookie", "token=" + UICore.getInstance().getToken());
		HttpClient client = new DefaultHttpClient();
		try {
			// The PUT is sent with no body; the link alone says what to favour.
			request.setEntity(null);
			HttpResponse response = client.execute(request);
			// Only exactly 200 counts; any other HTTP code, 201 included, goes to onError with
			// that code.
			if (response.getStatusLine().getStatusCode() == 200) {
				String result = EntityUtils.toString(response.getEntity());
				JSONObject obj = new JSONObject(result);
				callBack.callBack(obj);
			}else{
				callBack.onError(response.getStatusLine().getStatusCode());
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			// Exceptions are turned into AQuery's error codes, as in putStore, so the callback
			// always gets exactly one of callBack or onError.
			callBack.onError(AjaxStatus.NETWORK_ERROR);
		} catch (IOException e) {
			e.printStackTrace();
			callBack.onError(AjaxStatus.NETWORK_ERROR);
		} catch (JSONException e) {
			e.printStackTrace();
			callBack.onError(AjaxStatus.TRANSFORM_ERROR);
		}

	
	
	}
	
	/**
	 * 取消收藏
	 * @param favorHref
	 */
	public void unFavour(String favorHref, APICallBack callBack){
		HttpDelete request = new HttpDelete(favorHref);
		request.addHeader("Cookie", "token=" + UICore.getInstance().getToken());
		HttpClient client = new DefaultHttpClient();
		try {
			HttpResponse response = client.execute(request);
			// Only 200 is success; the callback runs on the calling thread, since the DELETE
			// blocks.
			if (response.getStatusLine().getStatusCode() == 200) {
				String result  = EntityUtils.toString(response.getEntity());
				JSONObject obj = new JSONObject(result);
				callBack.callBack(obj);
			}else{
				callBack.onError(response.getStatusLine().getStatusCode());
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			callBack.onError(AjaxStatus.NETWORK_ERROR);
		} catch (IOException e) {
			e.printStackTrace();
			callBack.onError(AjaxStatus.NETWORK_ERROR);
		} catch (JSONException e) {
			e.printStackTrace();
			callBack.onError(AjaxStatus.TRANSFORM_ERROR);
		}
	}
}
