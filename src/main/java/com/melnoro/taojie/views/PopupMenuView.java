/*
 * Content of a popup menu with an authenticate button and a cancel button. Whoever creates the
 * PopupWindow passes it in through setPopupWindow, and may also pass a background window. Both
 * buttons dismiss the main window and then the background one if it is set. For a user whose type
 * is "B", the authenticate button is relabelled and only closes the menu; any other user is sent
 * to AuthenticateActivity. getContainer and setTittleText let callers add buttons and set the top
 * text.
 */
package com.melnoro.taojie.views;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melnoro.taojie.AuthenticateActivity;
import com.melnoro.taojie.R;
import com.melnoro.taojie.framework.BaseView;
import com.melnoro.taojie.framework.UICore;
import com.melnoro.taojie.struts.UserInfo;

public class PopupMenuView extends BaseView
{
	private Button mToBeAuthenButton;
	private Button mCancelButton;
	
	/** main popup window**/
	private PopupWindow mPopupWindow;
	
	/** bg popup window**/
	private PopupWindow mBgPopupWindow;
	
	private LinearLayout mButtonContainer;
	
	private TextView mTopTextView;
	
	public PopupMenuView( Context context )
	{
		super(context);
		setupViews();
	}
	
	public PopupMenuView( Context context, AttributeSet attrs )
	{
		super(context, attrs);
		setupViews();
	}
	
	private void setupViews()
	{
		setContentView( R.layout.popup_menu_view);
		mToBeAuthenButton = ( Button ) findViewById(R.id.authenticate_popup_menu_tobe);
		mCancelButton = ( Button ) findViewById(R.id.authenticate_popup_menu_cancel);
		mButtonContainer = (LinearLayout) findViewById(R.id.popup_menu_container);
		mTopTextView = (TextView) findViewById(R.id.popup_menu_top_textView);
		mToBeAuthenButton.setOnClickListener(this);
		mCancelButton.setOnClickListener(this);
		// The label is chosen once, at construction; if the user info changes later, only the
		// check in onClick sees the change.
		UserInfo userInfo = UICore.getInstance().getUserInfo();
		if(userInfo!=null && userInfo.getType().equals("B")){
			mToBeAuthenButton.setText("你已经是认证商家");
		}
	}
	
	/**
	 * One of the setPopupWindow overloads must be called before any button is clicked, since
	 * onClick dismisses mPopupWindow directly.
	 */
	public void setPopupWindow( PopupWindow popupWindow )
	{
		mPopupWindow = popupWindow;
	}
	
	/**
	 * The background window comes first and the main window second.
	 */
	public void setPopupWindow(PopupWindow bgPopupWindow, PopupWindow mainPopupWindow){
		mPopupWindow = mainPopupWindow;
		mBgPopupWindow = bgPopupWindow;
	}
	
	/**
	 * GONE also frees the space the button took in the layout.
	 */
	public void configureView(){
		mToBeAuthenButton.setVisibility(View.GONE);
	}
	
	public LinearLayout getContainer(){
		return mButtonContainer;
	}
	
	public void setTittleText(String text){
		mTopTextView.setText(text);
	}
	
	@Override
	public void onClick( View v )
	{
		int id = v.getId();
		switch(id){
			case R.id.authenticate_popup_menu_tobe:
				// User info is read again at click time; without it the user is sent to authenticate.
				if(UICore.getInstance().getUserInfo()!=null && UICore.getInstance().getUserInfo().getType().equals("B")){
					if(mBgPopupWindow !=null){
						mBgPopupWindow.dismiss();
					}
					mPopupWindow.dismiss();
					// This return skips super.onClick; the non-"B" path and cancel still reach it.
					return;
				}else{
					Intent intent = new Intent();
					intent.setClass(mContext, AuthenticateActivity.class);
					mContext.startActivity(intent);
					mPopupWindow.dismiss();
					if(mBgPopupWindow !=null){
						mBgPopupWindow.dismiss();
					}
				}
				
				break;
			case R.id.authenticate_popup_menu_cancel:
				mPopupWindow.dismiss();
				if(mBgPopupWindow !=null){
					mBgPopupWindow.dismiss();
				}
				break;
		}
		// Reached by cancel, the non-"B" authenticate path and any other view id.
		super.onClick(v);
	}
	
}
