/*
 * Drives the app's screens from tests the way a device and a user would. Activities are built and
 * set up through Robolectric, and the main looper is turned by until, settle and waitFor.
 * Background HTTP answers arrive while until polls. Each test first calls newProcess, or register,
 * which calls ready, so that TApi, UICore and the database belong to that test's Application. The
 * helpers then register and log in accounts, publish items, place the phone and read screens back
 * as text. Meanwhile http and answer talk to the server directly with a user's token cookie, to
 * set up or check state behind the app.
 */
package com.melnoro.taojie;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.baidu.location.LocationClient;
import com.melnoro.taojie.api.TApi;
import com.melnoro.taojie.framework.ImMsgDispatch;
import com.melnoro.taojie.framework.TApplication;
import com.melnoro.taojie.framework.UICore;
import com.melnoro.taojie.utils.JSONUtil;

import server.ApiServer;

/** Test support: runs the app as Android would (the stand-in server up, the main looper turning, started activities launched). */
public class Screens {
	/**
	 * Base for relative paths in http and answer; request puts it in front of any URL that does
	 * not start with "http".
	 */
	public static final String API = "http://api.shop.example";

	static {
		// Runs once when the class loads, so the server is up before any helper sends a request.
		ApiServer.start();
	}

	/** Turns the main looper (and waits for background requests) until the condition holds, at most 20 s. */
	public static boolean until(BooleanSupplier condition) {
		// A real wall-clock deadline, not the looper's clock, because background requests take
		// real time.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Runs every task due on the main looper, so callbacks posted by finished background
			// requests are delivered before the condition is read. The condition is checked before
			// the deadline, so even a call made with no time left gets one check.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				// Gives background threads real time between turns; an interrupt ends the wait as
				// a failure.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/**
	 * Counts registrations in this JVM, so two accounts made in the same millisecond still get
	 * different numbers.
	 */
	private static int accounts;

	/** Waits, as a user does after launching, until the app has loaded its service directory (J3). */
	public static void ready() {
		// mIndexLinks is filled in after start, and later requests need its links; without it the
		// test stops here.
		if (!until(() -> TApplication.mIndexLinks != null)) {
			throw new IllegalStateException("index links not loaded");
		}
		// Each test has a new Application; the TApi singleton of an earlier one would post to that one's handler.
		try {
			java.lang.reflect.Field api = TApi.class.getDeclaredField("mInstance");
			api.setAccessible(true);
			api.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Each test is a new launch: waits as ready() does (the index must be in before TApi's class loads, its static links
	 * read it; ready() drops the old TApi), then TApi's context, UICore and the database start again on this test's Application.
	 */
	public static void newProcess() {
		ready();
		// TApi's static context is pointed at this test's Application, and the UICore instance and
		// database manager held from an earlier test are cleared.
		ReflectionHelpers.setStaticField(TApi.class, "mContext", TApplication.getContext());
		ReflectionHelpers.setStaticField(UICore.class, "mInstance", null);
		ReflectionHelpers.setStaticField(TApplication.class, "mTSQLiteManager", null);
	}

	/** Registers a new account through RegisterActivity, which logs it in; returns the account (a phone number). */
	public static String register(String nick) {
		ready();
		// Worked example: with currentTimeMillis ending in 12345678 and accounts going from 0 to
		// 1, the account is "138" + "12345679" = "13812345679". %08d pads short sums with zeros,
		// so a sum of 42 gives "13800000042".
		String account = String.format("138%08d", System.currentTimeMillis() % 100000000L + ++accounts);
		// setup() takes the screen through create, start and resume before the fields are filled;
		// merchant later logs in with the same fixed password.
		Activity screen = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		((EditText) screen.findViewById(R.id.accountedittext)).setText(account);
		((EditText) screen.findViewById(R.id.nickname_edittext)).setText(nick);
		((EditText) screen.findViewById(R.id.password_edittexit)).setText("secret1");
		// The click sends the request; the screen finishes once the server has answered and the
		// account is logged in, and that finishing is what is awaited.
		screen.findViewById(R.id.register_button).performClick();
		if (!until(screen::isFinishing)) {
			throw new IllegalStateException("registration did not finish");
		}
		return account;
	}

	/** Turns the main looper for the given real time, so that background requests land. */
	public static void settle(long millis) {
		long end = System.currentTimeMillis() + millis;
		// The condition only turns true at the deadline, so this always waits the full time while
		// turning the looper. until's own 20 s limit caps it, so a longer request returns after
		// about 20 s.
		until(() -> System.currentTimeMillis() > end);
	}

	/** Lets the clock run on, as the user waiting. */
	public static void waitFor(long millis) {
		// Advances the looper's virtual clock and runs what falls due, with no real sleep. Delayed
		// posts fire, but background requests are not awaited; settle is for those.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Starts the activity that the given one started last, as Android would. */
	public static Activity next(Activity from) {
		// Takes the intent off the queue of started activities, so a second call gets the next
		// one, or null.
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null) {
			return null;
		}
		try {
			// The class comes from the intent's component name, and the new activity is built with
			// that same intent, so its extras reach the opened screen.
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			return Robolectric.buildActivity(type, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The texts of every visible TextView under the view, one a line. */
	public static String texts(View view) {
		StringBuilder out = new StringBuilder();
		// Depth-first, so a parent's text comes before its children's, in child order. For
		// example, a row holding a name view and then a number view gives "name\nnumber\n".
		collect(view, out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		// Both GONE and INVISIBLE views are skipped, with everything under them.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Buttons and EditTexts are TextViews too, so their texts are included; empty texts add no
		// blank line.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}

	/**
	 * Registers a user and certifies it as the merchant of the store as AuthenticateActivity does (TApi.sendAuthInfo),
	 * then logs it in again so that the app holds the store; returns the account.
	 */
	public static String merchant(String nick, String store, String address, String mobile, String circle) throws Exception {
		// register leaves the new account logged in, so link("store") and sendAuthInfo act for it.
		String account = register(nick);
		// One picture serves for all three document images.
		String paper = photo("paper.png", 40, 30).getPath();
		TApi.getInstance().sendAuthInfo(link("store"), store, address, mobile, circle, paper, paper, paper);
		// The wait ends when the logged-in user's type becomes "B"; otherwise the test fails after
		// 20 s.
		Assert.assertTrue("not certified", until(() -> "B".equals(UICore.getInstance().getUserInfo().getType())));
		// Logging in again with the password register used makes the app hold the user as
		// certified.
		Activity login = open(LoginActivity.class, null);
		type(login, R.id.userAcountEditText, account);
		type(login, R.id.userLoginPwdEditText, "secret1");
		login.findViewById(R.id.userLoginButton).performClick();
		Assert.assertTrue("not logged in", until(login::isFinishing));
		return account;
	}

	/** Publishes the item (its JSON) with 1-3 photos as the post forms do (TApi.publishStore); returns the server's answer (msg 24). */
	public static JSONObject publish(String json, int photos) throws Exception {
		// Asks for the home links and waits until they arrive before publishing.
		TApi.getInstance().getDefaultLinks();
		until(() -> TApplication.getInstance().getmHomeFirstLinks() != null);
		// Slots beyond photos stay null. photos must be 0 to 3, since a larger count runs past
		// this three-slot array.
		String[] png = new String[3];
		for (int i = 0; i < photos; i++) {
			png[i] = photo("photo" + i + ".png", 40 + i, 30).getPath();
		}
		JSONObject[] item = new JSONObject[1];
		ImMsgDispatch published = msg -> {
			// Only message 24 sets the result; any other message leaves item[0] as it was.
			item[0] = msg.what == 24 ? (JSONObject) msg.obj : item[0];
			return null;
		};
		// Registered before publishStore is called, so an answer arriving on the first looper turn
		// is not missed.
		TApplication.getInstance().getUIMsgHandler().registerObserver(published);
		TApi.getInstance().publishStore(png[0], png[1], png[2], new JSONObject(json), null);
		Assert.assertTrue("not published", until(() -> item[0] != null));
		// Removed once the answer is in, so the observer stops taking messages.
		TApplication.getInstance().getUIMsgHandler().unRegisterObserver(published);
		return item[0];
	}

	/** A picture of w x h pixels saved as PNG, as a camera or gallery leaves one (by name: in the app's files folder). */
	public static File photo(File f, int w, int h) throws Exception {
		try (FileOutputStream out = new FileOutputStream(f)) {
			// PNG is lossless, so the quality value 100 has no effect. For example,
			// photo("photo1.png", 41, 30) leaves a 41 x 30 picture.
			Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	public static File photo(String name, int w, int h) throws Exception {
		// A bare name is placed in the app's files folder.
		return photo(new File(RuntimeEnvironment.getApplication().getFilesDir(), name), w, h);
	}

	/** Puts the phone at the place; the geocoder gives the address for it (none when null). */
	public static void locateAt(double lat, double lon, String address) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setTime(System.currentTimeMillis());
		// With the provider enabled and a last known location set, a GPS read gives these
		// coordinates, stamped with the current time.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		// The Address is built even for a null address, but it is only handed over when address is
		// non-null. A null address gives the geocoder an empty list, as when nothing is found.
		Address a = new Address(Locale.CHINA);
		a.setAddressLine(0, address);
		shadowOf(LocationClient.geocoder(RuntimeEnvironment.getApplication())).setFromLocation(address == null ? List.of() : List.of(a));
	}

	/**
	 * What the stand-in server answers the token's user (null: no cookie) for the request with the JSON body (or none);
	 * a path is on API. An error answer fails the test.
	 */
	public static String http(String method, String url, String token, String json) throws Exception {
		HttpURLConnection c = request(method, url, token, json);
		// Any status of 300 or more fails the test, naming the URL and code, for example "<url>
		// 404".
		Assert.assertTrue(url + " " + c.getResponseCode(), c.getResponseCode() < 300);
		return text(c);
	}

	/** The text of the server's answer to a GET as the token's user, that of an error too. */
	public static String answer(String url, String token) throws Exception {
		// Unlike http there is no status check: an error body comes back as text, for tests that
		// expect a refusal.
		return text(request("GET", url, token, null));
	}

	private static HttpURLConnection request(String method, String url, String token, String json) throws Exception {
		// For example, "/message" becomes API + "/message", while absolute links taken from the
		// server are used as given.
		HttpURLConnection c = (HttpURLConnection) new URL(url.startsWith("http") ? url : API + url).openConnection();
		c.setRequestMethod(method);
		if (token != null) {
			// The server tells users apart by this cookie; a null token sends the request as
			// nobody.
			c.setRequestProperty("Cookie", "token=" + token);
		}
		if (json != null) {
			// doOutput must be set before getOutputStream so the body goes with the request.
			// Without a body, the request is sent when the response code is first read.
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = c.getOutputStream()) {
				out.write(json.getBytes(StandardCharsets.UTF_8));
			}
		}
		return c;
	}

	private static String text(HttpURLConnection c) throws Exception {
		// Codes from 400 up read the error stream, where HttpURLConnection keeps error bodies;
		// getInputStream would throw for them.
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	public static String token() {
		// The logged-in user's token, for acting as that user through http.
		return UICore.getInstance().getToken();
	}

	/** A link of the logged-in user. */
	public static String link(String rel) {
		// The user's links are held as a JSON string and parsed on every call.
		return JSONUtil.getHrefByRel(JSONUtil.createJSONOArray(UICore.getInstance().getUserInfo().getLinks()), rel);
	}

	public static String href(JSONObject item, String rel) throws Exception {
		// Reads the href with that rel from the item's own "links" array.
		return JSONUtil.getHrefByRel(item.getJSONArray("links"), rel);
	}

	/** The detail screen of the items at the first, as a list opens it. */
	public static Activity detail(String... hrefs) {
		// index 0 makes the first href the one shown; the rest follow in the given order.
		return open(DetailActivity.class, new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class).putExtra("index", 0)
				.putStringArrayListExtra("hrefs", new ArrayList<String>(List.of(hrefs))));
	}

	public static <T extends Activity> T open(Class<T> type, Intent intent) {
		// Built through resume by setup(); a null intent is allowed.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	public static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	public static void tab(Activity main, int id) {
		main.findViewById(id).performClick();
		// 500 ms of looper time lets the work posted by the tab switch run.
		waitFor(500);
	}

	/** Hands the called screen's result back to its caller, as Android does when it finishes. */
	public static void back(Activity caller, IntentForResult request, Activity called) {
		// Robolectric does not pass results back by itself. The caller gets the called screen's
		// result code and data, for the intent of the original request.
		shadowOf(caller).receiveResult(request.intent, shadowOf(called).getResultCode(), shadowOf(called).getResultIntent());
	}

	public static String toast() {
		// null when no toast has been shown.
		return ShadowToast.getTextOfLatestToast();
	}

	/** The popup window shown, if one is. */
	public static View popup() {
		PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// Only the latest window counts: a dismissed one gives null even if an older window is
		// still up.
		return p != null && p.isShowing() ? p.getContentView() : null;
	}

	/** The visible view under root showing the text. */
	public static View find(View root, String text) {
		if (root.getVisibility() != View.VISIBLE) {
			return null;
		}
		// The whole text must match exactly. The first hit in depth-first order wins, and
		// invisible subtrees are skipped.
		if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
			return root;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View v = find(((ViewGroup) root).getChildAt(i), text);
			if (v != null) {
				return v;
			}
		}
		return null;
	}

	/** The rows of a list's own adapter (without an XListView's header and footer). */
	public static BaseAdapter rows(ListView list) {
		// A list with header or footer views wraps its adapter in HeaderViewListAdapter.
		// Unwrapping it makes position 0 the first data row. The cast requires the inner adapter
		// to be a BaseAdapter.
		return (BaseAdapter) (list.getAdapter() instanceof HeaderViewListAdapter
				? ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter() : list.getAdapter());
	}

	/** A content provider of the device that answers nothing; the stand-ins below answer what the app asks. */
	public static class Provider extends ContentProvider {
		public boolean onCreate() {
			// Reports a successful start so the provider can be registered; every query gives
			// null, and writes change nothing.
			return true;
		}

		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			return null;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues v) {
			return null;
		}

		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	/** The device's media store as far as a camera request needs it: it indexes the output file and hands back its address. */
	public static class Media extends Provider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}
	}
}
