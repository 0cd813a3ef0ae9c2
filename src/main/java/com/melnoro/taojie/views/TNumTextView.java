/*
 * Builds in code a stacked label: a number text above a name text, centered horizontally in a
 * vertical LinearLayout that fills this FrameLayout. setNum and setName only change the two texts,
 * and each text gets its style from a resource.
 */
package com.melnoro.taojie.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnoro.taojie.R;

public class TNumTextView extends FrameLayout {
	private Context mContext;
	private LinearLayout mVerticalContainer;
	private TextView mNumTextView, mNameTextView;

	public TNumTextView(Context context) {
		super(context);
		setupViews();
	}

	public TNumTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupViews();
	}

	private void setupViews() {
		mContext = getContext();
		mVerticalContainer = new LinearLayout(mContext);
		mNameTextView = new TextView(mContext);
		mNumTextView = new TextView(mContext);
		
		mVerticalContainer.setLayoutParams(new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mVerticalContainer.setOrientation(LinearLayout.VERTICAL);
		mVerticalContainer.setGravity(Gravity.CENTER_HORIZONTAL);
		
		android.widget.LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT,1);
		
		mNameTextView.setLayoutParams(lparams);
		mNumTextView.setLayoutParams(lparams);
		
		mNameTextView.setGravity(Gravity.CENTER_VERTICAL);
		mNumTextView.setGravity(Gravity.CENTER_VERTICAL);

		mNameTextView.setTextAppearance(mContext, R.style.tname_style);
		mNumTextView.setTextAppearance(mContext, R.style.tnum_style);
		
		// The number is added first, so it sits above the name.
		mVerticalContainer.addView(mNumTextView);
		mVerticalContainer.addView(mNameTextView);
		
		addView(mVerticalContainer);
		
	}

	public void setNum(String num) {
		mNumTextView.setText(num);
	}

	public void setName(String name) {
		mNameTextView.setText(name);
	}
}
