/*
 * Feeds a list from a JSON array of entries, drawing each one as a StoreDynamicItemView. The row's
 * image frame gets 1, 2 or 3 slots, chosen from the length of the entry's "images" array. getView
 * reuses or creates the row view, fills it, sizes the frame through fitItemType, then sends one of
 * two frame commands depending on isScrolling. Tapping a row opens DetailActivity with the row
 * index and the whole array as a string. setData swaps the array, clears isScrolling and
 * refreshes.
 */
package com.melnoro.taojie.data;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.melnoro.taojie.DetailActivity;
import com.melnoro.taojie.utils.JSONUtil;
import com.melnoro.taojie.views.DynamicFrameView;
import com.melnoro.taojie.views.StoreDynamicItemView;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoreDynamicAdapter extends BaseAdapter {
    private JSONArray mJsonArray;
    private Context mContext;
    private View mConvertView;
    private final static int SINGLE_TYPE = 0;
    private final static int DOUBLE_TYPE = 1;
    private final static int TRIPLE_TYPE = 2;
    private final static int TYPE_COUNT = 3;
    /**
     * Set from outside the adapter; while true, getView sends CMD_READY and clears the view tag
     * instead of sending CMD_AJAX_IMAGE.
     */
    public boolean isScrolling = false;
    /**
     * Tag put on rows drawn while not scrolling, so a row's tag shows whether it got the
     * image-loading command.
     */
    private String tag = "loaded";

    public StoreDynamicAdapter (Context context) {
        mContext = context;
    }

    @Override
    public int getCount() {
        return  null == mJsonArray ?0:mJsonArray.length();
    }

    @Override
    public Object getItem(int position) {
        return mConvertView;
    }

    @Override
    public int getItemViewType(int position) {
        // Zero images falls into default and stays SINGLE_TYPE; for example 5 images fails cases 1
        // and 2, passes imgLength >= 3 and gives TRIPLE_TYPE.
        int type = SINGLE_TYPE;
        JSONArray imgArray = JSONUtil.getJsonArrays(JSONUtil.getJsonObjByIndex(mJsonArray, position), "images");
        final int imgLength = imgArray.length();
        switch (imgLength) {
        case 1:
            type = SINGLE_TYPE;
            break;
        case 2:
            type = DOUBLE_TYPE;
            break;
        default:
            if(imgLength >= 3)
                type = TRIPLE_TYPE;
            break;
        }
        return type;
    }

    @Override
    public int getViewTypeCount() {
        // Must cover the type values 0 to 2, because the list recycles convertView only within a
        // type.
        return TYPE_COUNT;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final int type =  getItemViewType(position);
        StoreDynamicItemView view;
        if (null == convertView) {
            view = new StoreDynamicItemView(mContext);
        } else {
            // The cast holds because every view this adapter returns is a StoreDynamicItemView.
            view = (StoreDynamicItemView) convertView;
        }
        JSONObject dynamicObj = JSONUtil.getJsonObjByIndex(mJsonArray, position);
        view.setData(dynamicObj, position);
        //fit image num by type
        fitItemType(type, view);
        if(isScrolling){
            view.setTag(null);
            view.getDynamicFrame().handleCommand(DynamicFrameView.CMD_READY);
        }else{
            view.setTag(tag);
            view.getDynamicFrame().handleCommand(DynamicFrameView.CMD_AJAX_IMAGE);
        }
        // The click reads mIndex from the view when the tap happens, rather than the position
        // captured in this call.
        final StoreDynamicItemView mview = view;
        // The listener is set again on every bind, so a recycled view never keeps a listener from
        // an earlier row.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoDetail(mview.mIndex);
            }
        });
        return view;
    }

    public void setData(JSONArray jsonArray) {
        // Cleared so that rows drawn for the new data send the image-loading command.
        isScrolling = false;
        mJsonArray = jsonArray;
        notifyDataSetChanged();
    }

    private void gotoDetail(int i) {
        Intent mIntent = new Intent();
        mIntent.setClass(mContext, DetailActivity.class);
        Bundle mBundle = new Bundle();
        mBundle.putInt("index", i);
        // The whole array goes along with the index, so the detail screen gets every entry and not
        // just the tapped one.
        mBundle.putString("jsonarry", mJsonArray.toString());
        mIntent.putExtras(mBundle);
        mContext.startActivity(mIntent);
    }

    private void fitItemType (int type, StoreDynamicItemView view) {
        switch (type) {
        case SINGLE_TYPE:
            view.getDynamicFrame().adptByCount(1);
            break;
        case DOUBLE_TYPE:
            view.getDynamicFrame().adptByCount(2);
            break;
        case TRIPLE_TYPE:
            view.getDynamicFrame().adptByCount(3);
            break;
        // Not reached, since getItemViewType only returns 0, 1 or 2.
        default:
            break;
        }
    }
}
