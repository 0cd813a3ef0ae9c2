/*
 * Shows each object of a JSON array as a WFBannerItemView, reusing recycled views when the list
 * offers them. setData replaces the array and refreshes. Rows are filled through the view's own
 * setData with the object and its position.
 */
package com.melnoro.taojie.data;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.melnoro.taojie.utils.JSONUtil;
import com.melnoro.taojie.views.WFBannerItemView;

import org.json.JSONArray;
import org.json.JSONObject;

public class WFBannerAdapter extends BaseAdapter {
    private JSONArray mJsonArray;
    private Context mContext;

    public WFBannerAdapter (Context context) {
        mContext = context;
    }

    public void setData(JSONArray arrays){
        this.mJsonArray = arrays;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Zero until setData has supplied a non-null array.
        return  null == mJsonArray ?0:mJsonArray.length();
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
        WFBannerItemView view;
        if (null == convertView) {
            view = new WFBannerItemView(mContext);
        } else {
            // The cast holds because every view this adapter returns is a WFBannerItemView.
            view = (WFBannerItemView)convertView;
        }
        JSONObject obj = JSONUtil.getJsonObjByIndex(mJsonArray, position);
        view.setData(obj, position);
        return view;
    }
}
