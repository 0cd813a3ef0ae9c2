/*
 * Row for one city: setData keeps the city's JSON object and shows its name, and the getters later
 * give CitiesView's click handler the name and the object's "links" array.
 */
package com.melnoro.taojie.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.melnoro.taojie.R;
import com.melnoro.taojie.framework.BaseView;
import com.melnoro.taojie.utils.JSONUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class CityListItemView extends BaseView {

	private TextView mTextView;
	private String mName;
	private JSONObject mData;

	public CityListItemView(Context context) {
		super(context);
		setupViews();
	}

	public CityListItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupViews();
	}

	/**
	 * 对控件进行初始化
	 */
	private void setupViews() {
		setContentView(R.layout.city_list_item_view);
		mTextView = (TextView) findViewById(R.id.city_list_item_textView);
	}

	/**
	 * 设置数据值
	 * 
	 * @param jsonObj
	 */
	public void setData(JSONObject jsonObj) {
		mData = jsonObj;
		mName = JSONUtil.getString(jsonObj, "name"); // 取出城市名称
		mTextView.setText(mName);
	}

	/**
	 * 获取城市名称
	 * 
	 * @return 城市名称
	 */
	public String getCityName() {
		return mName;
	}

	public JSONArray getFirstLinks() {
		// Read from the stored object on each call, so it reflects the last setData; before any
		// setData the stored object is null.
		return JSONUtil.getJsonArrays(mData, "links");
	}
}
