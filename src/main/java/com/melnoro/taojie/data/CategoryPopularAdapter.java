/*
 * Lists Category objects in recycled CategoryPopularItemView rows, each sized from the current
 * screen width. setData swaps in a new list and refreshes. The constructor starts with an empty
 * list, so getCount returns 0 before any data arrives.
 */
package com.melnoro.taojie.data;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.melnoro.taojie.catogery.CategoryPopularItemView;
import com.melnoro.taojie.struts.Category;
import com.melnoro.taojie.utils.DensityUtil;

import java.util.ArrayList;

/**
 * Adapter for the popular category list.
 */
public class CategoryPopularAdapter extends BaseAdapter
{
    private ArrayList<Category> mDataSource;

    private Context mContext;

    public CategoryPopularAdapter(Context context)
    {
        this.mContext = context;
        mDataSource = new ArrayList<Category>();
    }

    public void setData(ArrayList<Category> dataSource)
    {
        this.mDataSource = dataSource;
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return mDataSource.size();
    }

    @Override
    public Object getItem(int position)
    {
        // Returns the position itself rather than the Category at it.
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
        CategoryPopularItemView itemView = null;
        if (convertView == null)
        {
            itemView = new CategoryPopularItemView(mContext);
        }
        else
        {
            itemView = (CategoryPopularItemView) convertView;
        }
        itemView.setData(mDataSource.get(position));
        // The height is recomputed on each bind from the current screen width, so rows follow any
        // change in that width.
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, getItemHeight());
        itemView.setLayoutParams(params);
        return itemView;
    }

    /**
     * calculate the item height from the screen width by a specified ratio.
     * 
     * @return the item height in pixels
     */
    private int getItemHeight()
    {
        int screenWidth = DensityUtil.getScreenWidth();
        int recommendForumMargin = DensityUtil.dip2px(7);
        int recommendForumMarginSmall = DensityUtil.dip2px(18);
        double ration = 0.69724f;
        // Subtracts two 7dp margins and one 18dp gap from the screen width, halves it, scales by
        // 0.69724, truncates, then adds 20dp. Example: if the dp values come to 21, 54 and 60
        // pixels on a 1080px screen, (1080 - 42 - 54) * 0.5 = 492, times 0.69724 gives about
        // 343.04, truncated to 343, plus 60 = 403 pixels.
        return (int) ((screenWidth - recommendForumMargin * 2 - recommendForumMarginSmall) * 0.5f * ration)
                + DensityUtil.dip2px(20);
    }
}
