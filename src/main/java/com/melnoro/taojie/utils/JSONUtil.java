/*
 * Static helpers that accept null JSON objects and arrays and return defaults instead of throwing:
 * 0, false, null, or the text "null" for strings. The parse helpers return null on bad text. Links
 * are arrays of objects with "rel" and "href" fields.
 */
package com.melnoro.taojie.utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Null-safe JSON access. A missing or JSON-null string field reads as the literal "null".
 */
public class JSONUtil {

	public static String getString(JSONObject obj, String key) {
		// Covers both an absent key and an explicit JSON null. Callers test the result with isNull
		// below.
		if (obj == null || obj.isNull(key))
			return "null";
		// Non-string values come back as text, so the number 5 reads as "5".
		return obj.optString(key);
	}

	public static int getInt(JSONObject obj, String key) {
		// A missing key and a value that cannot be read as a number both give 0.
		return obj == null ? 0 : obj.optInt(key);
	}

	public static boolean getBoolean(JSONObject obj, String key) {
		return obj == null ? false : obj.optBoolean(key);
	}

	public static boolean hasKey(JSONObject obj, String key) {
		return obj != null && obj.has(key);
	}

	public static JSONObject getJsonObject(JSONObject obj, String key) {
		return obj == null ? null : obj.optJSONObject(key);
	}

	public static JSONArray getJsonArrays(JSONObject obj, String key) {
		return obj == null ? null : obj.optJSONArray(key);
	}

	public static JSONObject getJsonObjByIndex(JSONArray array, int index) {
		return array == null ? null : array.optJSONObject(index);
	}

	/**
	 * The "href" of the first element whose "rel" equals rel, or null.
	 */
	public static String getHrefByRel(JSONArray links, String rel) {
		if (links == null)
			return null;
		for (int i = 0; i < links.length(); i++) {
			JSONObject link = links.optJSONObject(i);
			if (link != null && rel.equals(link.optString("rel")))
				return getString(link, "href");
		}
		return null;
	}

	/** "null", "" and null all count as no value. */
	public static boolean isNull(String value) {
		return value == null || value.length() == 0 || value.equals("null");
	}

	public static JSONArray createJSONOArray(String text) {
		if (text == null)
			return null;
		try {
			return new JSONArray(text);
		} catch (JSONException e) {
			return null;
		}
	}

	public static JSONObject createJSONObject(String text) {
		if (text == null)
			return null;
		try {
			return new JSONObject(text);
		} catch (JSONException e) {
			return null;
		}
	}

	public static String JsonArray2String(JSONArray array) {
		return array == null ? null : array.toString();
	}

	/**
	 * Appends src into dst in place and returns dst.
	 */
	public static JSONArray append(JSONArray dst, JSONArray src) {
		if (src != null) {
			// For example, dst [a, b] and src [c] leave dst as [a, b, c].
			for (int i = 0; i < src.length(); i++)
				dst.put(src.opt(i));
		}
		return dst;
	}

	/**
	 * The strings keep the order of the list.
	 */
	public static JSONArray array2JsonArray(ArrayList<String> list) {
		JSONArray array = new JSONArray();
		for (String s : list)
			array.put(s);
		return array;
	}
}
