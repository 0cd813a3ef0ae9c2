/*
 * Edits a detailed address prefilled from the "loc_addr" extra. Submit returns the text as
 * "loc_addr_edited" and mInputCount as "input_count" with RESULT_OK. The back button finishes
 * without setting a result, so the caller gets RESULT_CANCELED.
 */
package com.melnoro.taojie;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.melnoro.taojie.framework.BaseActivity;
import com.melnoro.taojie.home.HomePageTitleView;

public class StoreAddrEditActivity extends BaseActivity implements View.OnClickListener {
	
	/**
	 * Same name as the base class's mToptitleView, so inside this class it hides that field and
	 * refers to the title view found in this layout.
	 */
	private HomePageTitleView mToptitleView;
	private String fromLocAddr;
	private EditText mEditText;
	/**
	 * Number of characters inserted by the latest edit, not the text length. Typing one letter
	 * gives 1, pasting "abc" gives 3, deleting gives 0. It stays 0 if nothing is edited.
	 */
	private int mInputCount;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupViews();
    }

    private void setupViews() {
        setBodyContentView(R.layout.store_addr_edit_activity, false);
        mEditText = (EditText)findViewById(R.id.store_addr_editText);
        mToptitleView = (HomePageTitleView) findViewById(R.id.store_addr_titile);
        mToptitleView.setTittleText("详细地址");
        mToptitleView.getLeftButton().setText("返回");
        mToptitleView.getLocImageButton().setVisibility(View.GONE);
        mToptitleView.getRightSideButton().setVisibility(View.VISIBLE);
        mToptitleView.getRightSideButton().setText("提交");
        mToptitleView.setViewOnclickListener(R.id.cityButton, this);
        mToptitleView.getRightSideButton().setOnClickListener(this);
        
        fromLocAddr = getIntent().getStringExtra("loc_addr");
        // The text is set before the watcher is attached, so the prefill does not change
        // mInputCount.
        mEditText.setText(fromLocAddr);
        mEditText.addTextChangedListener(mTextWatcher);
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cityButton:
		{
			finish();
		}
			break;
		// The right side button, which shows "提交", is matched by this id.
		case R.id.home_title_right_btn:
		{
			Intent intent = new Intent();
			intent.putExtra("loc_addr_edited", mEditText.getText().toString());
			intent.putExtra("input_count", mInputCount);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
			break;
		}
				
	}
	
	private TextWatcher mTextWatcher = new TextWatcher() {
        
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int inputCount) {
            mInputCount = inputCount;
        }
        
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }
        
        @Override
        public void afterTextChanged(Editable s) {
        }
    };
}
