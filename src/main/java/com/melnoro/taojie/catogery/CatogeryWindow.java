/*
 * Hosts the activity content in a pull-to-refresh TScrollView. A pull, or a call to refreshSelf,
 * reaches ActivityContentView.invokeRefresh, and when the ACT_REFRESH_COMPLETED message arrives,
 * the observer tells the scroll view to leave its refreshing state.
 */
package com.melnoro.taojie.catogery;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.util.AttributeSet;

import com.melnoro.taojie.R;
import com.melnoro.taojie.framework.BaseView;
import com.melnoro.taojie.framework.ImMsgDispatch;
import com.melnoro.taojie.framework.MsgDef;
import com.melnoro.taojie.views.TScrollView;

public class CatogeryWindow extends BaseView implements TScrollView.OnRefreshListener {
	
	private TScrollView mScrollView;
	private ActivityContentView mContentView;

	public CatogeryWindow(Context context) {
		super(context);
		setupViews();
	}
	
	public CatogeryWindow(Context context, AttributeSet attrs) {
		super(context,attrs);
		setupViews();
	}

	private void setupViews() {
		setContentView(R.layout.catogery_window);
		mScrollView = (TScrollView) findViewById(R.id.activity_parent_scroll_view);
		mContentView = new ActivityContentView(mContext);
		mScrollView.enableHorizontalIntecrept(true);
		mScrollView.addChild(mContentView);
		mScrollView.setonRefreshListener(this);
		// This observer is what ends a refresh, because the completion message is sent by the
		// advert banner.
		observe(mImMsgDispatch);

	}

	@Override
	public void onRefresh() {
		mContentView.invokeRefresh();
		
	}
	
	private ImMsgDispatch mImMsgDispatch = new ImMsgDispatch() {
		@Override
		public Bundle handleImMsg(Message msg) {
			switch (msg.what) {
			case MsgDef.ACT_REFRESH_COMPLETED: // refresh completed
				mScrollView.onRefreshComplete();
				break;
			}
			return null;
		}


		
	};
	
	/**
	 * Scrolls to the top and puts the header into the refreshing state itself before starting the
	 * reload, so a refresh started in code looks the same as one started by a pull.
	 */
	public void refreshSelf() {
		mScrollView.scrollTo(0, 0);
		// state 2: refreshing
		mScrollView.setState(TScrollView.REFRESHING);
		mScrollView.changeHeaderViewByState();
		onRefresh();
	}

}
