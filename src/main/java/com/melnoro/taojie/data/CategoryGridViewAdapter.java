/*
 * Shows category names from a JSON array as centered single-line text cells, styled as marked or
 * plain. After a tap animation finishes, it opens CategoryDetailActivity with the category's name
 * and link href. setData supplies both the array and a style index that picks one of four marked
 * looks. The ScaleAnimation passed to the constructor is one instance shared by all cells; each
 * click installs its own end listener on it before starting it.
 */
package com.melnoro.taojie.data;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melnoro.taojie.CategoryDetailActivity;
import com.melnoro.taojie.R;
import com.melnoro.taojie.utils.JSONUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategoryGridViewAdapter extends BaseAdapter {
	/**
	 * MARK_STYLES and MARK_RES are parallel arrays: one style index picks both the text appearance
	 * and its matching background, so they must keep the same length and order.
	 */
	public static final int[] MARK_STYLES = { R.style.catogery_text_marked_style1,
		R.style.catogery_text_marked_style2,
		R.style.catogery_text_marked_style3,
		R.style.catogery_text_marked_style4 };
	public static final int[] MARK_RES = {
		R.drawable.mark1,
		R.drawable.mark2,
		R.drawable.mark3,
		R.drawable.mark4 };
	
	private Context mContext;
	private JSONArray mJsonArray;
	private ScaleAnimation mScaleAnimation;
	/**
	 * Index into MARK_STYLES and MARK_RES; getView reads it only for marked items, so it must be 0
	 * to 3 whenever any item has marked above zero.
	 */
	private int mStyle;
	
	public CategoryGridViewAdapter(Context ctx, ScaleAnimation scaleAni) {
		this.mContext = ctx;
		this.mScaleAnimation = scaleAni;
	}
	
	public void setData(JSONArray array, int style) {
		this.mJsonArray = array;
		mStyle = style;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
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
	public View getView(int position, View convertView, ViewGroup parent) {
		
		final TextView textView;
		// A recycled TextView is reused as is; text, gravity, appearance, background and click
		// listener are all set again below, so it carries nothing over from its earlier item.
		if (convertView == null) {
			textView = new TextView(mContext);
		} else {
			textView = (TextView)convertView;
		}
		JSONObject catogeryObj = JSONUtil.getJsonObjByIndex(mJsonArray, position);
		final String name = JSONUtil.getString(catogeryObj, "name");
		int marked = JSONUtil.getInt(catogeryObj, "marked");
		// The href sits inside the nested "link" object, not on the category object itself.
		final String href = JSONUtil.getString(JSONUtil.getJsonObject(catogeryObj, "link"), "href");
		textView.setText(name);
		textView.setGravity(Gravity.CENTER);
		textView.setSingleLine();
		// Any positive "marked" value counts as marked; zero or a negative value gets the common
		// style.
		if (marked > 0) {
			textView.setTextAppearance(mContext, MARK_STYLES[mStyle]);
			textView.setBackgroundResource(MARK_RES[mStyle]);
		} else {
			textView.setTextAppearance(mContext, R.style.catogery_common_text_style);
			// Resource 0 clears a marked background that a recycled view may still carry.
			textView.setBackgroundResource(0);
		}
		
		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is replaced on every click because all cells share this animation
				// object; the final name and href captured here decide which category the intent
				// carries.
				mScaleAnimation.setAnimationListener(new Animation.AnimationListener(){
                    @Override
                    public void onAnimationStart(Animation animation) {}

                    @Override
                    public void onAnimationRepeat(Animation animation) {}

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        Intent i = new Intent();
                        i.setClass(mContext, CategoryDetailActivity.class);
                        i.putExtra("name", name);
                        i.putExtra("href", href);
                        mContext.startActivity(i);
                    }
                });
                // The activity starts only in onAnimationEnd, so the detail screen opens after the
                // scale animation completes.
                v.startAnimation(mScaleAnimation);
				
			}
		});
		return textView;
	}

}
