/*
 * Inflates the unsupport_city_view layout into itself from both constructors, and adds no state or
 * behaviour beyond that.
 */
package com.melnoro.taojie.views;

import android.content.Context;
import android.util.AttributeSet;

import com.melnoro.taojie.R;
import com.melnoro.taojie.framework.BaseView;

public class UnSupportCityView extends BaseView {

	public UnSupportCityView(Context context) {
		super(context);
		setupViews();
	}

	public UnSupportCityView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupViews();
	}	
	
	private void setupViews(){
		setContentView(R.layout.unsupport_city_view);
	}
}
