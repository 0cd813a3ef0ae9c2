/*
 * Builds the home page's title bar from a layout and exposes its controls to the window that hosts
 * it. Each constructor stores the context and then runs setupViews, which inflates homepage_tittle
 * into mView and looks up every child view, so all setters and getters depend on it having run.
 * Callers pick which control gets a click listener by passing one of the public id constants.
 * showLogo switches the bar from the title text to the logo image.
 */
package com.melnoro.taojie.home;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnoro.taojie.R;
import com.melnoro.taojie.framework.BaseView;

public class HomePageTitleView extends BaseView{

	/**
	 * The id constants match the layout ids that setupViews looks up, so callers can pass either
	 * form to setViewOnclickListener.
	 */
	public static final int RIGHT_IMG_BUTTON = R.id.locaImageButton;
	public static final int LEFT_BUTTON=R.id.cityButton;
	public static final int RIGHT_SIDE_BUTTON = R.id.home_title_right_btn;
	public static final int TITTLE_TEXTVIEW = R.id.tittleTextView;
	private Button mCityButton;
	private ImageButton mLocaImageButton;
	private TextView mTittleTextView;
	private Button mRightButton;
	private ImageView mImageView;
	
	public HomePageTitleView(Context context) {
		super(context);
		// mContext is stored before setupViews runs, in case the inflation inside setContentView
		// reads it.
		this.mContext=context;
		setupViews();
	}
	
	public HomePageTitleView(Context context,AttributeSet attrs){
		super(context,attrs);
		this.mContext=context;
		setupViews();
	}
	
	private void setupViews(){
		// setContentView fills mView, and every lookup below searches mView, so this call must
		// come first.
		setContentView(R.layout.homepage_tittle);
		mCityButton=(Button) mView.findViewById(R.id.cityButton);
		mLocaImageButton=(ImageButton) mView.findViewById(R.id.locaImageButton);
		mTittleTextView=(TextView) mView.findViewById(R.id.tittleTextView);
		mImageView = (ImageView)mView.findViewById(R.id.tittleImageView);
		mRightButton = (Button)mView.findViewById(R.id.home_title_right_btn);
	}
	
	public void setTittleText(String text){
		mTittleTextView.setText(text);
	}
	
	/**
	 * textSize goes through TextView.setTextSize(float), which reads the value as scaled pixels
	 * (sp).
	 */
	public void setTittleText(String text, float textSize){
		mTittleTextView.setText(text);
		mTittleTextView.setTextSize(textSize);
	}
	
	public void setLeftButtonBackground(int bg){
		mCityButton.setBackgroundResource(bg);
	}
	
	public void setRightImgButtonBackground(int bg){
		mLocaImageButton.setBackgroundResource(bg);
	}
	/**
	 * Only the city button, the location image button and the title text are matched here; any
	 * other id, RIGHT_SIDE_BUTTON included, leaves every listener unchanged.
	 */
	public void setViewOnclickListener(int id,View.OnClickListener onClickListener){
		switch (id) {
		case LEFT_BUTTON:
			mCityButton.setOnClickListener(onClickListener);
			break;
		case RIGHT_IMG_BUTTON:
			mLocaImageButton.setOnClickListener(onClickListener);
			break;
		case TITTLE_TEXTVIEW:
			mTittleTextView.setOnClickListener(onClickListener);
		default:
			break;
		}
	}
	public ImageButton getLocImageButton(){
		return mLocaImageButton;
	}
	
	public Button getLeftButton(){
		return mCityButton;
	}
	
	public Button getRightSideButton(){
		return mRightButton;
	}
	
	public void showLogo(){
		// INVISIBLE rather than GONE keeps the text's space in the layout, so the logo shows
		// without the bar re-flowing.
		mTittleTextView.setVisibility(INVISIBLE);
		mImageView.setVisibility(VISIBLE);
	}	
}
