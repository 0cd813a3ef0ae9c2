/*
 * Shows the "name" string of each object in a JSON array as a StoreCatFItemView. The count stays
 * zero until setData supplies an array, and each call to setData refreshes the list.
 */
package com.melnoro.taojie.data;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.melnoro.taojie.utils.JSONUtil;
import com.melnoro.taojie.views.StoreCatFItemView;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoreFCatAdapter extends BaseAdapter {
    private JSONArray mJsonArray;
    private Context mContext;

    public StoreFCatAdapter(Context context) {
        mContext = context;
    }

    @Override
    public int getCount() {
        return  null == mJsonArray ?0:mJsonArray.length();
    }

    @Override
    public Object getItem(int position) {
        // Returns null for every position, so items can't be fetched through the adapter.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        JSONObject obj = JSONUtil.getJsonObjByIndex(mJsonArray, position);
        String title = JSONUtil.getString(obj, "name");
        // A new view is built on every call and convertView is ignored, so rows are never
        // recycled.
        StoreCatFItemView view = new StoreCatFItemView(mContext);
        view.setName(title);
        return view;
    }

    public void setData(JSONArray data) {
        mJsonArray = data;
        notifyDataSetChanged();
    }
}
