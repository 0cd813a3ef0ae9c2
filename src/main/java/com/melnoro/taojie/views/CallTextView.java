/*
 * Shows a phone number in a text view; when that text is tapped, it asks UICore to start a
 * dialog-confirmed phone call with the displayed text, trimmed of surrounding spaces.
 */
package com.melnoro.taojie.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.melnoro.taojie.R;
import com.melnoro.taojie.framework.BaseView;
import com.melnoro.taojie.framework.UICore;

public class CallTextView extends BaseView {
	private TextView mTextView;

	public CallTextView(Context context) {
		super(context);
		setupViews();
	}

	public CallTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupViews();
	}

	private void setupViews() {
		setContentView(R.layout.call_text_view);
		mTextView = (TextView) findViewById(R.id.call_text);
		mTextView.setOnClickListener(this);
	}

	public void setPhoneNum(String num) {
		mTextView.setText(num);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// The number is read back from the TextView at tap time, so the value from the last
		// setPhoneNum call is the one used.
		UICore.getInstance().makeDialogPhoneCall(mActivity,
				mTextView.getText().toString().trim());
	}
}
