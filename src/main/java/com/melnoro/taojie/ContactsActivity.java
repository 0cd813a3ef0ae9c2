/*
 * Lists phone contacts that have a number and, when one is tapped, sends them an SMS carrying an
 * invitation text followed by the user's number. The list is built once when the screen opens, by
 * reading the phone data rows from the contacts provider.
 */
package com.melnoro.taojie;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melnoro.taojie.data.ContactsAdapter;
import com.melnoro.taojie.framework.BaseActivity;
import com.melnoro.taojie.framework.UICore;
import com.melnoro.taojie.struts.ContactInfo;

import java.util.ArrayList;

/**
 * 通讯录邀请码界面
 * @ClassName: ContactsActivity
 */
public class ContactsActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	private ListView mListView;
	private ContactsAdapter mContactsAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupViews();
	}

	private void setupViews() {
		setBodyContentView(R.layout.contacts_activity, true);
		mToptitleView.setTopTitle("通讯录朋友");
		mListView = (ListView) findViewById(R.id.contacts_list);
		mContactsAdapter = new ContactsAdapter(this);
		mListView.setAdapter(mContactsAdapter);
		mListView.setOnItemClickListener(this);
		loadContacts();

	}

	private void loadContacts() {
		ArrayList<ContactInfo> data = getPhoneContacts(this);
		mContactsAdapter.setData(data);
	}

	/**
	 * 得到手机通讯录联系人信息
	 **/
	private ArrayList<ContactInfo> getPhoneContacts(Context mContext) {
		ArrayList<ContactInfo> contacts = new ArrayList<ContactInfo>();
		ContentResolver resolver = mContext.getContentResolver();

		// 获取手机联系人
		Cursor phoneCursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);

		// A null cursor yields an empty list.
		if (phoneCursor != null) {
			while (phoneCursor.moveToNext()) {

				// 得到联系人名称
				int nameFieldColumnIndex = phoneCursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
				String name = phoneCursor.getString(nameFieldColumnIndex);

				// 当手机号码为空的或者为空字段 跳过当前循环
				String phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				if (TextUtils.isEmpty(phoneNumber))
					continue;
				ContactInfo contactInfo = new ContactInfo();
				contactInfo.setName(name);
				contactInfo.setNumber(phoneNumber);
				// 联系人集合添加数据
				contacts.add(contactInfo);
			}
			// Closed after the loop to release the cursor.
			phoneCursor.close();
		}
		return contacts;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ContactInfo cInfo = (ContactInfo) parent.getItemAtPosition(position);
		// The message is the sms_content string with the current user's number appended.
		String content = getResources().getString(R.string.sms_content) + UICore.getInstance().getUserInfo().getUser_no();
		UICore.getInstance().sendSms(this, content, cInfo.getNumber());
	}
}
