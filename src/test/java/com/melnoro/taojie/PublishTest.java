package com.melnoro.taojie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

import com.baidu.location.LocationClient;
import com.melnoro.taojie.api.TApi;
import com.melnoro.taojie.framework.TApplication;
import com.melnoro.taojie.framework.UICore;
import com.melnoro.taojie.home.HomeItemView;
import com.melnoro.taojie.utils.JSONUtil;
import com.melnoro.taojie.views.CircleListItemView;

/** Publishing, the outbox, editing and deleting posts (J32-J46). */
@RunWith(RobolectricTestRunner.class)
public class PublishTest {
	private static final String API = "http://api.shop.example";

	/** Each test is a new launch: the process-wide singletons start again on the new application. */
	@Before
	public void newProcess() {
		ReflectionHelpers.setStaticField(TApi.class, "mInstance", null);
		ReflectionHelpers.setStaticField(TApi.class, "mContext", TApplication.getContext());
		ReflectionHelpers.setStaticField(UICore.class, "mInstance", null);
		ReflectionHelpers.setStaticField(TApplication.class, "mTSQLiteManager", null);
	}

	/** A w x h picture saved as PNG under the app's files dir, as a camera or gallery leaves one. */
	private static File photo(File f, int w, int h) throws Exception {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xff3366cc);
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	private static File photo(String name) throws Exception {
		return photo(new File(RuntimeEnvironment.getApplication().getFilesDir(), name), 800, 600);
	}

	/** The view under root showing the text. */
	private static View find(View root, String text) {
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

	private static View popup() {
		PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		return p != null && p.isShowing() ? p.getContentView() : null;
	}

	/** The device's media store as far as a camera request needs it: it indexes the output file and hands back its address. */
	public static class Media extends ContentProvider {
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			return null;
		}

		public String getType(Uri u) {
			return null;
		}

		public Uri insert(Uri u, ContentValues v) {
			return null;
		}

		public int delete(Uri u, String s, String[] a) {
			return 0;
		}

		public int update(Uri u, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	/** The current user's token and links. */
	private static String link(String rel) {
		return JSONUtil.getHrefByRel(JSONUtil.createJSONOArray(UICore.getInstance().getUserInfo().getLinks()), rel);
	}

	/** Asks the server as the logged-in user; returns the answer's text. */
	private static String http(String method, String url, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod(method);
		c.setRequestProperty("Cookie", "token=" + UICore.getInstance().getToken());
		if (body != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The logged-in user's newest item, as the server keeps it. */
	private static JSONObject latest() throws Exception {
		JSONObject t = new JSONObject(http("GET", link("timeline"), null));
		return new JSONObject(http("GET", t.getJSONArray("items").getJSONObject(0).getJSONObject("link").getString("href"), null));
	}

	/** The main screen after launch, with the city's links loaded. */
	private static Activity main() {
		Screens.ready();
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Screens.until(() -> TApplication.getInstance().getmHomeFirstLinks() != null);
		return main;
	}

	/** A merchant as the app makes one: registered, certified (the store POST of AuthenticateActivity), then logged in again. */
	private static void merchant(String nick) throws Exception {
		String account = Screens.register(nick);
		String paper = photo("paper.png").getPath();
		TApi.getInstance().sendAuthInfo(link("store"), nick + "小店", "东门中路8号", "13800000000", "102", paper, paper, paper);
		Screens.until(() -> "B".equals(UICore.getInstance().getUserInfo().getType()));
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.userAcountEditText)).setText(account);
		((EditText) login.findViewById(R.id.userLoginPwdEditText)).setText("secret1");
		login.findViewById(R.id.userLoginButton).performClick();
		Screens.until(login::isFinishing);
	}

	/** The merchant's post form as the main screen opens it after the photos are arranged. */
	private static Activity form(Class<? extends Activity> type) throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("img1_url", photo("item.png").getPath());
		return Robolectric.buildActivity(type, i).setup().get();
	}

	private static void sent() {
		assertTrue(Screens.until(() -> "商品发布成功!".equals(ShadowToast.getTextOfLatestToast())));
	}

	/** Row n of the home feed as the list draws it. */
	private static HomeItemView row(Activity main, int n) {
		ListView list = (ListView) main.findViewById(R.id.homePageXListView);
		BaseAdapter feed = (BaseAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		return (HomeItemView) feed.getView(n, null, list);
	}

	/** J32: Share asks for a login first; then the camera's photo opens the photo arranging screen, and its result the share form. */
	@Test
	public void shareAsksLoginThenTakesAPhotoIntoThePostForm() throws Exception {
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		Screens.ready();
		UICore.getInstance().clearUserDate();
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.nav_share).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertNull(popup());
		Screens.register("拍照人");
		main.findViewById(R.id.nav_share).performClick();
		popup().findViewById(R.id.popup_menu_photo_button).performClick();
		assertNull(popup());
		IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		photo(new File(out.getPath()), 800, 600);
		shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
		IntentForResult arrange = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(out, arrange.intent.getData());
		Activity multi = Robolectric.buildActivity(MultiPhotoActivity.class, arrange.intent).setup().get();
		multi.findViewById(R.id.top_refresh).performClick();
		Intent photos = shadowOf(multi).getResultIntent();
		shadowOf(main).receiveResult(arrange.intent, Activity.RESULT_OK, photos);
		Intent form = shadowOf(main).getNextStartedActivity();
		assertEquals(PublishActivity2.class.getName(), form.getComponent().getClassName());
		assertTrue(new File(form.getStringExtra("img1_url")).length() > 0);
	}

	/** J33: three frames, each filled from the gallery or camera, resized and turned upright; an empty frame is named. */
	@Test
	public void threeFramesAreFilledResizedAndTurnedUpright() throws Exception {
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		File first = new File(RuntimeEnvironment.getApplication().getFilesDir(), "side.jpg");
		BufferedImage img = new BufferedImage(1200, 900, BufferedImage.TYPE_INT_RGB);
		ImageIO.write(img, "jpg", first);
		ExifInterface exif = new ExifInterface(first.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		Activity multi = Robolectric.buildActivity(MultiPhotoActivity.class, new Intent().setData(Uri.fromFile(first))).setup().get();
		multi.findViewById(R.id.btn3).performClick();
		multi.findViewById(R.id.top_refresh).performClick();
		assertEquals("请为第2个图框选择图片", ShadowToast.getTextOfLatestToast());
		multi.findViewById(R.id.img2).performClick();
		find(popup(), multi.getString(R.string.useNative)).performClick();
		IntentForResult pick = shadowOf(multi).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		shadowOf(multi).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo("second.png"))));
		multi.findViewById(R.id.img3).performClick();
		find(popup(), multi.getString(R.string.useCamera)).performClick();
		IntentForResult camera = shadowOf(multi).getNextStartedActivityForResult();
		photo(new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 800, 600);
		shadowOf(multi).receiveResult(camera.intent, Activity.RESULT_OK, null);
		multi.findViewById(R.id.top_refresh).performClick();
		assertTrue(multi.isFinishing());
		Bundle photos = shadowOf(multi).getResultIntent().getExtras();
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(photos.getString("img1"), o);
		System.out.println("DIM " + o.outWidth + "x" + o.outHeight + " " + photos);
		assertTrue(o.outHeight > o.outWidth && o.outHeight <= 600);
		assertTrue(new File(photos.getString("img3")).length() > 0);
	}

	/** J34: a merchant picks a photo from the gallery, fills the store form and publishes; the main screen goes back Home. */
	@Test
	public void merchantPublishesAStoreItemFromTheGallery() throws Exception {
		Activity main = main();
		merchant("店主乙");
		main.findViewById(R.id.nav_share).performClick();
		popup().findViewById(R.id.popup_menu_native_button).performClick();
		IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo("shoe.png"))));
		IntentForResult arrange = shadowOf(main).getNextStartedActivityForResult();
		Activity multi = Robolectric.buildActivity(MultiPhotoActivity.class, arrange.intent).setup().get();
		multi.findViewById(R.id.top_refresh).performClick();
		shadowOf(main).receiveResult(arrange.intent, Activity.RESULT_OK, shadowOf(multi).getResultIntent());
		IntentForResult publish = shadowOf(main).getNextStartedActivityForResult();
		Activity form = Robolectric.buildActivity(PublishActivity.class, publish.intent).setup().get();
		EditText location = (EditText) form.findViewById(R.id.location_EditText);
		assertEquals("东门中路8号", location.getText().toString());
		assertTrue(!location.isEnabled());
		form.findViewById(R.id.seek_bar_middle_tab).performClick();
		((EditText) form.findViewById(R.id.store_description)).setText("春季新款帆布鞋");
		((EditText) form.findViewById(R.id.brand_editeText)).setText("飞跃");
		form.findViewById(R.id.top_publish).performClick();
		assertTrue(form.isFinishing());
		sent();
		JSONObject item = latest();
		assertEquals("NEW", item.getString("type"));
		assertEquals("春季新款帆布鞋", item.getString("description"));
		assertEquals("飞跃", item.getString("brand"));
		assertEquals("东门中路8号", item.getString("location"));
		assertEquals("店主乙小店", item.getJSONObject("store").getString("name"));
		main.findViewById(R.id.nav_hot).performClick();
		Screens.settle(300);
		shadowOf(main).receiveResult(publish.intent, shadowOf(form).getResultCode(), null);
		Screens.settle(300);
		assertEquals(View.VISIBLE, main.findViewById(R.id.homepage).getVisibility());
	}

	/** J35: a discount needs both prices; the form shows them and the item carries them. */
	@Test
	public void discountPriceAndOriginalPriceReachTheItem() throws Exception {
		main();
		merchant("店主丙");
		Activity form = form(PublishActivity.class);
		form.findViewById(R.id.seek_bar_third_tab).performClick();
		form.findViewById(R.id.price_editText).performClick();
		IntentForResult ask = shadowOf(form).getNextStartedActivityForResult();
		assertEquals(2, ask.intent.getIntExtra("type", -1));
		Activity prices = Robolectric.buildActivity(PriceDesActivity.class, ask.intent).setup().get();
		((EditText) prices.findViewById(R.id.origin_price_edit)).setText("100");
		((EditText) prices.findViewById(R.id.now_price_edit)).setText("80");
		prices.findViewById(R.id.top_publish).performClick();
		shadowOf(form).receiveResult(ask.intent, shadowOf(prices).getResultCode(), shadowOf(prices).getResultIntent());
		assertEquals("现价:80/原价:100", ((TextView) form.findViewById(R.id.price_editText)).getText().toString());
		form.findViewById(R.id.top_publish).performClick();
		sent();
		JSONObject item = latest();
		assertEquals("DISCOUNT", item.getString("type"));
		assertEquals("100", item.getString("price"));
		assertEquals("80", item.getString("sale_price"));
	}

	/** J38: the two-level category list fills the form's category, and the item is filed under it. */
	@Test
	public void storeCategoryIsChosenFromTheTwoLevelList() throws Exception {
		main();
		merchant("店主丁");
		Activity form = form(PublishActivity.class);
		form.findViewById(R.id.store_catogery_parent).performClick();
		IntentForResult ask = shadowOf(form).getNextStartedActivityForResult();
		Activity cats = Robolectric.buildActivity(StoreFCatActivity.class, ask.intent).setup().get();
		ListView list = (ListView) cats.findViewById(R.id.storefcat_listview);
		assertTrue(Screens.until(() -> list.getAdapter().getCount() > 0));
		shadowOf(list).performItemClick(0);
		shadowOf(list).performItemClick(0);
		shadowOf(form).receiveResult(ask.intent, shadowOf(cats).getResultCode(), shadowOf(cats).getResultIntent());
		assertEquals("服饰/女装", ((TextView) form.findViewById(R.id.store_catogery_name)).getText().toString());
		form.findViewById(R.id.top_publish).performClick();
		sent();
		assertEquals(11, latest().getInt("category"));
	}

	/** J36: a shopper shares a post into one of the circles followed. */
	@Test
	public void shopperSharesAPostIntoAFollowedCircle() throws Exception {
		main();
		Screens.register("逛街人");
		http("PUT", API + "/circle/101/follow", "{\"data\":\"+\"}");
		Activity form = form(PublishActivity2.class);
		ViewGroup circles = (ViewGroup) form.findViewById(R.id.circle_list);
		assertTrue(Screens.until(() -> circles.getChildCount() == 1));
		assertEquals("华强北", ((CircleListItemView) circles.getChildAt(0)).getCircleList().getText().toString());
		((CircleListItemView) circles.getChildAt(0)).getCircleCheck().performClick();
		((EditText) form.findViewById(R.id.store_description)).setText("淘到一件好看的外套");
		((EditText) form.findViewById(R.id.store_brand_edit)).setText("北风");
		((EditText) form.findViewById(R.id.price_text)).setText("199");
		form.findViewById(R.id.top_publish).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
		sent();
		JSONObject item = latest();
		assertEquals("SHARE", item.getString("type"));
		assertEquals("101", item.getString("circle_id"));
		assertEquals("华强北", item.getString("location"));
		assertEquals("199", item.getString("price"));
		assertEquals("淘到一件好看的外套", item.getString("description"));
	}

	/** J37: the post takes the device's position and address; the shown address can be corrected. */
	@Test
	public void locationIsAttachedAndItsAddressCorrected() throws Exception {
		main();
		Screens.register("定位人");
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(22.5445);
		fix.setLongitude(114.087);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		Address address = new Address(Locale.CHINA);
		address.setAddressLine(0, "福田区华强北路1号");
		shadowOf(LocationClient.geocoder(RuntimeEnvironment.getApplication())).setFromLocation(List.of(address));
		Activity form = form(PublishActivity2.class);
		TextView shown = (TextView) form.findViewById(R.id.addr_text);
		form.findViewById(R.id.get_loc_checkbox).performClick();
		assertTrue(Screens.until(() -> shown.getText().toString().equals("福田区华强北路1号")));
		form.findViewById(R.id.click_to_modify).performClick();
		IntentForResult edit = shadowOf(form).getNextStartedActivityForResult();
		Activity editor = Robolectric.buildActivity(LocationEditActivity.class, edit.intent).setup().get();
		EditText text = (EditText) editor.findViewById(R.id.opinion_report_editText);
		assertEquals("福田区华强北路1号", text.getText().toString());
		text.setText("华强北路1号二楼");
		editor.findViewById(R.id.top_refresh).performClick();
		shadowOf(form).receiveResult(edit.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		assertEquals("华强北路1号二楼", shown.getText().toString());
		form.findViewById(R.id.top_publish).performClick();
		sent();
		JSONObject position = latest().getJSONObject("position");
		assertEquals(22.5445, position.getDouble("lat"), 1e-6);
		assertEquals(114.087, position.getDouble("lon"), 1e-6);
		assertEquals("baidu", position.getString("type"));
	}

	/** J39: Sina is bound from the form, and the post is synced to it. */
	@Test
	public void postIsSyncedToTheWeiboBoundFromTheForm() throws Exception {
		main();
		Screens.register("微博人");
		Activity form = form(PublishActivity2.class);
		Screens.settle(300);
		form.findViewById(R.id.sina_weibo).performClick();
		IntentForResult bind = shadowOf(form).getNextStartedActivityForResult();
		Activity auth = Robolectric.buildActivity(WeiboAuthActivity.class, bind.intent).setup().get();
		WebView web = (WebView) auth.findViewById(R.id.authWebView);
		assertTrue(Screens.until(() -> shadowOf(web).getLastLoadedUrl() != null));
		shadowOf(web).getWebViewClient().onPageStarted(web, shadowOf(web).getLastLoadedUrl() + "?code=guest", null);
		assertTrue(Screens.until(auth::isFinishing));
		shadowOf(form).receiveResult(bind.intent, shadowOf(auth).getResultCode(), null);
		((EditText) form.findViewById(R.id.store_description)).setText("同步到微博");
		form.findViewById(R.id.top_publish).performClick();
		sent();
		List<JSONObject> shares = ReflectionHelpers.getStaticField(Class.forName("server.Data"), "shares");
		JSONObject share = shares.get(shares.size() - 1);
		assertEquals(latest().getString("_id"), share.getString("item"));
		assertEquals("[\"sina\"]", share.getJSONArray("targets").toString());
	}

	/** J40: the post waits in the outbox, shown atop Home while it is sent, and leaves it once the server has it. */
	@Test
	public void postIsSentInTheBackgroundFromTheOutbox() throws Exception {
		Activity main = main();
		Screens.register("发件人");
		Activity form = form(PublishActivity2.class);
		((EditText) form.findViewById(R.id.store_description)).setText("后台发送");
		form.findViewById(R.id.top_publish).performClick();
		HomeItemView sending = row(main, 0);
		assertEquals(View.VISIBLE, sending.getCacheView().getVisibility());
		assertTrue(Screens.texts(sending).contains("正在发送..."));
		sent();
		assertTrue(UICore.getInstance().queryPublisCaches().isEmpty());
		assertEquals(View.GONE, row(main, 0).getCacheView().getVisibility());
		assertEquals("后台发送", latest().getString("description"));
	}

	/** J41: a post that failed stays in the outbox; resend delivers it, cancel (confirmed) discards it. */
	@Test
	public void failedPostIsResentOrDiscarded() throws Exception {
		Activity main = main();
		Screens.register("重发人");
		for (String text : new String[] { "重发这条", "放弃这条" }) {
			Activity form = form(PublishActivity2.class);
			((EditText) form.findViewById(R.id.store_description)).setText(text);
			new File(form.getIntent().getStringExtra("img1_url")).delete();
			form.findViewById(R.id.top_publish).performClick();
			assertTrue(Screens.until(() -> "商品发布失败!".equals(ShadowToast.getTextOfLatestToast())));
		}
		HomeItemView failed = row(main, 0);
		assertTrue(Screens.texts(failed).contains("商品发送失败"));
		assertEquals(View.VISIBLE, failed.findViewById(R.id.resend).getVisibility());
		photo("item.png");
		failed.findViewById(R.id.resend).performClick();
		assertTrue(Screens.texts(failed).contains("正在发送..."));
		sent();
		assertEquals("重发这条", latest().getString("description"));
		row(main, 0).findViewById(R.id.cancel).performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		find(ask.getWindow().getDecorView(), main.getString(R.string.ok)).performClick();
		assertTrue(UICore.getInstance().queryPublisCaches().isEmpty());
		assertEquals("重发这条", latest().getString("description"));
	}
}
