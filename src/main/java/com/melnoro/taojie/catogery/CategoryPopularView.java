/*
 * Shows popular activities in a grid and opens CategoryDetailActivity for the tapped one. On
 * construction it fills the adapter from the cached activity list, registers an observer, and
 * requests the list from the "activity" rel of the home links. Each OBTAIN_CATEGORY reply is
 * cached under ACTIVITY, turned into Category objects and given to the adapter. invokeRefresh
 * requests the current URL again.
 */
package com.melnoro.taojie.catogery;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;

import com.melnoro.taojie.CategoryDetailActivity;
import com.melnoro.taojie.R;
import com.melnoro.taojie.api.TApi;
import com.melnoro.taojie.data.CategoryPopularAdapter;
import com.melnoro.taojie.database.AppCacheData;
import com.melnoro.taojie.framework.BaseView;
import com.melnoro.taojie.framework.ImMsgDispatch;
import com.melnoro.taojie.framework.MsgDef;
import com.melnoro.taojie.framework.TApplication;
import com.melnoro.taojie.framework.UICore;
import com.melnoro.taojie.struts.Category;
import com.melnoro.taojie.utils.JSONUtil;
import com.melnoro.taojie.views.TGridView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategoryPopularView extends BaseView implements AdapterView.OnItemClickListener {

	private CategoryPopularAdapter mCategoryPopularAdapter;
	private TGridView mCategoryPopularGridView;
	private JSONArray mJsonArrays;
	/**
	 * Default endpoint, replaced by the href of the home links' "activity" rel when those links
	 * exist; invokeRefresh uses whichever value is current.
	 */
	private String activityUrl = "http://api.shop.example/activity/sz";

	public CategoryPopularView(Context context) {
		super(context);
		setupViews();
	}

	public CategoryPopularView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupViews();
	}

	private void setupViews() {
		setContentView(R.layout.category_popular);
		mCategoryPopularGridView = (TGridView) findViewById(R.id.categoryPopularGridView);
		mCategoryPopularAdapter = new CategoryPopularAdapter(mContext);
		mCategoryPopularGridView.setAdapter(mCategoryPopularAdapter);
		// cache key type 6: activity list
		JSONArray mActivtyCacheArray = UICore.getInstance()
				.getCachesByKeyType(AppCacheData.ACTIVITY);
		if(mActivtyCacheArray != null){
			mCategoryPopularAdapter.setData(JsonArray2Category(mActivtyCacheArray));
		}
		observe(mImMsgDispatch);

		JSONArray links = TApplication.getInstance().getmHomeFirstLinks();
		if (links != null) {
			activityUrl = JSONUtil.getHrefByRel(links, "activity");
			TApi.getInstance().getCategory(activityUrl);
			// The click listener is attached only on this path, so without home links the cells do
			// not respond to taps.
			mCategoryPopularGridView.setOnItemClickListener(this);
		}
		

	}

	@Override
	public void onItemClick(AdapterView<?> gridView, View v, int position,
			long id) {
		// The cast assumes the adapter's cells are CategoryPopularItemView instances, whose public
		// mCategory holds the tapped item.
		String href = ((CategoryPopularItemView) v).mCategory.getHref();
		String name = ((CategoryPopularItemView) v).mCategory.getName();
		Intent intent = new Intent();
		intent.putExtra("name", name);
		intent.putExtra("href", href);
		intent.setClass(mActivity, CategoryDetailActivity.class);
		mActivity.startActivity(intent);
	}

	/**
	 * Converts the elements in order, one Category per index, so adapter positions match array
	 * indices; an empty array gives an empty list.
	 */
	private ArrayList<Category> JsonArray2Category(JSONArray array) {
		ArrayList<Category> data = new ArrayList<Category>();
		for (int index = 0; index < array.length(); index++) {

			JSONObject cataObj = JSONUtil.getJsonObjByIndex(array, index);

			Category category = Category.readFromJson(cataObj);
			data.add(category);

		}
		return data;
	}

	private ImMsgDispatch mImMsgDispatch = new ImMsgDispatch() {

		@Override
		public Bundle handleImMsg(Message msg) {
			switch (msg.what) {
			case MsgDef.OBTAIN_CATEGORY: // activity list loaded
				JSONObject obj = (JSONObject) msg.obj;
				mJsonArrays = JSONUtil.getJsonArrays(obj, "activities");
				// When no array is returned, the cache and the grid keep their old content.
				if(mJsonArrays != null){
					UICore.getInstance().updateCacheByKeyTypes(AppCacheData.ACTIVITY, mJsonArrays);
					mCategoryPopularAdapter.setData(JsonArray2Category(mJsonArrays));
				}
				break;
			}
			return null;
		}
	};
	
	/**
	 * Unlike the advert banner, this sends no completion message; the scroll view's refresh ends
	 * when the advert reply arrives.
	 */
	public void invokeRefresh(){
		TApi.getInstance().getCategory(activityUrl);
	}

}
