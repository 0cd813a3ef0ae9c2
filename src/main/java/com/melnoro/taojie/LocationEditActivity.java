/*
 * Lets the user edit an address passed in as the "addr" extra and hands the edited text back to
 * the calling activity. Pressing the right-side title button puts the text into "modified_addr",
 * sets RESULT_OK and finishes; leaving any other way sets no result here.
 */
package com.melnoro.taojie;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.melnoro.taojie.framework.BaseActivity;

public class LocationEditActivity extends BaseActivity implements View.OnClickListener {

	private EditText mEditText;
	private String mAddr;
	public static final int FROM_LOCATION_EDIT = 241;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupViews();
	}

	private void setupViews() {
		setBodyContentView(R.layout.location_edit_activity, true);
		mToptitleView.setTopTitle("地理位置修改");
		mToptitleView.showRefreshButton();
		mToptitleView.getRightSideButton().setText("确定");
		mToptitleView.getRightSideButton().setOnClickListener(this);
		mEditText = (EditText)findViewById(R.id.opinion_report_editText);
		this.getAddr();
	}
	private void getAddr(){
		mAddr = this.getIntent().getStringExtra("addr");
		mEditText.setText(mAddr);
	}

	@Override
	public void onClick(View v) {
		// Matches the confirm button by object identity against the title view's button rather
		// than by view id.
		if(v == mToptitleView.getRightSideButton()){
			String modifiedAddr = mEditText.getText().toString();
			Intent i = new Intent();
			i.putExtra("modified_addr", modifiedAddr);
			this.setResult(RESULT_OK, i);
			LocationEditActivity.this.finish();
		}
		
	}

}
