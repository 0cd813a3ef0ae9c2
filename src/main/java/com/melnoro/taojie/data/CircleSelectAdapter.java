/*
 * Shows the "name" field of each object in a JSON array as a StoreCatSItemView row, reusing
 * recycled rows. setData replaces the array and refreshes the list; getItem and getItemId simply
 * return the position.
 */
package com.melnoro.taojie.data;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.melnoro.taojie.utils.JSONUtil;
import com.melnoro.taojie.views.StoreCatSItemView;

import org.json.JSONArray;

public class CircleSelectAdapter extends BaseAdapter
{
    private Context mContext;
    private JSONArray mJSONArray;

    public CircleSelectAdapter(Context context)
    {
        this.mContext = context;
    }

    @Override
    public int getCount()
    {
        // A null array, as before setData, gives an empty list.
        return mJSONArray == null ? 0 : mJSONArray.length();
    }

    @Override
    public Object getItem(int position)
    {
        return position;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        StoreCatSItemView itemView;
        if (convertView == null)
        {
            itemView = new StoreCatSItemView(mContext);
        }
        else
        {
            itemView = (StoreCatSItemView) convertView;
        }
        // The name is written on every bind, so a recycled row always shows the current item's
        // text.
        final String text = JSONUtil.getString(JSONUtil.getJsonObjByIndex(mJSONArray, position),
                "name");
        itemView.setName(text);
        return itemView;
    }

    public void setData(final JSONArray jsonArray)
    {
        this.mJSONArray = jsonArray;
        notifyDataSetChanged();
    }
}
