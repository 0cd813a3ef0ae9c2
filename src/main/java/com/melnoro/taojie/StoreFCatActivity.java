/*
 * Picks a category on two levels in one ListView. The top level comes from the category link in
 * the app's home links and is shown through StoreFCatAdapter. Clicking a category swaps in
 * ChildAdapter over that category's "childs". The screen knows which level is showing only by
 * which adapter the list holds; onItemClick and onBackPressed both test that. A child click ends
 * the screen with the names and id as its result.
 */
package com.melnoro.taojie;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.melnoro.taojie.data.StoreFCatAdapter;
import com.melnoro.taojie.framework.BaseActivity;
import com.melnoro.taojie.framework.LinkDef;
import com.melnoro.taojie.framework.TApplication;
import com.melnoro.taojie.utils.JSONUtil;
import com.melnoro.taojie.views.StoreCatSItemView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 宝贝分类: a category row shows its "childs"; a child row returns RESULT_OK with "parentName",
 * "childName" and the child's "_id" as "cid".
 */
public class StoreFCatActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	private ListView mListView;
	private StoreFCatAdapter mStoreFCatAdapter;
	private ChildAdapter mChildAdapter;
	/**
	 * Top-level categories from the last reply; row positions index into it.
	 */
	private JSONArray mJsonArray;
	/**
	 * Children of the category opened last. ChildAdapter reads this field on every call.
	 */
	private JSONArray mChildArray;
	/**
	 * Name of the opened category, returned as "parentName" and shown as the title on the second
	 * level.
	 */
	private String mParentName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupViews();
	}

	private void setupViews() {
		setBodyContentView(R.layout.storefcat_activity, true);
		setTopTitle("宝贝分类");
		mListView = (ListView) findViewById(R.id.storefcat_listview);
		mStoreFCatAdapter = new StoreFCatAdapter(this);
		mChildAdapter = new ChildAdapter();
		mListView.setAdapter(mStoreFCatAdapter);
		mListView.setOnItemClickListener(this);
		JSONArray HomeFirstLinks = TApplication.getInstance().getmHomeFirstLinks();
		// Without home links nothing is requested and the list stays empty.
		if (HomeFirstLinks != null) {
			ajax(JSONUtil.getHrefByRel(HomeFirstLinks, LinkDef.CATOGERY));
		}
	}

	private void ajax(String url) {
		aq.ajax(url, JSONObject.class, -1L, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject object, AjaxStatus status) {
				// A failed request gives a null object and leaves the list unchanged.
				if (object != null) {
					mJsonArray = JSONUtil.getJsonArrays(object, "categories");
					mStoreFCatAdapter.setData(mJsonArray);
					super.callback(url, object, status);
				}
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The adapter the list holds is the level flag: the categories adapter means a top-level
		// row was clicked.
		if (mListView.getAdapter() == mStoreFCatAdapter) {
			JSONObject obj = JSONUtil.getJsonObjByIndex(mJsonArray, position);
			mParentName = JSONUtil.getString(obj, "name");
			mChildArray = JSONUtil.getJsonArrays(obj, "childs");
			setTopTitle(mParentName);
			// Setting the adapter again makes the list read ChildAdapter's count afresh from the
			// new mChildArray.
			mListView.setAdapter(mChildAdapter);
		} else {
			JSONObject child = JSONUtil.getJsonObjByIndex(mChildArray, position);
			Intent intent = new Intent();
			intent.putExtra("parentName", mParentName);
			intent.putExtra("childName", JSONUtil.getString(child, "name"));
			// A child with no "_id" returns cid 0, because getInt falls back to optInt's default.
			intent.putExtra("cid", JSONUtil.getInt(child, "_id"));
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		// Back from the second level shows the categories again.
		if (mListView.getAdapter() == mChildAdapter) {
			setTopTitle("宝贝分类");
			mListView.setAdapter(mStoreFCatAdapter);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Lists only the "name" of each child. It holds no data of its own, so switching categories
	 * needs only a new mChildArray and setAdapter.
	 */
	private class ChildAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mChildArray == null ? 0 : mChildArray.length();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Builds a new row view on every call; convertView is not reused.
			StoreCatSItemView view = new StoreCatSItemView(StoreFCatActivity.this);
			view.setName(JSONUtil.getString(JSONUtil.getJsonObjByIndex(mChildArray, position), "name"));
			return view;
		}
	}
}
