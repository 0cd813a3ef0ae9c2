/*
 * Supplies a grid with one image per URL string, each loaded through AQuery into a freshly
 * inflated item view with the preset background color as fallback. Callers pass the URL list
 * through setData, which refreshes the grid. setAdptData can fix the item height, but only when
 * both stored dimensions differ from WRAP_CONTENT, and it affects only items built after the call.
 */
package com.melnoro.taojie.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.androidquery.AQuery;
import com.melnoro.taojie.R;

import java.util.ArrayList;

/**
 * AreaGridViewAdapter is the gridview adapter which shows a list of images by URL.
 */
public class AreaGridViewAdapter extends BaseAdapter
{
    private ArrayList<String> imgeLists;
    private LayoutInflater mLayoutInflater;
    private AQuery mAq;
    /**
     * Both dimensions start as WRAP_CONTENT, which getView reads as "no size set", so items keep
     * their layout-defined size until setAdptData is called.
     */
    private int mAdptWidth = RelativeLayout.LayoutParams.WRAP_CONTENT;
    private int mAdptHeight = RelativeLayout.LayoutParams.WRAP_CONTENT;

    public AreaGridViewAdapter(Context context)
    {
        mLayoutInflater = LayoutInflater.from(context);
        mAq = new AQuery(context);
    }

    public void setData(ArrayList<String> arrlists)
    {
        imgeLists = arrlists;
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        // A null list, as before setData is first called, gives an empty grid.
        return imgeLists == null ? 0 : imgeLists.size();
    }

    public int getItemCount()
    {
        return imgeLists.size();
    }

    public void setItemCount(int itemCount)
    {

    }

    @Override
    public Object getItem(int position)
    {
        return null;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Inflates a new item on every call, so any sizing below is applied from scratch for each
        // position.
        View v = mLayoutInflater.inflate(R.layout.home_area_gridview_item, null);
        ImageView imgView = (ImageView) v.findViewById(R.id.areaGridViewItemImageView);
        if (mAdptHeight != RelativeLayout.LayoutParams.WRAP_CONTENT
                && mAdptWidth != RelativeLayout.LayoutParams.WRAP_CONTENT)
        {
            // Only mAdptHeight sets the size; the width given to setAdptData serves only in the
            // check above, and the image fills its parent horizontally.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
                    mAdptHeight);
            imgView.setLayoutParams(params);
        }
        // The two true flags enable AQuery's memory and file caching, 0 asks for no target width,
        // and preset_bg is the fallback.
        mAq.id(imgView).image(imgeLists.get(position), true, true, 0, R.color.preset_bg);
        return v;
    }

    public void setAdptData(int width, int height)
    {
        mAdptWidth = width;
        mAdptHeight = height;
    }
}
