/*
 * Robolectric tests for posting items: the share menu and the photo arranging screen, the two post
 * forms with their price, category, location and Weibo options, the background outbox, and editing
 * or deleting posts. Tests act through real activities but check results on the server, mostly
 * through latest(), which reads the signed-in user's timeline and fetches its first item. A child
 * screen is opened from the request its caller recorded, and its result is handed back with back
 * or receiveResult, so each step of a flow between screens is driven explicitly. The helpers at
 * the top build the shared photos, forms, dialogs and feed rows, and several waits depend on
 * ShadowToast being reset between posts.
 */
package com.melnoro.taojie;

import static com.melnoro.taojie.Screens.API;
import static com.melnoro.taojie.Screens.back;
import static com.melnoro.taojie.Screens.find;
import static com.melnoro.taojie.Screens.href;
import static com.melnoro.taojie.Screens.link;
import static com.melnoro.taojie.Screens.open;
import static com.melnoro.taojie.Screens.popup;
import static com.melnoro.taojie.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

import com.androidquery.callback.AbstractAjaxCallback;
import com.melnoro.taojie.api.TApi;
import com.melnoro.taojie.framework.TApplication;
import com.melnoro.taojie.framework.UICore;
import com.melnoro.taojie.home.HomeItemView;
import com.melnoro.taojie.views.CircleListItemView;

/** Publishing, the outbox, editing and deleting posts (J32-J46). */
@RunWith(RobolectricTestRunner.class)
public class PublishTest {
	@Before
	public void newProcess() {
		// Runs before every test so each starts from the state Screens.newProcess sets up rather
		// than the previous test's singletons.
		Screens.newProcess();
	}

	/** The logged-in user's newest item, as the server keeps it. */
	private static JSONObject latest() throws Exception {
		// Reads the signed-in user's timeline with their token; taking entry 0 relies on the
		// newest post being listed first.
		JSONObject t = new JSONObject(Screens.http("GET", link("timeline"), Screens.token(), null));
		// The timeline entry only carries a link, so a second GET on its href fetches the full
		// item as the server keeps it.
		return new JSONObject(Screens.http("GET", t.getJSONArray("items").getJSONObject(0).getJSONObject("link").getString("href"), Screens.token(), null));
	}

	/** The main screen after launch, with the city's links loaded. */
	private static Activity main() {
		Activity main = open(MainActivity.class, null);
		// Waits until the application holds the home links, which later steps such as latest and
		// the home feed read.
		Screens.until(() -> TApplication.getInstance().getmHomeFirstLinks() != null);
		return main;
	}

	private static void merchant(String nick) throws Exception {
		// The store name is the nick plus a fixed suffix, which the merchant publishing test
		// checks on the saved item.
		Screens.merchant(nick, nick + "小店", "东门中路8号", "13800000000", "102");
	}

	/** A post form as the main screen opens it once one photo is arranged. */
	private static Activity form(Class<? extends Activity> type) throws Exception {
		// The form is opened the way the main screen opens it, with the path of an 800x600 picture
		// as its first photo.
		return open(type, new Intent(RuntimeEnvironment.getApplication(), type).putExtra("img1_url", Screens.photo("item.png", 800, 600).getPath()));
	}

	/** The item's detail page, as a waterfall opens it, once shown. */
	private static Activity detail(JSONObject item) throws Exception {
		Activity detail = Screens.detail(href(item, "self"));
		// The detail page counts as shown once the item's description appears anywhere in its
		// window.
		assertTrue(Screens.until(() -> Screens.texts(detail.getWindow().getDecorView()).contains(item.optString("description"))));
		return detail;
	}

	/** Answers the gallery request the screen made with a new photo. */
	private static void pick(Activity a, String name) throws Exception {
		IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		// The screen must have asked the gallery with ACTION_PICK; the answer is a file URI to a
		// new 800x600 picture.
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(Screens.photo(name, 800, 600))));
	}

	/** Confirms the one photo on the arranging screen the caller started, and hands the photos back. */
	private static void arrange(Activity caller) {
		IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
		// The arranging screen is opened with the caller's own request, so it sees the photo the
		// caller passed on.
		Activity multi = open(MultiPhotoActivity.class, request.intent);
		multi.findViewById(R.id.top_refresh).performClick();
		// back hands the arranging screen's result to the caller, which then starts the post form.
		back(caller, request, multi);
	}

	private static View dialog() {
		// The latest dialog's decor view, so buttons can be found in it by their text.
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	/** Checks an item's fields, given as name, value pairs. */
	private static void has(JSONObject item, String... fields) {
		// Fields come in name, value pairs; an odd count makes fields[i + 1] run past the end and
		// throw.
		for (int i = 0; i < fields.length; i += 2) {
			// optString turns a missing field into an empty string, so a missing field fails
			// against any non-empty expected value.
			assertEquals(fields[i + 1], item.optString(fields[i]));
		}
	}

	private static void sent() {
		// Sending runs in the background; the wait passes only when the latest toast is the
		// success message.
		assertTrue(Screens.until(() -> "商品发布成功!".equals(ShadowToast.getTextOfLatestToast())));
	}

	/** The first row of the home feed as the list draws it. */
	private static HomeItemView row(Activity main) {
		ListView list = (ListView) main.findViewById(R.id.homePageXListView);
		// The row is built straight from the adapter with no view to reuse, so it reflects the
		// current data even before the list lays out.
		return (HomeItemView) Screens.rows(list).getView(0, null, list);
	}

	/** Touches the Home tab while Home is shown, which reloads the feed. */
	private static void retapHome(Activity main) {
		// A touch down on the Home tab, not a click, is what reloads the feed while Home is shown.
		main.findViewById(R.id.nav_homepage).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
	}

	/** Publishes as the post forms do (TApi.publishStore) and returns the item the server keeps. */
	private static JSONObject publish(String fields) throws Exception {
		// Publishes as the forms do, waits for the success toast, then resets toasts so the next
		// sent() cannot pass on this one.
		Screens.publish(fields, 1);
		sent();
		ShadowToast.reset();
		return latest();
	}

	/** A JPEG of w x h pixels whose EXIF says the camera was turned by 90 degrees. */
	private static File turned(String name, int w, int h) throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
		// A plain black JPEG of the given size is written first, because EXIF attributes can only
		// be set on an existing JPEG file.
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", f);
		ExifInterface exif = new ExifInterface(f.getPath());
		// The orientation tag says the picture must be turned 90 degrees to be upright, so an
		// upright result swaps width and height.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		return f;
	}

	/** J32: Share asks for a login first; then the camera's photo opens the photo arranging screen, and its result the share form. */
	@Test
	public void shareAsksLoginThenTakesAPhotoIntoThePostForm() throws Exception {
		// The camera path goes through MediaStore, so the test provider is registered under that
		// authority.
		Robolectric.setupContentProvider(Screens.Media.class, MediaStore.AUTHORITY);
		// Clearing the saved user signs the app out, so the first Share tap must go to login and
		// open no menu.
		UICore.getInstance().clearUserDate();
		Activity main = open(MainActivity.class, null);
		main.findViewById(R.id.nav_share).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertNull(popup());
		Screens.register("拍照人");
		main.findViewById(R.id.nav_share).performClick();
		// Choosing the camera closes the share menu before the camera request is started.
		popup().findViewById(R.id.popup_menu_photo_button).performClick();
		assertNull(popup());
		IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The test writes the photo to the camera's output path before answering, since a camera
		// result carries no data intent.
		Screens.photo(new File(out.getPath()), 800, 600);
		shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
		// After the camera returns, the next request carries the same output URI as its data, so
		// the arranging screen gets the camera's photo.
		assertEquals(out, shadowOf(main).peekNextStartedActivityForResult().intent.getData());
		arrange(main);
		Intent form = shadowOf(main).getNextStartedActivity();
		assertEquals(PublishActivity2.class.getName(), form.getComponent().getClassName());
		// The share form gets a non-empty file for its first photo from the arranging screen.
		assertTrue(new File(form.getStringExtra("img1_url")).length() > 0);
	}

	/** J33: three frames, each filled from the gallery or camera, resized and turned upright; an empty frame is named. */
	@Test
	public void threeFramesAreFilledResizedAndTurnedUpright() throws Exception {
		Robolectric.setupContentProvider(Screens.Media.class, MediaStore.AUTHORITY);
		// The first photo is 1200x900 but marked as turned, so upright it is taller than wide.
		File first = turned("side.jpg", 1200, 900);
		Activity multi = open(MultiPhotoActivity.class, new Intent().setData(Uri.fromFile(first)));
		// Choosing three frames makes frames 2 and 3 required, so confirming with only the first
		// filled names frame 2.
		multi.findViewById(R.id.btn3).performClick();
		multi.findViewById(R.id.top_refresh).performClick();
		assertEquals("请为第2个图框选择图片", ShadowToast.getTextOfLatestToast());
		multi.findViewById(R.id.img2).performClick();
		// The gallery and camera buttons are found by their string resources rather than by id.
		find(popup(), multi.getString(R.string.useNative)).performClick();
		pick(multi, "second.png");
		multi.findViewById(R.id.img3).performClick();
		find(popup(), multi.getString(R.string.useCamera)).performClick();
		IntentForResult camera = shadowOf(multi).getNextStartedActivityForResult();
		Screens.photo(new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 800, 600);
		shadowOf(multi).receiveResult(camera.intent, Activity.RESULT_OK, null);
		// A filled frame switches to CENTER_CROP, which shows that the camera photo reached frame
		// 3.
		assertEquals(ImageView.ScaleType.CENTER_CROP, ((ImageView) multi.findViewById(R.id.img3)).getScaleType());
		multi.findViewById(R.id.top_refresh).performClick();
		assertTrue(multi.isFinishing());
		Bundle photos = shadowOf(multi).getResultIntent().getExtras();
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(photos.getString("img1"), o);
		// Reading only the bounds shows the first photo was turned upright and scaled: 1200x900
		// turned is 900x1200, and the stored height must be at most 600.
		assertTrue(o.outHeight > o.outWidth && o.outHeight <= 600);
		assertTrue(new File(photos.getString("img3")).length() > 0);
	}

	/** J34: a merchant picks a photo from the gallery, fills the store form and publishes; the main screen goes back Home. */
	@Test
	public void merchantPublishesAStoreItemFromTheGallery() throws Exception {
		// The main screen is opened before the merchant signs in, so its home links are loaded
		// first.
		Activity main = main();
		merchant("店主乙");
		main.findViewById(R.id.nav_share).performClick();
		popup().findViewById(R.id.popup_menu_native_button).performClick();
		pick(main, "shoe.png");
		arrange(main);
		// The share form is started for a result, so the main screen can react when the form
		// closes.
		IntentForResult publish = shadowOf(main).getNextStartedActivityForResult();
		Activity form = open(PublishActivity.class, publish.intent);
		EditText location = (EditText) form.findViewById(R.id.location_EditText);
		// A merchant's location is filled from the store address and locked against editing.
		assertEquals("东门中路8号", location.getText().toString());
		assertTrue(!location.isEnabled());
		// The middle tab is picked here; the saved item's type is checked as NEW below.
		form.findViewById(R.id.seek_bar_middle_tab).performClick();
		type(form, R.id.store_description, "春季新款帆布鞋");
		type(form, R.id.brand_editeText, "飞跃");
		form.findViewById(R.id.top_publish).performClick();
		// The form closes as soon as publish is tapped, while the upload itself finishes later in
		// the background.
		assertTrue(form.isFinishing());
		sent();
		JSONObject item = latest();
		has(item, "type", "NEW", "description", "春季新款帆布鞋", "brand", "飞跃", "location", "东门中路8号");
		assertEquals("店主乙小店", item.getJSONObject("store").getString("name"));
		main.findViewById(R.id.nav_hot).performClick();
		Screens.settle(300);
		// After moving to the hot tab the Home page is hidden; the form's result is then what
		// brings it back.
		assertEquals(View.INVISIBLE, main.findViewById(R.id.homepage).getVisibility());
		// The main screen gets the same result code the form set, as if the form had just
		// returned.
		shadowOf(main).receiveResult(publish.intent, shadowOf(form).getResultCode(), null);
		Screens.settle(300);
		assertEquals(View.VISIBLE, main.findViewById(R.id.homepage).getVisibility());
	}

	/** J35: the discount and original prices are entered; the form shows both and the item carries them. */
	@Test
	public void discountPriceAndOriginalPriceReachTheItem() throws Exception {
		main();
		merchant("店主丙");
		Activity form = form(PublishActivity.class);
		// The third tab makes the price a discount, so the price screen is asked for two prices.
		form.findViewById(R.id.seek_bar_third_tab).performClick();
		form.findViewById(R.id.price_editText).performClick();
		IntentForResult ask = shadowOf(form).getNextStartedActivityForResult();
		// The price screen is asked with type 2, the mode that shows both price fields.
		assertEquals(2, ask.intent.getIntExtra("type", -1));
		Activity prices = open(PriceDesActivity.class, ask.intent);
		type(prices, R.id.origin_price_edit, "100");
		type(prices, R.id.now_price_edit, "80");
		prices.findViewById(R.id.top_publish).performClick();
		back(form, ask, prices);
		// The form shows the two prices in one field, the sale price first.
		assertEquals("现价:80/原价:100", ((TextView) form.findViewById(R.id.price_editText)).getText().toString());
		form.findViewById(R.id.top_publish).performClick();
		sent();
		// The original price goes out as price and the discount price as sale_price.
		has(latest(), "type", "DISCOUNT", "price", "100", "sale_price", "80");
	}

	/** J36: a shopper shares a post into one of the circles followed. */
	@Test
	public void shopperSharesAPostIntoAFollowedCircle() throws Exception {
		main();
		Screens.register("逛街人");
		// The shopper follows a circle on the server first, so the form's circle list has one
		// entry to tick.
		Screens.http("PUT", "/circle/101/follow", Screens.token(), "{\"data\":\"+\"}");
		Activity form = form(PublishActivity2.class);
		ViewGroup circles = (ViewGroup) form.findViewById(R.id.circle_list);
		// The circle list fills asynchronously from the server's followed circles.
		assertTrue(Screens.until(() -> circles.getChildCount() == 1));
		assertEquals("华强北", ((CircleListItemView) circles.getChildAt(0)).getCircleList().getText().toString());
		((CircleListItemView) circles.getChildAt(0)).getCircleCheck().performClick();
		type(form, R.id.store_description, "淘到一件好看的外套");
		type(form, R.id.store_brand_edit, "北风");
		type(form, R.id.price_text, "199");
		form.findViewById(R.id.top_publish).performClick();
		// The share form sets RESULT_OK as soon as the post is handed off.
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
		sent();
		// A circle post takes its location from the ticked circle's name.
		has(latest(), "type", "SHARE", "circle_id", "101", "location", "华强北", "price", "199", "description", "淘到一件好看的外套");
	}

	/** J37: the post takes the device's position and address; the shown address can be corrected. */
	@Test
	public void locationIsAttachedAndItsAddressCorrected() throws Exception {
		main();
		Screens.register("定位人");
		// Sets the device position and the address it resolves to, which the form shows once
		// locating is ticked.
		Screens.locateAt(22.5445, 114.087, "福田区华强北路1号");
		Activity form = form(PublishActivity2.class);
		TextView shown = (TextView) form.findViewById(R.id.addr_text);
		form.findViewById(R.id.get_loc_checkbox).performClick();
		// The address arrives asynchronously after the checkbox is ticked.
		assertTrue(Screens.until(() -> shown.getText().toString().equals("福田区华强北路1号")));
		form.findViewById(R.id.click_to_modify).performClick();
		IntentForResult edit = shadowOf(form).getNextStartedActivityForResult();
		Activity editor = open(LocationEditActivity.class, edit.intent);
		EditText text = (EditText) editor.findViewById(R.id.opinion_report_editText);
		// The editor opens with the address the form shows, ready to be corrected.
		assertEquals("福田区华强北路1号", text.getText().toString());
		text.setText("华强北路1号二楼");
		editor.findViewById(R.id.top_refresh).performClick();
		back(form, edit, editor);
		// The form shows the corrected text, but the coordinates sent below are still those of the
		// device.
		assertEquals("华强北路1号二楼", shown.getText().toString());
		form.findViewById(R.id.top_publish).performClick();
		sent();
		JSONObject position = latest().getJSONObject("position");
		// The position keeps the device's latitude and longitude to within 1e-6, tagged with the
		// coordinate type the app uses.
		assertEquals(22.5445, position.getDouble("lat"), 1e-6);
		assertEquals(114.087, position.getDouble("lon"), 1e-6);
		assertEquals("baidu", position.getString("type"));
	}

	/** J38: the two-level category list fills the form's category, and the item is filed under it. */
	@Test
	public void storeCategoryIsChosenFromTheTwoLevelList() throws Exception {
		main();
		merchant("店主丁");
		Activity form = form(PublishActivity.class);
		form.findViewById(R.id.store_catogery_parent).performClick();
		IntentForResult ask = shadowOf(form).getNextStartedActivityForResult();
		Activity cats = open(StoreFCatActivity.class, ask.intent);
		ListView list = (ListView) cats.findViewById(R.id.storefcat_listview);
		// The first level of the category list loads from the server.
		assertTrue(Screens.until(() -> list.getAdapter().getCount() > 0));
		shadowOf(list).performItemClick(0);
		// The first tap picks a top-level category and the second picks its first subcategory; the
		// form then shows both names joined by a slash.
		shadowOf(list).performItemClick(0);
		back(form, ask, cats);
		assertEquals("服饰/女装", ((TextView) form.findViewById(R.id.store_catogery_name)).getText().toString());
		form.findViewById(R.id.top_publish).performClick();
		sent();
		assertEquals(11, latest().getInt("category"));
	}

	/** J39: Sina is bound from the form, and the post is synced to it. */
	@Test
	public void postIsSyncedToTheWeiboBoundFromTheForm() throws Exception {
		main();
		Screens.register("微博人");
		Activity form = form(PublishActivity2.class);
		// The form is left to settle before the Weibo button is tapped.
		Screens.settle(300);
		form.findViewById(R.id.sina_weibo).performClick();
		IntentForResult bind = shadowOf(form).getNextStartedActivityForResult();
		// The bind request opens the authorization screen, which loads the sign-in page in its
		// WebView.
		Activity auth = open(WeiboAuthActivity.class, bind.intent);
		WebView web = (WebView) auth.findViewById(R.id.authWebView);
		assertTrue(Screens.until(() -> shadowOf(web).getLastLoadedUrl() != null));
		// Reporting a page start on the loaded URL with a code parameter added makes the screen
		// finish with that code, as a completed sign-in would.
		shadowOf(web).getWebViewClient().onPageStarted(web, shadowOf(web).getLastLoadedUrl() + "?code=guest", null);
		assertTrue(Screens.until(auth::isFinishing));
		// The form receives the authorization screen's result code, which leaves Sina ticked for
		// this post.
		shadowOf(form).receiveResult(bind.intent, shadowOf(auth).getResultCode(), null);
		type(form, R.id.store_description, "同步到微博");
		form.findViewById(R.id.top_publish).performClick();
		sent();
		// The test server records share requests in a static list, read by reflection; the last
		// entry belongs to this post.
		List<JSONObject> shares = ReflectionHelpers.getStaticField(Class.forName("server.Data"), "shares");
		JSONObject share = shares.get(shares.size() - 1);
		assertEquals(latest().getString("_id"), share.getString("item"));
		assertEquals("[\"sina\"]", share.getJSONArray("targets").toString());
	}

	/** Rule (J37, J39): what is turned off on the form is not sent: the location taken, and a bound Weibo tapped on and off. */
	@Test
	public void locationAndWeiboTurnedOffAreNotSent() throws Exception {
		main();
		Screens.register("关掉人");
		// Sina is bound on the server before the form opens, so tapping it toggles the option
		// instead of starting authorization.
		Screens.http("GET", link("shares") + "/sina/bind?code=guest", Screens.token(), null);
		Screens.locateAt(22.5445, 114.087, "福田区华强北路1号");
		Activity form = form(PublishActivity2.class);
		TextView shown = (TextView) form.findViewById(R.id.addr_text);
		form.findViewById(R.id.get_loc_checkbox).performClick();
		// Also waiting for no active request keeps a late location answer from arriving after the
		// box is unticked.
		assertTrue(Screens.until(() -> shown.getText().toString().equals("福田区华强北路1号") && AbstractAjaxCallback.getActiveCount() == 0));
		form.findViewById(R.id.get_loc_checkbox).performClick();
		form.findViewById(R.id.sina_weibo).performClick();
		// Two taps turn Sina on and off again; because it is already bound, no authorization
		// screen is started.
		form.findViewById(R.id.sina_weibo).performClick();
		assertNull(shadowOf(form).getNextStartedActivityForResult());
		form.findViewById(R.id.top_publish).performClick();
		sent();
		JSONObject item = latest();
		// With locating unticked, the item's position carries no latitude.
		assertTrue(!item.getJSONObject("position").has("lat"));
		List<JSONObject> shares = ReflectionHelpers.getStaticField(Class.forName("server.Data"), "shares");
		// No share entry points at this item, so the Sina option was not sent.
		assertTrue(shares.stream().noneMatch(share -> share.optString("item").equals(item.optString("_id"))));
	}

	/** J40: the post waits in the outbox, shown atop Home while it is sent, and leaves it once the server has it. */
	@Test
	public void postIsSentInTheBackgroundFromTheOutbox() throws Exception {
		Activity main = main();
		Screens.register("发件人");
		Activity form = form(PublishActivity2.class);
		type(form, R.id.store_description, "后台发送");
		form.findViewById(R.id.top_publish).performClick();
		// Right after publish, before the server answers, the first Home row is the outbox entry
		// with its sending text.
		HomeItemView sending = row(main);
		assertEquals(View.VISIBLE, sending.getCacheView().getVisibility());
		assertTrue(Screens.texts(sending).contains("正在发送..."));
		sent();
		// Once the server has the item, the outbox is empty and Home no longer shows an outbox
		// row.
		assertTrue(UICore.getInstance().queryPublisCaches().isEmpty());
		assertEquals(View.GONE, row(main).getCacheView().getVisibility());
		assertEquals("后台发送", latest().getString("description"));
	}

	/** J41: a post that failed stays in the outbox; resend delivers it, cancel (confirmed) discards it. */
	@Test
	public void failedPostIsResentOrDiscarded() throws Exception {
		Activity main = main();
		Screens.register("重发人");
		for (String text : new String[] { "放弃这条", "重发这条" }) {
			Activity form = form(PublishActivity2.class);
			type(form, R.id.store_description, text);
			// Deleting the photo file makes sending fail; each of the two posts waits for its
			// failure toast.
			new File(form.getIntent().getStringExtra("img1_url")).delete();
			form.findViewById(R.id.top_publish).performClick();
			assertTrue(Screens.until(() -> "商品发布失败!".equals(ShadowToast.getTextOfLatestToast())));
		}
		// The first row holds the later failure, which the resend below delivers.
		HomeItemView failed = row(main);
		assertTrue(Screens.texts(failed).contains("商品发送失败"));
		assertEquals(View.VISIBLE, failed.findViewById(R.id.resend).getVisibility());
		// The photo is written again at the same name, so the resent post can be uploaded.
		Screens.photo("item.png", 800, 600);
		failed.findViewById(R.id.resend).performClick();
		assertTrue(Screens.texts(failed).contains("正在发送..."));
		sent();
		assertEquals("重发这条", latest().getString("description"));
		// The remaining row is the earlier failure; cancelling it asks for confirmation before the
		// outbox entry is removed.
		row(main).findViewById(R.id.cancel).performClick();
		find(dialog(), main.getString(R.string.ok)).performClick();
		assertTrue(UICore.getInstance().queryPublisCaches().isEmpty());
		// Discarding sends nothing, so the newest item on the server is still the resent one.
		assertEquals("重发这条", latest().getString("description"));
	}

	/** J42: a circle followed from 推荐关注 comes onto Home; the camera in its stream posts into it, checked on the form. */
	@Test
	public void postingIntoAFollowedCircleFromItsHomeRow() throws Exception {
		Activity main = main();
		Screens.register("新圈友");
		ListView home = (ListView) main.findViewById(R.id.homePageXListView);
		retapHome(main);
		// Before any follow, Home shows two rows after the reload.
		assertTrue(Screens.until(() -> Screens.rows(home).getCount() == 2));
		BrowseTest.tap(home, BrowseTest.find(home, "推荐关注"));
		ListView cards = (ListView) Screens.next(main).findViewById(R.id.recommend_xlist_view);
		assertTrue(Screens.until(() -> Screens.rows(cards).getCount() >= 3));
		// The card's position is turned into a child index by adding the header views and
		// subtracting the first visible position.
		int card = BrowseTest.find(cards, "东门老街") + cards.getHeaderViewsCount() - cards.getFirstVisiblePosition();
		cards.getChildAt(card).findViewById(R.id.recommend_follow).performClick();
		assertTrue(Screens.until(() -> "关注成功!".equals(ShadowToast.getTextOfLatestToast())));
		retapHome(main);
		// Following the circle adds a third row to Home after the next reload.
		assertTrue(Screens.until(() -> Screens.rows(home).getCount() == 3));
		BrowseTest.tap(home, BrowseTest.find(home, "东门老街"));
		Activity stream = Screens.next(main);
		stream.findViewById(R.id.take_photo).performClick();
		popup().findViewById(R.id.popup_menu_native_button).performClick();
		pick(stream, "bag.png");
		arrange(stream);
		Activity form = open(PublishActivity2.class, shadowOf(stream).getNextStartedActivityForResult().intent);
		ViewGroup circles = (ViewGroup) form.findViewById(R.id.circle_list);
		// A form opened from a circle's stream ticks that circle in its list once the list loads.
		assertTrue(Screens.until(() -> circles.getChildCount() == 1 && ((CircleListItemView) circles.getChildAt(0)).getCircleCheck().isChecked()));
		type(form, R.id.store_description, "东门老街的新店");
		form.findViewById(R.id.top_publish).performClick();
		sent();
		has(latest(), "circle_id", "102", "circle_name", "东门老街");
	}

	/** Rule (J42): a circle not yet followed, opened from the nearby map, asks to follow first; the post then goes into it. */
	@Test
	public void postingIntoACircleFromItsStreamFollowsItFirst() throws Exception {
		Activity main = main();
		Screens.register("圈友");
		// Opens the stream of a circle the user does not follow, with that circle's follow URL.
		UICore.getInstance().skipToDynamicActivity(main, "loc_store", API + "/circle/103/dynamic", "海岸城", true, false, API + "/circle/103/follow");
		Activity stream = Screens.next(main);
		assertTrue(Screens.until(() -> stream.findViewById(R.id.dynamic_progress).getVisibility() == View.GONE));
		stream.findViewById(R.id.take_photo).performClick();
		// The camera in an unfollowed circle opens no photo menu; it asks to follow first.
		assertNull(popup());
		find(dialog(), stream.getString(R.string.follow)).performClick();
		assertTrue(Screens.until(() -> "关注成功!".equals(ShadowToast.getTextOfLatestToast())));
		stream.findViewById(R.id.take_photo).performClick();
		popup().findViewById(R.id.popup_menu_native_button).performClick();
		pick(stream, "bag.png");
		arrange(stream);
		// The stream finishes once the photos are arranged and starts the form for this circle.
		assertTrue(stream.isFinishing());
		Intent publish = shadowOf(stream).getNextStartedActivityForResult().intent;
		assertEquals("103", publish.getStringExtra("bref_id"));
		Activity form = open(PublishActivity2.class, publish);
		// The circle id travels in bref_id, so the form hides its own circle list.
		assertEquals(View.GONE, form.findViewById(R.id.circle_list).getVisibility());
		Screens.settle(500);
		type(form, R.id.store_description, "海岸城新开的店");
		form.findViewById(R.id.top_publish).performClick();
		sent();
		has(latest(), "circle_id", "103", "circle_name", "海岸城");
	}

	/** J43: the merchant edits an item from its detail page; the page shows the saved item. */
	@Test
	public void merchantEditsOwnItemFromItsDetailPage() throws Exception {
		main();
		merchant("店主戊");
		// The item is published directly on the server, then opened from its detail page for
		// editing.
		JSONObject item = publish("{\"type\":\"HOT\",\"city_id\":\"ot\",\"description\":\"旧款围巾\",\"price\":\"50\",\"brand\":\"北风\",\"location\":\"东门中路8号\"}");
		Activity detail = detail(item);
		detail.findViewById(R.id.detail_report_imageView).performClick();
		// The owner's sheet hides the report button and shows edit.
		assertEquals(View.GONE, popup().findViewById(R.id.report_treat_button).getVisibility());
		popup().findViewById(R.id.report_edit).performClick();
		Activity form = Screens.next(detail);
		assertTrue(form instanceof PublishActivity);
		EditText description = (EditText) form.findViewById(R.id.store_description);
		// The edit form fills its fields from the server asynchronously.
		assertTrue(Screens.until(() -> description.getText().toString().equals("旧款围巾")));
		assertEquals("50", ((TextView) form.findViewById(R.id.price_editText)).getText().toString());
		// The share options are hidden when editing an existing item.
		assertEquals(View.GONE, form.findViewById(R.id.publish_share).getVisibility());
		description.setText("新款围巾");
		form.findViewById(R.id.top_publish).performClick();
		// The edit toast is shown at once on tapping publish.
		assertEquals("修改商品成功!", ShadowToast.getTextOfLatestToast());
		// The detail page reloads and shows the new description.
		assertTrue(Screens.until(() -> Screens.texts(detail.getWindow().getDecorView()).contains("新款围巾")));
		// Fields that were not touched keep their values after the edit.
		has(latest(), "description", "新款围巾", "type", "HOT", "price", "50");
	}

	/** J44: one's own item is deleted from its row in the stream, after a confirmation. */
	@Test
	public void ownItemIsDeletedAfterConfirmation() throws Exception {
		Activity main = main();
		Screens.register("删帖人");
		JSONObject item = publish("{\"type\":\"SHARE\",\"city_id\":\"sz\",\"description\":\"不要了\"}");
		// Opens the user's own dynamic stream, where the one published item is the only row.
		UICore.getInstance().skipToDynamicActivity(main, link("dynamic"), "删帖人", false);
		Activity stream = Screens.next(main);
		ListView list = (ListView) stream.findViewById(R.id.dynamic_xlist_view);
		BaseAdapter rows = Screens.rows(list);
		assertTrue(Screens.until(() -> rows.getCount() == 1));
		rows.getView(0, null, list).findViewById(R.id.accuse_image).performClick();
		popup().findViewById(R.id.report_delete).performClick();
		// Choosing delete closes the sheet and asks for confirmation in a dialog.
		assertNull(popup());
		assertTrue(Screens.texts(dialog()).contains("是否删除商品?"));
		find(dialog(), main.getString(R.string.ok)).performClick();
		assertEquals("删除成功!!!", ShadowToast.getTextOfLatestToast());
		// After the delete, the item's own URL answers not found.
		assertTrue(Screens.answer(href(item, "self"), Screens.token()).contains("not found"));
	}

	/** J45: the activity tag on the Me card opens the sale / promotion editor; an empty sale is refused, a written one is sent to the store. */
	@Test
	public void saleIsWrittenFromTheMeCard() throws Exception {
		Activity main = main();
		merchant("店主己");
		main.findViewById(R.id.nav_userinfo).performClick();
		Screens.settle(500);
		// The activity tag on the Me card opens the sale editor.
		main.findViewById(R.id.act_name_textView).performClick();
		Activity sale = Screens.next(main);
		assertTrue(sale instanceof PublishSaleActivity);
		assertTrue(Screens.texts(sale.getWindow().getDecorView()).contains("发布促销"));
		type(sale, R.id.input_edit_text, "  ");
		sale.findViewById(R.id.top_publish).performClick();
		// Spaces alone are refused and the editor stays open.
		assertEquals("输入内容不能为空!!!", ShadowToast.getTextOfLatestToast());
		assertTrue(!sale.isFinishing());
		type(sale, R.id.input_edit_text, "全场满200减50，周末两天");
		sale.findViewById(R.id.top_publish).performClick();
		assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
		assertTrue(sale.isFinishing());
		// The sale is stored on the merchant's store and read back from the user link without a
		// token.
		assertEquals("全场满200减50，周末两天", new JSONObject(Screens.http("GET", link("user"), null, null)).getJSONObject("store").getString("sale"));
	}

	/** Rule (J45): the server refuses a shopper's sale; the failure is told and the text stays. */
	@Test
	public void saleOfAShopperIsRefused() throws Exception {
		Screens.register("买家");
		Activity sale = open(PublishSaleActivity.class, null);
		type(sale, R.id.input_edit_text, "全场八折");
		sale.findViewById(R.id.top_publish).performClick();
		// The refusal toast includes the server's status code, and the screen stays open with the
		// text.
		assertEquals("发布促销失败,403", ShadowToast.getTextOfLatestToast());
		assertTrue(!sale.isFinishing());
	}

	/** J46: the preview shows the chosen photo upright at 600 px; OK hands its address back, cancel nothing. */
	@Test
	public void previewShowsThePhotoUprightAndReturnsIt() throws Exception {
		Uri chosen = Uri.fromFile(turned("preview.jpg", 1200, 900));
		Activity preview = open(PhotoPreviewActivity.class, new Intent().setData(chosen));
		Bitmap shown = ((BitmapDrawable) ((ImageView) preview.findViewById(R.id.photo_pre_act_imageView)).getDrawable()).getBitmap();
		// The 1200x900 photo is marked as turned, so upright it is 900x1200; scaled to 600 px high
		// it shows as 450x600.
		assertEquals(450, shown.getWidth());
		assertEquals(600, shown.getHeight());
		preview.findViewById(R.id.photo_pre_act_ok_btn).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
		// OK returns the same URI the preview was opened with.
		assertEquals(chosen, shadowOf(preview).getResultIntent().getData());
		Activity again = open(PhotoPreviewActivity.class, new Intent().setData(chosen));
		again.findViewById(R.id.photo_pre_act_cancel_btn).performClick();
		assertTrue(again.isFinishing());
		// Cancel closes the preview with RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
	}

	/** Rule (J36; J34 and J43 check the same): a description over 140 characters is refused and nothing is sent; 140 pass. */
	@Test
	public void descriptionOver140CharactersIsRefused() throws Exception {
		main();
		Screens.register("话多的人");
		Activity form = form(PublishActivity2.class);
		EditText description = (EditText) form.findViewById(R.id.store_description);
		description.setText("长".repeat(141));
		form.findViewById(R.id.top_publish).performClick();
		assertEquals("描述的长度不能大于140个字符!", ShadowToast.getTextOfLatestToast());
		// A refused description neither closes the form nor puts anything in the outbox.
		assertTrue(!form.isFinishing() && UICore.getInstance().queryPublisCaches().isEmpty());
		description.setText("长".repeat(140));
		form.findViewById(R.id.top_publish).performClick();
		// Exactly 140 characters are accepted and the form closes.
		assertTrue(form.isFinishing());
	}

	/** Rule (J35): a discount needs both prices, numbers not above the original (equal passes); one price may stay empty. */
	@Test
	public void discountNeedsBothPricesAndNoMoreThanTheOriginal() {
		Intent ask = new Intent(RuntimeEnvironment.getApplication(), PriceDesActivity.class).putExtra("type", 2);
		Activity prices = open(PriceDesActivity.class, ask);
		EditText origin = (EditText) prices.findViewById(R.id.origin_price_edit), now = (EditText) prices.findViewById(R.id.now_price_edit);
		origin.setText("100");
		prices.findViewById(R.id.top_publish).performClick();
		// With only the original price filled, the both-prices check fails first.
		assertEquals("折扣价或原价不能为空！", ShadowToast.getTextOfLatestToast());
		now.setText("120");
		prices.findViewById(R.id.top_publish).performClick();
		// A discount of 120 over an original of 100 is refused.
		assertEquals("折扣价不能大于原价！", ShadowToast.getTextOfLatestToast());
		now.setText(".");
		prices.findViewById(R.id.top_publish).performClick();
		// A lone dot is not a number, so the price format check fails and the screen stays open.
		assertEquals("请输入正确的价格！", ShadowToast.getTextOfLatestToast());
		assertTrue(!prices.isFinishing());
		now.setText("100");
		prices.findViewById(R.id.top_publish).performClick();
		// A discount equal to the original, 100 and 100, passes and is returned as sale_price.
		assertEquals("100", shadowOf(prices).getResultIntent().getStringExtra("sale_price"));
		// putExtra changes the same request intent to type 1, which hides the discount field.
		Activity single = open(PriceDesActivity.class, ask.putExtra("type", 1));
		assertEquals(View.GONE, single.findViewById(R.id.saleprice_parent).getVisibility());
		single.findViewById(R.id.top_publish).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(single).getResultCode());
		// With type 1 an empty price is accepted and returned as an empty string, and no sale
		// price is returned.
		assertEquals("", shadowOf(single).getResultIntent().getStringExtra("price"));
		assertNull(shadowOf(single).getResultIntent().getStringExtra("sale_price"));
	}

	/** Rule (J33): a camera photo fills its frame even when the system dropped the screen while the camera was open. */
	@Test
	public void cameraPhotoOutlivesTheScreen() throws Exception {
		Robolectric.setupContentProvider(Screens.Media.class, MediaStore.AUTHORITY);
		ActivityController<MultiPhotoActivity> c = Robolectric.buildActivity(MultiPhotoActivity.class,
				new Intent().setData(Uri.fromFile(Screens.photo("a.png", 800, 600)))).setup();
		// Choosing two frames makes frame 2 usable before it is filled from the camera.
		c.get().findViewById(R.id.btn2).performClick();
		c.get().findViewById(R.id.img2).performClick();
		find(popup(), c.get().getString(R.string.useCamera)).performClick();
		Intent camera = shadowOf(c.get()).getNextStartedActivityForResult().intent;
		Screens.photo(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 800, 600);
		// recreate rebuilds the screen while the camera is open; the result goes to the new
		// instance.
		shadowOf(c.recreate().get()).receiveResult(camera, Activity.RESULT_OK, null);
		// The new instance shows the close button on frame 2, so the frame was filled.
		assertEquals(View.VISIBLE, c.get().findViewById(R.id.img2close).getVisibility());
	}

	/** Rule (J43): a shopper's post filed under a circle no longer followed still opens filled in for editing. */
	@Test
	public void postOutsideTheFollowedCirclesOpensForEditing() throws Exception {
		main();
		Screens.register("退圈人");
		// The post is filed under a circle the user never followed, yet its edit form must still
		// fill in.
		Activity detail = detail(publish("{\"type\":\"SHARE\",\"city_id\":\"sz\",\"circle_id\":\"101\",\"description\":\"旧外套\"}"));
		detail.findViewById(R.id.detail_report_imageView).performClick();
		popup().findViewById(R.id.report_edit).performClick();
		Activity form = Screens.next(detail);
		EditText description = (EditText) form.findViewById(R.id.store_description);
		assertTrue(Screens.until(() -> description.getText().toString().equals("旧外套")));
	}

	/** Rule (J33): a filled frame opens no picker until cleared; a cleared first frame is asked for again. */
	@Test
	public void filledFrameMustBeClearedBeforeChoosingAgain() throws Exception {
		Activity multi = open(MultiPhotoActivity.class, new Intent().setData(Uri.fromFile(Screens.photo("a.png", 800, 600))));
		multi.findViewById(R.id.img1).performClick();
		// A filled frame opens no picker when tapped.
		assertNull(popup());
		multi.findViewById(R.id.img1close).performClick();
		// Clearing a frame hides its close button, and confirming then names frame 1.
		assertEquals(View.GONE, multi.findViewById(R.id.img1close).getVisibility());
		multi.findViewById(R.id.top_refresh).performClick();
		assertEquals("请为第1个图框选择图片", ShadowToast.getTextOfLatestToast());
		multi.findViewById(R.id.img1).performClick();
		find(popup(), multi.getString(R.string.useNative)).performClick();
		IntentForResult pick = shadowOf(multi).getNextStartedActivityForResult();
		shadowOf(multi).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
		// A cancelled gallery pick leaves the frame empty.
		assertEquals(View.GONE, multi.findViewById(R.id.img1close).getVisibility());
	}

	/** Rule (J32): without a gallery the file browser is tried, and without either the user is asked to install one. */
	@Test
	public void galleryFallsBackToFileBrowserThenAsksForOne() throws Exception {
		Activity main = main();
		Screens.register("没相册");
		// With activity checks on, starting an activity that nothing handles fails, so neither the
		// gallery nor the file browser can open.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		main.findViewById(R.id.nav_share).performClick();
		popup().findViewById(R.id.popup_menu_native_button).performClick();
		assertTrue(ShadowToast.showedToast("没有相册软件，运行文件浏览器"));
		// The second toast is the last one shown, asking for an app to be installed, and nothing
		// is started.
		assertEquals("您的系统没有文件浏览器或则相册支持,请安装！", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	/** Rule (J42): the stream's camera asks for a login; a failed follow keeps asking to follow. */
	@Test
	public void streamCameraNeedsLoginAndAFollowThatWorks() throws Exception {
		Activity main = main();
		UICore.getInstance().clearUserDate();
		// The follow URL points at a different circle id from the stream's, so the follow attempt
		// below fails.
		UICore.getInstance().skipToDynamicActivity(main, "home", API + "/circle/102/dynamic", "东门老街", true, false, API + "/circle/999/follow");
		Intent intent = shadowOf(main).getNextStartedActivity();
		Activity stream = open(DynamicActivity.class, intent);
		stream.findViewById(R.id.take_photo).performClick();
		// While signed out, the stream's camera sends the user to login.
		assertEquals(LoginActivity.class.getName(), shadowOf(stream).getNextStartedActivity().getComponent().getClassName());
		Screens.register("未关注");
		stream.findViewById(R.id.take_photo).performClick();
		find(dialog(), stream.getString(R.string.follow)).performClick();
		// A failed follow shows its own toast and leaves the circle unfollowed.
		assertTrue(Screens.until(() -> "关注失败,请重新登录后再关注".equals(ShadowToast.getTextOfLatestToast())));
		stream.findViewById(R.id.take_photo).performClick();
		assertNull(popup());
		// The next camera tap opens no photo menu; the follow dialog shows again.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	/** Rule (J43, J44): only the owner's sheet offers edit and delete; others get report. */
	@Test
	public void onlyTheOwnerMayEditOrDelete() throws Exception {
		main();
		Screens.register("物主");
		JSONObject item = publish("{\"type\":\"SHARE\",\"city_id\":\"sz\",\"description\":\"别人的\"}");
		// A second user signs in, so the detail page is opened by someone who does not own the
		// item.
		Screens.register("路人");
		Activity detail = detail(item);
		detail.findViewById(R.id.detail_report_imageView).performClick();
		assertEquals(View.GONE, popup().findViewById(R.id.report_edit).getVisibility());
		assertEquals(View.GONE, popup().findViewById(R.id.report_delete).getVisibility());
		// A non-owner's sheet hides edit and delete and shows report instead.
		assertEquals(View.VISIBLE, popup().findViewById(R.id.report_treat_button).getVisibility());
	}
}
