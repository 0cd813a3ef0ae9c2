/*
 * Feeds the home list one sequence of rows: first the cached publish entries returned by UICore's
 * queryPublisCaches, then the items of the JSON array, each shown in a HomeItemView. Row type
 * comes from position: cache rows get CACHE_TYPE, other rows a type from their image count. Once
 * isFirst is false, getView tags each row and sends non-cache rows one of two command codes,
 * depending on whether the list is scrolling. setScrolling has no effect while lockScrolling(true)
 * is in effect. The cache list is queried again in each method, so counts and offsets follow its
 * current size.
 */
package com.melnoro.taojie.data;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.melnoro.taojie.database.PublishCacheData;
import com.melnoro.taojie.framework.UICore;
import com.melnoro.taojie.home.HomeItemView;
import com.melnoro.taojie.utils.JSONUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * HomePageAdapter is the listview adapter which can show
 * 
 * the home product information and relative information .
 * 
 */
public class HomePageAdapter extends BaseAdapter {
	/**
	 * Types run from 0 to 3 and TYPE_COUNT is 4; getViewTypeCount must stay above the largest type
	 * value for row recycling to work.
	 */
	public static final int CACHE_TYPE = 3;
	private static final int SINGLE_TYPE = 0;
	private static final int DOUBLE_TYPE = 1;
	private static final int THIRD_TYPE = 2;
	
	private static final int TYPE_COUNT = 4;
	private JSONArray mJsonArrays;
	private Context mContext;
	private boolean isFirst;
	private boolean isRefresh;
	
	/**
	 * While true, setScrolling leaves isScrolling unchanged; setData still resets it to false.
	 */
	private boolean lock;
	//是否处在滑动状态
	private boolean isScrolling;	

	public void setScrolling(boolean isScrolling){
		if(!lock){
			this.isScrolling = isScrolling;
		}
	}
	
	
	public boolean isScrolling(){
		return isScrolling;
	}
	
	public void lockScrolling(boolean lock){
		this.lock = lock;
	}
	
	public HomePageAdapter(Context context) {
		this.mContext = context;
	}
	
	public HomePageAdapter(Context context, JSONArray arrays) {
		this.mContext = context;
		this.mJsonArrays = arrays;
	}
	
	@Override
	public int getViewTypeCount() {
		return TYPE_COUNT;
	}

	@Override
	public int getItemViewType(int position) {
		int cacheSize = UICore.getInstance().queryPublisCaches().size();
		int type = 0;
		if(!isCachePosition(position)){
			// Subtracting the cache size maps list positions to array indices: with 2 cached
			// entries, position 2 reads array index 0.
			final JSONObject rawObj = JSONUtil.getJsonObjByIndex(mJsonArrays, position - cacheSize);
			final JSONArray contentArrays = JSONUtil.getJsonArrays(rawObj, "images");
			int count = contentArrays.length();
			// One image, or zero, gives SINGLE_TYPE; two give DOUBLE_TYPE; three or more give
			// THIRD_TYPE.
			if(count == 1){
				type = SINGLE_TYPE;
			} else if (count == 2) {
				type = DOUBLE_TYPE;
			} else if (count>=3) {
				type = THIRD_TYPE;
			} else {
				type = SINGLE_TYPE;
			}
		} else {
			type = CACHE_TYPE;
		}
		return type;
	}
	
	private void fitItemType(int type, HomeItemView itemView){
		if(type == CACHE_TYPE){
			itemView.showCacheView();
			itemView.getShopView().setVisibility(View.GONE);
		} else {
			itemView.hideCacheView();
			itemView.getShopView().setVisibility(View.VISIBLE);
		}
	}
	
	public void hideCacheView(HomeItemView itemView){
		itemView.hideCacheView();
	}
	
	private boolean isCachePosition(int position){
		int cacheSize = UICore.getInstance().queryPublisCaches().size();
		// Cache rows come first, so any position below the cache size is a cache row.
		return cacheSize > 0 && position < cacheSize;
	}

	public int getItemCount() {
		int cacheSize = UICore.getInstance().queryPublisCaches().size();
		// Cached entries plus array items: 2 cached and 10 fetched make 12 rows.
		return cacheSize + (mJsonArrays == null ? 0 : mJsonArrays.length());
	}
	
	@Override
	public int getCount() {
		return getItemCount();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public void setData(JSONArray arrays, boolean isFirst, boolean isRefresh) {
		// New data clears the scrolling flag even while it is locked.
		isScrolling = false;
		this.mJsonArrays = arrays;
		this.isFirst = isFirst;
		this.isRefresh = isRefresh;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		HomeItemView itemView = null;
		if (convertView == null) {
			itemView = new HomeItemView(mContext);
		} else {
			itemView = (HomeItemView)convertView;
		}
		final int type = getItemViewType(position);
		int cacheSize = UICore.getInstance().queryPublisCaches().size();
		// Applied before binding so a recycled view that switches between cache and normal rows
		// shows the right sub-views.
		fitItemType(type, itemView);
		itemView.setType(type);
		if(!isCachePosition(position)){
			if (mJsonArrays != null) {
				itemView.setData(JSONUtil.getJsonObjByIndex(mJsonArrays, position - cacheSize), isFirst, isRefresh);
			}
		} else {
			// Cache rows come first, so the list position indexes the cache list directly.
			itemView.setCacheData((PublishCacheData) UICore.getInstance().queryPublisCaches().get(position));
		}
		/**
		 * 已经刷新过一次
		 */
		if(!isFirst){
			// Rows bound while scrolling get a null tag, and rows bound after it stops get "tag";
			// cache rows get only the tag, never a command.
			if(isScrolling){
				//将tag置空
				itemView.setTag(null);
				// Sends the code for the scrolling state to HomeItemView.
				if(type != CACHE_TYPE){
					// command code handled by HomeItemView while scrolling
					itemView.handCommand(8211);
				}
			} else {
				// Sends the code for the stopped state after marking the row with "tag".
				itemView.setTag("tag");
				if(type != CACHE_TYPE){
					// command code handled by HomeItemView when scrolling stops
					itemView.handCommand(8210);
				}
			}
		}
		return itemView;
	}

}
