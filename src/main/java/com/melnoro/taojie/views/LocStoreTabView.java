/*
 * Shows a pull-to-refresh, load-more list of stores near a coordinate, loaded as JSON from a
 * server. ajax posts the coordinate and a flag key, then keeps the response's "datas" array as the
 * data source and its "links" array. onRefresh repeats that request with the saved arguments.
 * onLoadMore follows the "next" link and appends the returned items to the same array. TabAdapter
 * shows each store in a LocStoreTabItemView whose layout depends on how many images the store has,
 * and ajax must run before any load-more because load-more relies on the array and links it
 * stores.
 */
package com.melnoro.taojie.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.melnoro.taojie.R;
import com.melnoro.taojie.framework.BaseView;
import com.melnoro.taojie.framework.UICore;
import com.melnoro.taojie.utils.DensityUtil;
import com.melnoro.taojie.utils.JSONUtil;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocStoreTabView extends BaseView implements XListView.IXListViewListener
{
	/**
	 * Saved together with mLat, mLon and mKey by ajax so onRefresh can repeat the last request
	 * exactly.
	 */
	private String mAjaxUrl;
	
	private double mLat, mLon;
	private String mKey;
	
	/**
	 * The "links" array from the latest response, replaced by both requests; onLoadMore takes the
	 * href whose rel is "next" from it.
	 */
	private JSONArray mLinks;
	
	/**
	 * Items shown so far; ajaxNext appends into this same array, so it has to come from a
	 * successful ajax call first.
	 */
	private JSONArray mDataSource;
	
	private XListView mXListView;
	
	private TabAdapter mAdapter;
	
	/**
	 * Set true after a 2xx reply to ajax and false after any other status; ajaxNext leaves it
	 * unchanged.
	 */
	public boolean isAjaxFinish = false;
	
	public LocStoreTabView( Context context )
	{
		super(context);
		setupViews();
	}

	public LocStoreTabView( Context context, AttributeSet attrs )
	{
		super(context, attrs);
		setupViews();
	}

	/**
	 * Load-more is turned on here and this view is registered as the listener, so the list's pull
	 * gestures call onRefresh and onLoadMore.
	 */
	private void setupViews()
	{
		setContentView(R.layout.loc_store_tab_view);
		mXListView = ( XListView ) findViewById(R.id.store_tab_list_view);
		mXListView.setPullLoadEnable(true);
		mXListView.setXListViewListener(this);
		mAdapter = new TabAdapter(mActivity);
		mXListView.setAdapter(mAdapter);
	}

	@Override
	public void onRefresh()
	{
		ajax(mAjaxUrl, mLat, mLon ,mKey);
	}

	@Override
	public void onLoadMore()
	{
		String url = JSONUtil.getHrefByRel(mLinks, "next");
		ajaxNext(url);
	}
	
	public void ajax( String url, double lat, double lon ,String key )
	{
		mLat = lat;
		mLon = lon;
		mKey = key;
		mAjaxUrl = url;
		
		// The body is JSON such as {"lat":31.2,"lon":121.5,"type":"baidu","near":true}, where
		// "near" stands for whatever key the caller passed.
		JSONObject object = new JSONObject();
		Map<String, Object> params = new HashMap<String, Object>();
		try
		{
			object.put("lat", lat);
			object.put("lon", lon);
			object.put("type", "baidu");
			object.put(key, true);
			Log.d("coordinate ：", lat + "," + lon);
			
			StringEntity entity = new StringEntity(object.toString(),"utf-8");
			// AQuery sends an entity stored under "%entity" as the raw request body; if building
			// it throws, the error is only printed and params stays empty.
			params.put("%entity", entity);
		} catch (JSONException e)
		{
			e.printStackTrace();
		} catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		mAq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>()
		{

			@Override
			public void callback(String url, JSONObject object, AjaxStatus status)
			{
				Log.e("tab code", "" + status.getCode());
				
				// A 2xx status replaces the list with the new "datas"; any other status keeps the
				// old list.
				if (status.getCode() >= 200 && status.getCode() < 300)
				{
					JSONArray storeArray = JSONUtil.getJsonArrays(object, "datas");
					
					// The same array object goes to the adapter, so items appended by ajaxNext
					// show up through it.
					mDataSource = storeArray;
					
					mLinks = JSONUtil.getJsonArrays(object, "links");
					
					mAdapter.setData(storeArray);
					
					isAjaxFinish = true;
				} else
				{
					isAjaxFinish = false;
				}
				// Called on both branches so the refresh header always closes.
				mXListView.stopRefresh();
				super.callback(url, object, status);
			}

		}.header("X-Screen", DensityUtil.getX_Screen()).cookie("token", UICore.getInstance().getToken()));
	}

	/**
	 * Takes the next-page url, sends no request body and adds the results to the current list
	 * instead of replacing it.
	 */
	public void ajaxNext( String url )
	{
		mAq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>()
		{

			@Override
			public void callback(String url, JSONObject object, AjaxStatus status)
			{
				if (status.getCode() >= 200 && status.getCode() < 300)
				{
					JSONArray arrys = JSONUtil.getJsonArrays(object, "datas");
					
					mLinks = JSONUtil.getJsonArrays(object, "links");
					
					// Each new item is put into mDataSource in place, then the adapter is notified
					// with the grown array.
					for (int i = 0; i < arrys.length(); i++)
					{
						JSONObject obj = JSONUtil.getJsonObjByIndex(arrys, i);
						mDataSource.put(obj);
					}
					
					mAdapter.setData(mDataSource);
					
					mXListView.stopLoadMore(arrys);
				} else
				{
					// On failure a toast is shown and the list stays as it was.
					UICore.getInstance().makeToast(mContext, "无法获取数据");
					mXListView.stopLoadMore();
				}
				super.callback(url, object, status);
			}

		}.cookie("token", UICore.getInstance().getToken()).header("X-Screen", DensityUtil.getX_Screen()));
	}
	
	public XListView getXListView()
	{
		return mXListView;
	}

	/**
	 * Adapter over a JSONArray; getCount is 0 while no data has been set.
	 */
	class TabAdapter extends BaseAdapter
	{
		/**
		 * Must cover every type constant below (0 to 4), because ListView requires getItemViewType
		 * to return a value under getViewTypeCount.
		 */
		private final static int TYPE_COUNT = 5;

		private final static int SINGLE_TYPE = 0;
		private final static int DOUBLE_TYPE = 1;
		private final static int TRIPLE_TYPE = 2;
		private final static int QUADRA_TYPE = 3;
		private final static int NONE_TYPE = 4;

		private JSONArray mJsonArray;

		private Context context;

		public TabAdapter( Context context )
		{
			this.context = context;
		}

		@Override
		public int getCount()
		{
			return mJsonArray == null ? 0 : mJsonArray.length();
		}

		public void setData( JSONArray array )
		{
			mJsonArray = array;
			this.notifyDataSetChanged();
		}

		@Override
		public Object getItem( int position )
		{
			return JSONUtil.getJsonObjByIndex(mJsonArray, position);
		}

		@Override
		public long getItemId( int position )
		{
			return position;
		}

		@Override
		public int getViewTypeCount()
		{
			return TYPE_COUNT;
		}

		@Override
		public int getItemViewType( int position )
		{
			// Example: a store with 5 entries in "images" gives QUADRA_TYPE (3), one with 2 gives
			// DOUBLE_TYPE (1).
			JSONObject itemObj = JSONUtil.getJsonObjByIndex(mJsonArray, position);
			JSONArray imgArray = JSONUtil.getJsonArrays(itemObj, "images");
			int imgLength = imgArray.length();
			// One to three images each get their own type, four or more show the first four, and
			// zero images map to NONE_TYPE.
			int type = NONE_TYPE;
			if (imgLength == 1)
			{
				type = SINGLE_TYPE;
			} else if (imgLength == 2)
			{
				type = DOUBLE_TYPE;
			} else if (imgLength == 3)
			{
				type = TRIPLE_TYPE;
			} else if (imgLength >= 4)
			{
				type = QUADRA_TYPE;
			} else if (imgLength == 0)
			{
				type = NONE_TYPE;
			}
			return type;
		}

		@Override
		public View getView( final int position, View convertView, ViewGroup parent )
		{
			LocStoreTabItemView itemView;
			// ListView passes back only a view of the same type, but fitCount still runs on every
			// bind to set the image layout.
			if (convertView == null)
			{
				itemView = new LocStoreTabItemView(this.context);

			} else
			{
				itemView = ( LocStoreTabItemView ) convertView;
			}

			int type = this.getItemViewType(position);
			
			fitItemType(type, itemView);
			
			itemView.setData(JSONUtil.getJsonObjByIndex(mJsonArray, position));
			// Gives the item view this adapter and its row position.
			itemView.setAdapter(this,position);
			return itemView;
		}

		private void fitItemType( int type, LocStoreTabItemView itemView )
		{
			itemView.fitCount(type);
		}
		
		public JSONArray getJSONArray()
		{
			return mJsonArray;
		}
	}
}
