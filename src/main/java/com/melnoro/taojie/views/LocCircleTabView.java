/*
 * Reuses LocStoreTabView unchanged, adding only a public isFirstLoading flag that starts as true.
 */
package com.melnoro.taojie.views;

import android.content.Context;
import android.util.AttributeSet;

public class LocCircleTabView extends LocStoreTabView {

	public boolean isFirstLoading = true;

	public LocCircleTabView(Context context) {
		super(context);
		
	}

	public LocCircleTabView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}

}
