/*
 * Robolectric tests that drive the Me tab and the screens it opens, then check both what the views
 * show and what the server stores. Each test starts from Screens.newProcess and registers one or
 * more users. The last registration is the signed-in user that me() returns. The test clicks
 * through real activities and reads the user back with GET /user/{id} through user(). Loads are
 * asynchronous, so every check on loaded data waits in Screens.until first, and child-screen
 * results are handed back with receiveResult or Screens.back. Two tests find the views that hold a
 * dispatcher on the application message handler and check that destroying their screens
 * unregisters it.
 */
package com.melnoro.taojie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.androidquery.callback.AbstractAjaxCallback;
import com.melnoro.taojie.catogery.AdvserView;
import com.melnoro.taojie.catogery.CategoryPopularView;
import com.melnoro.taojie.catogery.CatogeryWindow;
import com.melnoro.taojie.database.PublishCacheData;
import com.melnoro.taojie.framework.ImMsgDispatch;
import com.melnoro.taojie.framework.TApplication;
import com.melnoro.taojie.framework.UICore;
import com.melnoro.taojie.home.HomeHeaderView;
import com.melnoro.taojie.home.HomePageView;
import com.melnoro.taojie.home.HomePageWindow;
import com.melnoro.taojie.me.MeDynamicView;
import com.melnoro.taojie.me.MeMsgView;
import com.melnoro.taojie.me.MeWindow;
import com.melnoro.taojie.views.XListView;
import com.melnoro.taojie.views.XListViewFooter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The Me tab, profile editing and merchant certification (J47-J59). */
@RunWith(RobolectricTestRunner.class)
public class MeTest {

	@Before
	public void newProcess() {
		// Runs before every test so each one starts from the state Screens.newProcess sets up, not
		// from the singletons the previous test left behind.
		Screens.newProcess();
	}

	/** J47: the Me tab shows the signed-in user's card with the counters the server keeps. */
	@Test
	public void meTabShowsCardAndCounters() throws Exception {
		// The fan registers first and its token is kept; the second registration becomes the
		// signed-in user, so the follow below goes from the fan to the card's owner.
		Screens.register("粉丝甲");
		String fanToken = Screens.token();
		Screens.register("小明");
		// This follow is what makes the card's fan counter read 1 while the follow and like
		// counters stay at 0.
		Screens.http("PUT", "/user/" + me() + "/follow", fanToken, "{}");
		Activity main = openMeTab();
		View card = main.findViewById(R.id.cover);
		// The card fills in asynchronously, so the test waits for the server's fan count before it
		// reads the card's other texts.
		assertTrue(Screens.until(() -> Screens.texts(card).contains("1\n粉丝")));
		String shown = Screens.texts(card);
		// The nickname and the user number sit on consecutive lines of the joined card text; the
		// number is read from the saved UserInfo, so the card must show that same value.
		assertTrue(shown, shown.contains("小明\n街猫号 : " + UICore.getInstance().getUserInfo().getUser_no()));
		assertTrue(shown.contains("0\n关注") && shown.contains("0\n喜欢"));
		// A user who is not a merchant sees the certification label on the title bar button;
		// certifiedMerchantIsNotSentAgain checks the other label.
		assertEquals("认证", ((TextView) main.findViewById(R.id.me_top_title).findViewById(R.id.top_publish)).getText().toString());
	}

	/** J48: a picture from the gallery becomes the avatar on the server and in the saved user. */
	@Test
	public void avatarFromGalleryIsUploaded() throws Exception {
		Screens.register("换头像");
		Activity main = openMeTab();
		// Tapping the avatar opens the photo menu; choose checks its title, taps the gallery
		// button and returns the request the screen started.
		main.findViewById(R.id.icon).performClick();
		Intent pick = choose(main, "设置头像", "从相册选择");
		// The gallery answer carries a file URI to a 40x30 picture made for the test, as a real
		// gallery would return.
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(Screens.photo("avatar.png", 40, 30))));
		// The portrait only changes to a server image path once the upload has finished and the
		// saved user has been updated, so this is the wait for both.
		assertTrue(Screens.until(() -> UICore.getInstance().getUserInfo().getPortrait().contains("/img/")));
		assertTrue(ShadowToast.showedToast("上传头像成功!"));
		// The saved user and the server must agree on the same portrait value, not just on any
		// uploaded image.
		assertEquals(UICore.getInstance().getUserInfo().getPortrait(), user(me()).getString("portrait"));
	}

	/** J49: a photo from the camera becomes the cover; the profile screen reloads the user. */
	@Test
	public void coverFromCameraIsUploaded() throws Exception {
		// The camera flow goes through MediaStore, so the test provider is registered under that
		// authority before the screen is built.
		Robolectric.setupContentProvider(Screens.Media.class, MediaStore.AUTHORITY);
		Screens.register("换封面");
		// The personal info screen is built directly, without the Me tab, because the cover picker
		// lives on it.
		Activity info = Robolectric.buildActivity(MePersonalInfoActivity.class).setup().get();
		info.findViewById(R.id.cover_bg).performClick();
		Intent camera = choose(info, "设置背景", "拍照");
		// The camera request names its output file in EXTRA_OUTPUT; the test writes a picture
		// there, as a camera app would, before answering.
		Screens.photo(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 40, 30);
		// A camera result carries no data intent because the photo is already in the output file,
		// so null is passed here.
		shadowOf(info).receiveResult(camera, Activity.RESULT_OK, null);
		assertTrue(Screens.until(() -> UICore.getInstance().getUserInfo().getBackGround().contains("/img/")));
		assertTrue(ShadowToast.showedToast("更换背景成功!"));
		// The background value shown in the saved user must equal what the server returns for this
		// user.
		assertEquals(UICore.getInstance().getUserInfo().getBackGround(), user(me()).getString("background"));
	}

	/** J50: the introduction typed on the edit screen reaches the server and the card. */
	@Test
	public void introEditedFromTheCard() throws Exception {
		Screens.register("简介粉丝");
		String fanToken = Screens.token();
		Screens.register("写简介");
		Screens.http("PUT", "/user/" + me() + "/follow", fanToken, "{}");
		Activity main = openMeTab();
		View card = main.findViewById(R.id.cover);
		// The tab reads the user twice (as it is built and as it is shown): tap once the card is filled and no read is left.
		assertTrue(Screens.until(() -> Screens.texts(card).contains("1\n粉丝") && AbstractAjaxCallback.getActiveCount() == 0));
		// Tapping the introduction opens its editor; Screens.next returns the activity that main
		// started.
		main.findViewById(R.id.intro).performClick();
		Activity edit = Screens.next(main);
		assertEquals("个人介绍", ((TextView) edit.findViewById(R.id.top_title)).getText().toString());
		((EditText) edit.findViewById(R.id.intro_edit)).setText("爱逛东门");
		// Publishing closes the editor only after the server has accepted the text, so the test
		// waits for the finish before it checks the server and the card.
		edit.findViewById(R.id.top_publish).performClick();
		assertTrue(Screens.until(edit::isFinishing));
		assertTrue(ShadowToast.showedToast("修改成功!!"));
		assertEquals("爱逛东门", user(me()).getString("intro"));
		// The Me card updates its introduction text in place; the tab is not reopened.
		assertEquals("爱逛东门", ((TextView) main.findViewById(R.id.intro)).getText().toString());
	}

	/** J51: a merchant edits the store profile; the server and the saved store follow. */
	@Test
	public void storeProfileEdited() throws Exception {
		// Creates and signs in a merchant whose store has the given address and mobile; the store
		// form below must show that address.
		Screens.merchant("老街小店", "老街小店", "东门中路1号", "13800000000", "102");
		Activity main = openMeTab();
		// For a merchant this row opens the store profile editor, which the title check confirms.
		main.findViewById(R.id.me_info_personal_textView).performClick();
		Activity edit = Screens.next(main);
		assertEquals("店铺资料", ((TextView) edit.findViewById(R.id.top_title)).getText().toString());
		assertEquals("东门中路1号", ((EditText) edit.findViewById(R.id.me_detail_address)).getText().toString());
		((EditText) edit.findViewById(R.id.me_detail_call)).setText("13912345678");
		((EditText) edit.findViewById(R.id.me_detail_name)).setText("老街店主");
		edit.findViewById(R.id.top_publish).performClick();
		// The save is asynchronous; the success toast marks the point where the server and the
		// saved user have both changed.
		assertTrue(Screens.until(() -> ShadowToast.showedToast("资料修改成功")));
		// The Me card's phone field changes without the tab being rebuilt.
		assertEquals("13912345678", ((TextView) main.findViewById(R.id.call)).getText().toString());
		JSONObject u = user(me());
		assertEquals("老街店主", u.getString("nick"));
		assertEquals("13912345678", u.getJSONObject("store").getString("mobile"));
		// The saved user keeps the store as text, so a containment check is enough to show the new
		// mobile reached it.
		assertTrue(UICore.getInstance().getUserInfo().getStore().contains("13912345678"));
	}

	/** J52: my photos grouped by month under a pinned month header; a photo opens the detail. */
	@Test
	public void myPhotosByMonth() throws Exception {
		Screens.register("晒图");
		// Inserting each new href at index 0 keeps the list newest first, the order the detail
		// intent must carry.
		List<String> hrefs = new java.util.ArrayList<String>();
		for (int i = 0; i < 24; i++) {
			hrefs.add(0, href(item("第" + i + "件")));
		}
		Activity main = openMeTab();
		main.findViewById(R.id.me_info_photo_textView).performClick();
		Activity photos = Screens.next(main);
		ListView list = photos.findViewById(R.id.store_info_act_XListView);
		// Three adapter positions are the list header, the one month row holding all 24 photos
		// published now, and the footer.
		assertTrue(Screens.until(() -> list.getAdapter().getCount() == 3));
		View row = list.getChildAt(1);
		GridView grid = row.findViewById(R.id.store_info_gridView);
		// A page holds 10 photos; each footer click loads the next page, so the grid grows 10, 20,
		// then 24 when the last 4 arrive.
		assertEquals(10, grid.getAdapter().getCount());
		for (int n : new int[] { 20, 24 }) {
			((XListView) list).getFooterView().performClick();
			assertTrue(Screens.until(() -> grid.getAdapter().getCount() == n));
		}
		// Every item was published during this test, so the month row and the pinned header must
		// show the current month in this pattern.
		String month = new java.text.SimpleDateFormat("yyyy年M月").format(new java.util.Date());
		list.setSelection(1);
		// Settling lets the list lay out after setSelection, so the first visible position and the
		// pinned header reflect the scroll.
		Screens.settle(200);
		assertEquals(1, list.getFirstVisiblePosition());
		assertEquals(month, ((TextView) row.findViewById(R.id.store_info_date_textView)).getText().toString());
		// The pinned header is a private field of the list and is read by reflection.
		View pinned = ReflectionHelpers.getField(list, "mPinnedHeaderView");
		assertEquals(month, ((TextView) pinned.findViewById(R.id.header_text)).getText().toString());
		// Tapping the second photo must open the detail at index 1 with the hrefs of all 24
		// photos, not only the last page loaded.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		Intent detail = shadowOf(photos).getNextStartedActivity();
		assertEquals(1, detail.getIntExtra("index", -1));
		assertEquals(hrefs, detail.getStringArrayListExtra("hrefs"));
	}

	/** J53: the comments I wrote, with their items; a row opens that item. */
	@Test
	public void myComments() throws Exception {
		Screens.register("卖家乙");
		String it = item("可评论的");
		// The commenter is signed in last, so "my comments" holds the one comment written on the
		// seller's item.
		Screens.register("评论者");
		Screens.http("POST", "/item/" + it + "/comments", Screens.token(), "{\"data\":\"好看\"}");
		Activity main = openMeTab();
		main.findViewById(R.id.me_info_comment_textView).performClick();
		Activity comments = Screens.next(main);
		ListView list = comments.findViewById(R.id.my_comment_xlistView);
		// Three positions are the header, the one comment row and the footer.
		assertTrue(Screens.until(() -> list.getAdapter().getCount() == 3));
		assertTrue(Screens.texts(list).contains("好看"));
		// Position 1 is the comment row; it opens a detail with only that item's href, at index 0.
		shadowOf(list).performItemClick(1);
		Intent detail = shadowOf(comments).getNextStartedActivity();
		assertEquals(Arrays.asList(href(it)), detail.getStringArrayListExtra("hrefs"));
		assertEquals(0, detail.getIntExtra("index", -1));
	}

	/** J54: the items I liked, from the card's counter. */
	@Test
	public void likedItems() throws Exception {
		Screens.register("卖家丙");
		String it = item("被喜欢的");
		Screens.register("喜欢者");
		// The liker's favor is what makes the card's like counter read 1 before the list is
		// opened.
		Screens.http("PUT", "/item/" + it + "/favor", Screens.token(), "{}");
		Activity main = openMeTab();
		View card = main.findViewById(R.id.cover);
		assertTrue(Screens.until(() -> Screens.texts(card).contains("1\n喜欢")));
		main.findViewById(R.id.favorite).performClick();
		Activity favors = Screens.next(main);
		ListView list = favors.findViewById(R.id.me_favour_xlistView);
		assertTrue(Screens.until(() -> list.getAdapter().getCount() == 3));
		// The empty-list hint stays hidden when at least one liked item came back.
		assertEquals(View.GONE, favors.findViewById(R.id.like_null).getVisibility());
		GridView grid = list.getChildAt(1).findViewById(R.id.me_favourite_gridView);
		// Tapping the first grid cell opens a detail whose href list holds only the liked item.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		assertEquals(Arrays.asList(href(it)), shadowOf(favors).getNextStartedActivity().getStringArrayListExtra("hrefs"));
	}

	/** J55: whom I follow, from the card's counter; a row opens that user's photos. */
	@Test
	public void followsList() throws Exception {
		Screens.register("被关注者");
		String star = me();
		Screens.register("关注者");
		// The follower, signed in last, follows the user registered first, whose id was kept
		// before the second registration changed me().
		Screens.http("PUT", "/user/" + star + "/follow", Screens.token(), "{}");
		Activity main = openMeTab();
		View card = main.findViewById(R.id.cover);
		assertTrue(Screens.until(() -> Screens.texts(card).contains("1\n关注")));
		main.findViewById(R.id.focus).performClick();
		Activity follows = Screens.next(main);
		ListView list = follows.findViewById(R.id.followorfan_listview);
		assertTrue(Screens.until(() -> list.getAdapter().getCount() == 3));
		assertTrue(Screens.texts(list).contains("被关注者"));
		((XListView) list).getFooterView().performClick();
		assertTrue(Screens.until(() -> ShadowToast.showedToast("已经全部加载完毕!")));
		((ViewGroup) list.getChildAt(1)).getChildAt(0).performClick();
		Intent photos = shadowOf(follows).getNextStartedActivity();
		assertEquals(MyPhotoActivity.class.getName(), photos.getComponent().getClassName());
	}

	/** J56-J58: a shopper applies for certification: located address corrected, circle picked, three photos. */
	@Test
	public void merchantCertification() throws Exception {
		Screens.register("想开店");
		// Sets the device position and the address it resolves to, which the certification form
		// picks up once locating is turned on.
		Screens.locateAt(22.5481, 114.1169, "深圳市罗湖区东门中路");
		Activity main = openMeTab();
		main.findViewById(R.id.me_top_title).findViewById(R.id.top_publish).performClick();
		// The certification button opens a popup menu; Robolectric's latest popup window is that
		// menu.
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		menu.getContentView().findViewById(R.id.authenticate_popup_menu_tobe).performClick();
		Activity auth = Screens.next(main);
		((EditText) auth.findViewById(R.id.authenticate_name_editText)).setText("王五");
		((EditText) auth.findViewById(R.id.authenticate_phone_editText)).setText("138 1234 5678");
		((EditText) auth.findViewById(R.id.authenticate_storename_editText)).setText("王五鞋店");
		((CheckBox) auth.findViewById(R.id.authenticate_get_coordinate)).setChecked(true);
		TextView addr = auth.findViewById(R.id.authenticate_addr_textView);
		// The address field becomes enabled only after a location has arrived, so the test waits
		// for it before reading or tapping it.
		assertTrue(Screens.until(addr::isEnabled));
		assertEquals("深圳市罗湖区东门中路", addr.getText().toString());
		addr.performClick();
		Activity addrEdit = Screens.next(auth);
		((EditText) addrEdit.findViewById(R.id.store_addr_editText)).append("8号");
		addrEdit.findViewById(R.id.home_title_right_btn).performClick();
		// Screens.back returns the address editor's result to the certification form, which then
		// shows the corrected address.
		Screens.back(auth, shadowOf(auth).getNextStartedActivityForResult(), addrEdit);
		assertEquals("深圳市罗湖区东门中路8号", addr.getText().toString());
		Object[] red = ((Spanned) addr.getText()).getSpans(0, addr.length(), ForegroundColorSpan.class);
		// The span starts where the user's addition begins: the two appended characters make it
		// start at length minus 2.
		assertEquals(addr.length() - 2, ((Spanned) addr.getText()).getSpanStart(red[0]));
		auth.findViewById(R.id.authenticate_addr_circle).performClick();
		Activity circles = Screens.next(auth);
		ListView list = circles.findViewById(R.id.circle_select_list);
		// More than two positions means the list holds at least one circle besides its header and
		// footer.
		assertTrue(Screens.until(() -> list.getAdapter().getCount() > 2));
		assertEquals("东门老街\n", Screens.texts(list.getChildAt(1)));
		shadowOf(list).performItemClick(1);
		Screens.back(auth, shadowOf(auth).getNextStartedActivityForResult(), circles);
		assertEquals("东门老街", ((TextView) auth.findViewById(R.id.authenticate_addr_circle)).getText().toString());
		// Each of the three photo slots opens the same photo menu; the file name uses the slot's
		// resource id so the three pictures are distinct files.
		for (int id : new int[] { R.id.authenticate_idcard_up_image, R.id.authenticate_idcard_down_image, R.id.authenticate_ying_ye_image }) {
			auth.findViewById(id).performClick();
			Intent pick = choose(auth, "上传照片", "从相册选择");
			shadowOf(auth).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(Screens.photo(id + ".png", 40, 30))));
		}
		// On this screen the top_refresh button submits the application.
		auth.findViewById(R.id.top_refresh).performClick();
		assertTrue(Screens.until(auth::isFinishing));
		assertTrue(ShadowToast.showedToast("发送商家验证信息成功！"));
		// The saved user's type is switched locally as well as on the server; the server checks
		// below read the same value back.
		assertEquals("B", UICore.getInstance().getUserInfo().getType());
		JSONObject u = user(me());
		assertEquals("B", u.getString("type"));
		assertEquals("王五鞋店", u.getJSONObject("store").getString("name"));
		// The store on the server takes the circle picked in the list, the corrected address and
		// the entered store name.
		assertEquals("102", u.getJSONObject("store").getString("circle_id"));
		assertEquals("深圳市罗湖区东门中路8号", u.getJSONObject("store").getString("address"));
	}

	/** J59: my own posts as a feed (MeDynamicView, which nothing in the app creates yet). */
	@Test
	public void myPostsAsFeed() throws Exception {
		Screens.register("动态");
		item("今天上新");
		// A bare Activity hosts the feed view, because no app screen creates MeDynamicView.
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		MeDynamicView feed = new MeDynamicView(host);
		host.setContentView(feed);
		// The feed loads only when ajax is called with the user's dynamic link; building the view
		// alone does not fetch anything.
		feed.ajax(Screens.link("dynamic"));
		ListView list = feed.findViewById(R.id.me_dynamic_xlistView);
		// Three positions are the header, the one published post and the footer.
		assertTrue(Screens.until(() -> list.getAdapter().getCount() == 3));
		assertTrue(Screens.texts(list).contains("今天上新"));
	}

	/** Closed screens leave none of their views on the application handler: the tabs, the message centre, the home header, my feed. */
	@Test
	public void closedScreensLeaveNoObservers() throws Exception {
		Screens.register("关屏");
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// Visiting the category and Me tabs builds their windows, so their dispatchers exist by
		// the time the tree is walked.
		Screens.tab(main.get(), R.id.nav_category);
		Screens.tab(main.get(), R.id.nav_userinfo);
		ActivityController<MessageActivity> centre = Robolectric.buildActivity(MessageActivity.class).setup();
		ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
		host.get().setContentView(new HomePageView(host.get()));
		// The feed view is added over the home page view so one host covers both view types.
		host.get().addContentView(new MeDynamicView(host.get()), new ViewGroup.LayoutParams(-1, -1));
		// The wait gives the views' setup time to finish before their dispatchers are collected.
		Screens.waitFor(100);
		List<ImMsgDispatch> seen = new ArrayList<ImMsgDispatch>();
		for (ActivityController<?> c : List.of(main, centre, host)) {
			observers(c.get().getWindow().getDecorView(), seen);
		}
		// The count fixes how many listening views these three screens build; if it differs, the
		// message lists the dispatchers that were found.
		assertEquals(seen.toString(), 8, seen.size());
		for (ActivityController<?> c : List.of(main, centre, host)) {
			// Each screen goes through the full pause, stop and destroy sequence, which is where
			// its views must unregister.
			c.pause().stop().destroy();
		}
		for (ImMsgDispatch d : seen) {
			// Every dispatcher that was registered while its screen was alive must be gone from
			// the handler after the destroy.
			assertFalse(TApplication.getInstance().getUIMsgHandler().isRegisterObserver(d));
		}
	}

	/** The registered dispatchers of the views under v that listen on the application handler. */
	private static void observers(View v, List<ImMsgDispatch> out) {
		// The class must match exactly, so a subclass of a listed view is not collected.
		if (List.of(HomePageWindow.class, HomeHeaderView.class, CatogeryWindow.class, CategoryPopularView.class, AdvserView.class,
				MeWindow.class, MeMsgView.class, MeDynamicView.class).contains(v.getClass())) {
			// The dispatcher is a private field named mImMsgDispatch, read by reflection; a listed
			// view must already be registered when it is found.
			ImMsgDispatch d = ReflectionHelpers.getField(v, "mImMsgDispatch");
			assertTrue(v.getClass().getName(), TApplication.getInstance().getUIMsgHandler().isRegisterObserver(d));
			out.add(d);
		}
		// The instanceof test sits in the loop condition, so a leaf view ends the loop at once and
		// only view groups recurse into children.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			observers(((ViewGroup) v).getChildAt(i), out);
		}
	}

	/** J54: a failed pull or load of the liked items stops the header and the footer. */
	@Test
	public void failedLikedItemsLoadsStop() {
		// Port 1 on the loopback address accepts no connection, so every load of this list fails.
		Activity favors = Robolectric.buildActivity(FavorActivity.class, new Intent().putExtra("favorurl", "http://127.0.0.1:1/favors")).setup().get();
		XListView list = favors.findViewById(R.id.me_favour_xlistView);
		// A press, a 600-pixel drag down and a release make up the pull that starts a refresh.
		for (int[] at : new int[][] { { MotionEvent.ACTION_DOWN, 0 }, { MotionEvent.ACTION_MOVE, 600 }, { MotionEvent.ACTION_UP, 600 } }) {
			list.dispatchTouchEvent(MotionEvent.obtain(0, 0, at[0], 10, at[1], 0));
		}
		View spinner = list.findViewById(R.id.xlistview_header_progressbar);
		// The spinner must show as soon as the pull is released, and must stop once the failed
		// request returns.
		assertEquals(View.VISIBLE, spinner.getVisibility());
		assertTrue(Screens.until(() -> spinner.getVisibility() != View.VISIBLE));
		list.getFooterView().performClick();
		// A load started from the footer must also end after the failure; the wait passes once the
		// footer state is no longer 2.
		assertTrue(Screens.until(() -> list.getFooterView().getState() != 2));
	}

	/** J59: before any page of my feed, an unsent post shows as its outbox row, and a load of more stops. */
	@Test
	public void myFeedBeforeItsFirstPage() throws Exception {
		Screens.register("草稿");
		PublishCacheData outbox = new PublishCacheData("/nowhere.png", "{\"description\":\"waiting\"}", 0);
		// The row id returned by insertTo is stored on the entry so the finally block can delete
		// exactly this row.
		outbox.setDbId(outbox.insertTo(UICore.getInstance().getWritableDatabase()));
		try {
			Activity host = Robolectric.buildActivity(Activity.class).setup().get();
			MeDynamicView feed = new MeDynamicView(host);
			host.setContentView(feed);
			// resetListView shows the list before any page has loaded, so the only row is the
			// outbox entry.
			feed.resetListView();
			XListView list = feed.findViewById(R.id.me_dynamic_xlistView);
			View row = BrowseTest.row(list, 0);
			// An outbox row hides the store detail part, and tapping it starts no activity.
			assertEquals(View.GONE, row.findViewById(R.id.store_detailview).getVisibility());
			row.performClick();
			assertEquals(null, shadowOf(host).getNextStartedActivity());
			list.getFooterView().performClick();
			assertTrue(Screens.until(() -> list.getFooterView().getState() != 2));
		} finally {
			// The outbox lives in the app database, so the entry is removed even when an assertion
			// fails, keeping it out of later tests.
			PublishCacheData.delete(UICore.getInstance().getWritableDatabase(), outbox.getDbId());
		}
	}

	// ---- rules and error paths

	/** J50: a blank introduction is refused and nothing is sent. */
	@Test
	public void blankIntroRefused() throws Exception {
		Screens.register("空简介");
		// The editor is opened directly with an empty starting introduction, without going through
		// the Me tab.
		Activity edit = Robolectric.buildActivity(IntroEditActivity.class, new Intent().putExtra("intro", "")).setup().get();
		((EditText) edit.findViewById(R.id.intro_edit)).setText("   ");
		edit.findViewById(R.id.top_publish).performClick();
		// Spaces alone count as blank: the refusal toast appears at once and the editor stays
		// open.
		assertEquals("输入内容不能为空!!!", ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());
	}

	/** J53, J54, J55: empty lists show their hints; an empty list has no more to load. */
	@Test
	public void emptyListsShowHints() throws Exception {
		Screens.register("新人");
		Activity comments = Robolectric.buildActivity(MyCommentActivity.class).setup().get();
		// An empty comment list is reported by a toast, and the list itself is left invisible.
		assertTrue(Screens.until(() -> ShadowToast.showedToast("没有评论过任何商品")));
		assertEquals(View.INVISIBLE, comments.findViewById(R.id.my_comment_xlistView).getVisibility());
		String base = "http://api.shop.example/user/" + me();
		Activity favors = Robolectric.buildActivity(FavorActivity.class, new Intent().putExtra("favorurl", base + "/favors")).setup().get();
		// The liked-items screen shows its empty hint once the load returns nothing.
		assertTrue(Screens.until(() -> favors.findViewById(R.id.like_null).getVisibility() == View.VISIBLE));
		Activity fans = Robolectric.buildActivity(FollowOrFanActivity.class,
				new Intent().putExtra("url", base + "/followers").putExtra("type", 1)).setup().get();
		TextView hint = fans.findViewById(R.id.msg_null);
		assertTrue(Screens.until(() -> hint.getVisibility() == View.VISIBLE));
		assertEquals("暂时还没有粉丝哦", hint.getText().toString());
		XListView list = fans.findViewById(R.id.followorfan_listview);
		list.getFooterView().performClick();
		// The footer returns to its normal state, because an empty list has nothing more to load.
		assertTrue(Screens.until(() -> list.getFooterView().getState() == XListViewFooter.STATE_NORMAL));
	}

	/** J48: a camera avatar is uploaded even when the system dropped the profile screen while the camera was open. */
	@Test
	public void cameraAvatarOutlivesTheScreen() throws Exception {
		Robolectric.setupContentProvider(Screens.Media.class, MediaStore.AUTHORITY);
		Screens.register("换头像乙");
		ActivityController<MePersonalInfoActivity> c = Robolectric.buildActivity(MePersonalInfoActivity.class).setup();
		c.get().findViewById(R.id.icon).performClick();
		Intent camera = choose(c.get(), "设置头像", "拍照");
		Screens.photo(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 40, 30);
		// recreate replaces the screen while the camera is open; the result goes to the new
		// instance, which must still upload the photo.
		shadowOf(c.recreate().get()).receiveResult(camera, Activity.RESULT_OK, null);
		assertTrue(Screens.until(() -> UICore.getInstance().getUserInfo().getPortrait().contains("/img/")));
	}

	/** Rule: a screen that listens on the application handler stops listening once it is closed. */
	@Test
	public void closedScreensStopListening() throws Exception {
		Screens.register("来去者");
		// One set of extras serves all the screens: a photo path for those that need one and an
		// empty introduction for the editor; each build gets its own copy.
		Intent extras = new Intent().putExtra("img1_url", Screens.photo("leak.png", 40, 30).getPath()).putExtra("intro", "");
		for (Class<? extends Activity> type : List.of(AuthenticateActivity.class, CircleSelectActivity.class, FeedBackActivity.class,
				IntroEditActivity.class, LoginActivity.class, MePersonalEditActivity.class, MePersonalInfoActivity.class,
				MyCommentActivity.class, PublishActivity.class, RegisterActivity.class)) {
			ActivityController<? extends Activity> c = Robolectric.buildActivity(type, new Intent(extras)).setup();
			// PublishActivity keeps its dispatcher under a different field name from the other
			// screens.
			ImMsgDispatch d = ReflectionHelpers.getField(c.get(), type == PublishActivity.class ? "mLocImMsgDispatch" : "mImMsgDispatch");
			assertTrue(type.getSimpleName(), TApplication.getInstance().getUIMsgHandler().isRegisterObserver(d));
			c.pause().stop().destroy();
			// The same dispatcher that was registered while the screen was open must be
			// unregistered after destroy.
			assertFalse(type.getSimpleName(), TApplication.getInstance().getUIMsgHandler().isRegisterObserver(d));
		}
	}

	/** J56: each check stops the submission at the first missing or wrong input. */
	@Test
	public void certificationChecks() throws Exception {
		Screens.register("检查");
		Activity auth = Robolectric.buildActivity(AuthenticateActivity.class).setup().get();
		TextView no = auth.findViewById(R.id.authenticate_tid_textView);
		// The form is ready once the status line ends with the status the server reports for this
		// user; the checks below need it loaded.
		assertTrue(Screens.until(() -> no.getText().toString().endsWith("( 认证状态:C )")));
		View submit = auth.findViewById(R.id.top_refresh);
		submit.performClick();
		// With nothing filled in, the first check to fail is the name.
		assertEquals("请检测你输入的昵称的长度(不能为空 或 最少1个字符)", ShadowToast.getTextOfLatestToast());
		((EditText) auth.findViewById(R.id.authenticate_name_editText)).setText("赵六");
		((EditText) auth.findViewById(R.id.authenticate_phone_editText)).setText("1381234567");
		// A ten-digit number fails the phone check, while the bracketed eleven-digit one set next
		// passes on to the location check.
		submit.performClick();
		assertEquals("手机号码有错误.", ShadowToast.getTextOfLatestToast());
		((EditText) auth.findViewById(R.id.authenticate_phone_editText)).setText("(138)123-45678");
		((EditText) auth.findViewById(R.id.authenticate_storename_editText)).setText("赵六店");
		submit.performClick();
		// Without a location the submission stops at the location check.
		assertEquals("请开启定位功能,并获取位置信息", ShadowToast.getTextOfLatestToast());
		Screens.locateAt(22.5445, 114.0870, "深圳市福田区华强北路");
		CheckBox locate = auth.findViewById(R.id.authenticate_get_coordinate);
		locate.setChecked(true);
		TextView addr = auth.findViewById(R.id.authenticate_addr_textView);
		assertTrue(Screens.until(addr::isEnabled));
		submit.performClick();
		// With a location in place the next missing input is the front of the identity card.
		assertEquals("请设置身份证正面的图片!", ShadowToast.getTextOfLatestToast());
		locate.setChecked(false);
		// Unticking the box disables the address again and brings back the location error, so the
		// check reads the box and not just a past fix.
		assertFalse(addr.isEnabled());
		submit.performClick();
		assertEquals("请开启定位功能,并获取位置信息", ShadowToast.getTextOfLatestToast());
	}

	/** J56: a certified merchant is told so and the menu only closes. */
	@Test
	public void certifiedMerchantIsNotSentAgain() throws Exception {
		Screens.merchant("已开店", "已开店", "东门中路1号", "13800000000", "102");
		Activity main = openMeTab();
		// A certified merchant's title button shows a different label from the one a shopper sees.
		assertEquals("已认证", ((TextView) main.findViewById(R.id.me_top_title).findViewById(R.id.top_publish)).getText().toString());
		main.findViewById(R.id.me_top_title).findViewById(R.id.top_publish).performClick();
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		Button tobe = menu.getContentView().findViewById(R.id.authenticate_popup_menu_tobe);
		assertEquals("你已经是认证商家", tobe.getText().toString());
		tobe.performClick();
		// For a certified merchant the menu button only closes the menu and starts no screen.
		assertFalse(menu.isShowing());
		assertEquals(null, shadowOf(main).getNextStartedActivity());
	}

	// ---- helpers

	private static Activity openMeTab() {
		// Opens the main screen and switches to the Me tab; the wait's result is not checked here,
		// so callers make their own checks on what they need.
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.nav_userinfo).performClick();
		Screens.until(() -> main.findViewById(R.id.me_top_title) != null && main.findViewById(R.id.me_top_title).isShown());
		return main;
	}

	/** Clicks the named button of the photo menu just opened and returns the camera or gallery request. */
	private static Intent choose(Activity screen, String title, String button) {
		View menu = Screens.popup();
		assertTrue(Screens.texts(menu).startsWith(title));
		Screens.find(menu, button).performClick();
		// The returned intent is the camera or gallery request that the button click started for a
		// result.
		return shadowOf(screen).getNextStartedActivityForResult().intent;
	}

	/** Publishes an item of the logged-in user as the app does; returns its id. */
	private static String item(String description) throws Exception {
		// Publishes through Screens.publish with a fixed type, city and price, and returns the id
		// the server gives the new item.
		return Screens.publish("{\"type\":\"NEW\",\"city_id\":\"sz\",\"description\":\"" + description + "\",\"price\":\"99\"}", 1).getString("_id");
	}

	private static String href(String item) {
		// Builds the item URL in the same form the detail intents carry in their hrefs.
		return "http://api.shop.example/item/" + item;
	}

	private static String me() {
		return UICore.getInstance().getUserInfo().get_id();
	}

	private static JSONObject user(String id) throws Exception {
		// Reads the user from the server without a token, so it returns what any caller would see.
		return new JSONObject(Screens.http("GET", "/user/" + id, null, null));
	}
}
