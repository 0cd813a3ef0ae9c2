/*
 * Shows circles from a JSON array, each row with a radio-style check, and remembers one selected
 * row through the checked button's id, which getView sets to the row position. Checking a row
 * looks up the previously checked button in the activity's views and unchecks it. It then stores
 * that row's "_id" and "name", which callers read back with getCircleId and getLocation. getView
 * restores each bound row's checked state from the remembered id, so selection survives scrolling.
 */
package com.melnoro.taojie.data;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.melnoro.taojie.utils.JSONUtil;
import com.melnoro.taojie.views.CircleListItemView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Circle list adapter that keeps a single selected circle.
 */
public class CircleListAdapter extends BaseAdapter
{
    private Activity activity;
    private JSONArray arrays;
    /**
     * -1 means nothing is checked yet; otherwise it holds the selected row's position, which is
     * also that row's button id.
     */
    private int radioBtnId = -1;
    /**
     * location and circleId hold the selected row's "name" and "_id"; both stay null until a row
     * is checked or a caller sets them.
     */
    private String location;
    private String circleId;

    public CircleListAdapter(Activity context)
    {
        this.activity = context;
    }

    public void setLocation(String location)
    {
        this.location = location;
    }

    public String getLocation()
    {
        return location;
    }

    public void setCircleId(String circleId)
    {
        this.circleId = circleId;
    }

    public String getCircleId()
    {
        return circleId;
    }

    public void setData(JSONArray arrays)
    {
        this.arrays = arrays;
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return arrays == null ? 0 : arrays.length();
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
    public View getView(int position, View convertview, ViewGroup parent)
    {
        CircleListItemView itemView = null;
        if (convertview == null)
        {
            itemView = new CircleListItemView(activity);
        }
        else
        {
            itemView = (CircleListItemView) convertview;
            // Unchecking while the old listener is still attached is harmless, because the
            // listener acts only when a button becomes checked.
            itemView.getCircleCheck().setChecked(false);
        }
        JSONObject data = JSONUtil.getJsonObjByIndex(arrays, position);

        final String id = JSONUtil.getString(data, "_id");
        // This local shadows the field; the listener passes it to setLocation when this row is
        // checked.
        final String location = JSONUtil.getString(data, "name");
        itemView.setData(data);
        // Using the position as the view id lets radioBtnId serve both as a findViewById key and
        // as the row index compared below.
        itemView.getCircleCheck().setId(position);
        itemView.getCircleCheck().setTag(id);

        itemView.getCircleCheck().setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton checkBtn,
                            boolean checkState) {
                        if (checkState) {
                            if (radioBtnId != -1) {
                                // The previous button may no longer be on screen, in which case
                                // findViewById can return null and nothing is unchecked here; the
                                // position check below keeps the row consistent when it is bound
                                // again.
                                RadioButton rbtn = (RadioButton) activity.findViewById(radioBtnId);
                                if (rbtn != null) {
                                    rbtn.setChecked(false);
                                }
                            }
                            radioBtnId = checkBtn.getId();
                            setCircleId(id);
                            setLocation(location);
                        }
                    }
                });
        // Recycled rows carry another position's state, so each bind sets the check explicitly
        // from radioBtnId.
        if (position == radioBtnId)
        {
            itemView.getCircleCheck().setChecked(true);
        }
        else
        {
            itemView.getCircleCheck().setChecked(false);
        }
        return itemView;
    }
}
