/*
 * Holds a user's credentials, profile fields and links, and builds instances from two server JSON
 * shapes. FirstReadFromJson reads the login fields: id, account number, password and token.
 * readFromJson reads the profile fields and also takes userUrl from the links array. Phone,
 * account, email and store are filled only through setters. getStoreAddress parses the store text
 * as JSON on each call.
 */
package com.melnoro.taojie.struts;

import com.melnoro.taojie.utils.JSONUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
	// ==use for second login
	private String _id;// user id
	private String user_no;// user's register account
	private String password;// user's register account's password
	private String token;

	// ==first setting
	private String nick;
	private String intro;
	private String geohash;
	private String links;
	private String city;
	private String portrait;
	private String type;

	// ==register
	private String phone;
	private String account;
	private String email;

	// ==自增加
	private String background;
	private String userUrl;
	private String store;

	public String getStore() {
		return store;
	}

	public void setStore(String store) {
		this.store = store;
	}

	public UserInfo() {
	}

	/**
	 * Sets only the nine profile fields given; password, token, background, userUrl and store stay
	 * null until set separately.
	 */
	public UserInfo(String nick, String intro, String geohash, String links,
			String user_no, String city, String portrait, String _id,
			String type) {
		this.nick = nick;
		this.intro = intro;
		this.geohash = geohash;
		this.links = links;
		this.user_no = user_no;
		this.city = city;
		this.portrait = portrait;
		this._id = _id;
		this.type = type;
	}

	// 不保存任何参数
	public UserInfo(String _id, String user_no, String nick, String password,
			String token, String phone, String email, String image) {
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public String getIntro() {
		return intro;
	}

	public void setIntro(String intro) {
		this.intro = intro;
	}

	public String getGeohash() {
		return geohash;
	}

	public void setGeohash(String geohash) {
		this.geohash = geohash;
	}

	public String getLinks() {
		return links;
	}

	public void setLinks(String links) {
		this.links = links;
	}

	public String getUser_no() {
		return user_no;
	}

	public void setUser_no(String user_no) {
		this.user_no = user_no;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getPortrait() {
		return portrait;
	}

	public void setPortrait(String portrait) {
		this.portrait = portrait;
	}

	public String getUserUrl() {
		return userUrl;
	}

	public void setUserUrl(String userUrl) {
		this.userUrl = userUrl;
	}

	public String get_id() {
		return _id;
	}

	public void set_id(String _id) {
		this._id = _id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getBackGround() {
		return background;
	}

	public void setBackGround(String background) {
		this.background = background;
	}

	/**
	 * All four keys are read before any setter runs. So a missing key returns an object with all
	 * four fields null, not half filled, and the result is never null for non-null input.
	 */
	public static UserInfo FirstReadFromJson(JSONObject jObj) {
		if (jObj == null) {
			return null;
		}
		UserInfo mUserInfo = new UserInfo();
		try {

			String _id = jObj.getString("_id");
			String user_no = jObj.getString("user_no");
			// The server key passwd is stored in the password field.
			String password = jObj.getString("passwd");
			String token = jObj.getString("token");
			mUserInfo.set_id(_id);
			mUserInfo.setUser_no(user_no);
			mUserInfo.setPassword(password);
			mUserInfo.setToken(token);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return mUserInfo;
	}

	/**
	 * Unlike FirstReadFromJson, this returns null when any required key is missing. The object is
	 * built only after every getString, including background, has succeeded.
	 */
	public static UserInfo readFromJson(JSONObject jObj) {

		if (jObj == null) {
			return null;
		}

		String nick = null;
		String intro = null;
		String geohash = null;
		String background = null;

		UserInfo mUserInfo = null;
		try {

			nick = jObj.getString("nick");
			intro = jObj.getString("intro");
			geohash = jObj.getString("geohash");

			JSONArray linksArray = JSONUtil.getJsonArrays(jObj, "links");
			String links = null;

			String userUrl = JSONUtil.getHrefByRel(linksArray, "user");
			// links keeps the whole array as JSON text, while userUrl is taken from that same
			// array using the rel value user.
			links = linksArray.toString();

			String user_no = jObj.getString("user_no");
			String city = jObj.getString("city");

			String portrait = jObj.getString("portrait");

			String _id = jObj.getString("_id");

			String type = jObj.getString("type");

			background = jObj.getString("background");
			mUserInfo = new UserInfo(nick, intro, geohash, links, user_no,
					city, portrait, _id, type);
			mUserInfo.setBackGround(background);
			mUserInfo.setUserUrl(userUrl);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return mUserInfo;
	}

	/**
	 * store holds JSON object text; each call reparses it and returns its address value. A null
	 * store gives null without parsing.
	 */
	public String getStoreAddress() {
		if (store == null) {
			return null;
		} else {
			return JSONUtil.getString(JSONUtil.createJSONObject(store),
					"address");
		}
	}
}
