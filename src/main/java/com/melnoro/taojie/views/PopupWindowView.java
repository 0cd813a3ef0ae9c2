/*
 * Content of a popup whose background view closes the popup when tapped. It dismisses the main
 * window and then the background window if one was set. The windows must be passed in through
 * setPopupWindow before the background can be tapped.
 */
package com.melnoro.taojie.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.PopupWindow;

import com.melnoro.taojie.R;
import com.melnoro.taojie.framework.BaseView;

public class PopupWindowView extends BaseView
{
	/** main popup window**/
	private PopupWindow mPopupWindow;
	
	/** bg popup window**/
	private PopupWindow mBgPopupWindow;
	
	private View mBgView;
	
	public PopupWindowView( Context context )
	{
		super(context);
		setupViews();
	}
	
	public PopupWindowView( Context context, AttributeSet attrs )
	{
		super(context, attrs);
		setupViews();
	}
	
	private void setupViews()
	{
		setContentView(R.layout.popup_window_view);
		mBgView = findViewById(R.id.authenticate_popup_bg_view);
		
		mBgView.setOnClickListener(this);
	}
	
	@Override
	public void onClick( View v )
	{
		// Only taps on the background view dismiss the windows; every click is still passed on to
		// BaseView.
		if(v == mBgView){
			mPopupWindow.dismiss();
			if (mBgPopupWindow != null)
				mBgPopupWindow.dismiss();
		}
		super.onClick(v);	
	}
	
	public void setPopupWindow( PopupWindow popupWindow )
	{
		mPopupWindow = popupWindow;
	}
	
	/**
	 * As in PopupMenuView, the background window comes first and the main window second.
	 */
	public void setPopupWindow( PopupWindow bgPopupWindow, PopupWindow mainPopupWindow )
	{
		mBgPopupWindow = bgPopupWindow;
		mPopupWindow = mainPopupWindow;
	}
	
}
