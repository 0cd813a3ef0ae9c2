/*
 * Shows the signed-in user's own profile page: a cover header with name, number, icon, intro,
 * store and follow, fan and favourite counts, above a menu of rows that each open another screen.
 * The header is filled from two sources: the saved user record in UICore (showUserInfo) and a JSON
 * request to the user's own URL (ajaxExtinfo, then showExtinfo). The IM message handler refreshes
 * both after edits, auth changes, follows and uploads. Changing the icon or cover goes through a
 * popup whose buttons start the camera or gallery with a request code. updateHeader or updateCover
 * then takes that code and the result intent, shows and saves the image and uploads it. A camera
 * result is read from cameraPath, so it must come after openCamera on the same instance.
 */
package com.melnoro.taojie.me;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.melnoro.taojie.AboutActivity;
import com.melnoro.taojie.BindWeiboActivity;
import com.melnoro.taojie.FavorActivity;
import com.melnoro.taojie.FeedBackActivity;
import com.melnoro.taojie.FollowOrFanActivity;
import com.melnoro.taojie.IntroEditActivity;
import com.melnoro.taojie.LoginActivity;
import com.melnoro.taojie.MainActivity;
import com.melnoro.taojie.MePersonalEditActivity;
import com.melnoro.taojie.MyCommentActivity;
import com.melnoro.taojie.MyPhotoActivity;
import com.melnoro.taojie.R;
import com.melnoro.taojie.SettingActivity;
import com.melnoro.taojie.api.TApi;
import com.melnoro.taojie.framework.BaseView;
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
import com.melnoro.taojie.views.ToptitleView;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的主页面
 * 
 */
public class MeWindow extends BaseView {

	/**
	 * Sent as the "show2" extra when the photo screen is opened from the menu.
	 */
	private static final int SHOW_FLAG = 0x1001;
	/**
	 * Request codes for image results: the two header codes are handled only by updateHeader, the
	 * two cover codes only by updateCover, and each method ignores any other code.
	 */
	public final static int FROM_HEADER_IMG_PICK = 0x1002;
	public final static int FROM_HEADER_IMG_CAMERA = 0x1003;
	public final static int FROM_COVER_IMG_PICK = 0x1004;
	private static final String IMAGE_TYPE = "image/*";
	public final static int FROM_COVER_IMG_CAMERA = 0x1005;

	private CoverView mCoverView;
	private MainActivity mActivity;
	private TextView mRecommendFollowTextView;
	private TextView mAddFriendTextView;
	private TextView mPersonalDetailTextView;
	private TextView mOpinionReportTextView;
	private TextView mMyCommentTextView;
	private TextView mMyPhotoTextView;
	private TextView mSettingTextView;
	private TextView mUpdateTextView;
	private TextView mExitTextView;
	private TextView mAboutTextView;
	private TextView mBindWeiboTextView;//绑定新浪微博	
	private PopupWindowView mAuthPopupWindowView;
    private PopupWindow mMePopupWindow;
    private ToptitleView mToptitleView;//顶部标题栏
    private PopupWindow bgPopupWindow;
    private boolean mUserInfoAsked;//缺字段的用户信息只重新获取一次
    
    
    /**
     * The popup's two buttons are rebuilt on each showHeaderPopupMenu call, so CoverClick and
     * ImageClick always compare against the buttons of the popup opened last.
     */
    private PopupWindow mHeaderPopupWindow;
    private Button mCameraButton;
    private Button mNativeButton;
    private ImageClick mImageClick;
    private CoverClick mCoverClick;
    /**
     * cameraPath is set by openCamera and read later by setBitmapByData for camera results and for
     * orientation fixing; it stays null until the camera has been opened once.
     */
    private String mImagePath;
    private File cameraFile;
    private String cameraPath;
    /**
     * Taken from the "links" array in showExtinfo and null until that request has answered; they
     * are passed unchecked to the follow, fan and favourite screens.
     */
    private String mFollowUrl,mFanUrl,mFavorUrl;
    
    
    /**
     * Last counts from ext_info; follows is also moved up or down locally by the follow messages,
     * without a new request.
     */
    private int follows,followers,favors;
	private UserInfo mUserInfo;

    private UpdateManager mUpdateManager;
	
	public MeWindow(Context context) {
		super(context);
		setupViews();
	}
	

	public MeWindow(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupViews();
	}

	/**
	 * Runs from both constructors. setContentView must come first, because every findViewById
	 * below looks in the inflated layout.
	 */
	private void setupViews() {
		mUserInfo = UICore.getInstance().getUserInfo();
		setContentView(R.layout.me_window);
		// The context must be a MainActivity, or this cast throws; popups, activity results,
		// updates and logout all go through mActivity.
		mActivity = (MainActivity) mContext;
		mCoverView = (CoverView) mView.findViewById(R.id.cover);
		mCoverView.mFansView.setOnClickListener(this);
		mCoverView.mFocusView.setOnClickListener(this);
		mCoverView.mCoverImageView.setOnClickListener(this);
		mCoverView.mIconImageView.setOnClickListener(this);
		mCoverView.mIntroTextView.setOnClickListener(this);
		mCoverView.mFavoriteView.setOnClickListener(this);
		mRecommendFollowTextView = (TextView)findViewById(R.id.recommend_follow);
		mRecommendFollowTextView.setOnClickListener(this);
	
		mAddFriendTextView = (TextView)findViewById(R.id.add_friend);
		mAddFriendTextView.setOnClickListener(this);
		
		mPersonalDetailTextView = (TextView)findViewById(R.id.me_info_personal_textView);
		mPersonalDetailTextView.setOnClickListener(this);
		mOpinionReportTextView = (TextView)findViewById(R.id.me_info_opinion_textView);
		mOpinionReportTextView.setOnClickListener(this);
		
		mMyCommentTextView = (TextView)findViewById(R.id.me_info_comment_textView);
		mMyCommentTextView.setOnClickListener(this);
		
		mMyPhotoTextView = (TextView)findViewById(R.id.me_info_photo_textView);
		mMyPhotoTextView.setOnClickListener(this);
		
		mBindWeiboTextView = (TextView)findViewById(R.id.me_info_bindweibo);
		mBindWeiboTextView.setOnClickListener(this);
		
		mSettingTextView = (TextView)findViewById(R.id.me_info_setting_textView);
		mSettingTextView.setOnClickListener(this);
		
		mUpdateTextView = (TextView)findViewById(R.id.me_info_rate_textView);
		mUpdateTextView.setOnClickListener(this);
		mExitTextView = (TextView)findViewById(R.id.me_info_exit_textView);
		mExitTextView.setOnClickListener(this);
		
		mAboutTextView = (TextView)findViewById(R.id.me_info_about_textView);
		mAboutTextView.setOnClickListener(this);
		
		mToptitleView = (ToptitleView)findViewById(R.id.me_top_title);
		// The title bar's publish button is reused as the auth button: it starts as "认证", becomes
		// "已认证" for type "B" users, and opens showPopupMenu when tapped.
		mToptitleView.setTopTitle("我");
		mToptitleView.showPublishView();
		mToptitleView.mPublishTextView.setText("认证");
		mToptitleView.getBackTextView().setVisibility(View.GONE);
		mToptitleView.mPublishTextView.setOnClickListener(this);
		// Registered while the view is built, and kept only while it is in a window. The messages
		// handled below keep the header and counters in step with changes made elsewhere.
		observe(mImMsgDispatch);
	
		// The cached record is drawn first and the request refreshes counts, links, cover and
		// intro when it answers.
		showUserInfo();
		ajaxExtinfo();
	}
	
	
	/**
	 * Reads the record from UICore again on each call, so it shows whatever was saved last,
	 * including records saved by the message handler.
	 */
	private void showUserInfo() {
		mUserInfo = UICore.getInstance().getUserInfo();
		String nick = mUserInfo.getNick();
		String portrait = mUserInfo.getPortrait();
		String user_no = mUserInfo.getUser_no();
		String type = mUserInfo.getType();
		String intro = mUserInfo.getIntro();
		String background = mUserInfo.getBackGround();
		String store = mUserInfo.getStore();
	
		// An empty or null background leaves the cover image as it is.
		if (background != null && background.length() > 0) {
			ajaxImage(mCoverView.mCoverImageView, background);
		}
		
		// If any of these four fields is missing, the header is not filled in and a fresh profile
		// is requested instead, once: a record that still lacks a field is not asked for again.
		// The name, number and icon stay as they were until showUserInfo runs again, but the
		// background above is still loaded.
		if (nick == null || portrait == null
				|| user_no == null || type == null) {
			if (!mUserInfoAsked)
				TApi.getInstance().getUserInfo(mUserInfo.getUserUrl());
			mUserInfoAsked = true;
		} else {
			mCoverView.setNum("街猫号 : " + user_no);
			mCoverView.setName(nick, type);
			mCoverView.ajaxIcon(portrait);
			mCoverView.setIntro(intro);
			mCoverView.setStore(store);
			// For "B" the width switches to wrap content so the label sizes to its text; the other
			// branch only resets the text and leaves the width as it is.
			if (type.equals("B")) {
				mToptitleView.mPublishTextView.setText("已认证");
				ViewGroup.LayoutParams lp = mToptitleView.mPublishTextView.getLayoutParams();
				lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
				mToptitleView.mPublishTextView.setLayoutParams(lp);
			} else{
				mToptitleView.mPublishTextView.setText("认证");
			}
		}
	}

	/**
	 * 更新头部数据(昵称、号码、头像)
	 * @param obj
	 */
	private void setHeaderData(JSONObject obj) {
		String nick = JSONUtil.getString(obj, "nick");
		String portrait = JSONUtil.getString(obj, "portrait");
		String user_no = JSONUtil.getString(obj, "user_no");
		String type = JSONUtil.getString(obj, "type");
		mCoverView.setNum("街猫号 : " + user_no);
		mCoverView.setName(nick, type);
		mCoverView.ajaxIcon(portrait);
	}

	/**
	 * Replaces the activity that popups, activity results, update checks and logout use.
	 */
	public void setContainer(MainActivity activity) {
		this.mActivity = activity;
	}
		
	/**
	 * Fetches the user URL as JSON through mAq. A null object, as on a failed request, skips
	 * showExtinfo and keeps the old counts and links.
	 */
	public void ajaxExtinfo() {
		String userUrl = UICore.getInstance().getUserInfo().getUserUrl();
		this.mAq.ajax(userUrl, JSONObject.class, new AjaxCallback<JSONObject>() {
			public void callback(String url, JSONObject object,
						AjaxStatus status) {
				if (object != null) {
					super.callback(url, object, status);
					showExtinfo(object);
				}
			}
		});
	}

	/**
	 * Each URL is the href whose rel matches in "links": for example, an entry with rel
	 * "followers" sets mFanUrl. The counts come from the nested "ext_info" object.
	 */
	private void showExtinfo(JSONObject object) {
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
		// The cover is loaded here whatever the background value, unlike showUserInfo, which skips
		// empty ones; the intro set here overwrites the one showUserInfo drew.
		mCoverView.ajaxCover(background);
		mCoverView.setFousNum(follows);
		mCoverView.setFansNum(followers);
		mCoverView.setFavorNum(favors);
		mCoverView.setIntro(intro);
	}
	
	
	/**
	 * Every message case returns null, and unknown codes are ignored.
	 */
	private ImMsgDispatch mImMsgDispatch = new ImMsgDispatch() {
		@Override
		public Bundle handleImMsg(Message msg) {
			switch (msg.what) {
			case MsgDef.TEMP_SUCCESS_MODIFTY:// 用返回的用户数据刷新并保存
				// msg.obj must be the JSON profile. The current token is copied onto the new
				// record before saving, so the saved record keeps the session token whatever
				// readFromJson put there.
				JSONObject obj = (JSONObject) msg.obj;
				mUserInfo = UserInfo.readFromJson(obj);
				mUserInfo.setToken(UICore.getInstance().getToken());
				UICore.getInstance().saveUserInfo(mUserInfo);
				showUserInfo();
				break;

			case MsgDef.SEND_AUTH_OK:
				ajaxExtinfo();
				showUserInfo();
				break;
			case MsgDef.OBTAIN_USER_TYPE:
				showUserInfo();
				break;
			case MsgDef.SUCCESS_PHOTO_UPLOAD:
                 //头像更新成功
				JSONObject avatarJsonObj = (JSONObject)msg.obj;
				// The new icon URL is the "src" of the "100x100" entry. It is saved into the
				// record and shown, and the spinner that setBitmapByData turned on is hidden.
				JSONObject avatarpath = JSONUtil.getJsonObject(avatarJsonObj, "100x100");
				String portrailUrl = JSONUtil.getString(avatarpath, "src");
				mUserInfo.setPortrait(portrailUrl);
				UICore.getInstance().saveUserInfo(mUserInfo);
				mCoverView.ajaxIcon(portrailUrl);
				mCoverView.showIconProgress(false);
				break;
			case MsgDef.AUTH_SUCCESS://刷新扩展信息
				ajaxExtinfo();
				showUserInfo();
				break;
			case MsgDef.CANCEL_FOLLOW_SUCCESS://关注数减一
				// A local adjustment only: with follows at 12, a cancel shows 11 and a follow
				// shows 13, and nothing is fetched.
				int cancelNum = -- follows;
				mCoverView.setFousNum(cancelNum);
				break;
			case MsgDef.FOLLOW_SUCCESS://关注数加一
				int num = ++follows;
				mCoverView.setFousNum(num);
				break;
			case MsgDef.STORE_INFO_MODIFY_SUCCESS:
				showUserInfo();
				break;	
			case MsgDef.CHNAGE_BACKGROUND_SUCCESS://重新获取用户信息
				// Asks for the full profile again rather than updating the cover from this
				// message.
				TApi.getInstance().getUserInfo(mUserInfo.getUserUrl());
				break;
			default:
				break;
			}
			return null;
		}
	};

	/**
	 * 根据不同状态进行相应跳转
	 * @param type
	 * @param url
	 */
	private void gotoFollowOrFanActivity(int type, String url) {
		// The type tells FollowOrFanActivity which list to show, and url is the matching link from
		// showExtinfo.
		Intent intent = new Intent();
		intent.setClass(mContext, FollowOrFanActivity.class);
		intent.putExtra("url", url);
		intent.putExtra("type", type);
		mContext.startActivity(intent);
	}
	
	@Override
	public void onClick(View v) {
		// The switch handles views that have ids; the icon, cover and title button are matched by
		// reference after it. super.onClick runs for every click.
		int viewId = v.getId();
		switch(viewId) {
		case R.id.focus:
			gotoFollowOrFanActivity(FollowOrFanActivity.FROM_FOLLOW, mFollowUrl);
			break;
		case R.id.fans:
			gotoFollowOrFanActivity(FollowOrFanActivity.FROM_FANS,mFanUrl);
			break;
		case R.id.favorite:
			//跳转到收藏列表
			Intent favorIntent = new Intent();
			favorIntent.setClass(mContext, FavorActivity.class);
			favorIntent.putExtra("favorurl", mFavorUrl);
			mContext.startActivity(favorIntent);
			break;
		case R.id.intro:
			Intent intro = new Intent();
			intro.setClass(mContext, IntroEditActivity.class);
			// Passes the intro text currently on screen, which is the latest of showUserInfo and
			// showExtinfo.
			intro.putExtra("intro", mCoverView.mIntroTextView.getText());
			mContext.startActivity(intro);
			break;
		case R.id.me_info_photo_textView:
			Intent photoIntent = new Intent();
			photoIntent.setClass(mContext, MyPhotoActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("show2", SHOW_FLAG);
			photoIntent.putExtras(bundle);
			mContext.startActivity(photoIntent);
			break;
		case R.id.me_info_comment_textView:
			Intent commentIntent = new Intent();
			commentIntent.setClass(mContext, MyCommentActivity.class);
			mContext.startActivity(commentIntent);
			break;
		case R.id.me_info_personal_textView:
			Intent personalIntent = new Intent();
			personalIntent.setClass(mContext,MePersonalEditActivity.class);
			mContext.startActivity(personalIntent);
			break;
		case R.id.me_info_setting_textView://跳转到设置详情页
			Intent intent = new Intent();
			intent.setClass(mContext, SettingActivity.class);
			mContext.startActivity(intent);
			break;
		case R.id.me_info_opinion_textView:
			Intent opinionIntent = new Intent();
			opinionIntent.setClass(mContext, FeedBackActivity.class);
			mContext.startActivity(opinionIntent);
			break;
			
			
			
		case R.id.me_info_rate_textView:
			//检查更新
			mUpdateManager = new UpdateManager(mActivity);
            mUpdateManager.manualCheckUpdate();
			
			break;
		case R.id.me_info_about_textView:
			Intent aboutIntent = new Intent();
			aboutIntent.setClass(mContext, AboutActivity.class);
			mContext.startActivity(aboutIntent);
			break;
		case R.id.me_info_exit_textView:
			// Logout order: clear the stored user data, cancel the push alarm, open the login
			// screen, null the token, broadcast IMG_LOGOUT, then let the activity log out.
			UICore.getInstance().clearUserDate();
			//注销闹钟提醒
			TAlarmManager alarmManager=new TAlarmManager(mContext);
			alarmManager.CancelPushAlarm();
			
			Intent loginIntent = new Intent();
			loginIntent.setClass(mContext, LoginActivity.class);
			mContext.startActivity(loginIntent);
			UICore.getInstance().setToken(null);//置空
			TApplication.getInstance().getUIMsgHandler().sendEmptyMessage(MsgDef.IMG_LOGOUT);
			
			mActivity.logOut();
		
			break;
		case R.id.recommend_follow:
			//跳入推荐关注界面
			UICore.getInstance().skipToRecommed(mActivity, TApplication.getInstance().getRecommendUrl(),"推荐关注");
			break;
		case R.id.add_friend:
			//跳入添加好友界面
			UICore.getInstance().skipToAddFriend(mActivity);
			break;
		case R.id.me_info_bindweibo:
			Intent goToWeibo = new Intent();
			goToWeibo.setClass(mContext, BindWeiboActivity.class);
			mContext.startActivity(goToWeibo);
			break;
		}
		if(v == mToptitleView.mPublishTextView){
			//认证
			showPopupMenu();
		}else if(v == mCoverView.mIconImageView){
			//头像修改
			if(mImageClick == null){
				mImageClick = new ImageClick();
			}
			showHeaderPopupMenu(mImageClick);
			
			
			
		}else if(v==mCoverView.mCoverImageView){
			if(mCoverClick == null){
				mCoverClick = new CoverClick();
			}
		showHeaderPopupMenu(mCoverClick);
		}
		super.onClick(v);
	}
	/**
	 * 弹出认证窗口
	 */
	private void showPopupMenu() {
		View parent = mActivity.getWindow().getDecorView();// 当前窗口根视图
		/** 实例化一个popupWindow背景 */
		View transView = new View(mContext);// 暗色透明背景
		transView.setLayoutParams(new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));// 设置全屏填充父窗口
		transView.setBackgroundResource(R.color.transparent_bg);
		bgPopupWindow = new PopupWindow(transView,ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT);
		bgPopupWindow.setAnimationStyle(R.style.TAlphaAnimation);
		bgPopupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
		// The menu is built only when the background actually showed.
		if (bgPopupWindow.isShowing()){
			mAuthPopupWindowView = new PopupWindowView(mContext);
			PopupMenuView menuView = (PopupMenuView) mAuthPopupWindowView.findViewById(R.id.authenticate_menu_view);
			mMePopupWindow = new PopupWindow(mAuthPopupWindowView,ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT);
			mMePopupWindow.setAnimationStyle(R.style.SharePopupAnimation);
			mMePopupWindow.showAtLocation(parent, Gravity.CENTER, 0,0);
			menuView.setPopupWindow(bgPopupWindow, mMePopupWindow);
			mAuthPopupWindowView.setPopupWindow(bgPopupWindow, mMePopupWindow);
		}
	}
	
	/**
	 * The same as ImageClick except for the cover request codes. The intent is started before both
	 * popups are dismissed.
	 */
	private class CoverClick implements View.OnClickListener {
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
	
	private class ImageClick implements View.OnClickListener {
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
	
	
	/**
	 * Builds the same two-layer popup as showPopupMenu but fills the menu with a camera and an
	 * album button, both wired to the given listener. The icon and the cover share it, and both
	 * get the title "设置头像".
	 */
	private void showHeaderPopupMenu(View.OnClickListener imageClick) {
		View parent = mActivity.getWindow().getDecorView();// 当前窗口根视图
		/** 实例化一个popupWindow背景 */
		View transView = new View(mContext);// 暗色透明背景
		transView.setLayoutParams(new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));// 设置全屏填充父窗口
		transView.setBackgroundResource(R.color.transparent_bg);
		bgPopupWindow = new PopupWindow(transView,ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT);
		bgPopupWindow.setAnimationStyle(R.style.TAlphaAnimation);
		bgPopupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
		if (bgPopupWindow.isShowing()) {
		    PopupWindowView mPopupWindowView = new PopupWindowView(mContext);
		    PopupMenuView menuView = (PopupMenuView) mPopupWindowView.findViewById(R.id.authenticate_menu_view);
		    menuView.setTittleText("设置头像");
		    menuView.configureView();
		    LinearLayout container = menuView.getContainer();
		    mCameraButton = new Button(mContext);
		    mNativeButton = new Button(mContext);
		    mCameraButton.setText(R.string.useCamera);
		    mNativeButton.setText(R.string.useNative);
		    // Both buttons are 49 dp high, with a 4 dp gap below the camera button.
		    LinearLayout.LayoutParams paramsUp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, DensityUtil.dip2px(49));
		    paramsUp.setMargins(0, 0, 0, DensityUtil.dip2px(4));
		    LinearLayout.LayoutParams paramsDown = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, DensityUtil.dip2px(49));
		    mCameraButton.setLayoutParams(paramsUp);
		    mNativeButton.setLayoutParams(paramsDown);
		    mCameraButton.setBackgroundResource(R.drawable.popup_menu_btn_selector);
		    mNativeButton.setBackgroundResource(R.drawable.popup_menu_btn_selector);
		    mCameraButton.setTextAppearance(mContext, R.style.PopupTextStyle);
		    mNativeButton.setTextAppearance(mContext, R.style.PopupTextStyle);
		    mCameraButton.setOnClickListener(imageClick);
		    mNativeButton.setOnClickListener(imageClick);
		    container.addView(mCameraButton);
		    container.addView(mNativeButton);
		    
		    mHeaderPopupWindow = new PopupWindow(mPopupWindowView,ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT);
		    mHeaderPopupWindow.setAnimationStyle(R.style.SharePopupAnimation);
		    mHeaderPopupWindow.showAtLocation(parent, Gravity.CENTER, 0,0);
		    menuView.setPopupWindow(bgPopupWindow, mHeaderPopupWindow);
		    mPopupWindowView.setPopupWindow(bgPopupWindow, mHeaderPopupWindow);
		    // Called after showAtLocation, once the buttons have been added.
		    mHeaderPopupWindow.update();
		}
	}
	
	/**
	 * The capture goes to the publish folder under the current millisecond count with no
	 * extension, such as "<publish dir>/<millis>". The path is kept in cameraPath for the result
	 * handlers.
	 */
	private void openCamera(int requestCode) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		cameraPath = ImageCacheUtil.getPublishFile().getPath() + "/"+ System.currentTimeMillis();
		cameraFile = new File(cameraPath);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
		mActivity.startActivityForResult(intent, requestCode);
	}

	/**
	 * 打开相册
	 */
	private void openPhotos(int requstCode) {
		if (openPhotosNormal(requstCode)) {
			if (openPhotosBrowser(requstCode)) {
				if (openPhotosFinal()) {
				}
			}
		}
	}

	/**
	 * Returns false when the pick activity started, and true only when no activity handles
	 * ACTION_PICK for images.
	 */
	private boolean openPhotosNormal(int requestCode) {
		Intent intent = new Intent(Intent.ACTION_PICK, null);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				IMAGE_TYPE);
		try {
			mActivity.startActivityForResult(intent, requestCode);
			return false;
		} catch (ActivityNotFoundException e) {
		}
		return true;
	}

	/**
	 * The toast is shown before the attempt, whenever the gallery pick has failed; it returns true
	 * only if the chooser also cannot be started.
	 */
	private boolean openPhotosBrowser(int requestCode) {
		Toast.makeText(mContext, "没有相册软件，运行文件浏览器", 1500).show();
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType(IMAGE_TYPE);
		Intent wrapperIntent = Intent.createChooser(intent, null);
		try {
			mActivity.startActivityForResult(wrapperIntent, requestCode);
			return false;
		} catch (ActivityNotFoundException e) {
		}
		return true;
	}

	/**
	 * Only shows the message; the return value is not used by openPhotos.
	 */
	private boolean openPhotosFinal() {
		Toast.makeText(mContext,
				"您的系统没有文件浏览器或则相册支持,请安装！" , 1500)
				.show();
		return false;
	}

	/**
	 * 
	 * @param code
	 *            请求码
	 * @param data
	 */
	public void updateHeader(int code, Intent data) {
		switch (code) {
		case FROM_HEADER_IMG_PICK:
			mImagePath = setBitmapByData(data.getData(), mCoverView.mIconImageView,
					"" + System.currentTimeMillis());
			String urlPick = JSONUtil.getHrefByRel(
					JSONUtil.createJSONOArray(mUserInfo.getLinks()), "portrait");
			TApi.getInstance().upload(urlPick, mImagePath);
			break;
		case FROM_HEADER_IMG_CAMERA:
			mImagePath = setBitmapByData(null, mCoverView.mIconImageView,
					"" + System.currentTimeMillis());
			String urlCam = JSONUtil.getHrefByRel(
					JSONUtil.createJSONOArray(mUserInfo.getLinks()), "portrait");
			TApi.getInstance().upload(urlCam, mImagePath);
			break;
		}
	}

	/**
	 * Same flow as updateHeader, but for the cover image, with the link rel "image" and
	 * changeBackGround.
	 */
	public void updateCover(int code, Intent data) {
		switch (code) {
		case FROM_COVER_IMG_PICK:
			mImagePath = setBitmapByData(data.getData(), mCoverView.mCoverImageView,
					"" + System.currentTimeMillis());
			String urlPick = JSONUtil.getHrefByRel(
					JSONUtil.createJSONOArray(mUserInfo.getLinks()), "image");
			TApi.getInstance().changeBackGround(urlPick, mImagePath);
			break;
		case FROM_COVER_IMG_CAMERA:
			mImagePath = setBitmapByData(null, mCoverView.mCoverImageView,
					"" + System.currentTimeMillis());
			String urlCam = JSONUtil.getHrefByRel(
					JSONUtil.createJSONOArray(mUserInfo.getLinks()), "image");
			TApi.getInstance().changeBackGround(urlCam, mImagePath);
			break;
		}
	}

	/**
	 * Both cameraPath and the URI go to getResizedImage with 500 and the other fixed arguments.
	 * Orientation is fixed using the URI's file path, or cameraPath when uri is null.
	 */
	private String setBitmapByData(Uri uri, ImageView imageView,
			String imageName) {
		Bitmap bitmap = ImageCacheUtil.getResizedImage(cameraPath, null, uri,
				500, false, 0);
		String path;
		if (uri != null) {
			path = ImageCacheUtil.getPathByUri(mActivity, uri);
		} else {
			path = cameraPath;
		}
		bitmap = ImageCacheUtil.autoFixOrientation(bitmap, null, null, path);
		if (imageView == mCoverView.mIconImageView) {
			// Only the icon gets this: 30 / 5 is integer 6, passed to cornerBitmap. The spinner
			// turned on here stays until the upload-success message hides it.
			bitmap = cornerBitmap(bitmap, 30 / 5);
			mCoverView.mIconImageView.setScaleType(ImageView.ScaleType.FIT_XY);
			mCoverView.showIconProgress(true);
		}
		imageView.setImageBitmap(bitmap);
		// The image is saved under imageName, a millisecond string, in AUTH_DIR; the returned path
		// is the one the callers upload.
		return ImageCacheUtil.saveFile(bitmap, ImageCacheUtil.AUTH_DIR,
				imageName, true);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}
}
