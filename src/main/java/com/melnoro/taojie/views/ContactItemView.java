/*
 * Shows a contact's name in the contact_name TextView of the contact_item_view layout.
 */
package com.melnoro.taojie.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.melnoro.taojie.R;
import com.melnoro.taojie.framework.BaseView;
import com.melnoro.taojie.struts.ContactInfo;

public class ContactItemView extends BaseView {

	private TextView mTextView;
	
	public ContactItemView(Context context) {
		super(context);
		setupViews();
	}

	public ContactItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupViews();
	}

	private void setupViews() {
		setContentView(R.layout.contact_item_view);
		mTextView = (TextView) findViewById(R.id.contact_name);
	}

	/**
	 * Only the name from the ContactInfo is shown; other fields are not read here.
	 */
	public void setData(ContactInfo info) {
		mTextView.setText(info.getName());
		
	}
	
}
