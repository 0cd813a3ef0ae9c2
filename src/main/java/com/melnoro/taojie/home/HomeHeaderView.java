/*
 * Displays the home list header: the user's portrait cropped to a circle, the current location
 * address, and a button to the map. setupViews wires a location manager to a UI message handler
 * whose observer is mImMsgDispatch, requests the address, and loads the portrait. Results come
 * back as messages to handleImMsg, which updates the address text, reloads or replaces the
 * portrait, or animates a waiting text. Portrait paths end in circleBitmap, which draws into a
 * fresh 100x100 bitmap and sets it on the image view.
 */
package com.melnoro.taojie.home;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.melnoro.taojie.MePersonalInfoActivity;
import com.melnoro.taojie.R;
import com.melnoro.taojie.TMAPActivity;
import com.melnoro.taojie.api.TApi;
import com.melnoro.taojie.framework.BaseView;
import com.melnoro.taojie.framework.ImMsgDispatch;
import com.melnoro.taojie.framework.MsgDef;
import com.melnoro.taojie.framework.UICore;
import com.melnoro.taojie.framework.UIMsgHandler;
import com.melnoro.taojie.manager.TLocationManager;
import com.melnoro.taojie.struts.TLocationInfo;
import com.melnoro.taojie.struts.UserInfo;
import com.melnoro.taojie.utils.JSONUtil;

import org.json.JSONObject;

public class HomeHeaderView extends BaseView {
	private ImageView mImageView;
	private TextView mHeaderTextView;
	private ImageButton mImgButton;

	private TLocationManager mTLocationMgr;
	private UIMsgHandler mUiMsgHandler;
	/**
	 * Static, so the waiting text and its dots are shared by every header instance.
	 */
	private static String preStr = "正在获取地理位置信息";
	private UserInfo mUserInfo;

	public HomeHeaderView(Context context) {
		super(context);
		setupViews();
	}

	public HomeHeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupViews();
	}

	/**
	 * The handler gets its observer before the location manager is told to report to it and asked
	 * for the address, so the observer is in place before any reply.
	 */
	private void setupViews() {
		setContentView(R.layout.home_item_header);
		mImageView = (ImageView) findViewById(R.id.myLocationImageView);
		mHeaderTextView = (TextView) findViewById(R.id.myLocationTextView);
		mImgButton = (ImageButton) findViewById(R.id.goto_map_btn);
		mUiMsgHandler = new UIMsgHandler();
		mUiMsgHandler.registerObserver(mImMsgDispatch);
		mTLocationMgr = new TLocationManager(mActivity);
		mTLocationMgr.registerHandler(mUiMsgHandler);
		mTLocationMgr.getLocationAddrStr();
		mImgButton.setOnClickListener(this);
		mImageView.setOnClickListener(this);
		observe(mImMsgDispatch);
		loadImageData();
	}

	/**
	 * Three cases: no logged-in user shows the bundled default picture; a user with a portrait URL
	 * downloads it; a user without one triggers a user-info request through TApi instead of
	 * showing an image.
	 */
	private void loadImageData() {

		mUserInfo = UICore.getInstance().getUserInfo();
		if (mUserInfo == null) {

			Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.defalut_header);
			circleBitmap(bitmap);
		} else {
			String imgUrl = mUserInfo.getPortrait();

			if (imgUrl != null) {
				ajaxHeaderImage(mImageView, imgUrl);
			} else if (imgUrl == null) {
				TApi.getInstance().getUserInfo(mUserInfo.getUserUrl());
			}
		}

	}

	private ImMsgDispatch mImMsgDispatch = new ImMsgDispatch() {

		@Override
		public Bundle handleImMsg(Message msg) {
			switch (msg.what) {
			case MsgDef.OBTAIN_LOCATION_ADDR:
				// location address resolved
				TLocationInfo locInfo = (TLocationInfo) msg.obj;
				String text = locInfo.getAddr();
				HomeHeaderView.this.setHeaderViewLocAddr(text);
				break;
			case MsgDef.OBTAIN_USER_TYPE:
				// user info loaded
				showUserPortrait((JSONObject) msg.obj);
				break;

			case MsgDef.SUCCESS_PHOTO_UPLOAD: {
				// portrait edited: show the 100x100 version
				String portraitUrl = JSONUtil.getString(
						JSONUtil.getJsonObject((JSONObject) msg.obj, "100x100"),
						"src");
				ajaxHeaderImage(mImageView, portraitUrl);
			}

				break;
			case MsgDef.IMG_LOGOUT: {
				Log.d("Msg", "img had been updated.");
				loadImageData();
			}

				break;

			// Each not-found message appends a dot; the base text has 10 characters, so after six
			// dots the length is 16, and the seventh dot makes it 17 and resets it to the base
			// text.
			case MsgDef.ADDR_NOT_FOUND: {
				// still locating: animate trailing dots
				preStr = preStr + ".";
				if (preStr.length() > 16) {
					preStr = "正在获取地理位置信息";
				}
				mHeaderTextView.setText(preStr);
			}
				break;

			default:
				break;
			}
			return null;
		}
	};

	/**
	 * Fills a 100x100 ARGB_8888 bitmap, clips drawing to a circle centred at (49.5, 49.5) with
	 * radius 50, and scales the whole source into that square, so non-square sources are
	 * stretched. Pixels outside the circle stay transparent.
	 */
	private void circleBitmap(Bitmap bmp) {

		final int width = 100;
		final int height = 100;

		Bitmap outBitmap = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);

		final Canvas canvas = new Canvas(outBitmap);
		final Path path = new Path();
		path.addCircle(((float) width - 1) / 2, ((float) height - 1) / 2,
				(Math.min(((float) width), ((float) height)) / 2),
				Path.Direction.CCW);

		canvas.clipPath(path);
		canvas.drawBitmap(bmp,
				new Rect(0, 0, bmp.getWidth(), bmp.getHeight()), new Rect(0, 0,
						width, height), null);
		mImageView.setImageBitmap(outBitmap);
	}

	/**
	 * Uses memory and file caching with no target width, and test1 as fallback. The custom
	 * callback replaces AQuery's default of setting the image directly, so only the circular crop
	 * is displayed.
	 */
	private void ajaxHeaderImage(ImageView imageview, String url) {

		mAq.id(imageview).image(url, true, true, 0, R.drawable.test1,
				new BitmapAjaxCallback() {
					@Override
					protected void callback(String url, ImageView iv,
							Bitmap bm, AjaxStatus status) {
						circleBitmap(bm);
					}

				});
	}

	public void setHeaderViewLocAddr(String text) {
		mHeaderTextView.setText(text);
	}

	@Override
	public void onClick(View v) {
		// The portrait opens the personal info screen only when the user is logged in; the map
		// button always opens the map screen.
		if (v == mImageView) {
			if (UICore.getInstance().isLogin(mActivity)) {
				Intent i = new Intent();
				i.setClass(mContext, MePersonalInfoActivity.class);
				mContext.startActivity(i);
			}

		}
		if (v == mImgButton) {
			System.gc();
			Intent i = new Intent();
			i.setClass(mContext, TMAPActivity.class);
			mContext.startActivity(i);
		}
		super.onClick(v);
	}

	public void showUserPortrait(JSONObject obj) {
		String portrait = JSONUtil.getString(obj, "portrait");
		ajaxHeaderImage(mImageView, portrait);
	}

	public void refreshLocation() {
		mTLocationMgr.getLocationAddrStr();
	}

}
