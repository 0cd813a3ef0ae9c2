/*
 * A LinearLayout subclass that only forwards the two standard constructors and adds no state or
 * behaviour.
 */
package com.melnoro.taojie.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class WaterfallContainer extends LinearLayout {

	public WaterfallContainer(Context context) {
		super(context);
	}

	public WaterfallContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
