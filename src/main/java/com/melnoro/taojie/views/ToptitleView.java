/*
 * A title bar that inflates one layout and exposes its parts: a back label, title and hint,
 * previous and next arrows, publish and follow labels, a slide switcher, a take-photo image and a
 * right-side button. The show and hide methods only toggle visibility. The back label is the only
 * part given a click listener here, and tapping it finishes the activity held in mActivity.
 */
package com.melnoro.taojie.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnoro.taojie.R;
import com.melnoro.taojie.framework.BaseView;

public class ToptitleView extends BaseView{

	private TextView mTitleHintTextView,mBackTextView;
	protected ViewGroup mPreNextParentViewGroup;
	public TextView mTitleTextView, mPublishTextView, mFollowTextView, mCancleFollowTextView;
	public ImageView mPreviousImageView, mNextImageView, mOperateImageView;
	public ImageView mTakePhotoImageView;
	public TSlideSwitcherView mTSlideSwitcherView;
	public  Button mRightButton;
	public ToptitleView(Context context) {
		super(context);
		setupViews();
	}

	public ToptitleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupViews();
	}
	
	private void setupViews(){
		setContentView(R.layout.top_titleview);
		mBackTextView = (TextView) mView.findViewById(R.id.top_back);
        
		mPreNextParentViewGroup = (ViewGroup) mView.findViewById(R.id.pre_next_parent);
        mPreviousImageView = (ImageView) mView.findViewById(R.id.top_previous);
        mNextImageView = (ImageView) mView.findViewById(R.id.top_next);

        mBackTextView.setOnClickListener(this);
       
        mTitleTextView = (TextView) mView.findViewById(R.id.top_title);
        mOperateImageView = (ImageView) mView.findViewById(R.id.top_title_operate);
        mTitleHintTextView = (TextView) mView.findViewById(R.id.top_title_hint);
        mPublishTextView = (TextView) mView.findViewById(R.id.top_publish);
        mFollowTextView = (TextView) mView.findViewById(R.id.top_follow);
        mCancleFollowTextView = (TextView) mView.findViewById(R.id.top_cancel_follow);
		mTSlideSwitcherView = (TSlideSwitcherView) mView.findViewById(R.id.top_switcher);
		// Both background states use the same image. The knob image set here is replaced by
		// changeBtnSrc below, so the switcher starts off and shows switcher_wf.
		mTSlideSwitcherView.setImageResource(R.drawable.wf_switcher_bg,
                R.drawable.wf_switcher_bg, R.drawable.switcher_store);
		mTSlideSwitcherView.setSwitchState(false);
		mTSlideSwitcherView.changeBtnSrc(R.drawable.switcher_wf);
		
		mTakePhotoImageView = (ImageView) findViewById(R.id.take_photo);
	}
	
	public void setTopTitle(String title) {
		mTitleTextView.setText(title);
	}
	
	/**
	 * Takes a string resource id, unlike setTopTitle.
	 */
	public void setTopTilte(int resid) {
		mTitleTextView.setText(resid);
	}
	
	public void setToptitleHint(String hint) {
		mTitleHintTextView.setVisibility(VISIBLE);
		// Wraps the hint in parentheses, so Sale is shown as (Sale), and makes the hint visible
		// first.
		String str = "(" + hint +")";
		mTitleHintTextView.setText(str);
	}
	
	public void showPreNextView(){
		mPreNextParentViewGroup.setVisibility(View.VISIBLE);				
	}
	
	public void hidePreNextView(){
		mPreNextParentViewGroup.setVisibility(View.GONE);		
	}
	
	public void showPublishView(){
		mPublishTextView.setVisibility(View.VISIBLE);
	}

	public void showRefreshButton() {
		// The button is looked up on each call and kept in mRightButton.
		mRightButton = (Button) findViewById(R.id.top_refresh);
		mRightButton.setVisibility(VISIBLE);
	}
	
	public Button getRightSideButton() {
		// Fetching the button for the first time also makes it visible, because the lookup goes
		// through showRefreshButton.
		if (mRightButton == null) {
			showRefreshButton();
		}	
		return mRightButton;
	}
	
	public void showSwitcher() {
		mTSlideSwitcherView.setVisibility(View.VISIBLE);
	}

	public TextView getBackTextView() {
		return mBackTextView;
	}
	
	@Override
	public void onClick(View v) {	
		if (v == mBackTextView) {
			// Finishes the activity, and the base class still receives the click afterwards.
			mActivity.finish();
		}
		
		super.onClick(v);
	}
	
	public void showTakePhoto() {
		mTakePhotoImageView.setVisibility(View.VISIBLE);
	}
}
