/*
 * Collects a merchant's verification details and submits them: name, address, phone, store name,
 * business circle, a located address, and three photos (both sides of an ID card and a business
 * licence). Photo and selection screens are started with request codes. onActivityResult turns
 * their results into saved image paths, set flags and the chosen circle id. Location fixes,
 * user-type info and submit outcomes arrive as messages at the shared mImMsgDispatch observer. The
 * submit click checks every field and flag in turn and only then calls TApi.sendAuthInfo, showing
 * a progress dialog that the success or failure message closes.
 */
package com.melnoro.taojie;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.melnoro.taojie.api.TApi;
import com.melnoro.taojie.framework.BaseActivity;
import com.melnoro.taojie.framework.ImMsgDispatch;
import com.melnoro.taojie.framework.MsgDef;
import com.melnoro.taojie.framework.TApplication;
import com.melnoro.taojie.framework.UICore;
import com.melnoro.taojie.framework.UIMsgHandler;
import com.melnoro.taojie.manager.TLocationManager;
import com.melnoro.taojie.struts.TLocationInfo;
import com.melnoro.taojie.utils.DensityUtil;
import com.melnoro.taojie.utils.ImageCacheUtil;
import com.melnoro.taojie.utils.JSONUtil;
import com.melnoro.taojie.views.PopupMenuView;
import com.melnoro.taojie.views.PopupWindowView;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class AuthenticateActivity extends BaseActivity implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	/**
	 * Local handler given to TLocationManager; its messages reach mImMsgDispatch because
	 * setupViews registers that observer on it.
	 */
	private UIMsgHandler mUiMsgHandler;

	/**
	 * Request codes for startActivityForResult must differ from each other. They are a separate
	 * set from the INPUT_TYPE values, which only select a check in isTextValid.
	 */
	private static final int FROM_ID_UP_CAMERA = 4, FROM_ID_BACK_CAMERA = 5,
			FROM_ID_UP_PICK = 6, FROM_ID_BACK_PICK = 7, FROM_LICENCE_CAMERA = 8,
			FROM_LICENCE_PICK = 9, GO_TO_CIRCLE_SELECT = 17,
			GO_TO_ADDR_EDIT = 19;

	/**
	 * Check selectors for isTextValid; any other value makes isTextValid return false without a
	 * toast.
	 */
	private static final int INPUT_TYPE_TEL = 17,
			INPUT_TYPE_LENGTH = 18;

	private EditText mPhoneEditText, mNameEditText, mStoreNameEditText;
	private ImageView mIdImageUp, mIdImageDown, mLicenceImageView;
	/**
	 * Paths returned by ImageCacheUtil.saveFile for the front ID, back ID and licence photos; sent
	 * as the last three arguments of sendAuthInfo.
	 */
	private String mUpUrl, mBackUrl, mLisUrl;
	/**
	 * Set only after a RESULT_OK photo result, so a cancelled retake keeps the earlier image and
	 * flag.
	 */
	private boolean isUpImageSet = false, isBackImageSet = false,
			isLicenceImageSet = false;
	/**
	 * True only after an OBTAIN_LOCATION_ADDR message and cleared when the checkbox is unchecked;
	 * submit refuses to proceed while it is false.
	 */
	protected boolean isLocated;

	/**
	 * Full-screen translucent backdrop and the menu drawn over it; every place that closes one
	 * also dismisses the other.
	 */
	private PopupWindow mPopupWindow, bgPopupWindow;
	private PopupWindowView mPopupWindowView;

	private TextView mAddrTextView, mTidTextView, mCircleTextView;
	/**
	 * Last located address, handed to the address editor under "loc_addr"; null until a location
	 * message arrives.
	 */
	private String mAddrtext = null;

	private Button mPhotoButton, mNativeButton, mSubmitButton;
	/**
	 * Output file of the last camera launch; the camera result cases read it because the image was
	 * written there, not returned in the Intent data.
	 */
	private String cameraPath;
	private static final String IMAGE_TYPE = "image/*";

	/**
	 * Size bound passed to getResizedImage for gallery picks; camera shots use 600 instead.
	 */
	public static final int MAX_SIZE = 500;

	private ImageUpClicked mImageUpClicked;
	private ImageDownClicked mImageDownClicked;
	private LicenceImageClicked mLicenceImageClicked;
	private CheckBox mCheckBox;

	private TLocationManager mTLocationManager;

	/**
	 * Circle id from the circle picker's JSON result; stays null until a circle is chosen, and
	 * submit stops while it is null.
	 */
	private String mUserId, mAuthCircleId;
	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupViews();
	}

	/**
	 * Builds the form, wires listeners, registers the message observer, requests user info and
	 * creates the location manager. The findViewById calls need the layout set by
	 * setBodyContentView first.
	 */
	public void setupViews() {
		setBodyContentView(R.layout.authenticate_activity, true);

		// init widgets
		mPhoneEditText = (EditText) findViewById(R.id.authenticate_phone_editText);
		mStoreNameEditText = (EditText) findViewById(R.id.authenticate_storename_editText);
		mAddrTextView = (TextView) findViewById(R.id.authenticate_addr_textView);
		mNameEditText = (EditText) findViewById(R.id.authenticate_name_editText);
		mIdImageUp = (ImageView) findViewById(R.id.authenticate_idcard_up_image);
		mIdImageDown = (ImageView) findViewById(R.id.authenticate_idcard_down_image);
		mLicenceImageView = (ImageView) findViewById(R.id.authenticate_ying_ye_image);
		mTidTextView = (TextView) findViewById(R.id.authenticate_tid_textView);

		mCheckBox = (CheckBox) findViewById(R.id.authenticate_get_coordinate);
		mCircleTextView = (TextView) findViewById(R.id.authenticate_addr_circle);

		// The address field stays disabled until a location fix enables it, so its editor cannot
		// be opened before there is an address to edit.
		mAddrTextView.setEnabled(false);

		mCheckBox.setOnCheckedChangeListener(this);
		mIdImageUp.setOnClickListener(this);
		mIdImageDown.setOnClickListener(this);
		mLicenceImageView.setOnClickListener(this);
		mCircleTextView.setOnClickListener(this);

		mAddrTextView.setOnClickListener(this);

		// init values
		mImageUpClicked = new ImageUpClicked();
		mImageDownClicked = new ImageDownClicked();
		mLicenceImageClicked = new LicenceImageClicked();

		// The title bar's right button doubles as the submit button; onClick recognises it by
		// identity, not by id.
		mSubmitButton = mToptitleView.getRightSideButton();
		mSubmitButton.setOnClickListener(this);
		mSubmitButton.setText("提交");

		// message arrived
		TApplication.getInstance().getUIMsgHandler()
				.registerObserver(mImMsgDispatch);
		// The observer is registered before loadData sends the user-info request.
		loadData();

		mUiMsgHandler = new UIMsgHandler();
		mUiMsgHandler.registerObserver(mImMsgDispatch);

		// tLocation init
		mTLocationManager = new TLocationManager(this);
		// Location results from this manager arrive on mUiMsgHandler and so at mImMsgDispatch.
		mTLocationManager.registerHandler(mUiMsgHandler);
	}

	/**
	 * Shows the stored user number, requests this user's info by appending the stored "_id" to the
	 * user URL, and loads the stored portrait into the header image.
	 */
	private void loadData() {
		// user info
		String user_no = sharePreferences.getString("user_no", null);
		mTidTextView.setText("淘街号 : " + user_no);

		mUserId = sharePreferences.getString("_id", null);
		String url = "http://api.shop.example/user/";
		url += mUserId;
		TApi.getInstance().getUserInfo(url);

		String imgUrl = sharePreferences.getString("portrait", null);
		aq.id(R.id.authenticate_header_image).image(imgUrl,false,false);
	}

	/**
	 * Dispatches by view id for the address, circle and three photo views, then separately handles
	 * the submit button, which has no case in the switch.
	 */
	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		Intent intent = new Intent();
		switch (viewId) {

		case R.id.authenticate_addr_textView:
			intent.setClass(this, StoreAddrEditActivity.class);
			intent.putExtra("loc_addr", mAddrtext);

			this.startActivityForResult(intent, GO_TO_ADDR_EDIT);
			break;
		case R.id.authenticate_addr_circle:
			intent.setClass(this, CircleSelectActivity.class);
			startActivityForResult(intent, GO_TO_CIRCLE_SELECT);
			break;
		case R.id.authenticate_idcard_up_image:
			showPopupMenu(v);
			break;
		case R.id.authenticate_idcard_down_image:
			showPopupMenu(v);
			break;
		case R.id.authenticate_ying_ye_image:
			showPopupMenu(v);
			break;
		default:
			break;
		}

		// Submit checks run in this order: the four text fields, location, front ID photo, back ID
		// photo, licence photo, circle. The first failure shows one toast and stops.
		if (v == mSubmitButton) {
			String inputName = mNameEditText.getText().toString().trim();
			String inputAddr = mAddrTextView.getText().toString().trim();
			String inputPhone = mPhoneEditText.getText().toString().trim();
			String storeName = mStoreNameEditText.getText().toString().trim();

			// && short-circuits, so only the first invalid field produces a toast. The phone check
			// passes null tips because it writes its own message.
			if (isTextValid(inputName, INPUT_TYPE_LENGTH, "昵称")
					&& isTextValid(inputAddr, INPUT_TYPE_LENGTH, "地址")
					&& isTextValid(inputPhone, INPUT_TYPE_TEL, null)
					&& isTextValid(storeName, INPUT_TYPE_LENGTH, "店名")) {

				if (!isLocated) {
					UICore.getInstance().makeToast(this, "请开启定位功能,并获取位置信息");
					return;
				}
				if (!isUpImageSet) {
					Toast.makeText(this, "请设置身份证正面的图片!", 2000).show();
					return;
				}
				if (!isBackImageSet) {
					Toast.makeText(this, "请设置身份证背面的图片!", 2000).show();
					return;
				}
				if (!isLicenceImageSet) {
					Toast.makeText(this, "请设置营业执照的图片!", 2000).show();
					return;
				}
				if (mAuthCircleId == null) {
					Toast.makeText(this, "请选择所属商圈", 2000).show();
					return;
				}

				// The submit URL is the link whose rel is "store" among the links of the user info
				// held by UICore.
				String url = JSONUtil
						.getHrefByRel(
								JSONUtil.createJSONOArray(UICore.getInstance()
										.getUserInfo().getLinks()), "store");
				TApi.getInstance().sendAuthInfo(url, storeName, inputAddr,
						inputPhone, mAuthCircleId, mUpUrl, mBackUrl, mLisUrl);

				// Nothing here dismisses the dialog; the SEND_AUTH_OK or SEND_AUTH_FAIL message
				// closes it.
				mProgressDialog = new ProgressDialog(this);
				mProgressDialog.setTitle("请稍候..");
				mProgressDialog.setMessage("正在发送商家验证消息...");
				mProgressDialog.setCancelable(true);
				mProgressDialog.show();
			}
		}

	}

	/**
	 * Shows a full-screen translucent backdrop, then an upload menu with camera and gallery
	 * buttons on top of it. The menu is built only if the backdrop is showing. The buttons are new
	 * on each call, and the listener chosen from the source view decides which request codes the
	 * choice will use.
	 */
	private void showPopupMenu(View v) {

		View parent = this.getWindow().getDecorView();
		View transView = new View(this);
		transView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		transView.setBackgroundResource(R.color.transparent_bg);
		bgPopupWindow = new PopupWindow(transView,
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		bgPopupWindow.setAnimationStyle(R.style.TAlphaAnimation);
		bgPopupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);

		if (bgPopupWindow.isShowing()) {
			mPopupWindowView = new PopupWindowView(this);

			final PopupMenuView menuView = (PopupMenuView) mPopupWindowView
					.findViewById(R.id.authenticate_menu_view);
			menuView.setTittleText("上传照片");
			menuView.configureView();

			final LinearLayout container = menuView.getContainer();

			mPhotoButton = new Button(this);
			mNativeButton = new Button(this);

			mPhotoButton.setText(R.string.useCamera);
			mNativeButton.setText(R.string.useNative);

			LinearLayout.LayoutParams paramsUp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, DensityUtil
							.dip2px(49F));
			paramsUp.setMargins(0, 0, 0, DensityUtil.dip2px(4F));

			LinearLayout.LayoutParams paramsDown = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, DensityUtil
							.dip2px(49F));

			mPhotoButton.setBackgroundResource(R.drawable.popup_menu_btn_selector);
			mNativeButton.setBackgroundResource(R.drawable.popup_menu_btn_selector);

			mPhotoButton.setTextAppearance(this, R.style.PopupTextStyle);
			mNativeButton.setTextAppearance(this, R.style.PopupTextStyle);

			mPhotoButton.setLayoutParams(paramsUp);
			mNativeButton.setLayoutParams(paramsDown);

			// For example, tapping mIdImageDown binds mImageDownClicked, so the camera button
			// later starts FROM_ID_BACK_CAMERA and the gallery button FROM_ID_BACK_PICK.
			if (v == mIdImageUp) {
				mPhotoButton.setOnClickListener(mImageUpClicked);
				mNativeButton.setOnClickListener(mImageUpClicked);
			} else if (v == mIdImageDown) {
				mPhotoButton.setOnClickListener(mImageDownClicked);
				mNativeButton.setOnClickListener(mImageDownClicked);
			} else if (v == mLicenceImageView) {
				mPhotoButton.setOnClickListener(mLicenceImageClicked);
				mNativeButton.setOnClickListener(mLicenceImageClicked);
			}
			container.addView(mPhotoButton);
			container.addView(mNativeButton);

			mPopupWindow = new PopupWindow(mPopupWindowView,
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			mPopupWindow.setAnimationStyle(R.style.SharePopupAnimation);

			mPopupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);

			menuView.setPopupWindow(bgPopupWindow, mPopupWindow);
			mPopupWindowView.setPopupWindow(bgPopupWindow, mPopupWindow);
			mPopupWindow.update();
		}
	}

	/**
	 * Routes results by request code. Photo codes decode, display and save the image and set its
	 * flag; the circle code stores the chosen id and name; the address code shows the edited
	 * address. A result other than RESULT_OK leaves all state as it was.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		case FROM_ID_UP_CAMERA:
			if (resultCode == RESULT_OK) {
				mUpUrl = setBitmapByData(cameraPath, this.mIdImageUp,
						"idCardUp.jpg");
				isUpImageSet = true;
			}
			break;
		case FROM_ID_BACK_CAMERA:
			if (resultCode == RESULT_OK) {
				mBackUrl = setBitmapByData(cameraPath, this.mIdImageDown,
						"idCardDown.jpg");
				isBackImageSet = true;
			}
			break;
		case FROM_ID_UP_PICK:
			if (resultCode == RESULT_OK) {
				// Gallery and file-browser picks return the image as the Intent's data Uri.
				Uri uri = data.getData();
				mUpUrl = setBitmapByData(uri, this.mIdImageUp,
						"idCardUp_pick.jpg");
				isUpImageSet = true;
			}
			break;
		case FROM_ID_BACK_PICK:
			if (resultCode == RESULT_OK) {
				Uri uri = data.getData();
				mBackUrl = setBitmapByData(uri, this.mIdImageDown,
						"idCardDown_pick.jpg");
				isBackImageSet = true;
			}
			break;
		case FROM_LICENCE_CAMERA:
			if (resultCode == RESULT_OK) {
				mLisUrl = setBitmapByData(cameraPath, this.mLicenceImageView,
						"licence.jpg");
				isLicenceImageSet = true;
			}
			break;
		case FROM_LICENCE_PICK:
			if (resultCode == RESULT_OK) {
				Uri uri = data.getData();
				mLisUrl = setBitmapByData(uri, this.mLicenceImageView,
						"licence_pick.jpg");
				isLicenceImageSet = true;
			}

			break;
		case GO_TO_CIRCLE_SELECT:
			if (resultCode == RESULT_OK) {
				// The extra holds a JSON object; its "name" is shown and its "_id" is kept for
				// submit.
				String str = data.getStringExtra("circle_name");
				JSONObject obj = JSONUtil.createJSONObject(str);
				String name = JSONUtil.getString(obj, "name");
				mAuthCircleId = JSONUtil.getString(obj, "_id");
				mCircleTextView.setText(name);
			}
			break;

		case GO_TO_ADDR_EDIT:
			if (resultCode == RESULT_OK) {
				String text = data.getStringExtra("loc_addr_edited");
				int count = data.getIntExtra("input_count", 0);

				// highlight the part the user typed in
				SpannableString spanStr = new SpannableString(text);
				// The last count characters are the part the user typed. For example, text "Main
				// Rd 12B" (11 chars) with count 3 gives start 8, so "12B" turns red.
				int start = text.length() - count;
				spanStr.setSpan(new ForegroundColorSpan(Color.RED), start,
						text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				mAddrTextView.setText(spanStr);

			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 使用系统相机
	 * 
	 * @param requestCode
	 *            返回结果时使用的请求码
	 */
	private void openCamera(int requestCode) {
		final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The file name is the current time in milliseconds, so each launch normally gets a new
		// path under AUTH_DIR.
		cameraPath = ImageCacheUtil.AUTH_DIR + System.currentTimeMillis();
		intent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(new File(cameraPath)));
		startActivityForResult(intent, requestCode);
	}

	/**
	 * 依次尝试系统相册、文件浏览器选择图片
	 * 
	 * @param requestCode
	 */
	private void openPhotos(int requestCode) {
		// Each step returns true when no app took the request. The file browser is tried only if
		// ACTION_PICK failed, and the install hint is shown only if both failed.
		if (openPhotosNormal(requestCode))
			if (openPhotosBrowser(requestCode))
				if (openPhotosFinal()) {
				}
	}

	/**
	 * 指定方式打开系统照片
	 * 
	 * @param requestCode
	 * @return 没有可响应的应用时返回 true
	 */
	private boolean openPhotosNormal(int requestCode) {
		// Stays true unless startActivityForResult returns without throwing
		// ActivityNotFoundException.
		boolean res = true;
		Intent intent = new Intent(Intent.ACTION_PICK, null);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				IMAGE_TYPE);
		try {
			startActivityForResult(intent, requestCode);
			res = false;
		} catch (ActivityNotFoundException e) {
		}

		return res;
	}

	/**
	 * 调用文件浏览器
	 * 
	 * @param requestCode
	 * @return 没有可响应的应用时返回 true
	 */
	private boolean openPhotosBrowser(int requestCode) {
		boolean res = true;
		// Reached only after the gallery pick failed, which is why the toast says no album app was
		// found.
		Toast.makeText(this, "没有相册软件，运行文件浏览器", 1500).show();

		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType(IMAGE_TYPE);
		// The chooser lets the user pick among the apps that handle ACTION_GET_CONTENT for images.
		Intent wrapperIntent = Intent.createChooser(intent, null);
		try {
			startActivityForResult(wrapperIntent, requestCode);
			res = false;
		} catch (ActivityNotFoundException e) {
		}
		return res;
	}

	/**
	 * 通过系统相册,和文件浏览器都没有响应则,提示安装
	 */
	private boolean openPhotosFinal() {
		// Last fallback: tells the user to install an album or file browser and starts nothing.
		Toast.makeText(this, "您的系统没有文件浏览器或则相册支持,请安装！", 1500).show();
		return false;
	}

	/**
	 * 用选中的图片设置 imageView 并保存
	 * 
	 * @param uri
	 * @param whichView
	 * @param imageName
	 */
	private String setBitmapByData(Uri uri, ImageView whichView,
			String imageName) {
		// Gallery picks are scaled to MAX_SIZE before being shown and saved; the returned path is
		// what later gets submitted.
		Bitmap bitmap = decodeUri2Bitmap(uri);
		String url = ImageCacheUtil.saveFile(bitmap, ImageCacheUtil.AUTH_DIR,
				imageName, UICore.getInstance().isWifiNetwrok(this));
		whichView.setScaleType(ImageView.ScaleType.FIT_XY);
		whichView.setImageBitmap(bitmap);
		return url;
	}

	/**
	 * 用相机拍摄的图片设置 imageView 并保存
	 * 
	 * @param camerPath
	 * @param whichView
	 * @param savePath
	 */
	private String setBitmapByData(String camerPath, ImageView whichView,
			String savePath) {
		// Camera shots are read from the file path and scaled with a bound of 600, then shown and
		// saved under savePath in AUTH_DIR.
		Bitmap bm = ImageCacheUtil.getResizedImage(camerPath, null, null, 600,
				false, 0);
		whichView.setImageBitmap(bm);
		whichView.setScaleType(ImageView.ScaleType.FIT_XY);
		return ImageCacheUtil.saveFile(bm, ImageCacheUtil.AUTH_DIR, savePath,
				UICore.getInstance().isWifiNetwrok(this));
	}

	/**
	 * 根据 uri 生成缩放后的 bitmap
	 */
	public Bitmap decodeUri2Bitmap(Uri uri) {
		return ImageCacheUtil.getResizedImage(null, null, uri, MAX_SIZE,
				false, 0);
	}

	/**
	 * @param text
	 *            从文本框中得到的数据
	 * @param chekType
	 *            检查的类型
	 * @param tips
	 *            提示信息
	 */
	public boolean isTextValid(String text, int chekType, String tips) {
		// Returns true only when the text passes the chosen check, and every failure shows a
		// toast. tips is the field name inserted into the length message.
		boolean isValid = false;
		switch (chekType) {
		case INPUT_TYPE_LENGTH:
			if (text.length() < 1) {
				Toast.makeText(this,
						"请检测你输入的" + tips + "的长度(不能为空 或 最少1个字符)", 2000)
						.show();
				break;
			} else
				isValid = true;
			break;
		case INPUT_TYPE_TEL:
			// Both patterns take 11 digits, split 3-3-5 or 3-4-4, with optional brackets around
			// the first group and optional space or dash separators. "138-1234-5678" matches the
			// second, "13812345678" matches both, and "138-12345-678" matches neither.
			String expression = "^\\(?(\\d{3})\\)?[- ]?(\\d{3})[- ]?(\\d{5})$";
			String expression2 = "^\\(?(\\d{3})\\)?[- ]?(\\d{4})[- ]?(\\d{4})$";
			CharSequence inputStr = text;

			Pattern pattern = Pattern.compile(expression);
			Matcher matcher = pattern.matcher(inputStr);

			Pattern pattern2 = Pattern.compile(expression2);
			Matcher matcher2 = pattern2.matcher(inputStr);

			if (matcher.matches() || matcher2.matches()) {
				isValid = true;
			}
			if (!isValid) {
				Toast.makeText(this, "手机号码有错误.", 2000).show();
			}
			break;
		}

		return isValid;
	}

	/**
	 * 上传身份证正面
	 */
	private class ImageUpClicked implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// The camera and gallery buttons map to the front-ID request codes; both popups close
			// right after the picker is launched.
			if (view == mPhotoButton) {
				openCamera(FROM_ID_UP_CAMERA);
				mPopupWindow.dismiss();
				bgPopupWindow.dismiss();
			} else if (view == mNativeButton) {
				openPhotos(FROM_ID_UP_PICK);
				mPopupWindow.dismiss();
				bgPopupWindow.dismiss();

			}
		}
	}

	/**
	 * 上传身份证背面
	 */
	private class ImageDownClicked implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			if (view == mPhotoButton) {
				openCamera(FROM_ID_BACK_CAMERA);
				mPopupWindow.dismiss();
				bgPopupWindow.dismiss();
			} else if (view == mNativeButton) {
				openPhotos(FROM_ID_BACK_PICK);
				mPopupWindow.dismiss();
				bgPopupWindow.dismiss();
			}
		}
	}

	/**
	 * 上传营业执照
	 */
	private class LicenceImageClicked implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			if (view == mPhotoButton) {
				openCamera(FROM_LICENCE_CAMERA);
				mPopupWindow.dismiss();
				bgPopupWindow.dismiss();
			} else if (view == mNativeButton) {
				openPhotos(FROM_LICENCE_PICK);
				mPopupWindow.dismiss();
				bgPopupWindow.dismiss();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back closes the photo menu first if it is open; otherwise it finishes the activity.
		if (mPopupWindow != null && mPopupWindow.isShowing()) {
			mPopupWindow.dismiss();
			bgPopupWindow.dismiss();
		} else {
			finish();
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Checking asks the location manager for an address, which comes back as
		// OBTAIN_LOCATION_ADDR. Unchecking clears the located state and disables the address field
		// again.
		if (isChecked) {
			mTLocationManager.getLocationAddrStr();
			mCheckBox.setText("正在定位...");
		} else if (!isChecked) {
			isLocated = false;
			mCheckBox.setText("点击自动定位");
			mAddrTextView.setText(R.string.detail_addr_hint);
			mAddrTextView.setEnabled(false);
		}
	}

	/**
	 * Created as a field initialiser, so it exists before onCreate registers it on both handlers.
	 */
	private ImMsgDispatch mImMsgDispatch = new ImMsgDispatch() {

		@Override
		public Bundle handleImMsg(Message msg) {
			// Returns null for every message.
			switch (msg.what) {
			case MsgDef.SEND_AUTH_FAIL:
				// authentication request failed
				Toast.makeText(AuthenticateActivity.this, "发送商家验证信息失败！请重试！",
						2000).show();
				if (mProgressDialog != null)
					mProgressDialog.dismiss();
				break;
			case MsgDef.SEND_AUTH_OK:
				// authentication request succeeded
				Toast.makeText(AuthenticateActivity.this, "发送商家验证信息成功！", 2000)
						.show();
				if (mProgressDialog != null)
					mProgressDialog.dismiss();
				AuthenticateActivity.this.finish();
				break;
			case MsgDef.OBTAIN_LOCATION_ADDR:
				// location result
				TLocationInfo locInfo = (TLocationInfo) msg.obj;
				// Stores the address for the editor, enables the address field and marks location
				// as done, which submit requires.
				mAddrtext = locInfo.getAddr();
				mAddrTextView.setText(mAddrtext);
				mAddrTextView.setEnabled(true);
				mCheckBox.setText("");
				isLocated = true;
				break;
			case MsgDef.OBTAIN_USER_TYPE:
				// user info with authentication status
				JSONObject result = (JSONObject) msg.obj;
				// Appends the account's "type" to the user-number line; a second such message
				// appends again.
				String type = JSONUtil.getString(result, "type");
				String temp = mTidTextView.getText().toString();
				mTidTextView.setText(temp + "( 认证状态:" + type + " )");
				break;
			default:
				break;
			}
			return null;
		}
	};

	@Override
	protected void onDestroy() {
		// Removes the observer from the application-wide handler, where setupViews registered it.
		TApplication.getInstance().getUIMsgHandler().unRegisterObserver(mImMsgDispatch);
		super.onDestroy();
	}
}
