/*
 * Adds nothing to BaseView: both constructors only forward to the matching superclass constructor,
 * with no layout or state.
 */
package com.melnoro.taojie.views;

import android.content.Context;
import android.util.AttributeSet;

import com.melnoro.taojie.framework.BaseView;

/**
 * MainView 主体部分容器
 * 
 */
public class BodyContainer extends BaseView {

	public BodyContainer(Context context) {
		super(context);
	}

	public BodyContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
