/*
 * Drives whole screens under Robolectric, with Screens.newProcess run before each test and Screens
 * helpers to open activities, type, switch tabs and wait. Each test walks one user journey and
 * asserts on the screens started, toasts, dialogs, the stored user and settings, scheduled alarms,
 * and server data read by reflection. Results that arrive later are polled with Screens.until.
 * Tests that change the server's version seed restore it in finally, so later tests see the
 * default version.
 */
package com.melnoro.taojie;

import static com.melnoro.taojie.Screens.open;
import static com.melnoro.taojie.Screens.tab;
import static com.melnoro.taojie.Screens.toast;
import static com.melnoro.taojie.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Process;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.TextView;

import com.melnoro.taojie.catogery.CatogeryWindow;
import com.melnoro.taojie.framework.TApplication;
import com.melnoro.taojie.framework.UICore;
import com.melnoro.taojie.home.HomePageWindow;
import com.melnoro.taojie.hot.HotWindow;
import com.melnoro.taojie.manager.UpdateManager;
import com.melnoro.taojie.me.MeWindow;
import com.melnoro.taojie.service.TTService;
import com.melnoro.taojie.struts.UserInfo;
import com.melnoro.taojie.utils.DensityUtil;
import com.melnoro.taojie.utils.JSONUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** Start, onboarding, account and settings (J2-J11, J66-J70); J1 is StartTest's, J7 runs under the MainActivity tests. */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest {

	@Before
	public void newProcess() {
		Screens.newProcess();
	}

	private static Activity main() {
		return open(MainActivity.class, null);
	}

	/** The Me tab of a freshly registered user. */
	private static Activity me() {
		// A user must be stored before the tab is tapped, or the tab opens LoginActivity instead,
		// as J4 shows.
		Screens.register("设置者");
		Activity main = main();
		tab(main, R.id.nav_userinfo);
		return main;
	}

	/**
	 * Depth-first search that returns the first view of the type that is shown; isShown also needs
	 * every ancestor visible, so hidden section windows are skipped.
	 */
	private static <T extends View> T shown(View root, Class<T> type) {
		if (type.isInstance(root) && root.isShown()) {
			return type.cast(root);
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			T v = shown(((ViewGroup) root).getChildAt(i), type);
			if (v != null) {
				return v;
			}
		}
		return null;
	}

	/** Clicks the button with the given text on the dialog shown last. */
	private static void press(String text) {
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		// Searches view ids 0, 1 and 2 for a TextView with exactly that text; when none matches,
		// the failure lists every text in the dialog.
		for (int i = 0; i < 3; i++) {
			View b = d.findViewById(i);
			if (b != null && ((TextView) b).getText().toString().equals(text)) {
				b.performClick();
				return;
			}
		}
		throw new AssertionError("no button " + text + " in " + Screens.texts(d.getWindow().getDecorView()));
	}

	private static boolean dialogSays(String text) {
		Dialog d = ShadowDialog.getLatestDialog();
		// Returns false instead of failing when no dialog was shown or the last one is closed, so
		// it can be polled.
		return d != null && d.isShowing() && Screens.texts(d.getWindow().getDecorView()).contains(text);
	}

	private static void touch(View v, int action, float x) {
		// Event at (x, 1) with meta state 0; its down time and event time are both now.
		v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, 1, 0));
	}

	/** Slides a TSlideSwitcherView to the given side. */
	private static void slide(View switcher, boolean on) {
		touch(switcher, MotionEvent.ACTION_DOWN, 1);
		// Lifting at width - 1 or at 1 ends the slide at the right or left edge, so the view must
		// already be laid out.
		touch(switcher, MotionEvent.ACTION_UP, on ? switcher.getWidth() - 1 : 1);
	}

	/** The polling alarms set through the given screen. */
	private static List<?> pushAlarms(Context screen) {
		AlarmManager am = (AlarmManager) screen.getSystemService(Context.ALARM_SERVICE);
		// Keeps only alarms whose PendingIntent targets TTService.
		return shadowOf(am).getScheduledAlarms().stream()
				.filter(a -> shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(TTService.class.getName()))
				.toList();
	}

	/** A static of the stand-in server's data. */
	private static Object server(String name) throws Exception {
		// Reflection reads a private static of server.Data, so tests can see and change what the
		// server answers.
		Field f = Class.forName("server.Data").getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	/** Drags on the last introduction page, as the user leaving it. */
	private static void dragLastPage(Activity intro) {
		ViewPager pager = shown(intro.getWindow().getDecorView(), ViewPager.class);
		// waitFor lets the page change settle before a move is sent to every child page.
		pager.setCurrentItem(3);
		Screens.waitFor(500);
		for (int i = 0; i < pager.getChildCount(); i++) {
			touch(pager.getChildAt(i), MotionEvent.ACTION_MOVE, 5);
		}
	}

	/** J2: the introduction opened again from Settings just closes; on the first launch it leads to the main screen. */
	@Test
	public void introductionLeavesToMainOnFirstLaunchAndClosesFromSettings() {
		Activity settings = open(SettingActivity.class, null);
		settings.findViewById(R.id.jiemall_intro_text).performClick();
		Activity intro = Screens.next(settings);
		// The Settings entry passes fromtype 1, while the first launch below is built with 0.
		assertEquals(1, intro.getIntent().getIntExtra("fromtype", -1));
		dragLastPage(intro);
		assertTrue(intro.isFinishing());
		// From Settings nothing new starts; the introduction only finishes.
		assertNull(shadowOf(intro).getNextStartedActivity());
		Activity first = Robolectric.buildActivity(EducationActivity.class, new Intent().putExtra("fromtype", 0)).setup().get();
		dragLastPage(first);
		assertTrue(first.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
	}

	/** J3: the start loads the service directory, and the main screen takes the default city's home links. */
	@Test
	public void startLoadsDirectoryAndDefaultCityLinks() {
		main();
		assertNotNull(JSONUtil.getHrefByRel(TApplication.mIndexLinks, "version"));
		// The home links arrive later, so the test polls, then checks that the home link ends with
		// city=sz.
		assertTrue(Screens.until(() -> TApplication.getInstance().getmHomeFirstLinks() != null));
		assertTrue(JSONUtil.getHrefByRel(TApplication.getInstance().getmHomeFirstLinks(), "home").endsWith("city=sz"));
	}

	/** J4: the bottom bar shows each section, gates Me behind login, and a re-tap on Home reloads the feed. */
	@Test
	public void bottomBarSwitchesSectionsAndReTapRefreshes() {
		Activity main = main();
		View container = main.findViewById(R.id.container);
		tab(main, R.id.nav_hot);
		assertNotNull(shown(container, HotWindow.class));
		tab(main, R.id.nav_category);
		assertNotNull(shown(container, CatogeryWindow.class));
		assertNull(shown(container, HotWindow.class));
		// Clears the user so the Me tab must send the user to login.
		UICore.getInstance().clearUserDate();
		tab(main, R.id.nav_userinfo);
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// Me never appears; LoginActivity is started instead.
		assertNull(shown(container, MeWindow.class));
		tab(main, R.id.nav_homepage);
		HomePageWindow home = shown(main.getWindow().getDecorView(), HomePageWindow.class);
		assertNotNull(home);
		TextView hint = (TextView) home.findViewById(R.id.xlistview_header_hint_textview);
		// A DOWN on the already selected Home tab counts as the re-tap: the header hint shows the
		// loading text at once and goes back to the normal text when the reload ends.
		touch(main.findViewById(R.id.nav_homepage), MotionEvent.ACTION_DOWN, 1);
		assertEquals("正在加载...", hint.getText().toString());
		assertTrue(Screens.until(() -> hint.getText().toString().equals("下拉刷新")));
	}

	/** J5: Back asks first; cancel stays, OK leaves. */
	@Test
	public void backAsksBeforeExit() {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		Activity main = c.get();
		main.onBackPressed();
		assertTrue(dialogSays("确定要退出吗？"));
		press("取消");
		assertFalse(main.isFinishing());
		main.onBackPressed();
		press("确定");
		assertTrue(main.isFinishing());
		// Drives the rest of the lifecycle so the activity is torn down after the test.
		c.pause().stop().destroy();
	}

	/** J6: an uncaught crash on any thread is logged and ends the process. */
	@Test
	public void uncaughtCrashIsLoggedAndEndsProcess() throws Exception {
		main();
		Thread worker = new Thread(() -> {
			throw new IllegalStateException("boom");
		}, "worker");
		worker.start();
		// join returns only after the thread has died, so the uncaught handler has already run
		// when the asserts check it.
		worker.join();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		// The log under that tag must name the thread and carry the thrown exception.
		assertTrue(ShadowLog.getLogsForTag("TExceptionManager").stream().anyMatch(l -> l.msg.contains("worker") && l.throwable.getMessage().equals("boom")));
	}

	/** J8: account and password log in: the user is stored with its token and profile, and push starts. */
	@Test
	public void loginWithAccountAndPassword() {
		String account = Screens.register("登录者");
		UICore.getInstance().clearUserDate();
		Activity login = open(LoginActivity.class, null);
		type(login, R.id.userAcountEditText, account);
		// Spaces around the password are expected to be trimmed, since login still succeeds.
		type(login, R.id.userLoginPwdEditText, " secret1 ");
		login.findViewById(R.id.userLoginButton).performClick();
		assertTrue(Screens.until(login::isFinishing));
		UserInfo u = UICore.getInstance().getUserInfo();
		assertEquals(account, u.getAccount());
		assertEquals("登录者", u.getNick());
		assertNotNull(u.getToken());
		// A login schedules at least one TTService alarm.
		assertFalse(pushAlarms(login).isEmpty());
	}

	/** J9: "注册" on the login screen registers a new account and logs it in. */
	@Test
	public void registerFromLoginScreen() {
		Activity login = open(LoginActivity.class, null);
		login.findViewById(R.id.top_publish).performClick();
		Activity reg = Screens.next(login);
		// The nanoTime suffix keeps the account unique against server data shared between tests.
		String account = "reg" + System.nanoTime() % 1000000 + "@mail.example.com";
		type(reg, R.id.accountedittext, account);
		type(reg, R.id.nickname_edittext, "新人");
		type(reg, R.id.password_edittexit, "secret1");
		reg.findViewById(R.id.register_button).performClick();
		assertTrue(Screens.until(reg::isFinishing));
		assertEquals("注册成功！", toast());
		assertEquals("新人", UICore.getInstance().getUserInfo().getNick());
		// The login screen finishes too once registration has logged the user in.
		assertTrue(login.isFinishing());
	}

	/** J10: QQ sign-in: the provider page's redirect with a code logs the user in; its alerts are answered, a failed redirect stores no user. */
	@Test
	public void qqSignInThroughProviderPage() {
		Activity login = open(LoginActivity.class, null);
		login.findViewById(R.id.qqlog_viewgroup).performClick();
		Activity auth = Screens.next(login);
		WebView web = (WebView) auth.findViewById(R.id.authWebView);
		String page = shadowOf(web).getLastLoadedUrl();
		assertEquals(JSONUtil.getHrefByRel(TApplication.mIndexLinks, "auth-qq"), page);
		// A one-element array lets the lambda record that the alert was confirmed.
		boolean[] answered = { false };
		// The chrome client's alert handler must confirm the JsResult.
		shadowOf(web).getWebChromeClient().onJsAlert(web, page, "提示", new JsResult(r -> answered[0] = true));
		assertTrue(answered[0]);
		// A redirect whose path differs from the provider page, here by an extra x, is not
		// accepted even with a code; settle gives any request time to finish before the check that
		// no user was stored.
		shadowOf(web).getWebViewClient().onPageStarted(web, page + "x?code=1", null);
		Screens.settle(500);
		assertNull(UICore.getInstance().getUserInfo());
		String code = "q" + System.nanoTime();
		// Only the exact page plus ?code= logs in: the account becomes qq: plus the code, and the
		// nick is the code itself.
		shadowOf(web).getWebViewClient().onPageStarted(web, page + "?code=" + code, null);
		assertTrue(Screens.until(auth::isFinishing));
		assertEquals("登录成功!", toast());
		assertEquals("qq:" + code, UICore.getInstance().getUserInfo().getAccount());
		assertEquals(code, UICore.getInstance().getUserInfo().getNick());
	}

	/** J11: "退出" on Me forgets the user, stops push, opens the login screen and returns to Home. */
	@Test
	public void logoutFromMe() {
		Activity main = me();
		assertNotNull(shown(main.findViewById(R.id.container), MeWindow.class));
		main.findViewById(R.id.me_info_exit_textView).performClick();
		assertNull(UICore.getInstance().getUserInfo());
		// Logging out cancels every TTService alarm.
		assertTrue(pushAlarms(main).isEmpty());
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// Home reappears only after a short wait.
		Screens.waitFor(500);
		assertNotNull(shown(main.getWindow().getDecorView(), HomePageWindow.class));
	}

	/** J66: the push switch cancels and restarts the polling alarm and keeps the choice. */
	@Test
	public void pushSwitchStopsAndStartsAlarm() {
		Activity settings = open(SettingActivity.class, null);
		View push = settings.findViewById(R.id.push_setting);
		// Sliding off removes the alarm and stores the choice; sliding on again must restore
		// exactly one alarm.
		slide(push, false);
		assertTrue(pushAlarms(settings).isEmpty());
		assertFalse(UICore.getInstance().getSettings().isPushEnable());
		slide(push, true);
		assertEquals(1, pushAlarms(settings).size());
		assertTrue(UICore.getInstance().getSettings().isPushEnable());
	}

	/** J67: the switch stores the high-resolution choice; at start the Wi-Fi state decides it, with a toast. */
	@Test
	public void xScreenFollowsWifiAtStart() {
		Activity settings = open(SettingActivity.class, null);
		// The switch is turned off first, so the start turning it on can be seen.
		slide(settings.findViewById(R.id.xscreen_setting), false);
		assertFalse(UICore.getInstance().getSettings().isXScreenEnable());
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Fakes a connected Wi-Fi network before the main screen starts.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		main();
		assertEquals("当前是WiFi网络，已开启高清图片", toast());
		assertTrue(UICore.getInstance().getSettings().isXScreenEnable());
		assertTrue(DensityUtil.isEnableXScreen);
	}

	/** J68: a newer version offered at start downloads on "立即更新" and opens the installer for this app's package only. */
	@Test
	public void updateDownloadsAndInstalls() throws Exception {
		JSONObject version = ((JSONObject) server("seed")).getJSONObject("version");
		// A versionCode above the restored value of 1 makes the start offer an update.
		version.put("versionCode", 2);
		try {
			Activity main = open(MainActivity.class, null);
			assertTrue(Screens.until(() -> dialogSays("有最新版本,亲,快下载吧!")));
			PackageManager pm = main.getPackageManager();
			// Registers archive info for the download path with this app's package name and
			// signatures, so the downloaded file reads as this app.
			PackageInfo apk = new PackageInfo();
			apk.packageName = main.getPackageName();
			apk.signatures = pm.getPackageInfo(apk.packageName, PackageManager.GET_SIGNATURES).signatures;
			File file = new File(UpdateManager.savePath, "TaojieRelease.apk");
			shadowOf(pm).setPackageArchiveInfo(file.getAbsolutePath(), apk);
			press("立即更新");
			assertTrue(Screens.until(() -> {
				// peek leaves the intent in place for getNextStartedActivity below.
				Intent i = shadowOf(main).peekNextStartedActivity();
				return i != null && Intent.ACTION_VIEW.equals(i.getAction());
			}));
			Intent install = shadowOf(main).getNextStartedActivity();
			assertEquals("application/vnd.android.package-archive", install.getType());
			assertEquals(file.getAbsolutePath(), install.getData().getPath());
			assertTrue(file.length() > 0);
		} finally {
			version.put("versionCode", 1);
		}
	}

	/** J69: feedback from Me is sent and answered with the server's message. */
	@Test
	public void feedbackIsSent() throws Exception {
		Activity main = me();
		main.findViewById(R.id.me_info_opinion_textView).performClick();
		Activity feedback = Screens.next(main);
		String text = "希望增加夜间模式 " + System.nanoTime();
		type(feedback, R.id.opinion_report_editText, text);
		feedback.findViewById(R.id.top_publish).performClick();
		assertTrue(Screens.until(() -> "感谢你的反馈！".equals(toast())));
		// The server's stored feedback list must hold this exact text, made unique by nanoTime.
		assertTrue(((List<?>) server("feedback")).stream().anyMatch(f -> ((JSONObject) f).optString("content").equals(text)));
	}

	/** J70: About shows the installed version. */
	@Test
	public void aboutShowsVersion() {
		Activity main = me();
		main.findViewById(R.id.me_info_about_textView).performClick();
		Activity about = Screens.next(main);
		assertEquals("V1.0_build_1", ((TextView) about.findViewById(R.id.version_num_textView)).getText().toString());
	}

	// ---- rules and error paths

	/** J8: an empty account, then an empty password, is refused on the spot; a wrong password is told and the screen stays. */
	@Test
	public void loginRefusesEmptyFieldsAndWrongPassword() {
		String account = Screens.register("错码者");
		Activity login = open(LoginActivity.class, null);
		View go = login.findViewById(R.id.userLoginButton);
		// Only the password is typed, so the account check fails first.
		type(login, R.id.userLoginPwdEditText, "secret1");
		go.performClick();
		assertEquals("账号不能为空", toast());
		type(login, R.id.userAcountEditText, account);
		// A password of spaces counts as empty.
		type(login, R.id.userLoginPwdEditText, "  ");
		go.performClick();
		assertEquals("密码不能为空", toast());
		type(login, R.id.userLoginPwdEditText, "secret2");
		go.performClick();
		// A wrong password is told through a toast, and the screen stays open.
		assertTrue(Screens.until(() -> "密码或帐号错误".equals(toast())));
		assertFalse(login.isFinishing());
	}

	/** J9: each field check refuses with one toast, before any request; an account already taken is told so. */
	@Test
	public void registerChecksFieldsAndRefusesTakenAccount() {
		String taken = Screens.register("先来者");
		Activity reg = open(RegisterActivity.class, null);
		Dialog before = ShadowDialog.getLatestDialog();
		// Each row holds account, nick, password and the expected toast, in the order the checks
		// run; the formatted phone numbers pass the account check and fail only on a later field.
		String[][] cases = { { "", "昵", "secret1", "帐号不能为空" }, { "13812", "昵", "secret1", "帐号长度不能少于6位" },
				{ "12345678", "昵", "secret1", "注册帐号必须为手机号或者邮箱" }, { "(138) 1234-5678", "", "secret1", "昵称不能为空" },
				{ "138 123 45678", "昵", "", "密码不能为空" }, { "a.b@mail.example.com", "昵", "abc12", "密码长度不能少于6位" } };
		for (String[] c : cases) {
			// Exactly one new toast must appear per click.
			int shown = ShadowToast.shownToastCount();
			type(reg, R.id.accountedittext, c[0]);
			type(reg, R.id.nickname_edittext, c[1]);
			type(reg, R.id.password_edittexit, c[2]);
			reg.findViewById(R.id.register_button).performClick();
			// The account is the failure message, so a failing row can be identified.
			assertEquals(c[0], c[3], toast());
			assertEquals(shown + 1, ShadowToast.shownToastCount());
		}
		// The same latest dialog means no refused attempt opened a new dialog.
		assertSame(before, ShadowDialog.getLatestDialog());
		type(reg, R.id.accountedittext, taken);
		type(reg, R.id.nickname_edittext, "后到者");
		type(reg, R.id.password_edittexit, "secret1");
		reg.findViewById(R.id.register_button).performClick();
		assertTrue(Screens.until(() -> "注册失败！已经存在相同帐号".equals(toast())));
		assertFalse(reg.isFinishing());
	}

	/** J10: an unknown sign-in type loads no page. */
	@Test
	public void unknownSignInTypeLoadsNothing() {
		Activity auth = Robolectric.buildActivity(AuthActivity.class, new Intent().putExtra("auth_type", "other")).setup().get();
		// An unknown auth_type leaves the web view with no loaded page.
		assertNull(shadowOf((WebView) auth.findViewById(R.id.authWebView)).getLastLoadedUrl());
	}

	/** J68, J5: a mandatory update offers only update or exit; exit closes the main screen. */
	@Test
	public void mandatoryUpdateExitLeavesApp() throws Exception {
		JSONObject version = ((JSONObject) server("seed")).getJSONObject("version");
		// force 2 makes the update mandatory, so the dialog offers no later option.
		version.put("versionCode", 2).put("force", 2);
		try {
			ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
			assertTrue(Screens.until(() -> dialogSays("退出")));
			assertFalse(dialogSays("以后再说"));
			press("退出");
			Intent exit = shadowOf(c.get()).getNextStartedActivity();
			// Exit restarts MainActivity with CLEAR_TOP, and delivering that intent makes it
			// finish.
			assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, exit.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
			c.newIntent(exit);
			assertTrue(c.get().isFinishing());
		} finally {
			version.put("versionCode", 1).put("force", 0);
		}
	}

	/** J68: "检查更新" on Me tells when the app is current. */
	@Test
	public void manualCheckTellsUpToDate() {
		Activity main = me();
		main.findViewById(R.id.me_info_rate_textView).performClick();
		assertTrue(Screens.until(() -> dialogSays("已经是最新版本")));
		press("确定");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/** J68: a download that is not this app's package is not handed to the installer. */
	@Test
	public void downloadOfOtherPackageIsNotInstalled() throws Exception {
		JSONObject version = ((JSONObject) server("seed")).getJSONObject("version");
		version.put("versionCode", 2);
		try {
			Activity main = me();
			main.findViewById(R.id.me_info_rate_textView).performClick();
			assertTrue(Screens.until(() -> dialogSays("以后再说")));
			File file = new File(UpdateManager.savePath, "TaojieRelease.apk");
			// The file is deleted first, so its length afterwards shows a fresh download.
			file.delete();
			press("立即更新");
			Dialog download = ShadowDialog.getLatestDialog();
			assertTrue(Screens.until(() -> !download.isShowing()));
			assertTrue(file.length() > 0);
			// No archive info is registered here, so the file does not pass as this app's package
			// and no installer starts.
			assertNull(shadowOf(main).getNextStartedActivity());
		} finally {
			version.put("versionCode", 1);
		}
	}

	/** J69: empty feedback is refused on the spot. */
	@Test
	public void emptyFeedbackRefused() {
		Activity feedback = open(FeedBackActivity.class, null);
		feedback.findViewById(R.id.top_publish).performClick();
		// The empty text is refused with a toast when publishing.
		assertEquals("反馈内容不能为空.", toast());
	}
}
