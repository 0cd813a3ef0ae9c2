/*
 * Offers two ways to add a friend. Tapping the account entry goes straight to friend search.
 * Tapping the contacts entry first asks permission in a dialog, and moves to the contacts screen
 * only when the user allows it. Both entries share the one onClick method registered in
 * setupViews.
 */
package com.melnoro.taojie;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.melnoro.taojie.framework.BaseActivity;
import com.melnoro.taojie.framework.UICore;
import com.melnoro.taojie.views.componet.TaoDialog;

/**
 * @ClassName: AddFriendActivity
 * @Description: 添加好友界面
 */
public class AddFriendActivity extends BaseActivity implements
		View.OnClickListener {

	private TextView	mAddByAccountTextView;
	private TextView	mAddByContactsTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupViews();
	}

	private void setupViews() {
		setBodyContentView(R.layout.add_friend_activity,true);
		mToptitleView.setTopTitle("添加好友");
		mAddByAccountTextView = (TextView) findViewById(R.id.add_by_account);
		mAddByAccountTextView.setOnClickListener(this);
		mAddByContactsTextView = (TextView) findViewById(R.id.add_by_contacts);
		mAddByContactsTextView.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {

		// Clicks from views other than the two registered entries fall through with no action.
		switch (v.getId()) {
			case R.id.add_by_account:
				UICore.getInstance().skipToSearchFriend(this);
				break;
			case R.id.add_by_contacts:
				showDialog(this);
				break;
		}
	}

	public void showDialog(final Activity activity){
		new TaoDialog.Builder(activity).setTitle("街猫提醒")
		                               .setMessage("街猫要使用你的通讯录")
		                               .setDialogButtons(new int[] { R.string.reject,
						                                             R.string.allow }, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the index of the pressed button in the array given to setDialogButtons:
				// 0 is reject and 1 is allow.
				switch (which) {
					case 0:
						dialog.dismiss();
						break;
					case 1:
						dialog.dismiss();
						// The dialog is closed before navigating, using the activity passed to
						// showDialog.
						UICore.getInstance().skipToContactsActivity(activity);
						break;
				}

			}
		}).show();
	}
}
