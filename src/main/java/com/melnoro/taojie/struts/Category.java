/*
 * Value object read from one JSON element. readFromJson takes the name and the fields nested in
 * the "image" and "link" objects.
 */
package com.melnoro.taojie.struts;

import org.json.JSONObject;

import com.melnoro.taojie.utils.JSONUtil;

/**
 * An element of the "activities" list: name, image src and link href.
 */
public class Category {

	private String name;
	private String imgSrc;
	private String href;

	public static Category readFromJson(JSONObject obj) {
		Category category = new Category();
		category.name = JSONUtil.getString(obj, "name");
		// A missing "image" object or "src" field gives the string "null", not null, because
		// JSONUtil.getString returns that.
		category.imgSrc = JSONUtil.getString(JSONUtil.getJsonObject(obj, "image"), "src");
		category.href = JSONUtil.getString(JSONUtil.getJsonObject(obj, "link"), "href");
		return category;
	}

	public String getName() {
		return name;
	}

	public String getImgSrc() {
		return imgSrc;
	}

	public String getHref() {
		return href;
	}
}
