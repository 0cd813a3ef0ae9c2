/*
 * Shows a swipeable pager of full images built from the URL list in the intent's "original" extra,
 * starting at the "position" extra. Each page gets the same favour URL and favour flag. When a
 * result returns for either weibo request code, the activity opens the weibo share window.
 */
package com.melnoro.taojie;

import android.content.Intent;
import android.os.Bundle;

import com.melnoro.taojie.framework.BaseActivity;
import com.melnoro.taojie.utils.PopupWindowManager;
import com.melnoro.taojie.views.PhotoPagerView;
import com.melnoro.taojie.views.TPhotoView;

import java.util.ArrayList;

public class PhotoViewActvity extends BaseActivity {
	private PhotoPagerView mPhotoPagerView;
	private int mImagePosition;
	private ArrayList<String>  mOrignList;
	/**
	 * Request codes checked in onActivityResult; both lead to the same share window.
	 */
	public static final int FROM_TENCENT_WEIBO = 170;
	public static final int FROM_SINA_WEIBO = 171;
	private String favourUrl;
	private boolean isFavour;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The extras are read without a null check, so the intent must carry them.
		Bundle bundle = getIntent().getExtras();
		mOrignList = bundle
				.getStringArrayList("original");
		mImagePosition = bundle.getInt("position");
		favourUrl = bundle.getString("favour_url");
		isFavour = bundle.getBoolean("is_favour");
		setupViews();
	}
	private void setupViews() {
		setContentView(R.layout.photo_pre_view);
		mPhotoPagerView = (PhotoPagerView) findViewById(R.id.photo_PhotoPagerView);
		addData();
	}

	private void addData() {
		if (mOrignList != null) {
			// One TPhotoView is added per URL, and the start index and the total count are passed
			// again with each page.
			for (int i = 0; i < mOrignList.size(); i++) {
				final TPhotoView itemPhoto = new TPhotoView(this);
				itemPhoto.setImageUrl(mOrignList.get(i));
				itemPhoto.setFavourUrl(favourUrl);
				itemPhoto.setFavour(isFavour);
				mPhotoPagerView.addViewToPager(itemPhoto,mImagePosition,mOrignList.size());
			}
		}
	}
	//回收资源
	@Override
	protected void onDestroy() {
		// The pager is told to recycle its pages before the activity is torn down.
		mPhotoPagerView.recycle();
		super.onDestroy();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		PopupWindowManager pm = new PopupWindowManager(this);
		//从微博返回后显示微博分享窗口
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
}
