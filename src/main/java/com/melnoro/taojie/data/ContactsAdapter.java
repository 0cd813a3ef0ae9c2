/*
 * List adapter over ContactInfo objects, with one ContactItemView per contact and recycled rows
 * reused. setData keeps the caller's list itself and refreshes.
 */
package com.melnoro.taojie.data;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.melnoro.taojie.struts.ContactInfo;
import com.melnoro.taojie.views.ContactItemView;

import java.util.ArrayList;

/**
 * 通讯录联系人列表. getItem gives the ContactInfo of the row.
 */
public class ContactsAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<ContactInfo> mContacts;

	public ContactsAdapter(Context context) {
		mContext = context;
	}

	public void setData(ArrayList<ContactInfo> contacts) {
		mContacts = contacts;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mContacts == null ? 0 : mContacts.size();
	}

	@Override
	public Object getItem(int position) {
		// The list view asks only for positions below getCount, so a list is always set when this
		// runs.
		return mContacts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ContactItemView itemView;
		if (convertView == null) {
			itemView = new ContactItemView(mContext);
		} else {
			itemView = (ContactItemView) convertView;
		}
		itemView.setData(mContacts.get(position));
		return itemView;
	}
}
