/*
 * BaseView whose two constructors both inflate R.layout.nav_share_popup_window as its only child;
 * it adds no logic of its own.
 */
package com.melnoro.taojie.share;

import android.content.Context;
import android.util.AttributeSet;

import com.melnoro.taojie.R;
import com.melnoro.taojie.framework.BaseView;

/**
 * Content of the full-screen share popup: a background layer (share_popup_bg_view, whose click the
 * host wires) with the SharePopupMenuView (share_popup_menu_view) at the bottom.
 */
public class SharePopupWindowView extends BaseView {

	public SharePopupWindowView(Context context) {
		super(context);
		setupViews();
	}

	public SharePopupWindowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupViews();
	}

	private void setupViews() {
		setContentView(R.layout.nav_share_popup_window);
	}
}
