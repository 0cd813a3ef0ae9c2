/*
 * Robolectric tests that drive the item detail screens end to end against the server that Screens
 * talks to. Each test registers one or more users, publishes items through the API, opens the
 * detail, photo viewer, likers, comment or stream screens, clicks their views and then checks the
 * UI and the server's state. Screen-side and network results arrive asynchronously, so assertions
 * poll with Screens.until, and server state is read back with get and favors rather than trusted
 * from the UI. The helpers build publish bodies, post comments and wait for their answer, and
 * synthesize two-finger touch events for pinch zoom.
 */
package com.melnoro.taojie;

import static com.melnoro.taojie.Screens.detail;
import static com.melnoro.taojie.Screens.href;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melnoro.taojie.api.TApi;
import com.melnoro.taojie.data.StoreDetailAdapter;
import com.melnoro.taojie.framework.ImMsgDispatch;
import com.melnoro.taojie.framework.TApplication;
import com.melnoro.taojie.framework.UICore;
import com.melnoro.taojie.utils.ImageCacheUtil;
import com.melnoro.taojie.views.DynamicFrameView;
import com.melnoro.taojie.views.StoreDetailView;
import com.melnoro.taojie.views.TImageView;
import com.melnoro.taojie.views.TPhotoView;
import com.melnoro.taojie.views.XListView;
import com.melnoro.taojie.views.XListViewFooter;
import com.melnoro.taojie.views.componet.TaoDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Item detail, photos, likes, comments, calling and reporting (J22-J31). */
@RunWith(RobolectricTestRunner.class)
public class DetailTest {

	/**
	 * Runs before every test, so each test starts from Screens.newProcess and not from logins or
	 * screens left by the previous test.
	 */
	@Before
	public void newProcess() {
		Screens.newProcess();
	}

	/** Publishes an item as the publish screen does (TApi.publishStore) and returns what the server answered (msg 24). */
	private static JSONObject publish(String fields) throws Exception {
		// Defaults to one photo; tests that need several pages in the viewer call the two-argument
		// form.
		return publish(fields, 1);
	}

	private static JSONObject publish(String fields, int photos) throws Exception {
		// Fields are spliced into a JSON object literal after the fixed type and city members, so
		// they must be comma-separated JSON members with no leading comma; for example
		// "\"price\":\"30\"" yields {"type":"SHARE","city_id":"sz","price":"30"}.
		return Screens.publish("{\"type\":\"SHARE\",\"city_id\":\"sz\"," + fields + "}", photos);
	}

	/** Posts a comment (or a reply, on a comment_reply link) as the comment screen does, and waits for it (msg 19). */
	private static void comment(String text, String href) {
		// A one-element array because the lambda can only capture effectively final locals, yet it
		// must count answers.
		int[] done = new int[1];
		ImMsgDispatch posted = msg -> {
			// Only messages with what 19 count; any other UI message passes through without ending
			// the wait.
			done[0] += msg.what == 19 ? 1 : 0;
			return null;
		};
		// The observer is registered before the request goes out, so an answer that arrives
		// quickly is not missed.
		TApplication.getInstance().getUIMsgHandler().registerObserver(posted);
		TApi.getInstance().storeDetailComment(text, href);
		Screens.until(() -> done[0] > 0);
		// Unregistered after each comment so observers from earlier calls do not pile up and count
		// later answers.
		TApplication.getInstance().getUIMsgHandler().unRegisterObserver(posted);
	}

	/** What the server answers the logged-in user for a GET. */
	private static JSONObject get(String href) throws Exception {
		return new JSONObject(Screens.http("GET", href, Screens.token(), null));
	}

	private static int favors(JSONObject item) {
		try {
			// Re-reads the item from the server through its self link, so the count reflects what
			// the server stored, not what the screen shows; checked exceptions are wrapped so it
			// can be called inside Screens.until lambdas.
			return get(href(item, "self")).getInt("favors_num");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Two fingers, the second at the given distance right of the first. */
	private static MotionEvent pinch(int action, float span) {
		MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		ids[1].id = 1;
		MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		// Chained assignment puts both fingers at y 100 and the first at x 100; only the second
		// finger's x moves.
		at[0].x = at[0].y = at[1].y = 100;
		at[1].x = 100 + span;
		// Two pointers with ids 0 and 1 at the given coordinates, zero times, meta and button
		// state, and precision 1; with span 100 the fingers sit at x 100 and 200.
		return MotionEvent.obtain(0, 0, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** The page of the pager on screen. */
	private static TPhotoView shown(ViewPager pager) {
		// The loop has no bound: it relies on one child's left edge equalling the pager's scroll
		// offset, which is where ViewPager places the page currently on screen.
		for (int i = 0;; i++) {
			if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
				return (TPhotoView) pager.getChildAt(i);
			}
		}
	}

	private static StoreDetailView page(Activity detail, int index) {
		// Reaches the adapter behind the detail's pager to get the StoreDetailView built for the
		// given item index.
		return ((StoreDetailAdapter) ((ViewPager) detail.findViewById(R.id.viewpager)).getAdapter()).getStoreDetailView(index);
	}

	/** J22: the detail pages show each item's header, and the arrows step round the pages. */
	@Test
	public void detailPagesShowItemsAndArrowsWrapRound() throws Exception {
		Screens.register("店主甲");
		JSONObject a = publish("\"description\":\"新款外套\",\"price\":\"100\",\"sale_price\":\"80\",\"brand\":\"北风\",\"circle_id\":\"101\",\"location\":\"华强北路1号\"");
		JSONObject b = publish("\"description\":\"旧款帽子\",\"price\":\"30\",\"circle_id\":\"102\"");
		Activity screen = detail(href(a, "self"), href(b, "self"));
		ViewPager pager = (ViewPager) screen.findViewById(R.id.viewpager);
		// Both pages load asynchronously; the test waits until a field from each item has appeared
		// before checking exact text.
		assertTrue(Screens.until(() -> Screens.texts(page(screen, 0)).contains("北风") && Screens.texts(page(screen, 1)).contains("旧款帽子")));
		// The exact order of the header texts is checked: the sale price 80 comes before the list
		// price 100, and circle 101 appears as the #华强北# tag ahead of the description.
		assertEquals("店主甲\n刚刚\n￥80\n￥100\n#华强北#新款外套\n北风\n华强北路1号\n0\n0\n", Screens.texts(page(screen, 0)));
		// With two pages, next from page 1 wraps to page 0 and previous from page 0 wraps to page
		// 1.
		screen.findViewById(R.id.top_next).performClick();
		assertEquals(1, pager.getCurrentItem());
		screen.findViewById(R.id.top_next).performClick();
		assertEquals(0, pager.getCurrentItem());
		screen.findViewById(R.id.top_previous).performClick();
		assertEquals(1, pager.getCurrentItem());
		// Opens a detail from a single-item list passed in the index and jsonarry extras, which
		// should hide the previous and next arrows.
		Intent stream = new Intent(screen, DetailActivity.class).putExtra("index", 0).putExtra("jsonarry", "[" + b + "]");
		Activity one = Robolectric.buildActivity(DetailActivity.class, stream).setup().get();
		assertEquals(View.GONE, one.findViewById(R.id.pre_next_parent).getVisibility());
		// Circle 102 is shown as the #东门老街# tag ahead of the description.
		assertTrue(Screens.texts(page(one, 0)).contains("￥30\n#东门老街#旧款帽子"));
	}

	/** J23, J24: a thumbnail opens the photos full screen, where they zoom, rotate and save to the phone. */
	@Test
	public void photosOpenFullScreenZoomRotateAndSave() throws Exception {
		Screens.register("摄影丙");
		JSONObject item = publish("\"description\":\"三张图\"", 3);
		Activity screen = detail(href(item, "self"));
		assertTrue(Screens.until(() -> Screens.texts(page(screen, 0)).contains("三张图")));
		((DynamicFrameView) page(screen, 0).findViewById(R.id.me_dynamic_frame_view)).getFrameChild(2).performClick();
		// Clicking frame child 2 on a three-photo item must open the viewer on page 1 of 3.
		Activity viewer = Screens.next(screen);
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.photo_viewPager);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		TPhotoView photo = shown(pager);
		TImageView image = (TImageView) photo.findViewById(R.id.zoomImageView);
		// The zoom scale is only read once the photo has finished loading and its progress
		// indicator is gone.
		assertTrue(Screens.until(() -> photo.findViewById(R.id.zoomImageViewProgress).getVisibility() == View.GONE));
		float scale = image.getScale();
		View panel = photo.findViewById(R.id.PhotoViewZoomPanel);
		// The fingers go from 100 to 200 apart; doubling the span must double the scale, within
		// 0.01.
		panel.dispatchTouchEvent(pinch(MotionEvent.ACTION_POINTER_2_DOWN, 100));
		panel.dispatchTouchEvent(pinch(MotionEvent.ACTION_MOVE, 200));
		assertEquals(scale * 2, image.getScale(), 0.01);
		photo.findViewById(R.id.rightRotateImageButton).performClick();
		Bitmap turned = ((BitmapDrawable) image.getDrawable()).getBitmap();
		// After a right rotation the bitmap's width and height are swapped relative to the view's,
		// so the two strings compare as equal.
		assertEquals(image.getWidth() + "x" + image.getHeight(), turned.getHeight() + "x" + turned.getWidth());
		photo.findViewById(R.id.savePhotoButton).performClick();
		// The expected file name is the _id of image 1, the page on screen, plus .jpg, inside the
		// favourites folder.
		File saved = new File(ImageCacheUtil.FAVOR_PHOTO_DIR, item.getJSONArray("images").getJSONObject(1).getString("_id") + ".jpg");
		assertEquals("图片已经保存到： " + saved.getPath(), ShadowToast.getTextOfLatestToast());
		assertEquals((byte) 0xFF, Files.readAllBytes(saved.toPath())[0]);
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(saved.getPath(), o);
		// Decodes only the bounds of the saved file, checking that its size matches the rotated
		// bitmap and therefore that the rotation was saved.
		assertEquals(turned.getWidth() + "x" + turned.getHeight(), o.outWidth + "x" + o.outHeight);
	}

	/** J25: a heart likes and unlikes an item in the detail, in a circle's stream and in the photo viewer. */
	@Test
	public void heartsLikeAndUnlikeInDetailStreamAndPhotoViewer() throws Exception {
		Screens.register("店主丁");
		JSONObject item = publish("\"description\":\"丁的鞋\",\"circle_id\":\"103\"");
		// Registering a second user switches the login, so the likes below come from someone other
		// than the owner.
		Screens.register("粉丝戊");
		Activity screen = detail(href(item, "self"));
		assertTrue(Screens.until(() -> Screens.texts(page(screen, 0)).contains("丁的鞋")));
		View heart = page(screen, 0).findViewById(R.id.favorite_parent);
		heart.performClick();
		// The detail's toast ends in "!", while the photo viewer's below does not.
		assertEquals("喜欢成功!", ShadowToast.getTextOfLatestToast());
		assertEquals("1", text(page(screen, 0), R.id.favorite_num));
		// The counter updates on screen at once, but the server's count is polled because the
		// request completes later.
		assertTrue(Screens.until(() -> favors(item) == 1));
		heart.performClick();
		assertEquals("取消喜欢成功!", ShadowToast.getTextOfLatestToast());
		assertTrue(Screens.until(() -> favors(item) == 0));
		((DynamicFrameView) page(screen, 0).findViewById(R.id.me_dynamic_frame_view)).getFrameChild(1).performClick();
		Activity viewer = Screens.next(screen);
		View favour = viewer.findViewById(R.id.favourPhotoButton);
		favour.performClick();
		assertEquals("喜欢成功", ShadowToast.getTextOfLatestToast());
		// Unlike the detail, the viewer's like is checked on the server straight after the click,
		// without polling.
		assertEquals(1, favors(item));
		favour.performClick();
		assertEquals("取消喜欢", ShadowToast.getTextOfLatestToast());
		assertEquals(0, favors(item));
		// Opens the stream of the item's circle through its circle_dynamic link, where the same
		// heart must work on a list row.
		Intent circle = new Intent(screen, DynamicActivity.class).putExtra("dynamic_url", href(item, "circle_dynamic"));
		Activity stream = Robolectric.buildActivity(DynamicActivity.class, circle).setup().get();
		ListView rows = (ListView) stream.findViewById(R.id.dynamic_xlist_view);
		assertTrue(Screens.until(() -> Screens.texts(rows).contains("丁的鞋")));
		rows.findViewById(R.id.favorite_parent).performClick();
		assertEquals("喜欢成功!", ShadowToast.getTextOfLatestToast());
		assertTrue(Screens.until(() -> favors(item) == 1));
	}

	/** J26: the names under an item lead to the list of who liked it; once the item is gone, its pages fail and the list stops loading. */
	@Test
	public void likedByNamesOpenTheLikersList() throws Exception {
		Screens.register("店主庚");
		// The owner's token is kept before the next registration switches the login, because only
		// the owner deletes the item below.
		String owner = Screens.token();
		JSONObject item = publish("\"description\":\"庚的包\"");
		Screens.register("喜欢者辛");
		// Likes through the API directly, so the detail opens with one liker already recorded.
		TApi.getInstance().storeDetailFavorite(href(item, "favor"));
		Activity screen = detail(href(item, "self"));
		TextView names = (TextView) page(screen, 0).findViewById(R.id.fav_users);
		// The likers' names are shown followed by two spaces.
		assertTrue(Screens.until(() -> names.getText().toString().equals("喜欢者辛  ")));
		names.performClick();
		Activity likers = Screens.next(screen);
		assertTrue(likers instanceof FollowOrFanActivity);
		ListView list = (ListView) likers.findViewById(R.id.followorfan_listview);
		assertTrue(Screens.until(() -> Screens.texts(list).contains("喜欢者辛")));
		assertTrue(Screens.texts(likers.getWindow().getDecorView()).contains("喜欢过的人"));
		// Deletes the item as its owner, so every later load for its likers fails.
		Screens.http("DELETE", href(item, "self"), owner, null);
		XListView rows = (XListView) list;
		rows.getFooterView().performClick();
		// After the failed load-more, the footer must return to its normal state, not stay loading
		// or show no-more.
		assertTrue(Screens.until(() -> rows.getFooterView().getState() == XListViewFooter.STATE_NORMAL));
		// Down, a 600 px drag and up form a pull-to-refresh gesture on the list.
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 0 }, { MotionEvent.ACTION_MOVE, 600 }, { MotionEvent.ACTION_UP, 600 } }) {
			rows.onTouchEvent(MotionEvent.obtain(0, 0, e[0], 0, e[1], 0));
		}
		View spinner = rows.findViewById(R.id.xlistview_header_progressbar);
		assertEquals(View.VISIBLE, spinner.getVisibility());
		// The refresh spinner shows at once and must hide again once the refresh of the deleted
		// item fails.
		assertTrue(Screens.until(() -> spinner.getVisibility() != View.VISIBLE));
	}

	/** J27: an item's comments show under its header, ten a page, a reply quoting what it answers. */
	@Test
	public void commentsPageInAndRepliesQuoteTheirOriginal() throws Exception {
		Screens.register("评论者壬");
		JSONObject item = publish("\"description\":\"壬的表\"");
		// Eleven comments, one more than a page, so a second page is needed.
		for (int i = 1; i <= 11; i++) {
			comment("评论" + i, href(item, "comment"));
		}
		// Comments come back newest first, so index 0 is the comment 评论11.
		JSONObject newest = get(href(item, "comment")).getJSONArray("comments").getJSONObject(0);
		// The comment's first link is its reply link, so this posts a reply to 评论11.
		comment("好看", newest.getJSONArray("links").getJSONObject(0).getString("href"));
		Activity screen = detail(href(item, "self"));
		XListView list = (XListView) page(screen, 0).findViewById(R.id.store_detailview_listView);
		BaseAdapter comments = Screens.rows(list);
		assertTrue(Screens.until(() -> comments.getCount() == 10));
		// Twelve comments, newest first: row 0 is the reply quoting 评论11, rows 1 to 9 are 评论11
		// down to 评论3, and 评论2 and 评论1 wait for page two.
		assertEquals("回复@评论者壬好看 // @评论者壬评论11", text(comments.getView(0, null, list), R.id.comment_content));
		assertEquals("评论3", text(comments.getView(9, null, list), R.id.comment_content));
		list.getFooterView().performClick();
		// The second page adds the last two, bringing the count to 12, with 评论1 last.
		assertTrue(Screens.until(() -> comments.getCount() == 12));
		assertEquals("评论1", text(comments.getView(11, null, list), R.id.comment_content));
		list.getFooterView().performClick();
		// A third load finds nothing more, so the footer ends in its no-more state and the count
		// stays 12.
		assertTrue(Screens.until(() -> list.getFooterView().getState() == XListViewFooter.STATE_NOMORE));
		assertEquals(12, comments.getCount());
	}

	/** J28: the comment box opens the comment screen; a comment or a reply posted there shows in the detail. */
	@Test
	public void commentsAndRepliesWrittenFromTheDetail() throws Exception {
		Screens.register("评论者癸");
		JSONObject item = publish("\"description\":\"癸的伞\"");
		Activity screen = detail(href(item, "self"));
		assertTrue(Screens.until(() -> Screens.texts(page(screen, 0)).contains("癸的伞")));
		screen.findViewById(R.id.comment_edittext).performClick();
		Activity write = Screens.next(screen);
		((EditText) write.findViewById(R.id.comment_title)).setText("真好看");
		write.findViewById(R.id.top_publish).performClick();
		// The comment screen reports success with a toast; polling on it waits for the post to
		// finish.
		assertTrue(Screens.until(() -> "评论成功!".equals(ShadowToast.getTextOfLatestToast())));
		XListView list = (XListView) page(screen, 0).findViewById(R.id.store_detailview_listView);
		BaseAdapter comments = Screens.rows(list);
		assertTrue(Screens.until(() -> comments.getCount() == 1));
		assertEquals("1", text(page(screen, 0), R.id.comment_num));
		// After a successful post the comment screen's box is emptied.
		assertEquals("", text(write, R.id.comment_title));
		comments.getView(0, null, list).findViewById(R.id.comment_reply).performClick();
		Activity reply = Screens.next(screen);
		EditText box = (EditText) reply.findViewById(R.id.comment_title);
		// A reply opens the comment screen with the "回复@nick" prefix already in the box.
		assertEquals("回复@评论者癸", box.getText().toString());
		box.append("同问");
		reply.findViewById(R.id.top_publish).performClick();
		assertTrue(Screens.until(() -> comments.getCount() == 2));
		JSONObject posted = get(href(item, "comment")).getJSONArray("comments").getJSONObject(0);
		// The server stores only the text typed after the prefix, and keeps the answered comment's
		// text as ref_data.
		assertEquals("同问", posted.getString("data"));
		assertEquals("真好看", posted.getString("ref_data"));
		assertEquals("2", text(page(screen, 0), R.id.comment_num));
	}

	/** J29: a merchant's phone number in the detail asks first, then calls. */
	@Test
	public void storePhoneAsksThenCalls() throws Exception {
		// Registers a merchant with a store phone, so the detail of the merchant's item shows the
		// number.
		Screens.merchant("商家子", "子记鞋店", "东门中路8号", "075512345678", "102");
		JSONObject item = publish("\"description\":\"子记新鞋\"");
		Activity screen = detail(href(item, "self"));
		assertTrue(Screens.until(() -> Screens.texts(page(screen, 0)).contains("075512345678")));
		page(screen, 0).findViewById(R.id.call_text).performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		assertTrue(Screens.texts(ask.getWindow().getDecorView()).contains("是否拨打电话 ?"));
		// BUTTON1 of the TaoDialog confirms the question; only then is the call started.
		ask.findViewById(TaoDialog.BUTTON1_ID).performClick();
		Intent call = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The call goes straight out with ACTION_CALL on a tel: URI of the store's number.
		assertEquals("tel:075512345678", call.getDataString());
	}

	/** J30: the #circle# tag in the description opens the circle's stream. */
	@Test
	public void circleTagOpensTheCircleStream() throws Exception {
		Screens.register("逛街丑");
		JSONObject item = publish("\"description\":\"丑的围巾\",\"circle_id\":\"102\"");
		Activity screen = detail(href(item, "self"));
		TextView description = (TextView) page(screen, 0).findViewById(R.id.me_store_description);
		assertTrue(Screens.until(() -> description.getText().toString().equals("#东门老街#丑的围巾")));
		((Spanned) description.getText()).getSpans(0, 1, ClickableSpan.class)[0].onClick(description);
		Intent intent = shadowOf(screen).peekNextStartedActivity();
		// The circle stream gets the circle's stream link, the item's favor link as follow_url,
		// detail as its origin and take_photo set.
		assertEquals(href(item, "circle_dynamic"), intent.getStringExtra("dynamic_url"));
		assertEquals("detail", intent.getStringExtra("come_from"));
		assertEquals(href(item, "favor"), intent.getStringExtra("follow_url"));
		assertTrue(intent.getBooleanExtra("take_photo", false));
		Activity circle = Screens.next(screen);
		assertTrue(Screens.until(() -> Screens.texts(circle.findViewById(R.id.dynamic_xlist_view)).contains("丑的围巾")));
	}

	/** J31: the ⋯ sheet reports another's item; on one's own item it offers edit and delete instead. */
	@Test
	public void reportSheetReportsOthersItemsAndOffersEditOnOwn() throws Exception {
		Screens.register("店主寅");
		JSONObject item = publish("\"description\":\"寅的灯\"");
		Activity own = detail(href(item, "self"));
		assertTrue(Screens.until(() -> Screens.texts(page(own, 0)).contains("寅的灯")));
		page(own, 0).findViewById(R.id.detail_report_imageView).performClick();
		View sheet = Screens.popup();
		// On one's own item the sheet offers edit and delete and hides the report button.
		assertEquals(View.VISIBLE, sheet.findViewById(R.id.report_edit).getVisibility());
		assertEquals(View.VISIBLE, sheet.findViewById(R.id.report_delete).getVisibility());
		assertEquals(View.GONE, sheet.findViewById(R.id.report_treat_button).getVisibility());
		Screens.register("路人卯");
		Activity screen = detail(href(item, "self"));
		assertTrue(Screens.until(() -> Screens.texts(page(screen, 0)).contains("寅的灯")));
		page(screen, 0).findViewById(R.id.detail_report_imageView).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertEquals(View.GONE, popup.getContentView().findViewById(R.id.report_edit).getVisibility());
		// Opening the sheet on another's item records that item's description in the application.
		assertEquals("寅的灯", TApplication.getInstance().getTempSharesDescription());
		popup.getContentView().findViewById(R.id.report_treat_button).performClick();
		assertTrue(Screens.until(() -> "举报成功".equals(ShadowToast.getTextOfLatestToast())));
		// A successful report also closes the sheet.
		assertTrue(!popup.isShowing());
	}

	/** J24: a photo whose name would land outside the favourites folder is not saved. */
	@Test
	public void savingRefusesANameOutsideTheFolder() throws Exception {
		Screens.register("摄影辰");
		JSONObject item = publish("\"description\":\"辰的画\"");
		String original = item.getJSONArray("images").getJSONObject(0).getJSONObject("original").getString("src");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoViewActvity.class)
				.putStringArrayListExtra("original", new ArrayList<String>(List.of(original.replace("?", "?../../escaped"))));
		Activity viewer = Robolectric.buildActivity(PhotoViewActvity.class, intent).setup().get();
		assertTrue(Screens.until(() -> viewer.findViewById(R.id.zoomImageViewProgress).getVisibility() == View.GONE));
		viewer.findViewById(R.id.savePhotoButton).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("图片保存失败！"));
		// Checks the exact path a naive join would have written, two folders above the favourites
		// folder.
		assertTrue(!new File(ImageCacheUtil.FAVOR_PHOTO_DIR, "../../escaped" + item.getJSONArray("images").getJSONObject(0).getString("_id") + ".jpg").exists());
	}

	/** J24: a photo not yet loaded, or one that fails to load, is not saved, and the viewer says so. */
	@Test
	public void savingWithoutAPhotoSaysItFailed() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoViewActvity.class)
				.putStringArrayListExtra("original", new ArrayList<String>(List.of(Screens.API + "/img/none?none")));
		Activity viewer = Robolectric.buildActivity(PhotoViewActvity.class, intent).setup().get();
		// Saving is tried while the photo is still loading, before its progress indicator hides.
		viewer.findViewById(R.id.savePhotoButton).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("图片保存失败！"));
		assertTrue(Screens.until(() -> viewer.findViewById(R.id.zoomImageViewProgress).getVisibility() == View.GONE));
		// Saving is tried again after the load has failed; both attempts must give the failure
		// toast.
		viewer.findViewById(R.id.savePhotoButton).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("图片保存失败！"));
	}

	/** J25, J31: without a login the heart and the report send to the login screen and change nothing. */
	@Test
	public void likeAndReportAskForALogin() throws Exception {
		Screens.register("店主巳");
		JSONObject item = publish("\"description\":\"巳的杯\"");
		// Clears the stored user, so the detail opens without a login.
		UICore.getInstance().clearUserDate();
		Activity screen = detail(href(item, "self"));
		assertTrue(Screens.until(() -> Screens.texts(page(screen, 0)).contains("巳的杯")));
		page(screen, 0).findViewById(R.id.favorite_parent).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		// The heart must not change the counter when it only sends to the login screen.
		assertEquals("0", text(page(screen, 0), R.id.favorite_num));
		page(screen, 0).findViewById(R.id.detail_report_imageView).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		popup.getContentView().findViewById(R.id.report_treat_button).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		// The report sheet stays open while the user is sent to log in.
		assertTrue(popup.isShowing());
		// Waits a fixed 300 ms so a like sent by mistake would have had time to reach the server
		// before it is checked.
		Screens.settle(300);
		assertEquals(0, favors(item));
	}

	/** J26: an item nobody likes shows no names, and its likers list says so. */
	@Test
	public void itemWithoutLikersShowsTheEmptyHint() throws Exception {
		Screens.register("店主午");
		JSONObject item = publish("\"description\":\"午的碗\"");
		Activity screen = detail(href(item, "self"));
		assertTrue(Screens.until(() -> Screens.texts(page(screen, 0)).contains("午的碗")));
		// With no likers, the whole row of names is hidden.
		assertEquals(View.GONE, page(screen, 0).findViewById(R.id.favour_users_parent).getVisibility());
		// The likers list is opened directly because there are no names to click.
		UICore.getInstance().skipToFollowOrFans(screen, href(item, "favor"), 2);
		Activity likers = Screens.next(screen);
		assertTrue(Screens.until(() -> likers.findViewById(R.id.msg_null).getVisibility() == View.VISIBLE));
		assertEquals("暂时还没有喜欢过的人哦", text(likers, R.id.msg_null));
	}

	/** J28: an empty comment, or a reply with nothing after its "回复@nick", is refused and nothing is posted; one the server refuses says it failed. */
	@Test
	public void emptyCommentsAndRepliesAreRefused() throws Exception {
		Screens.register("评论者未");
		JSONObject item = publish("\"description\":\"未的笔\"");
		comment("第一条", href(item, "comment"));
		String replyHref = get(href(item, "comment")).getJSONArray("comments").getJSONObject(0).getJSONArray("links").getJSONObject(0).getString("href");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), StoreCommentActivity.class).putExtra("commentHref", href(item, "comment"));
		Activity write = Robolectric.buildActivity(StoreCommentActivity.class, intent).setup().get();
		((EditText) write.findViewById(R.id.comment_title)).setText("   ");
		write.findViewById(R.id.top_publish).performClick();
		assertEquals(write.getString(R.string.commnet_null), ShadowToast.getTextOfLatestToast());
		intent.putExtra("comment_reply_href", replyHref).putExtra("reply_nick", "评论者未");
		Activity reply = Robolectric.buildActivity(StoreCommentActivity.class, intent).setup().get();
		assertEquals("回复@评论者未", text(reply, R.id.comment_title));
		// Resets the toasts so the assertion below cannot pass on the toast left by the first
		// refusal.
		ShadowToast.reset();
		reply.findViewById(R.id.top_publish).performClick();
		assertEquals(reply.getString(R.string.commnet_null), ShadowToast.getTextOfLatestToast());
		// Waits a fixed 300 ms so any post sent by mistake would have reached the server before
		// the comments are counted.
		Screens.settle(300);
		assertEquals(1, get(href(item, "comment")).getJSONArray("comments").length());
		// Deletes the item, so the next comment is refused by the server instead of on the screen.
		Screens.http("DELETE", href(item, "self"), Screens.token(), null);
		((EditText) write.findViewById(R.id.comment_title)).setText("还在吗");
		write.findViewById(R.id.top_publish).performClick();
		assertTrue(Screens.until(() -> "评论失败!".equals(ShadowToast.getTextOfLatestToast())));
		// A post the server refuses keeps the typed text in the box, unlike a successful one.
		assertEquals("还在吗", text(write, R.id.comment_title));
	}

	/** J25: a heart in the photo viewer whose link cannot be reached says the like or the unlike failed. */
	@Test
	public void unreachableHeartSaysItFailed() {
		// Runs once unliked and once liked, since the click sends a like in the first state and an
		// unlike in the second.
		for (boolean liked : new boolean[] { false, true }) {
			// The favour link cannot be reached, so every like or unlike request fails.
			Intent intent = new Intent().putExtra("favour_url", "http://127.0.0.1:1/item/x/favor").putExtra("is_favour", liked)
					.putStringArrayListExtra("original", new ArrayList<String>(List.of(Screens.API + "/tile/1")));
			Robolectric.buildActivity(PhotoViewActvity.class, intent).setup().get().findViewById(R.id.favourPhotoButton).performClick();
			// The toast is the action's prefix, which depends on the liked state, followed by
			// "失败,-101".
			assertEquals((liked ? "取消喜欢喜欢" : "喜欢") + "失败,-101", ShadowToast.getTextOfLatestToast());
		}
	}

	/** J29: an item of someone without a store shows no phone, and cancelling the question calls nobody. */
	@Test
	public void noPhoneWithoutAStoreAndCancelCallsNobody() throws Exception {
		Screens.register("路人申");
		JSONObject item = publish("\"description\":\"申的书\"");
		Activity screen = detail(href(item, "self"));
		assertTrue(Screens.until(() -> Screens.texts(page(screen, 0)).contains("申的书")));
		// An item whose publisher has no store hides the whole phone row.
		assertEquals(View.GONE, page(screen, 0).findViewById(R.id.dial_parent).getVisibility());
		// Opens the call question directly, since the detail offers no number to click.
		UICore.getInstance().makeDialogPhoneCall(screen, "075587654321");
		// BUTTON0 of the TaoDialog cancels, closing the dialog without calling anyone.
		ShadowDialog.getLatestDialog().findViewById(TaoDialog.BUTTON0_ID).performClick();
		assertTrue(!ShadowDialog.getLatestDialog().isShowing());
		assertEquals(null, shadowOf(screen).getNextStartedActivity());
	}
}
