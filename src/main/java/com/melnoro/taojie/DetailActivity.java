/*
 * Pages through item details in a ViewPager, one page per item, fed either by a JSON array of
 * items or by a list of hrefs from the intent. mIndex tracks the shown page: the previous and next
 * buttons move it with wrap-around, and swipes update it through the page listener. Messages from
 * the app-wide handler refresh, close or reload comments on the current page. The observer is
 * registered at the end of setupViews and removed in onDestroy, before the pager views are
 * cleared.
 */
package com.melnoro.taojie;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.melnoro.taojie.data.StoreDetailAdapter;
import com.melnoro.taojie.framework.BaseActivity;
import com.melnoro.taojie.framework.ImMsgDispatch;
import com.melnoro.taojie.framework.MsgDef;
import com.melnoro.taojie.framework.TApplication;
import com.melnoro.taojie.utils.PopupWindowManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 视图详情页面 实现了界面多切换页面
 */
public class DetailActivity extends BaseActivity implements View.OnClickListener {
	private ViewPager mViewPager;
	private StoreDetailAdapter mStoreDetailAdapter;
	private ArrayList<String> mHrefArrays;
	private JSONArray mJsonArray; // 我的视图详情数据
	/**
	 * Position of the page shown; the message handler, the comment button and the arrows all act
	 * on the page at this index.
	 */
	private int mIndex;
	
	/* 通过腾讯微博分享标识 */
	public static final int FROM_TENCENT_WEIBO = 0x00bb; 
	/* 通过新浪微博分享标识 */
	public static final int FROM_SINA_WEIBO = 0x00bc; 
	
	private ImMsgDispatch mImMsgDispatch = new ImMsgDispatch() {
		@Override
		public Bundle handleImMsg(Message msg) {
			switch (msg.what) {
			case MsgDef.STORE_EDIT_SUCCESS:
				int code = msg.arg1;
				// Only an arg1 of 0 applies the edited data to the current page.
				if (code == 0) {
					JSONObject obj = (JSONObject) msg.obj;
					mStoreDetailAdapter.getStoreDetailView(mIndex).setData(obj);
				}
				break;

			case MsgDef.STORE_DELETE_SUCCESS:
					finish();
			        break;
			        
			case MsgDef.COMMENT_SUCCESS:
				// After a comment, the current page reloads its comments and bumps its count.
				mStoreDetailAdapter.getStoreDetailView(mIndex).loadComment();
				mStoreDetailAdapter.getStoreDetailView(mIndex).addCommentCnt();
				break;
			default:
				break;
			}
			return null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupViews();
	}

	private void setupViews() {
		// 得到位置信息和宝贝实体信息
		mIndex = getIntent().getExtras().getInt("index");
		mHrefArrays = getIntent().getExtras().getStringArrayList("hrefs");
		try {
			String jsonString = getIntent().getExtras().getString("jsonarry");
			// A missing "jsonarry" extra leaves mJsonArray null, which selects the href-based
			// adapter below; a parse failure also leaves it null.
			mJsonArray = jsonString == null ? null : new JSONArray(jsonString);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		setBodyContentView(R.layout.detail_activity, true);
		setTopTitle(R.string.detail);
		mToptitleView.showPreNextView();
		mToptitleView.mPreviousImageView.setOnClickListener(this);
		mToptitleView.mNextImageView.setOnClickListener(this);
		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		if (mJsonArray != null) {
			// 类型 1: JSON 数据; 类型 0: href 地址
			mStoreDetailAdapter = new StoreDetailAdapter(this, 1, mJsonArray);
			// With one page or none there is nothing to step to, so the arrows are hidden.
			if (mJsonArray.length() <= 1) {
				mToptitleView.hidePreNextView();
			}
		} else {
			mStoreDetailAdapter = new StoreDetailAdapter(this, 0,mHrefArrays);
			if (mHrefArrays.size() <= 1) {
				mToptitleView.hidePreNextView();
			}
		}
		
		mViewPager.setAdapter(mStoreDetailAdapter);
		mViewPager.setCurrentItem(mIndex);
		mViewPager.setOnPageChangeListener(listener);
		findViewById(R.id.comment_edittext).setOnClickListener(this);
		TApplication.getInstance().getUIMsgHandler().registerObserver(mImMsgDispatch);
	}
	
	private void gotoCommentPage() {
		Intent intent = new Intent();
		intent.setClass(this, StoreCommentActivity.class);
		intent.putExtra("commentHref", mStoreDetailAdapter.getStoreDetailView(mIndex).getCommentHref());
		startActivity(intent);
	}
	@Override
	public void onClick(View v) {
		int resId = v.getId();
		switch (resId) {
		case R.id.comment_edittext:
			gotoCommentPage();
			break;
		case R.id.top_previous:
			// Stepping back from the first page wraps to the last: with 3 pages, index 0 becomes
			// -1 and then 2.
			mIndex--;
			if (mIndex < 0) {
				if (mJsonArray != null) {
					mIndex = mJsonArray.length() - 1;
				} else {
					mIndex = mHrefArrays.size() - 1;
				}
			}
			mViewPager.setCurrentItem(mIndex);
			break;
		case R.id.top_next:
			// Stepping past the last page wraps to the first: with 3 pages, index 2 becomes 3 and
			// then 0.
			mIndex++;
			if (mJsonArray != null) {
				if (mIndex > mJsonArray.length() - 1) {
					mIndex = 0;
				}
			} else {
				if (mIndex > mHrefArrays.size() - 1) {
					mIndex = 0;
				}
			}
			mViewPager.setCurrentItem(mIndex);
			break;
		default:
			break;
		}
	}

	private ViewPager.OnPageChangeListener listener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			// Keeps mIndex in step with swipes so the arrows and the comment button act on the
			// visible page.
			mIndex = position;
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageScrollStateChanged(int status) {
		}
	};

	private void recycle() {
		mViewPager.removeAllViews();
		mStoreDetailAdapter.removeAllViews();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both share request codes open the same Weibo share popup on return, whatever the result
		// code.
		PopupWindowManager pm = new PopupWindowManager(this);
		switch (requestCode) {
		case FROM_TENCENT_WEIBO:
			pm.showWeiboShare();
			break;
		case FROM_SINA_WEIBO:
			pm.showWeiboShare();
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		TApplication.getInstance().getUIMsgHandler().unRegisterObserver(mImMsgDispatch);
		recycle();
		super.onDestroy();
	}
}
