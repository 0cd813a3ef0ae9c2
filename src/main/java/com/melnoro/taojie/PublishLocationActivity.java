/*
 * Location screen that inflates its layout with a "位置" title and a refresh button, finds the
 * location input and the list container, and fetches the input method service after setup. Focus
 * changes are only printed to standard output, key presses pass to the base activity, and clicks
 * do nothing.
 */
package com.melnoro.taojie;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.melnoro.taojie.framework.BaseActivity;

public class PublishLocationActivity extends BaseActivity implements View.OnFocusChangeListener, View.OnClickListener{
	
	private EditText mLocEditText;
	private LinearLayout mListViewContainer;
	
	private boolean mFirstLoad = true;
	private InputMethodManager mInputMethodManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupViews();
		// Fetched after setupViews and kept for the life of the activity.
		mInputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		
	}
	
	private void setupViews(){
		setBodyContentView(R.layout.publish_location_activity, true);
		mToptitleView.setTopTitle("位置");
		mToptitleView.showRefreshButton();
		mLocEditText = (EditText)this.findViewById(R.id.publish_activity_loc_edittext);
		mListViewContainer = (LinearLayout)this.findViewById(R.id.publish_location_container);
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Prints true or false with no trailing newline.
		System.out.print(hasFocus);
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		return super.onKeyDown(keyCode, event);
	}

	
	@Override
	public void onClick(View v) {
		
	}
	
	
	

}
