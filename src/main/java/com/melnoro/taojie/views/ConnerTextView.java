/*
 * Wraps one TextView from the conner_text_view layout; setText writes a string into it and asks
 * for a redraw.
 */
package com.melnoro.taojie.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.melnoro.taojie.R;
import com.melnoro.taojie.framework.BaseView;

public class ConnerTextView extends BaseView {

	private TextView mTextView;
	
	public ConnerTextView(Context context) {
		super(context);
		setupViews();
	}

	public ConnerTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupViews();
	}

	/**
	 * Both constructors call this, so mTextView is set before any setter can use it.
	 */
	private void setupViews() {
		setContentView(R.layout.conner_text_view);
		mTextView = (TextView) findViewById(R.id.conner_text_view);
	}

	public void setDrawableLeftText(String text,int icon) {
        invalidate();      		
	}

	public void setText(String  s) {
		mTextView.setText(s);
		invalidate();		
	}
	
}
