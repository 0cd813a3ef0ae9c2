/*
 * Lets the user type a search term and start a search with the title bar's right button, which
 * opens the result screen with the trimmed text. Tapping the tip text opens the contacts screen
 * instead.
 */
package com.melnoro.taojie;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melnoro.taojie.framework.BaseActivity;
import com.melnoro.taojie.framework.UICore;

/**
 * 搜索好友的Activity
 */
public class SearchFriendActivity extends BaseActivity implements
		View.OnClickListener {

	private EditText mSearchEditText;
	private TextView mSearchTipTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setupViews();
	}

	private void setupViews() {
		setBodyContentView(R.layout.search_friend_activity, true);
		mToptitleView.setTopTitle("搜街猫号");
		mToptitleView.showRefreshButton();
		mToptitleView.getRightSideButton().setText("搜索");
		mToptitleView.getRightSideButton().setOnClickListener(this);
		mSearchEditText = (EditText) findViewById(R.id.search_editext);
		mSearchTipTextView = (TextView) findViewById(R.id.search_tip);
		mSearchTipTextView.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		// Every other click, meaning the right title button, starts a search. Empty input is
		// passed on unchanged.
		if (v == mSearchTipTextView) {
			UICore.getInstance().skipToContactsActivity(this);
			return;
		}

		UICore.getInstance().skipToSearchResult(this,
				mSearchEditText.getText().toString().trim());
	}

}
