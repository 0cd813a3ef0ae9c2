/*
 * Shows cities from a JSON array as CityListItemView rows. Each row's background is chosen by
 * position: the first row gets a top background, the last a bottom background, and the rest a
 * middle one.
 */
package com.melnoro.taojie.data;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.melnoro.taojie.R;
import com.melnoro.taojie.utils.JSONUtil;
import com.melnoro.taojie.views.CityListItemView;

import org.json.JSONArray;
import org.json.JSONObject;

public class CitiesListAdapter extends BaseAdapter {
    private Context mContext;
    private JSONArray mJSONArray;

    public CitiesListAdapter(Context context) {
        this.mContext = context;
    }

    public void setData(JSONArray jsonArray) {
        this.mJSONArray = jsonArray;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mJSONArray == null ? 0 : mJSONArray.length();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row view is built on every call, so data and background are always set from
        // scratch.
        CityListItemView city_Item = new CityListItemView(mContext);

        JSONObject itemData = JSONUtil.getJsonObjByIndex(mJSONArray, position);

        city_Item.setData(itemData);

        // Position 0 is checked first, so a one-item list gets only the top background; with two
        // items, row 0 is top and row 1 is bottom.
        if (position == 0) {
            city_Item.setBackgroundResource(R.drawable.top_item_bg);
        } else if (position == (mJSONArray.length() - 1)) {
            city_Item.setBackgroundResource(R.drawable.bottom_item_bg);
        } else {
            city_Item.setBackgroundResource(R.drawable.city_list_item_bg);
        }

        return city_Item;
    }
}
