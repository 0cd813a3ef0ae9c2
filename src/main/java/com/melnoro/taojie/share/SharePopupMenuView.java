/*
 * Shows a share menu with three buttons: take a photo, pick a local image, or cancel. Taking a
 * photo starts the system camera and tells it to write publish.png into the publish directory.
 * Picking tries the gallery first, then a file-browser chooser, then shows an install hint.
 * Results return to the host activity under PHOTO_CAMERA or PHOTO_PICK. Call an enableCancelBtn
 * overload before any click, because every branch dismisses mPopupWindow without a null check.
 */
package com.melnoro.taojie.share;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.melnoro.taojie.R;
import com.melnoro.taojie.framework.BaseView;
import com.melnoro.taojie.utils.ImageCacheUtil;

import java.io.File;

/**
 * @Description: 分享弹框
 */
public class SharePopupMenuView extends BaseView {
	
	private Button mPhotoButton;
	private Button mNativeButton;
	private Button mCancelButton;
	
	/**
	 * Optional window behind the menu. It stays null with the one-argument enableCancelBtn, which
	 * is why each dismissal of it is guarded.
	 */
	private PopupWindow mBgPopupWindow;
	private PopupWindow mPopupWindow;
	
	/**
	 * Request codes that the host activity matches when results come back. Gallery and
	 * file-browser picks both use PHOTO_PICK, so their results are handled alike.
	 */
	public static final int PHOTO_CAMERA = 1;// 用来标识请求照相功能的activity
	public static final int PHOTO_PICK = 2;// 用来标识请求gallery的activity
	
	private static final String IMAGE_TYPE = "image/*";

	public SharePopupMenuView(Context context) {
		super(context);
		setupViews();
	}
	
	public SharePopupMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupViews();
	}
	
	private void setupViews() {
		setContentView(R.layout.nav_share_popup_menu);
		mPhotoButton = (Button) findViewById(R.id.popup_menu_photo_button);
		mNativeButton = (Button) findViewById(R.id.popup_menu_native_button);
		mCancelButton = (Button) findViewById(R.id.popup_menu_cancel_button);
		
		// The cancel button gets its listener only in enableCancelBtn, so tapping it does nothing
		// in this view until then.
		mPhotoButton.setOnClickListener(this);
		mNativeButton.setOnClickListener(this);
	}
	
	public void enableCancelBtn(PopupWindow popupWindow) {
		mPopupWindow = popupWindow;
		mCancelButton.setOnClickListener(this);
	}
	
	public void enableCancelBtn(PopupWindow mBgPopupWindow, PopupWindow mPopupWindow) {
		this.mPopupWindow = mPopupWindow;
		this.mBgPopupWindow = mBgPopupWindow;
		mCancelButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		super.onClick(v);
		switch (id) {
		case R.id.popup_menu_photo_button :
			openCamera();
			mPopupWindow.dismiss();
			if (mBgPopupWindow != null) {
				mBgPopupWindow.dismiss();
			}
			break;
		case R.id.popup_menu_native_button :
			openPhotos();
			mPopupWindow.dismiss();
			if (mBgPopupWindow != null) {
				mBgPopupWindow.dismiss();
			}
			break;
		case R.id.popup_menu_cancel_button :
			mPopupWindow.dismiss();
			if (mBgPopupWindow != null) {
				mBgPopupWindow.dismiss();
			}
			break;
		}
	}
	
	/**
	 * 照相获取图片
	 */
	private void openCamera() {
		// 利用系统自带的相机应用:拍照
		Intent intent_Photo = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// 将拍照结果保存至publish.png的Uri中
		intent_Photo.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(ImageCacheUtil.getPublishFile(),
				"publish.png")));
		// 通过启动活动处理返回数据
		mActivity.startActivityForResult(intent_Photo, SharePopupMenuView.PHOTO_CAMERA);
	}

	/**
	 * 选取本地图片：依次尝试系统相册、文件浏览器，都失败时提示用户
	 */
	private void openPhotos() {
		// Each helper returns true only when no activity could handle its intent, so && chains the
		// fallbacks. The browser is tried only after the gallery fails, and the hint appears only
		// after both fail. For example, with no gallery but a file manager present, this is true
		// && false, so no hint.
		if (openPhotosNormal() && openPhotosBrowser()) {
			openPhotosFinal();
		}
	}

	/**
	 * 选取本地图片系统相册，启动失败时返回true
	 */
	private boolean openPhotosNormal() {
		Intent intent = new Intent(Intent.ACTION_PICK, null);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_TYPE);
		try {
			mActivity.startActivityForResult(intent, SharePopupMenuView.PHOTO_PICK);
			return false;
		} catch (ActivityNotFoundException e) {
			return true;
		}
	}

	/**
	 * 没有相册时改用文件浏览器选取图片，启动失败时返回true
	 */
	private boolean openPhotosBrowser() {
		// This toast appears whenever the gallery launch failed, even if the browser launch then
		// fails and the install hint follows it.
		Toast.makeText(mContext, "没有相册软件，运行文件浏览器", 1500).show();
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType(IMAGE_TYPE);
		Intent wrapperIntent = Intent.createChooser(intent, null);
		try {
			mActivity.startActivityForResult(wrapperIntent, SharePopupMenuView.PHOTO_PICK);
			return false;
		} catch (ActivityNotFoundException e) {
			return true;
		}
	}
	
	/**
	 * 提示用户安装相册或文件浏览器
	 */
	private boolean openPhotosFinal() {
		Toast.makeText(mContext, "您的系统没有文件浏览器或则相册支持,请安装！", 1500).show();
		return false;
	}

}
