/*
 * The app's main screen: a bottom nav bar swaps content windows inside one container through
 * TWindowManager. The home window is inflated from the layout, and the others are built the first
 * time their tab is chosen. Photo results travel through onActivityResult: a captured or picked
 * image goes to MultiPhotoActivity, then to a publish screen, then back to the home tab. Other
 * result codes are passed on to the home or Me window. Touching the nav view of a window that is
 * already visible reloads that window. Startup also aligns the saved XScreen setting with whether
 * the network is Wi-Fi.
 */
package com.melnoro.taojie;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.androidquery.util.AQUtility;
import com.baidu.mobstat.StatService;
import com.melnoro.taojie.api.TApi;
import com.melnoro.taojie.catogery.CatogeryWindow;
import com.melnoro.taojie.framework.BaseActivity;
import com.melnoro.taojie.framework.TApplication;
import com.melnoro.taojie.framework.TBottomNavBar;
import com.melnoro.taojie.framework.TWindowContainer;
import com.melnoro.taojie.framework.TWindowManager;
import com.melnoro.taojie.framework.UICore;
import com.melnoro.taojie.home.HomePageWindow;
import com.melnoro.taojie.hot.HotWindow;
import com.melnoro.taojie.manager.TAlarmManager;
import com.melnoro.taojie.manager.TLocationManager;
import com.melnoro.taojie.manager.UpdateManager;
import com.melnoro.taojie.me.MeMsgView;
import com.melnoro.taojie.me.MeWindow;
import com.melnoro.taojie.share.SharePopupMenuView;
import com.melnoro.taojie.share.SharePopupWindowView;
import com.melnoro.taojie.struts.SettingInfo;
import com.melnoro.taojie.struts.UserInfo;
import com.melnoro.taojie.utils.DensityUtil;
import com.melnoro.taojie.utils.ImageCacheUtil;
import com.melnoro.taojie.utils.JSONUtil;
import com.melnoro.taojie.views.TScrollView;

import java.io.File;

import org.json.JSONArray;

public class MainActivity extends BaseActivity{
	
	/**
	 * EXIT_APPLICATION is a value compared with the "exit_app" extra in onNewIntent, not a request
	 * code. The rest are request codes handled in onActivityResult.
	 */
	public final static int EXIT_APPLICATION = 1, FROM_PUBLISH = 4, GOTO_SUPPORT_CITY = 5, FROM_PHTOPREVIEW =6,
			FROM_MULIPHOTO = 7;

	/**
	 * Request codes for image capture and pick results. The values 1 to 3 do not overlap the
	 * request codes 4 to 7 above, so each onActivityResult case is distinct.
	 */
	protected static final int PHOTO_CAMERA = 1, PHOTO_PICK = 2, PHOTO_CROP = 3;
	public static final String IMAGE_TYPE = "image/*";

	private TBottomNavBar mTBottomNavBar;
	private TWindowContainer mTWindowContainer;
	private TWindowManager mTWindowManager;
	private HomePageWindow mHomePageWindow;
	private HotWindow mHotWindow;
	private CatogeryWindow mActWindow;
	private MeWindow mMeWindow;
	
	private TLocationManager mTLocationMgr;
	private PopupWindow mPopupWindow, bgPopupWindow;
	private SharePopupWindowView mSharePopupWindowView;
	protected UpdateManager mUpdateManager;
	
	/**
	 * Maps nav tab ids to showContentWindow indices, so index 2 has no window. The share tab opens
	 * the popup menu only when isLogin returns true for this activity.
	 */
	TBottomNavBar.OnTabItemSelectedListener mOnTabItemSelectedListener = new TBottomNavBar.OnTabItemSelectedListener() {
		public void onTabItemSelected(View tabItem) {
			final int id = tabItem.getId();
			switch (id) {
			case R.id.nav_homepage:
				showContentWindow(0);
				break;

			case R.id.nav_hot:
				showContentWindow(1);
				break;
			case R.id.nav_share:
				if (UICore.getInstance().isLogin(MainActivity.this))
					showPopupMenu();
				break;

			case R.id.nav_category:
				showContentWindow(3);
				break;

			case R.id.nav_userinfo:
				showContentWindow(4);
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Registered on LocalBroadcastManager for "com.melnoro.polling.msg". It stores the polling URL
	 * in the static MeMsgView.mPollingUrl and re-sends the count with the Context's sendBroadcast.
	 * Listeners for "com.melnoro.msg.count" must therefore register with a Context, not the local
	 * manager. A missing count becomes 0.
	 */
	BroadcastReceiver msgBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String url = intent.getStringExtra("msg_url");
			int count = intent.getIntExtra("msg_count", 0);
			MeMsgView.mPollingUrl = url;
			Intent msgIntent = new Intent();
			msgIntent.putExtra("me_msg_count", count);
			msgIntent.setAction("com.melnoro.msg.count");
			sendBroadcast(msgIntent);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setBodyContentView(R.layout.main, false);
		// setupViews looks up views, so it must run after setBodyContentView has set the layout.
		setupViews();
		IntentFilter intentFilter = new IntentFilter("com.melnoro.polling.msg");
		LocalBroadcastManager.getInstance(this).registerReceiver(msgBroadcastReceiver, intentFilter);
		// The push alarm starts only when user info exists and push is enabled in settings.
		if (UICore.getInstance().getUserInfo() != null) {
			SettingInfo settings = UICore.getInstance().getSettings();
			if (settings.isPushEnable()) {
				new TAlarmManager(this).StartPushAlarm();
			}
		}

		SettingInfo settings = UICore.getInstance().getSettings();
		// The XScreen flag follows the network on each launch: on for Wi-Fi, off otherwise. The
		// toast and the save happen only when the stored value differs, so later launches on the
		// same kind of network stay silent.
		if (UICore.getInstance().isWifiNetwrok(this)) {
			DensityUtil.isEnableXScreen = true;
			if (!settings.isXScreenEnable()) {
				Toast.makeText(this, getString(R.string.toast_xscreen_on_wifi_tips), Toast.LENGTH_SHORT).show();
				settings.setXScreenEnable(true);
				UICore.getInstance().saveSetting(settings);
			}
		} else {
			DensityUtil.isEnableXScreen = false;
			if (settings.isXScreenEnable()) {
				Toast.makeText(this, getString(R.string.toast_xscreen_not_on_wifi_tips), Toast.LENGTH_SHORT).show();
				settings.setXScreenEnable(false);
				UICore.getInstance().saveSetting(settings);
			}
		}
	}

	private void setupViews() {
		/*** 默认的拦截和截取的连接初始化 ***/
		TApi.getInstance().getDefaultLinks();
		mTBottomNavBar = (TBottomNavBar) findViewById(R.id.nav_bar);
		mTBottomNavBar.setOnTabItemSelectedListener(mOnTabItemSelectedListener);
		mTWindowContainer = (TWindowContainer) findViewById(R.id.container);
		mHomePageWindow = (HomePageWindow) findViewById(R.id.homepage);
		mTWindowManager = new TWindowManager();
		mTWindowManager.setTWindowContainer(mTWindowContainer);
		// The home window already exists from the layout, so it is shown at once as index 0
		// without lazy creation.
		mTWindowManager.showContent(0, mHomePageWindow);
		mTLocationMgr = new TLocationManager(this);
		mTLocationMgr.getCurrentCircle();
		// Must be created before it is attached to the home view below and before
		// showContentWindow attaches it to the hot and category nav views.
		mSingleClickListener = new SingleClicRefreshkListener();
		UpdateManager mUpdateManager = new UpdateManager(this);
		mUpdateManager.autoCheckUpdate();
		// If the launch intent carries "msg_url", that intent is forwarded to MessageActivity.
		checkNotification();
		mTBottomNavBar.getHomeView().setOnTouchListener(mSingleClickListener);
	}

	/**
	 * The touch listener that gives tap-to-refresh is attached only when the hot or category
	 * window is first built. Until a tab has been opened once, its nav view has no refresh
	 * behaviour.
	 */
	private void showContentWindow(int index) {
		switch (index) {
		case 0:
			if (mHomePageWindow == null) {
				mHomePageWindow = new HomePageWindow(this);
			}
			mTWindowManager.showContent(index, mHomePageWindow);

			break;
		case 1:
			if (mHotWindow == null) {
				mHotWindow = new HotWindow(this);
				mTBottomNavBar.getHotView().setOnTouchListener(mSingleClickListener);
			}
			mTWindowManager.showContent(index, mHotWindow);

			break;

		case 3:
			if (mActWindow == null) {
				mActWindow = new CatogeryWindow(this);
				mTBottomNavBar.getActView().setOnTouchListener(mSingleClickListener);
			}
			mTWindowManager.showContent(index, mActWindow);

			break;

		case 4:
			if (mMeWindow == null) {
				mMeWindow = new MeWindow(this);
				mMeWindow.setContainer(this);
			}
			// Runs on every visit to the Me tab, not only when the window is created.
			mMeWindow.ajaxExtinfo();
			mTWindowManager.showContent(index, mMeWindow);
			break;
		default:
			break;
		}
	}

	/**
	 * The result comes back as FROM_MULIPHOTO, which leads on to openPublish.
	 */
	private void openMultiPhoto(Uri uri) {
		Intent intent = new Intent();
		intent.setClass(this, MultiPhotoActivity.class);
		intent.setData(uri);
		startActivityForResult(intent, FROM_MULIPHOTO);
	}
	
	/**
	 * Copies the "img1" to "img3" extras into "img1_url" to "img3_url". Users of type "B" go to
	 * PublishActivity and everyone else to PublishActivity2. Needs non-null user info and an
	 * intent with extras.
	 */
	private void openPublish(Intent data) {
		UserInfo info = UICore.getInstance().getUserInfo();
		Intent intent = new Intent();
		Bundle bundle = data.getExtras();

		String img1 = bundle.getString("img1");
		String img2 = bundle.getString("img2");
		String img3 = bundle.getString("img3");
		intent.putExtra("img1_url", img1);
		intent.putExtra("img2_url", img2);
		intent.putExtra("img3_url", img3);
		if (info.getType().equals("B"))
			intent.setClass(this, PublishActivity.class);
		else
			intent.setClass(this, PublishActivity2.class);
		startActivityForResult(intent, FROM_PUBLISH);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The photo chain runs: PHOTO_CAMERA, PHOTO_PICK or FROM_PHTOPREVIEW, then openMultiPhoto,
		// then FROM_MULIPHOTO and openPublish, then FROM_PUBLISH, which returns to the home tab.
		switch (requestCode) {
		case PHOTO_CAMERA:
			if (resultCode == RESULT_OK) {
				// The camera result ignores data and reads a fixed file, publish.png, under
				// ImageCacheUtil.getPublishFile(). The capture must have been told to write there.
				File file = new File(ImageCacheUtil.getPublishFile(), "publish.png");
				Uri uri = Uri.fromFile(file);
				// 从照相机回调的时候直接把图片作为单张图片打开
				 openMultiPhoto(uri);
			}
			break;

		case PHOTO_PICK:
			if (resultCode == RESULT_OK) {
				Uri uri = data.getData();
				 openMultiPhoto(uri);
			}
			break;

		case FROM_PUBLISH:
			if (resultCode == RESULT_OK) {
				// The nav bar is moved to the home tab before the window switch, so the
				// highlighted tab matches the window shown.
				mTBottomNavBar.slideTo(R.id.nav_homepage, false);
				showContentWindow(0);
			}
			break;

		case GOTO_SUPPORT_CITY:
			if (resultCode == RESULT_OK) {
				String city = data.getStringExtra("city");
				String url = data.getStringExtra("home");
				// mHomePageWindow is always set in setupViews, so this call does not depend on the
				// home tab having been visited.
				mHomePageWindow.setCity(city);
				mHomePageWindow.ajax(url, false);
			}
			break;

		case FROM_PHTOPREVIEW:
			if(resultCode == RESULT_OK)
			{
				Uri uri = data.getData();
				openMultiPhoto(uri);
			}
			break;
		
		case FROM_MULIPHOTO:
			if(resultCode == RESULT_OK)
			{
				openPublish(data);
			}
			break;
			
		case MeWindow.FROM_HEADER_IMG_PICK:
			// Header and cover results are dropped if the Me window was never created.
			if (resultCode == RESULT_OK && mMeWindow != null)
				mMeWindow.updateHeader(MeWindow.FROM_HEADER_IMG_PICK, data);
			break;
		case MeWindow.FROM_HEADER_IMG_CAMERA:
			if (resultCode == RESULT_OK && mMeWindow != null)
				mMeWindow.updateHeader(MeWindow.FROM_HEADER_IMG_CAMERA, data);
			break;
		case MeWindow.FROM_COVER_IMG_PICK:
			if (resultCode == RESULT_OK && mMeWindow != null)
				mMeWindow.updateCover(MeWindow.FROM_COVER_IMG_PICK, data);
			break;
		case MeWindow.FROM_COVER_IMG_CAMERA:
			if (resultCode == RESULT_OK && mMeWindow != null)
				mMeWindow.updateCover(MeWindow.FROM_COVER_IMG_CAMERA, data);
			break;
		default:
			break;
		}
		// The superclass runs for every request code, after the local handling.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// A new intent with "exit_app" equal to 1 closes this activity. Ordinary new intents
		// default to 0 and are ignored.
		if (intent.getIntExtra("exit_app", 0) == EXIT_APPLICATION) {
			finish();
		}
		super.onNewIntent(intent);
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(msgBroadcastReceiver);
		// Trims the image cache off the main thread. AQuery cleans once the cache passes
		// 30,000,000 bytes, down to about 20,000,000.
		new Thread(new Runnable() {
			@Override
			public void run() {
				AQUtility.cleanCache(ImageCacheUtil.getCacheFile(), 30000000L, 20000000L);
			}
		}).start();
		super.onDestroy();
	}

	/**
	 * Two popups are stacked: a full-screen translucent backdrop with a fade, then the share menu
	 * above it. The menu is built only if the backdrop is showing. Both are kept in fields so that
	 * onBackPressed and the menu's cancel button can close them together.
	 */
	private void showPopupMenu() {
		View parent = getWindow().getDecorView();
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		View transView = new View(this);
		transView.setLayoutParams(params);
		transView.setBackgroundResource(R.color.transparent_bg);
		bgPopupWindow = new PopupWindow(transView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		bgPopupWindow.setAnimationStyle(R.style.TAlphaAnimation);
		bgPopupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
		if (bgPopupWindow.isShowing()) {
			mSharePopupWindowView = new SharePopupWindowView(this);
			SharePopupMenuView mSharePopupMenuView = (SharePopupMenuView) mSharePopupWindowView
					.findViewById(R.id.share_popup_menu_view);
			mPopupWindow = new PopupWindow(mSharePopupWindowView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			mPopupWindow.setAnimationStyle(R.style.SharePopupAnimation);
			mPopupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
			mSharePopupMenuView.enableCancelBtn(bgPopupWindow, mPopupWindow);

			// A tap on the menu's background closes the menu first, and the backdrop only once the
			// menu reports it is no longer showing.
			mSharePopupWindowView.findViewById(R.id.share_popup_bg_view).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (v.getId() == R.id.share_popup_bg_view) {
						mPopupWindow.dismiss();
						if (!mPopupWindow.isShowing()) {
							bgPopupWindow.dismiss();
						}
					}
				}
			});
		}
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open share menu and its backdrop. The exit dialog appears only when
		// no menu is showing.
		if (mPopupWindow != null && mPopupWindow.isShowing()) {
			mPopupWindow.dismiss();
			if (bgPopupWindow != null && bgPopupWindow.isShowing()) {
				bgPopupWindow.dismiss();
			}
		} else
			UICore.getInstance().showExitDialog(this);
	}

	private void checkNotification() {
		// Reuses the launch intent itself, so all its extras, including "msg_url", reach
		// MessageActivity. "message_name" becomes its title.
		Intent mintent = getIntent();
		final String url = mintent.getStringExtra("msg_url");
		if (url != null) {
			mintent.putExtra("message_name", "消息通知");
			mintent.setClass(this, MessageActivity.class);
			startActivity(mintent);
		}
	}

	/**
	 * Sends the UI back to the home tab by the same two steps that follow a successful publish.
	 */
	public void logOut() {
		mTBottomNavBar.slideTo(R.id.nav_homepage, false);
		showContentWindow(0);
	}
	
	public void notifyHomePageRefresh()
	{
		// The reload URL is the "dashboard" link from the application's index links. The list
		// scrolls to the top before the request.
		String url = JSONUtil.getHrefByRel(TApplication.mIndexLinks, "dashboard");
		mHomePageWindow.scrollTopToRefresh();
		mHomePageWindow.ajax(url, false);
	}
	
	public void notifyHotWindowRefresh()
	{
		// Does nothing until the hot second-level links have loaded. The current tab chooses the
		// "popular" or "latest" link. Any other tab id only scrolls to the top.
		JSONArray hotSecLinks = TApplication.getInstance().getmHotSecondLinks();
		if(hotSecLinks != null)
		{
		String hotUrl = JSONUtil.getHrefByRel(hotSecLinks, "popular");
		String newUrl = JSONUtil.getHrefByRel(hotSecLinks, "latest");
		mHotWindow.getWaterfallView().getWaterfallScrollView().scrollTo(0, 0);
		if (mHotWindow.getCurrentTabId() == R.id.hotnavbar_hot) {
			mHotWindow.getWaterfallView().ajax(hotUrl, false);
			mHotWindow.getWaterfallView().getWaterfallScrollView().changeHeaderState(TScrollView.REFRESHING);
		} else if (mHotWindow.getCurrentTabId() == R.id.hotnavbar_new) {
			mHotWindow.getWaterfallView().getWaterfallScrollView().changeHeaderState(TScrollView.REFRESHING);
			mHotWindow.getWaterfallView().ajax(newUrl, false);
		}
		}
	}
	
	public void notifyActWindowRefresh()
	{
		// Reached only from the touch listener, which is attached to the category nav view when
		// mActWindow is created, so the window exists here.
		mActWindow.refreshSelf();
	}
	
	private SingleClicRefreshkListener mSingleClickListener;
	
	/**
	 * Acts on ACTION_DOWN only, and only if the touched nav view's window is already visible, so
	 * touching the current tab reloads it. Returning false leaves the touch for the nav view's
	 * normal handling.
	 */
	public class SingleClicRefreshkListener implements View.OnTouchListener
	{
		@Override
		public boolean onTouch(View v, MotionEvent event) 
		{
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{ 

				if (v == mTBottomNavBar.getHomeView() && mHomePageWindow.getVisibility() == View.VISIBLE) {
					notifyHomePageRefresh();
				} else if (v == mTBottomNavBar.getHotView() && mHotWindow.getVisibility() == View.VISIBLE) {
					notifyHotWindowRefresh();
				} else if (v == mTBottomNavBar.getActView() && mActWindow.getVisibility() == View.VISIBLE) {
					notifyActWindowRefresh();
				}
			}
			return false;
		}
	}
}
