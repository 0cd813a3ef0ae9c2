/*
 * Shows the category list: cached categories are shown first, then a fresh list is fetched from
 * the "categories" link of the home links, shown and written back to the cache.
 */
package com.melnoro.taojie;

import android.os.Bundle;
import android.widget.ListView;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.melnoro.taojie.data.CategoryAdapter;
import com.melnoro.taojie.database.AppCacheData;
import com.melnoro.taojie.framework.BaseActivity;
import com.melnoro.taojie.framework.TApplication;
import com.melnoro.taojie.framework.UICore;
import com.melnoro.taojie.utils.JSONUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategoryActivity extends BaseActivity {
	private JSONArray mJsonArray;
	private String CATOGERY_URL;
	private ListView mListView;
	private CategoryAdapter mCategoryAdapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupViews();
	}

	private void setupViews() {
		setBodyContentView(R.layout.catogery_activity, true);
		setTopTitle("分类");
		JSONArray HomeFirstLinks = TApplication.getInstance()
				.getmHomeFirstLinks();
		// Without the home links there is no URL, so no request is sent and only cached data, if
		// any, is shown.
		if (HomeFirstLinks != null) {
			CATOGERY_URL = JSONUtil.getHrefByRel(HomeFirstLinks, "categories");
			ajax(CATOGERY_URL);
		}
		mListView = (ListView) findViewById(R.id.catogery_listview);
		mCategoryAdapter = new CategoryAdapter(this);
		mListView.setAdapter(mCategoryAdapter);
		
		// 缓存
		JSONArray catogeryCacheArray = UICore.getInstance().getCachesByKeyType(AppCacheData.CATOGERY);
		if(catogeryCacheArray != null){
			mCategoryAdapter.setData(catogeryCacheArray);
		}
	}

	private void ajax(String url) {
		aq.ajax(url, JSONObject.class, -1L, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject object, AjaxStatus status) {
				// A null object leaves the list and the cache unchanged.
				if (object != null) {
					mJsonArray = JSONUtil.getJsonArrays(object, "categories");
					mCategoryAdapter.setData(mJsonArray);
					// Storing the fresh array makes it the cached list shown on the next visit.
					UICore.getInstance().updateCacheByKeyTypes(AppCacheData.CATOGERY, mJsonArray);
					super.callback(url, object, status);
				}
			}
		});
	}

}
