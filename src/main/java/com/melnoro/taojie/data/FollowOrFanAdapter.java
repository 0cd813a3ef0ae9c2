/*
 * Shows one FollowOrFanItemView per user object in a JSON array, reusing recycled rows; setData
 * swaps the array and refreshes. getItem returns null and getItemId returns 0 for every position,
 * so a row can be identified only by its position.
 */
package com.melnoro.taojie.data;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.melnoro.taojie.utils.JSONUtil;
import com.melnoro.taojie.views.FollowOrFanItemView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * FollowOrFanAdapter is the listview adapter which can show
 * followed users or fans.
 * 
 */
public class FollowOrFanAdapter extends BaseAdapter
{
    private Context mContext;
    private JSONArray mJsonArray;

    public FollowOrFanAdapter(Context context)
    {
        this.mContext = context;
    }

    public void setData(JSONArray jsonArray)
    {
        mJsonArray = jsonArray;
        notifyDataSetChanged();

    }

    @Override
    public int getCount() {
        // A null array, as before setData, gives an empty list.
        return mJsonArray == null ? 0 : mJsonArray.length();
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
    public View getView(int position, View convertView, ViewGroup parent)
    {
        FollowOrFanItemView followOrFanItemView = null;
        if (convertView == null)
        {
            followOrFanItemView = new FollowOrFanItemView(mContext);
        }
        else
        {
            followOrFanItemView = (FollowOrFanItemView)convertView;
        }
        // Binding on every call overwrites whatever a recycled row showed before.
        JSONObject data = JSONUtil.getJsonObjByIndex(mJsonArray, position);
        followOrFanItemView.setData(data);
        return followOrFanItemView;
    }
}
