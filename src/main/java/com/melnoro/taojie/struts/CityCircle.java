/*
 * Holds one CityCircle entry and builds it from a server JSON object. The entry carries name,
 * distance, brands, intro, image URLs, link, background and activity text. readFromJson first
 * parses the full format with a links array. If a required key is missing, it reads the images
 * again and takes the link from a single link object, keeping any fields read before the failure.
 * Some getters return display text instead of null.
 */
package com.melnoro.taojie.struts;

import com.melnoro.taojie.utils.JSONUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CityCircle {
	private String id;
	// 电柜号
	private String name;
	// 电柜图片
	public String imgUrls[] = new String[6];
	private ArrayList<String> imgLists;
	
	private String brands;
	private String href;
	// 城市地址
	private String cityName;
	// 优惠信息
	private String promotion;
	// 距离
	private String distance;
	// 介绍
	private String intro;
	// 电柜背景
	private JSONObject background;
	// 活动名称
	private String activity_name;
	// 活动信息
	private String activity_info;
	
	public ArrayList<String> getImgLists() {
		return imgLists;
	}

	public void setImgLists(ArrayList<String> imgLists) {
		this.imgLists = imgLists;
	}
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public String[] getImgUrls() {
		return imgUrls;
	}

	public void setImgUrls(String[] imgUrls) {
		this.imgUrls = imgUrls;
	}

	public String getHref() {
		return href;
	}

	public void setHref(String href) {
		this.href = href;
	}

	public String getCityName() {
		return cityName;
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}

	public String getPromotion() {
		return promotion;
	}

	public void setPromotion(String promotion) {
		this.promotion = promotion;
	}

	/**
	 * Drops everything from the first dot onward: "1234.56" gives "1234", "800" stays "800", and
	 * ".5" gives an empty string. A null distance gives 未知.
	 */
	public String getDistance() {
		String subStr = "未知";
		if (distance != null) {
			int index = distance.indexOf(".");
			subStr = index >= 0 ? distance.substring(0, index) : distance;
		}
		return subStr;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}	

	public String getIntro() {
		// Returns the four-letter text null rather than a null reference, so callers can display
		// it without a check; getBrands does the same.
		if (intro == null) {
			return "null";
		}
		return intro;
	}

	public void setIntro(String intro) {
		this.intro = intro;
	}

	public String getBrands() {
		if (brands == null) {
			return "null";
		}
		return brands;
	}

	public void setBrands(String brands) {
		this.brands = brands;
	}
	
	public JSONObject getBackground() {
		return background;
	}

	public void setBackground(JSONObject background) {
		this.background = background;
	}
	
	public String getActivity_name() {
		return activity_name;
	}

	public void setActivity_name(String activity_name) {
		this.activity_name = activity_name;
	}

	public String getActivity_info() {
		return activity_info;
	}

	public void setActivity_info(String activity_info) {
		this.activity_info = activity_info;
	}

	/**
	 * Returns the list element itself, and the freshly built CityCircle is discarded. A position
	 * outside the list throws IndexOutOfBoundsException.
	 */
	public static CityCircle getCityCircleFromArrayList(
			ArrayList<CityCircle> circleList, int current_position) {
		CityCircle circle = new CityCircle();
		circle = circleList.get(current_position);
		return circle;
	}
	
	public static CityCircle readFromJson(JSONObject jObj) {
		if (jObj == null) {
			return null;
		}
		String id = null;
		String name = null;

		CityCircle mCityCircle = new CityCircle();
		
		String distance = null;
		String brands = null;
		String intro = null;
		JSONObject background = null;
		String activity_name = null;
		String activity_info = null;
		ArrayList<String> imgLists = new ArrayList<String>();
	
		// id, name, brands and intro use JSONObject.getString, which throws JSONException when a
		// key is absent. That jumps to the catch block with the later locals still null.
		try {
			
			id = jObj.getString("id");
			name = jObj.getString("name");
			distance = JSONUtil.getString(jObj, "distance");
			brands = jObj.getString("brands");
			intro = jObj.getString("intro");
			
			JSONArray imgArrays = JSONUtil.getJsonArrays(jObj, "images");
			// background is read only when the images array holds exactly four entries; for any
			// other count it stays null.
			if(imgArrays.length() == 4){
				background = JSONUtil.getJsonObject(jObj, "background");
			}
			
			activity_name = JSONUtil.getString(jObj, "activity_name");
			activity_info = JSONUtil.getString(jObj, "activity_info");

			for (int imgIndex = 0; imgIndex < imgArrays.length(); imgIndex ++) {

				JSONObject img = JSONUtil.getJsonObjByIndex(imgArrays, imgIndex);
				// A missing src throws here after earlier URLs have already been added. The catch
				// block then appends every image again, so imgLists can hold duplicates.
				String imgurl = img.getString("src");
				imgLists.add(imgurl);
			}
			
			JSONArray linksArray = JSONUtil.getJsonArrays(jObj, "links");

			String href = JSONUtil.getHrefByRel(linksArray, "all");
			
			mCityCircle.setId(id);
			mCityCircle.setName(name);
			mCityCircle.setImgLists(imgLists);
			mCityCircle.setHref(href);
			mCityCircle.setDistance(distance);
			mCityCircle.setBrands(brands);
			mCityCircle.setIntro(intro);
			mCityCircle.setBackground(background);
			mCityCircle.setActivity_info(activity_info);
			mCityCircle.setActivity_name(activity_name);
			
		} catch (JSONException e) {
			// The catch block still returns a non-null object, and fields assigned before the
			// exception keep their values. For example, a missing brands key leaves id, name and
			// distance set but brands and intro null, so their getters return the text null.
			e.printStackTrace();	
			// 解析失败时按单个link对象的格式读取图片与链接
			JSONArray imgArrays = JSONUtil.getJsonArrays(jObj, "images");
			
			for (int imgIndex = 0; imgIndex < imgArrays.length(); imgIndex ++) {

				JSONObject img = JSONUtil.getJsonObjByIndex(imgArrays, imgIndex);
				String imgurl = JSONUtil.getString(img, "src");
				imgLists.add(imgurl);
			}
			
			JSONObject hrefObj = JSONUtil.getJsonObject(jObj, "link");
			String href = JSONUtil.getString(hrefObj, "href");
			
				mCityCircle.setId(id);
				mCityCircle.setName(name);
				mCityCircle.setImgLists(imgLists);
				mCityCircle.setHref(href);
				mCityCircle.setDistance(distance);
				mCityCircle.setBrands(brands);
				mCityCircle.setIntro(intro);
				mCityCircle.setBackground(background);
				mCityCircle.setActivity_name(activity_name);
				mCityCircle.setActivity_info(activity_info);
		}

		return mCityCircle;
	}

}
