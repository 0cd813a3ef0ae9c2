/*
 * Shows the signed-in user's profile screen: a cover header with avatar, counts and intro, plus
 * rows that open other screens, log out or check for updates. Header fields come first from the
 * cached UserInfo held by UICore. When a field is missing, a TApi request is sent and its reply
 * arrives as a message through mImMsgDispatch, which is registered in setupViews and unregistered
 * in onDestroy. A separate ajax request fills the counts, link URLs, intro and background. Tapping
 * the avatar or cover opens a camera-or-gallery popup; its request code comes back to
 * onActivityResult, which shows, saves and uploads the image, with cameraPath carrying the capture
 * file between these steps.
 */
package com.melnoro.taojie;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.melnoro.taojie.api.TApi;
import com.melnoro.taojie.framework.BaseActivity;
import com.melnoro.taojie.framework.ImMsgDispatch;
import com.melnoro.taojie.framework.MsgDef;
import com.melnoro.taojie.framework.TApplication;
import com.melnoro.taojie.framework.UICore;
import com.melnoro.taojie.manager.TAlarmManager;
import com.melnoro.taojie.manager.UpdateManager;
import com.melnoro.taojie.struts.UserInfo;
import com.melnoro.taojie.utils.DensityUtil;
import com.melnoro.taojie.utils.ImageCacheUtil;
import com.melnoro.taojie.utils.JSONUtil;
import com.melnoro.taojie.views.CoverView;
import com.melnoro.taojie.views.PopupMenuView;
import com.melnoro.taojie.views.PopupWindowView;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class MePersonalInfoActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Passed under the "show2" key in the extras that open MyPhotoActivity from onClick.
	 */
	private static final int SHOW_FLAG = 4097;
	private TextView mPersonalDetailTextView, mMyCommentTextView, mSettingTextView, mUpdateTextView, mExitTextView, mOpinionReportTextView, mAboutTextView, mMyPhotoTextView;
	private CoverView mCoverView;// 封面和头像
	/**
	 * bgPopupWindow is the full-screen backdrop behind whichever menu is open; each show method
	 * replaces it, and every dismiss path closes it together with the menu in front.
	 */
	private PopupWindow mMePopupWindow, bgPopupWindow;
	private PopupWindowView mAuthPopupWindowView;
	private UserInfo mUserInfo;
	private UpdateManager mUpdateManager;

	private static final String IMAGE_TYPE = "image/*";
	/**
	 * Four request codes handed to startActivityForResult; each selects one branch of
	 * onActivityResult, splitting avatar from cover and gallery from camera.
	 */
	private static final int FROM_HEADER_IMG_PICK = 4098;
	private static final int FROM_HEADER_IMG_CAMERA = 4099;
	private static final int FROM_COVER_IMG_PICK = 4100;
	private static final int FROM_COVER_IMG_CAMERA = 4101;
	/**
	 * cameraPath is the file the camera writes to. It is set in openCamera, kept across recreation
	 * through the saved state, and always passed to getResizedImage, even for gallery picks.
	 */
	private File cameraFile;
	private String cameraPath;
	/**
	 * Rebuilt each time the avatar or cover popup opens; ImageClick and CoverClick compare the
	 * clicked view by identity against these fields, so only the latest popup's buttons match.
	 */
	private Button mCameraButton, mNativeButton;
	private PopupWindow mHeaderPopupWindow;
	private CoverClick mCoverClick;
	private ImageClick mImageClick;
	/**
	 * These stay null until ajaxExtinfo's reply arrives, so tapping focus, fans or favorite before
	 * then passes a null URL to the next screen.
	 */
	private String mFollowUrl, mFanUrl, mFavorUrl;
	private int favors, follows, followers;
	/**
	 * Path returned by ImageCacheUtil.saveFile for the most recent image; it is the file handed to
	 * the upload calls.
	 */
	private String mImagePath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A camera result may reach a new instance, made after the system dropped this one.
		if (savedInstanceState != null)
			cameraPath = savedInstanceState.getString("camera_path");
		mUserInfo = UICore.getInstance().getUserInfo();
		setupViews();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores cameraPath so onCreate can restore it when the camera result is delivered to a
		// recreated instance.
		outState.putString("camera_path", cameraPath);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void setupViews() {
		// The layout must be set before any findViewById below, or the lookups would find nothing.
		setBodyContentView(R.layout.me_info_view, true);
		setTopTitle("个人资料");
		mToptitleView.showPublishView();
		mToptitleView.mPublishTextView.setText("认证");
		mToptitleView.mPublishTextView.setOnClickListener(this);

		mCoverView = (CoverView) findViewById(R.id.cover);
		mCoverView.mFansView.setOnClickListener(this);
		mCoverView.mFocusView.setOnClickListener(this);
		mCoverView.mCoverImageView.setOnClickListener(this);
		mCoverView.mIconImageView.setOnClickListener(this);
		mCoverView.mIntroTextView.setOnClickListener(this);
		mCoverView.mFavoriteView.setOnClickListener(this);

		mPersonalDetailTextView = (TextView) findViewById(R.id.me_info_personal_textView);
		mPersonalDetailTextView.setOnClickListener(this);

		mOpinionReportTextView = (TextView) findViewById(R.id.me_info_opinion_textView);
		mOpinionReportTextView.setOnClickListener(this);

		mMyCommentTextView = (TextView) findViewById(R.id.me_info_comment_textView);
		mMyCommentTextView.setOnClickListener(this);

		mMyPhotoTextView = (TextView) findViewById(R.id.me_info_photo_textView);
		mMyPhotoTextView.setOnClickListener(this);

		mSettingTextView = (TextView) findViewById(R.id.me_info_setting_textView);
		mSettingTextView.setOnClickListener(this);

		mUpdateTextView = (TextView) findViewById(R.id.me_info_rate_textView);
		mUpdateTextView.setOnClickListener(this);

		mExitTextView = (TextView) findViewById(R.id.me_info_exit_textView);
		mExitTextView.setOnClickListener(this);

		mAboutTextView = (TextView) findViewById(R.id.me_info_about_textView);
		mAboutTextView.setOnClickListener(this);

		mImageClick = new ImageClick();
		mCoverClick = new CoverClick();

		// The observer is registered before getDataFromTapi, which may send a user-info request
		// whose reply is delivered to this dispatcher.
		TApplication.getInstance().getUIMsgHandler().registerObserver(mImMsgDispatch);
		getDataFromTapi();
		ajaxExtinfo(mUserInfo.getUserUrl());
	}

	private void ajaxExtinfo(String userUrl) {
		// The reply object is null when the request fails or the body does not parse; in that case
		// nothing is shown and super.callback is skipped.
		aq.ajax(userUrl, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject object, AjaxStatus status) {
				if (object != null) {
					showExtinfo(object);
					super.callback(url, object, status);
				}
			}
		});
	}

	private void showExtinfo(JSONObject object) {
		// Link URLs are chosen by their "rel" value from the "links" array, and the three counts
		// are read from the nested "ext_info" object.
		String background = JSONUtil.getString(object, "background");
		JSONArray links = JSONUtil.getJsonArrays(object, "links");
		mFollowUrl = JSONUtil.getHrefByRel(links, "follows");
		mFanUrl = JSONUtil.getHrefByRel(links, "followers");
		mFavorUrl = JSONUtil.getHrefByRel(links, "favors");
		JSONObject extObj = JSONUtil.getJsonObject(object, "ext_info");
		follows = JSONUtil.getInt(extObj, "follows");
		followers = JSONUtil.getInt(extObj, "followers");
		favors = JSONUtil.getInt(extObj, "favors");
		String intro = JSONUtil.getString(object, "intro");
		// Sets the background again from the server copy, even if getDataFromTapi already loaded a
		// cached one.
		mCoverView.ajaxCover(background);
		mCoverView.setFousNum(follows);
		mCoverView.setFansNum(followers);
		mCoverView.setFavorNum(favors);
		mCoverView.setIntro(intro);
	}

	private void getDataFromTapi() {
		// Renders the header from the locally cached UserInfo, so the screen fills without waiting
		// for the network when the cache is complete.
		String nick = mUserInfo.getNick();
		String portrait = mUserInfo.getPortrait();
		String user_no = mUserInfo.getUser_no();
		String type = mUserInfo.getType();
		String intro = mUserInfo.getIntro();
		String background = mUserInfo.getBackGround();
		// An empty or null background skips the cover load and leaves the layout's default image.
		if (background != null && background.length() > 0) {
			ajaxImage(mCoverView.mCoverImageView, background);
		}
		// The header is filled from cached data only when all four fields are non-null; intro is
		// not checked. Otherwise a fresh fetch is sent, and its reply fills the header through
		// mImMsgDispatch (setHeaderData), without coming back here.
		if (nick != null && portrait != null && user_no != null && type != null) {
			mCoverView.setNum("街猫号 : " + user_no);
			mCoverView.setName(nick, type);
			mCoverView.ajaxIcon(portrait);
			mCoverView.setIntro(intro);
			if (type.equals("B")) { // type B 为已认证的商家
				mToptitleView.mPublishTextView.setText("已认证");
				// After the label changes, its width is set to wrap content so the new text sets
				// the width.
				LayoutParams lp = mToptitleView.mPublishTextView.getLayoutParams();
				lp.width = LayoutParams.WRAP_CONTENT;
				mToptitleView.mPublishTextView.setLayoutParams(lp);
			}
		} else {
			TApi.getInstance().getUserInfo(mUserInfo.getUserUrl());
		}

	}

	private ImMsgDispatch mImMsgDispatch = new ImMsgDispatch() {

		@Override
		public Bundle handleImMsg(Message msg) {
			switch (msg.what) {
			case MsgDef.TEMP_SUCCESS_MODIFTY:
				// 当前用户的基本信息，保存在UserInfo中
				JSONObject json = (JSONObject) msg.obj;
				// readFromJson builds a new object, so the current token is copied onto it before
				// saving; without this the cached user would lose its token. getDataFromTapi then
				// re-renders, and sends another fetch if a field is still missing.
				mUserInfo = UserInfo.readFromJson(json);
				mUserInfo.setToken(UICore.getInstance().getToken());
				UICore.getInstance().saveUserInfo(mUserInfo);
				getDataFromTapi();
				break;
			case MsgDef.SUCCESS_PHOTO_UPLOAD:
				// Takes the "src" of the "100x100" entry in the upload reply. Only the cache is
				// updated here, because setBitmapByData already showed the image locally.
				String portrailUrl = JSONUtil.getString(JSONUtil.getJsonObject((JSONObject) msg.obj, "100x100"), "src");
				mUserInfo.setPortrait(portrailUrl);
				UICore.getInstance().saveUserInfo(mUserInfo);
				break;
			case MsgDef.OBTAIN_USER_TYPE:
				JSONObject obj = (JSONObject) msg.obj;
				setHeaderData(obj);
				break;
			case MsgDef.CHNAGE_BACKGROUND_SUCCESS:
				// Asks for the user info again; the reply comes back as OBTAIN_USER_TYPE and
				// re-renders the header.
				TApi.getInstance().getUserInfo(mUserInfo.getUserUrl());
				break;
			}
			return null;
		}

	};

	private void setHeaderData(JSONObject obj) {
		// Unlike getDataFromTapi, this leaves the intro and the auth label untouched and does not
		// update mUserInfo or the saved copy.
		String nick = JSONUtil.getString(obj, "nick");
		String portrait = JSONUtil.getString(obj, "portrait");
		String user_no = JSONUtil.getString(obj, "user_no");
		String type = JSONUtil.getString(obj, "type");
		mCoverView.setNum("街猫号 : " + user_no);
		mCoverView.setName(nick, type);
		mCoverView.ajaxIcon(portrait);
	}

	private void gotoFollowOrFanActivity(int type, String url) {
		// The type constant tells FollowOrFanActivity which list the URL points to.
		Intent intent = new Intent();
		intent.setClass(this, FollowOrFanActivity.class);
		intent.putExtra("url", url);
		intent.putExtra("type", type);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		// Dispatches on view id; the ids come from CoverView's child views, the list rows and the
		// top bar's publish view, and any other id falls through to default and does nothing.
		int viewId = v.getId();
		switch (viewId) {
		case R.id.icon:
			showHeaderPopupMenu();
			break;
		case R.id.cover_bg:
			showCoverPopupMenu();
			break;
		case R.id.focus:
			gotoFollowOrFanActivity(FollowOrFanActivity.FROM_FOLLOW, mFollowUrl);
			break;
		case R.id.fans:
			gotoFollowOrFanActivity(FollowOrFanActivity.FROM_FANS, mFanUrl);
			break;
		case R.id.favorite:
			Intent favortIntent = new Intent();
			favortIntent.setClass(this, FavorActivity.class);
			favortIntent.putExtra("favorurl", mFavorUrl);
			startActivity(favortIntent);
			break;
		case R.id.intro:
			Intent intro = new Intent();
			intro.setClass(this, IntroEditActivity.class);
			// Passes the CharSequence currently shown, so the editor starts from what the header
			// displays, not from the cache.
			intro.putExtra("intro", mCoverView.mIntroTextView.getText());
			startActivity(intro);
			break;
		case R.id.me_info_photo_textView:
			Intent i2StoreInfo = new Intent();
			i2StoreInfo.setClass(this, MyPhotoActivity.class);
			Bundle b = new Bundle();
			b.putInt("show2", SHOW_FLAG);
			i2StoreInfo.putExtras(b);
			startActivity(i2StoreInfo);
			break;
		case R.id.me_info_comment_textView:
			Intent i2MyComment = new Intent();
			i2MyComment.setClass(this, MyCommentActivity.class);
			startActivity(i2MyComment);
			break;
		case R.id.me_info_personal_textView:
			Intent i = new Intent();
			i.setClass(this, MePersonalEditActivity.class);
			startActivity(i);
			break;
		case R.id.me_info_setting_textView:
			Intent intent = new Intent();
			intent.setClass(this, SettingActivity.class);
			startActivity(intent);
			break;
		case R.id.me_info_opinion_textView:
			Intent i2Opinion = new Intent();
			i2Opinion.setClass(this, FeedBackActivity.class);
			startActivity(i2Opinion);
			break;
		case R.id.me_info_rate_textView:
			// A new UpdateManager is made on each tap and replaces the one in the field.
			mUpdateManager = new UpdateManager(this);
			mUpdateManager.manualCheckUpdate();
			break;
		case R.id.me_info_about_textView:
			Intent i2ABOUT = new Intent();
			i2ABOUT.setClass(this, AboutActivity.class);
			startActivity(i2ABOUT);
			break;
		case R.id.me_info_exit_textView:
			// Clears stored user data and cancels the push alarm before opening login; finish()
			// removes this screen so Back cannot return to a signed-out profile.
			UICore.getInstance().clearUserDate();
			TAlarmManager mAlarmManager = new TAlarmManager(this);
			mAlarmManager.CancelPushAlarm();
			Intent i2Login = new Intent();
			i2Login.setClass(this, LoginActivity.class);
			startActivity(i2Login);
			finish();
			break;
		case R.id.top_publish:
			showPopupMenu();
			break;
		default:
			break;
		}
	}

	// 展示Popupwindow
	private void showPopupMenu() {
		// Two windows are stacked: the translucent backdrop is shown first, then the menu over it.
		// Both are handed to the menu views so either can dismiss the pair.
		View parent = getWindow().getDecorView();
		View transView = new View(this);
		transView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		transView.setBackgroundResource(R.color.transparent_bg);
		bgPopupWindow = new PopupWindow(transView, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		bgPopupWindow.setAnimationStyle(R.style.TAlphaAnimation);
		bgPopupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
		// The menu is built only if the backdrop actually showed; otherwise the tap just leaves
		// the backdrop unshown.
		if (bgPopupWindow.isShowing()) {
			mAuthPopupWindowView = new PopupWindowView(MePersonalInfoActivity.this);
			PopupMenuView menuView = (PopupMenuView) mAuthPopupWindowView.findViewById(R.id.authenticate_menu_view);
			mMePopupWindow = new PopupWindow(mAuthPopupWindowView, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			mMePopupWindow.setAnimationStyle(R.style.SharePopupAnimation);
			mMePopupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
			menuView.setPopupWindow(bgPopupWindow, mMePopupWindow);
			mAuthPopupWindowView.setPopupWindow(bgPopupWindow, mMePopupWindow);
		}
	}

	// 显示封面弹出框
	private void showCoverPopupMenu() {
		// Same construction as showHeaderPopupMenu except for the title and the listener:
		// CoverClick here sends the cover request codes instead of the avatar ones.
		View parent = getWindow().getDecorView();
		View transView = new View(this);
		transView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		transView.setBackgroundResource(R.color.transparent_bg);
		bgPopupWindow = new PopupWindow(transView, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		bgPopupWindow.setAnimationStyle(R.style.TAlphaAnimation);
		bgPopupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
		if (bgPopupWindow.isShowing()) {
			PopupWindowView mPopupWindowView = new PopupWindowView(MePersonalInfoActivity.this);
			PopupMenuView menuView = (PopupMenuView) mPopupWindowView.findViewById(R.id.authenticate_menu_view);
			menuView.setTittleText("设置背景");
			menuView.configureView();
			LinearLayout container = menuView.getContainer();
			mCameraButton = new Button(this);
			mNativeButton = new Button(this);
			// 给按钮设置文字
			mCameraButton.setText(R.string.useCamera);
			mNativeButton.setText(R.string.useNative);
			// Both buttons fill the width and are 49dp tall after dip2px conversion; only the
			// camera button gets a 4dp bottom margin, which separates the two.
			LinearLayout.LayoutParams paramsUp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, DensityUtil.dip2px(49));
			paramsUp.setMargins(0, 0, 0, DensityUtil.dip2px(4));
			LinearLayout.LayoutParams paramsDown = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, DensityUtil.dip2px(49));
			mCameraButton.setLayoutParams(paramsUp);
			mNativeButton.setLayoutParams(paramsDown);
			mCameraButton.setBackgroundResource(R.drawable.popup_menu_btn_selector);
			mNativeButton.setBackgroundResource(R.drawable.popup_menu_btn_selector);
			mCameraButton.setTextAppearance(this, R.style.PopupTextStyle);
			mNativeButton.setTextAppearance(this, R.style.PopupTextStyle);
			mCameraButton.setOnClickListener(mCoverClick);
			mNativeButton.setOnClickListener(mCoverClick);
			container.addView(mCameraButton);
			container.addView(mNativeButton);
			// The cover menu is stored in mHeaderPopupWindow as well, so onBackPressed and
			// CoverClick find and dismiss it there.
			mHeaderPopupWindow = new PopupWindow(mPopupWindowView, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			mHeaderPopupWindow.setAnimationStyle(R.style.SharePopupAnimation);
			mHeaderPopupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
			menuView.setPopupWindow(bgPopupWindow, mHeaderPopupWindow);
			mPopupWindowView.setPopupWindow(bgPopupWindow, mHeaderPopupWindow);
			mHeaderPopupWindow.update();
		}
	}

	// 显示头像弹出框
	private void showHeaderPopupMenu() {
		// Builds the avatar menu; ImageClick routes its buttons to the avatar request codes.
		View parent = getWindow().getDecorView();
		View transView = new View(this);
		transView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		transView.setBackgroundResource(R.color.transparent_bg);
		bgPopupWindow = new PopupWindow(transView, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		bgPopupWindow.setAnimationStyle(R.style.TAlphaAnimation);
		bgPopupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
		if (bgPopupWindow.isShowing()) {
			PopupWindowView mPopupWindowView = new PopupWindowView(MePersonalInfoActivity.this);
			PopupMenuView menuView = (PopupMenuView) mPopupWindowView.findViewById(R.id.authenticate_menu_view);
			menuView.setTittleText("设置头像");
			menuView.configureView();
			LinearLayout container = menuView.getContainer();
			mCameraButton = new Button(this);
			mNativeButton = new Button(this);
			// 给按钮设置文字
			mCameraButton.setText(R.string.useCamera);
			mNativeButton.setText(R.string.useNative);
			LinearLayout.LayoutParams paramsUp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, DensityUtil.dip2px(49));
			paramsUp.setMargins(0, 0, 0, DensityUtil.dip2px(4));
			LinearLayout.LayoutParams paramsDown = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, DensityUtil.dip2px(49));
			mCameraButton.setLayoutParams(paramsUp);
			mNativeButton.setLayoutParams(paramsDown);
			mCameraButton.setBackgroundResource(R.drawable.popup_menu_btn_selector);
			mNativeButton.setBackgroundResource(R.drawable.popup_menu_btn_selector);
			mCameraButton.setTextAppearance(this, R.style.PopupTextStyle);
			mNativeButton.setTextAppearance(this, R.style.PopupTextStyle);
			mCameraButton.setOnClickListener(mImageClick);
			mNativeButton.setOnClickListener(mImageClick);
			container.addView(mCameraButton);
			container.addView(mNativeButton);
			mHeaderPopupWindow = new PopupWindow(mPopupWindowView, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			mHeaderPopupWindow.setAnimationStyle(R.style.SharePopupAnimation);
			mHeaderPopupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
			menuView.setPopupWindow(bgPopupWindow, mHeaderPopupWindow);
			mPopupWindowView.setPopupWindow(bgPopupWindow, mHeaderPopupWindow);
			mHeaderPopupWindow.update();
		}
	}

	@Override
	public void onBackPressed() {
		// Back first closes the auth menu, then the avatar or cover menu, each together with its
		// backdrop, and finishes only when neither is showing.
		if (mMePopupWindow != null && mMePopupWindow.isShowing()) {
			mMePopupWindow.dismiss();
			bgPopupWindow.dismiss();
		} else {
			if (mHeaderPopupWindow != null && mHeaderPopupWindow.isShowing()) {
				mHeaderPopupWindow.dismiss();
				bgPopupWindow.dismiss();
			} else {
				finish();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Unregisters before the activity is torn down, so later UI messages do not reach this
		// destroyed screen.
		TApplication.getInstance().getUIMsgHandler().unRegisterObserver(mImMsgDispatch);
		super.onDestroy();
	}

	private class ImageClick implements View.OnClickListener {
		/**
		 * Closes both the menu and its backdrop after launching the camera or gallery, so they are
		 * gone when the result returns.
		 */
		@Override
		public void onClick(View v) {
			if (v == mCameraButton) {
				openCamera(FROM_HEADER_IMG_CAMERA);
				mHeaderPopupWindow.dismiss();
				bgPopupWindow.dismiss();
			}
			if (v == mNativeButton) {
				openPhotos(FROM_HEADER_IMG_PICK);
				mHeaderPopupWindow.dismiss();
				bgPopupWindow.dismiss();
			}
		}
	}

	private class CoverClick implements View.OnClickListener {
		/**
		 * Same as ImageClick but with the cover request codes, which make onActivityResult call
		 * changeBackGround instead of upload.
		 */
		@Override
		public void onClick(View v) {
			if (v == mCameraButton) {
				openCamera(FROM_COVER_IMG_CAMERA);
				mHeaderPopupWindow.dismiss();
				bgPopupWindow.dismiss();
			}
			if (v == mNativeButton) {
				openPhotos(FROM_COVER_IMG_PICK);
				mHeaderPopupWindow.dismiss();
				bgPopupWindow.dismiss();
			}
		}
	}

	/**
	 * 调用摄像头的入口
	 * 
	 */
	private void openCamera(int fromType) {
		// EXTRA_OUTPUT makes the camera write the full image to cameraFile, so the result intent
		// is not read; the camera branches in onActivityResult pass a null URI and setBitmapByData
		// falls back to cameraPath.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The file name is the current time in milliseconds with no extension, placed in the
		// directory from ImageCacheUtil.getPublishFile().
		cameraPath = ImageCacheUtil.getPublishFile().getPath() + "/" + System.currentTimeMillis();
		cameraFile = new File(cameraPath);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
		startActivityForResult(intent, fromType);
	}

	/**
	 * 从相册中选择图片的入口
	 * 
	 */
	private void openPhotos(int fromType) {
		// 依次尝试相册软件、文件浏览器，都不可用时提示用户
		if (!openPhotosNormal(fromType) && !openPhotosBrowser(fromType)) {
			openPhotosFinal();
		}
	}

	/**
	 * 尝试调用相册软件的入口
	 * 
	 */
	private boolean openPhotosNormal(int fromType) {
		// Returns true once startActivityForResult does not throw; ActivityNotFoundException means
		// no app handles ACTION_PICK for images, and false sends openPhotos on to the file-browser
		// attempt.
		boolean handled = false;
		try {
			Intent intent = new Intent(Intent.ACTION_PICK, null);
			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_TYPE);
			startActivityForResult(intent, fromType);
			handled = true;
		} catch (ActivityNotFoundException e) {
		}
		return handled;
	}

	/**
	 * 尝试调用文件浏览器的入口
	 * 
	 */
	private boolean openPhotosBrowser(int fromType) {
		boolean handled = false;
		try {
			// The toast is shown before the chooser is tried, so it appears even when this attempt
			// also fails.
			Toast.makeText(this, "没有相册软件，运行文件浏览器", 1500).show();
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType(IMAGE_TYPE);
			// Wraps the GET_CONTENT intent in a chooser with no title, letting the user pick among
			// apps that can return an image.
			Intent wrapperIntent = Intent.createChooser(intent, null);
			startActivityForResult(wrapperIntent, fromType);
			handled = true;
		} catch (ActivityNotFoundException e) {
		}
		return handled;
	}

	/**
	 * 提示用户无可用的相册软件或文件浏览器的入口
	 * 
	 */
	private boolean openPhotosFinal() {
		// Only shows the toast; it returns false in every case.
		boolean handled = false;
		Toast.makeText(this, "您的系统没有文件浏览器或则相册支持,请安装！", 1500).show();
		return handled;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK, such as a cancelled pick, do nothing. super is called for
		// every request code, including ones not listed here.
		switch (requestCode) {
		case FROM_HEADER_IMG_PICK:
			if (resultCode == RESULT_OK) {
				// Gallery branches pass the returned content URI. The image name is the current
				// time in milliseconds as a string, so each save gets a new file. The upload URL
				// is the "portrait" link from the user's stored links.
				mImagePath = setBitmapByData(data.getData(), mCoverView.mIconImageView, System.currentTimeMillis() + "");
				JSONArray linksjsonArray = JSONUtil.createJSONOArray(mUserInfo.getLinks());
				String url = JSONUtil.getHrefByRel(linksjsonArray, "portrait");
				TApi.getInstance().upload(url, mImagePath);
			}
			break;
		case FROM_HEADER_IMG_CAMERA:
			if (resultCode == RESULT_OK) {
				mImagePath = setBitmapByData(null, mCoverView.mIconImageView, System.currentTimeMillis() + "");
				JSONArray linksjsonArray = JSONUtil.createJSONOArray(mUserInfo.getLinks());
				String url = JSONUtil.getHrefByRel(linksjsonArray, "portrait");
				TApi.getInstance().upload(url, mImagePath);
			}
			break;
		case FROM_COVER_IMG_PICK:
			if (resultCode == RESULT_OK) {
				mImagePath = setBitmapByData(data.getData(), mCoverView.mCoverImageView, System.currentTimeMillis() + "");
				JSONArray linksjsonArray = JSONUtil.createJSONOArray(mUserInfo.getLinks());
				// Cover images go to the "image" link through changeBackGround; its success
				// message triggers a user-info refetch in mImMsgDispatch.
				String url = JSONUtil.getHrefByRel(linksjsonArray, "image");
				TApi.getInstance().changeBackGround(url, mImagePath);
			}
			break;
		case FROM_COVER_IMG_CAMERA:
			if (resultCode == RESULT_OK) {
				mImagePath = setBitmapByData(null, mCoverView.mCoverImageView, System.currentTimeMillis() + "");
				JSONArray linksjsonArray = JSONUtil.createJSONOArray(mUserInfo.getLinks());
				String url = JSONUtil.getHrefByRel(linksjsonArray, "image");
				TApi.getInstance().changeBackGround(url, mImagePath);
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private String setBitmapByData(Uri uri, ImageView imageView, String imageName) {
		// Decodes the image from cameraPath or the URI, with 600 passed as the size argument. The
		// file path for orientation fixing comes from the URI for gallery picks and from
		// cameraPath for captures.
		Bitmap bitmap = ImageCacheUtil.getResizedImage(cameraPath, null, uri, 600, false, 0);
		String path;
		if (uri != null) {
			path = ImageCacheUtil.getPathByUri(this, uri);
		} else {
			path = cameraPath;
		}
		bitmap = ImageCacheUtil.autoFixOrientation(bitmap, imageView, null, path);
		// Only the avatar view gets rounded corners, with a radius argument of 6; the cover keeps
		// square corners.
		if (imageView == mCoverView.mIconImageView) {
			bitmap = ImageCacheUtil.cornerBitmap(bitmap, 6);
		}
		imageView.setImageBitmap(bitmap);
		// 保存图片
		return ImageCacheUtil.saveFile(bitmap, ImageCacheUtil.AUTH_DIR, imageName, UICore.getInstance().isWifiNetwrok(this));
	}
}
