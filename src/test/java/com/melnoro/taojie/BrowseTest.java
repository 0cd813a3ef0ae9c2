/*
 * Robolectric tests that drive the app's browsing screens against the server reached through the
 * Screens helpers, and check what a user would see and open. Each test seeds data by registering
 * users who publish items or certify stores. It then builds an activity, or hosts a single view in
 * a plain Activity, and waits with Screens.until for the asynchronous loads. It asserts on list
 * rows, waterfall tiles, toasts and the intents a tap starts. The private helpers index rows past
 * the list headers, pick children by type and Integer tag, tap rows as a user would, count tiles
 * in both waterfall columns and page a list until its footer reports the end. Several tests also
 * read or feed shared app state directly: the UICore database and caches, the TApplication links
 * and location, and its UI message handler.
 */
package com.melnoro.taojie;

import static com.melnoro.taojie.Screens.API;
import static com.melnoro.taojie.Screens.locateAt;
import static com.melnoro.taojie.Screens.rows;
import static com.melnoro.taojie.Screens.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.callback.AbstractAjaxCallback;
import com.melnoro.taojie.api.TApi;
import com.melnoro.taojie.database.PublishCacheData;
import com.melnoro.taojie.framework.ImMsgDispatch;
import com.melnoro.taojie.framework.TApplication;
import com.melnoro.taojie.framework.UICore;
import com.melnoro.taojie.home.HomePageView;
import com.melnoro.taojie.utils.JSONUtil;
import com.melnoro.taojie.views.BrefCircleItemView;
import com.melnoro.taojie.views.CitiesView;
import com.melnoro.taojie.views.WaterfallView;
import com.melnoro.taojie.views.XListView;

import org.json.JSONArray;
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

/** Browsing: home feed, circle and store streams, recommendations, hot, adverts, activities, categories, location (J12-J21, J73, J74, J76). */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
	/**
	 * Runs before every test, so each test starts from the state Screens.newProcess sets up rather
	 * than from whatever the previous test left.
	 */
	@Before
	public void newProcess() {
		Screens.newProcess();
	}

	/**
	 * Shorthand for the common case, publishing items of type SHARE.
	 */
	private static String publish(String circle, int category, int n) throws Exception {
		return publish(circle, category, n, "SHARE");
	}

	/** Registers a poster who publishes n items of the type into the circle under the category; returns the last description. */
	private static String publish(String circle, int category, int n, String type) throws Exception {
		// A new poster is registered on every call. A caller that registers another user
		// afterwards acts as that user, as the home feed test does. A caller that does not, like
		// the circle stream test, goes on with whatever Screens.token() returns after this.
		Screens.register("poster");
		String desc = null;
		for (int i = 0; i < n; i++) {
			// System.nanoTime makes each description distinct, so a test can find the returned
			// last one in a row's text without it matching an earlier item. With n = 0 the loop
			// never runs and null is returned.
			desc = "item " + System.nanoTime();
			// Every item goes to city "sz", the city that the recommendation and hot tests query
			// through /recommended/sz/ and /hot/sz/latest.
			Screens.publish(new JSONObject().put("type", type).put("city_id", "sz").put("description", desc).put("circle_id", circle)
					.put("category", category).toString(), 1);
		}
		return desc;
	}

	/** Registers a user and certifies it as the merchant of a store in the circle (the certification's fields and papers). */
	private static void merchant(String name, String circle) throws Exception {
		// The name serves both as the user name and the store name, which is why tests later find
		// the store row by the name they passed in.
		Screens.merchant(name, name, "福田路1号", "13800000000", circle);
	}

	/** The row view at adapter position i (0 = first row after the headers). */
	static View row(ListView list, int i) {
		// getView counts header views in its positions, so the header count is added. For example,
		// with one circle header, row 0 is adapter position 1. The null convertView makes a
		// freshly bound view, not necessarily the one on screen.
		return list.getAdapter().getView(i + list.getHeaderViewsCount(), null, list);
	}

	/** The first child of the type. */
	private static View child(View group, Class<?> type) {
		// Tag 0 is passed, so a child whose tag is an Integer matches only when the tag is 0.
		return child(group, type, 0);
	}

	/** The child of the type whose tag is the index (the first one when the tag is no index). */
	private static View child(View group, Class<?> type, int tag) {
		// group must be a ViewGroup, or the cast throws.
		for (int i = 0; i < ((ViewGroup) group).getChildCount(); i++) {
			View v = ((ViewGroup) group).getChildAt(i);
			// A child whose tag is not an Integer matches any index. An Integer tag must equal the
			// index, which is how a ViewPager page is picked by position, such as tag 2 for the
			// third advert.
			if (type.isInstance(v) && (!(v.getTag() instanceof Integer) || (Integer) v.getTag() == tag)) {
				return v;
			}
		}
		// Throwing AssertionError with the type fails the test and names what was missing.
		throw new AssertionError(type);
	}

	/** The position of the first row showing the text. */
	static int find(ListView list, String text) {
		// Paging stops at rows(list).getCount(), so header and footer positions are never
		// searched.
		for (int i = 0; i < rows(list).getCount(); i++) {
			// Screens.texts ends each text with a newline, as the exact assertions like "店铺\n"
			// show. Appending "\n" therefore requires the match to end a text, so a text that only
			// begins with the searched words is skipped.
			if (Screens.texts(row(list, i)).contains(text + "\n")) {
				return i;
			}
		}
		// Throws when no row matches, so a bare find call also works as an assertion that the row
		// exists.
		throw new AssertionError(text);
	}

	/** Taps row i as a user does: on the row on screen, else on a row view bound to it. */
	static View tap(ListView list, int i) {
		// p is the position performItemClick expects, which includes the headers, while i excludes
		// them.
		int p = i + list.getHeaderViewsCount();
		// When the row is on screen, its real child view is used. Changes made by the click, such
		// as a hidden badge, are then visible on the returned view. Otherwise a detached, freshly
		// bound row stands in.
		View v = p >= list.getFirstVisiblePosition() && p <= list.getLastVisiblePosition() ? list.getChildAt(p - list.getFirstVisiblePosition()) : row(list, i);
		// Passes p as both position and id, so listeners that read either one see the same number.
		list.performItemClick(v, p, p);
		return v;
	}

	/** The tiles a waterfall shows (both columns). */
	private static int tiles(View waterfall) {
		// The container is expected to hold exactly two column groups, and its first two children
		// are summed as the columns.
		ViewGroup columns = waterfall.findViewById(R.id.waterfall_container);
		return ((ViewGroup) columns.getChildAt(0)).getChildCount() + ((ViewGroup) columns.getChildAt(1)).getChildCount();
	}

	/** Taps the waterfall's first tile; the detail screen opens once its zoom ends. */
	private static Intent tapTile(Activity screen, View waterfall) {
		ViewGroup columns = waterfall.findViewById(R.id.waterfall_container);
		((ViewGroup) columns.getChildAt(0)).getChildAt(0).performClick();
		// Waits 600 ms so the zoom animation can finish and the detail activity is started before
		// it is looked for.
		Screens.waitFor(600);
		// Returns null when no activity was started.
		return shadowOf(screen).getNextStartedActivity();
	}

	/** Loads more (a tap on the footer) until the list says no more remain; returns the row count. */
	private static int loadAll(XListView list) {
		// Exits only once the footer reaches state 3, the state the method comment describes as no
		// more remaining. A list that already shows that state gets no tap at all.
		while (list.getFooterView().getState() != 3) {
			list.getFooterView().performClick();
			// After each tap, waits until the footer leaves state 2. If Screens.until gives up
			// first, the assertion fails the test.
			assertTrue(Screens.until(() -> list.getFooterView().getState() != 2));
		}
		return rows(list).getCount();
	}

	/** J12: the home feed shows outbox rows first, then the dashboard events with badges; load more ends on an empty page. */
	@Test
	public void homeFeedShowsOutboxThenEventsAndEndsPagingOnAnEmptyPage() throws Exception {
		// The circle's row later has to show this exact description, so it is kept.
		String desc = publish("101", 11, 1);
		// A second user is registered so the feed is seen by a follower rather than by the poster.
		Screens.register("viewer");
		Screens.http("PUT", "/circle/101/follow", Screens.token(), "{\"data\":\"+\"}");
		// The outbox entry points at an image path that does not exist. The test expects its row
		// to read as a failed send.
		PublishCacheData outbox = new PublishCacheData("/nowhere.png", "{\"description\":\"waiting\"}", 0);
		// The id returned by the insert is stored so that the finally block can delete this row
		// and no later test sees it.
		outbox.setDbId(outbox.insertTo(UICore.getInstance().getWritableDatabase()));
		try {
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			XListView list = main.findViewById(R.id.homePageXListView);
			// Waiting for more than three rows means the outbox row and the dashboard rows have
			// all arrived.
			assertTrue(Screens.until(() -> rows(list).getCount() > 3));
			// k is the number of cached publishes, which is where the dashboard rows begin. With
			// the one entry inserted here, k = 1, the message row is row 1 and the circle row is
			// row 2.
			int k = UICore.getInstance().queryPublisCaches().size();
			assertEquals("商品发送失败\n", Screens.texts(row(list, 0)));
			String message = Screens.texts(row(list, k)), circle = Screens.texts(row(list, k + 1));
			assertTrue(message, message.startsWith("1\n消息通知\n"));
			// The pattern allows a badge count that starts with a non-zero digit and may contain
			// '+' signs, followed by the circle name, the published description and the relative
			// time.
			assertTrue(circle, circle.matches("[1-9][0-9+]*\n华强北\n" + desc + "\n刚刚\n"));
			assertEquals(View.VISIBLE, row(list, k + 1).findViewById(R.id.shop_image).getVisibility());
			int count = rows(list).getCount();
			// A single footer tap is enough here, because the next page is expected to be empty.
			list.getFooterView().performClick();
			assertTrue(Screens.until(() -> list.getFooterView().getState() == 3));
			// settle lets any late adapter update land before the row count is compared, so "no
			// rows added" is not read too early.
			Screens.settle(300);
			assertEquals(count, rows(list).getCount());
			// The header's refresh time must look like HH:mm:ss.
			assertTrue(((TextView) main.findViewById(R.id.xlistview_header_time)).getText().toString().matches("\\d\\d:\\d\\d:\\d\\d"));
		} finally {
			PublishCacheData.delete(UICore.getInstance().getWritableDatabase(), outbox.getDbId());
		}
	}

	/** J13: a feed row opens what its rel names, and its badge goes. */
	@Test
	public void feedRowsOpenByTheirRel() throws Exception {
		Screens.register("reader");
		Screens.http("PUT", "/circle/102/follow", Screens.token(), "{\"data\":\"+\"}");
		// The reader follows circle 102, which this test expects to give exactly three feed rows.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		XListView list = main.findViewById(R.id.homePageXListView);
		assertTrue(Screens.until(() -> rows(list).getCount() == 3));
		// tap returns the on-screen row, so the badge check below sees the view the click actually
		// changed.
		View message = tap(list, find(list, "消息通知"));
		assertEquals(View.GONE, message.findViewById(R.id.msg_count).getVisibility());
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(MessageActivity.class.getName(), next.getComponent().getClassName());
		tap(list, find(list, "东门老街"));
		next = shadowOf(main).getNextStartedActivity();
		assertEquals(API + "/circle/102/dynamic", next.getStringExtra("dynamic_url"));
		// A circle row opened from the home feed asks for both flags, take_photo and is_following,
		// to be set.
		assertTrue(next.getBooleanExtra("take_photo", false) && next.getBooleanExtra("is_following", false));
		assertEquals("home", next.getStringExtra("come_from"));
		tap(list, find(list, "推荐关注"));
		next = shadowOf(main).getNextStartedActivity();
		assertEquals(RecommendActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(API + "/recommended/sz/", next.getStringExtra("recommend_url"));
	}

	/** J14: a circle's stream shows the circle header and its items, ten a page, until a page comes back empty. */
	@Test
	public void circleStreamShowsHeaderAndPagesItsItems() throws Exception {
		// Eleven items fill a first page of ten and leave one for a second page.
		String desc = publish("102", 21, 11);
		// No viewer is registered, so the follow runs with the token current after publish
		// returned.
		Screens.http("PUT", "/circle/102/follow", Screens.token(), "{\"data\":\"+\"}");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		XListView home = main.findViewById(R.id.homePageXListView);
		assertTrue(Screens.until(() -> rows(home).getCount() == 3));
		tap(home, find(home, "东门老街"));
		Activity stream = Screens.next(main);
		XListView list = stream.findViewById(R.id.dynamic_xlist_view);
		// Waits for exactly ten rows, the first page's size, so the eleventh item must come from
		// paging.
		assertTrue(Screens.until(() -> rows(list).getCount() == 10));
		// The circle header is looked up among the list's own children, since it is a header view
		// added to the list.
		String header = Screens.texts(child(list, BrefCircleItemView.class));
		assertTrue(header, header.startsWith("东门老街\n服饰 / 鞋包 / 小吃\n步行街与老字号\n") && header.contains("夜市每晚开放\n"));
		// The last item published appears in row 0, so the newest item comes first.
		assertTrue(Screens.texts(row(list, 0)), Screens.texts(row(list, 0)).contains(desc + "\n"));
		// Paging to the end must give more than ten rows, meaning the eleventh item arrived on a
		// later page.
		assertTrue(loadAll(list) > 10);
	}

	/** J15: the circle header opens the circle's store directory; a store row opens the store's stream (no circle header). */
	@Test
	public void circleHeaderOpensItsStoreDirectory() throws Exception {
		merchant("天河小店", "201");
		Intent intent = new Intent().putExtra("dynamic_url", API + "/circle/201/dynamic").putExtra("dynamic_name", "天河城");
		Activity stream = Robolectric.buildActivity(DynamicActivity.class, intent).setup().get();
		XListView list = stream.findViewById(R.id.dynamic_xlist_view);
		// The header is there from the start, but it only turns visible once the circle's data has
		// loaded, and only then is it clicked.
		assertTrue(Screens.until(() -> child(list, BrefCircleItemView.class).getVisibility() == View.VISIBLE));
		child(list, BrefCircleItemView.class).performClick();
		Activity stores = Screens.next(stream);
		XListView storeList = stores.findViewById(R.id.water_banner_list);
		assertTrue(Screens.until(() -> rows(storeList).getCount() > 0));
		// Every page is loaded first, so the store can be found whichever page it lands on.
		loadAll(storeList);
		// A detached row is clicked directly, so the row's own click listener, not the list's item
		// listener, must open the store.
		row(storeList, find(storeList, "天河小店")).performClick();
		Activity store = Screens.next(stores);
		XListView items = store.findViewById(R.id.dynamic_xlist_view);
		// The store's stream has exactly one header, unlike a circle stream, which also carries
		// the circle header.
		assertTrue(Screens.until(() -> items.getHeaderViewsCount() == 1));
		assertEquals("天河小店", ((TextView) store.findViewById(R.id.top_title)).getText().toString());
	}

	/** J16: recommendations list the city's circles and the stores; a card opens its stream. */
	@Test
	public void recommendationsListCirclesAndStores() throws Exception {
		merchant("推荐小店", "101");
		Activity rec = Robolectric.buildActivity(RecommendActivity.class, new Intent().putExtra("recommend_url", API + "/recommended/sz/")
				.putExtra("recommend_name", "推荐关注")).setup().get();
		XListView list = rec.findViewById(R.id.recommend_xlist_view);
		// More than three rows means the circles and at least the first stores are in.
		assertTrue(Screens.until(() -> rows(list).getCount() > 3));
		row(list, find(list, "华强北")).performClick();
		// A circle card opens its stream under the name "推荐商圈", and a store card under "精选商品".
		assertEquals("推荐商圈", shadowOf(rec).getNextStartedActivity().getStringExtra("dynamic_name"));
		// The store card may lie beyond the first page, so all pages are loaded before searching.
		loadAll(list);
		row(list, find(list, "推荐小店")).performClick();
		assertEquals("精选商品", shadowOf(rec).getNextStartedActivity().getStringExtra("dynamic_name"));
	}

	/** J17: a circle's waterfall shows its items; the popup's store row lists its stores, a category row narrows the items. */
	@Test
	public void circleWaterfallSwitchesToStoresAndCategories() throws Exception {
		// The data gives three tiles in all: two items in category 12 and one in category 41.
		// Choosing the category row must narrow them to two.
		merchant("天河小铺", "201");
		publish("201", 12, 2);
		publish("201", 41, 1);
		Activity wf = Robolectric.buildActivity(WaterfallActivity.class, new Intent().putExtra("href", API + "/circle/201/all")
				.putExtra("name", "天河城")).setup().get();
		View waterfall = wf.findViewById(R.id.waterfallview);
		assertTrue(Screens.until(() -> tiles(waterfall) == 3));
		wf.findViewById(R.id.top_title).performClick();
		// The popup is found through the latest PopupWindow shadow, because it is not part of the
		// activity's view tree.
		ListView popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.popup_list);
		// Position 0 is always the store row, and the category rows follow it.
		assertEquals("店铺\n", Screens.texts(popup.getAdapter().getView(0, null, popup)));
		assertEquals("服饰\n", Screens.texts(popup.getAdapter().getView(1, null, popup)));
		// No view is passed, so the popup's item listener must not depend on the clicked view.
		popup.performItemClick(null, 0, 0);
		XListView stores = wf.findViewById(R.id.water_banner_list);
		assertTrue(Screens.until(() -> stores.isShown() && rows(stores).getCount() > 0));
		// Used only for its throw, which asserts the merchant's store is listed.
		find(stores, "天河小铺");
		wf.findViewById(R.id.top_title).performClick();
		// Each title tap shows a new popup, so the list is looked up again instead of reusing the
		// old reference.
		popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.popup_list);
		popup.performItemClick(null, 1, 1);
		// The waterfall must be shown again in place of the store list, and must hold only the two
		// tiles of the chosen category.
		assertTrue(Screens.until(() -> waterfall.isShown() && tiles(waterfall) == 2));
		assertEquals(DetailActivity.class.getName(), tapTile(wf, waterfall).getComponent().getClassName());
	}

	/** J18: Hot shows the popular waterfall (and keeps it as the cache), the latest tab the newest item first; the end says all is loaded. */
	@Test
	public void hotShowsPopularAndLatestWaterfalls() throws Exception {
		publish("103", 32, 1);
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		tab(main, R.id.nav_hot);
		View waterfall = main.findViewById(R.id.hot_page_waterfallview);
		// Waits both for tiles and for a cache of key type 2 to exist, since the cache is written
		// asynchronously.
		assertTrue(Screens.until(() -> tiles(waterfall) > 0 && UICore.getInstance().getCachesByKeyType(2) != null));
		// The cache holds at most ten items. For example, with 14 tiles shown, 10 are cached; with
		// 3 tiles, 3 are cached.
		assertEquals(Math.min(10, tiles(waterfall)), UICore.getInstance().getCachesByKeyType(2).length());
		main.findViewById(R.id.hotnavbar_new).performClick();
		// The result is not asserted. The tap below fails on its own if no tile appeared.
		Screens.until(() -> tiles(waterfall) > 0);
		Intent detail = tapTile(main, waterfall);
		// The newest item is fetched from the server itself, so the comparison does not depend on
		// what the screen parsed.
		String newest = new JSONObject(Screens.http("GET", "/hot/sz/latest", Screens.token(), null)).getJSONArray("items").getJSONObject(0).getJSONObject("link").getString("href");
		// The detail intent carries the list of hrefs and the tapped index, and the href at that
		// index must be the newest item's.
		assertEquals(newest, detail.getStringArrayListExtra("hrefs").get(detail.getIntExtra("index", -1)));
		// The loop is capped at fifty bottom hits, with a 100 ms settle after each, so a waterfall
		// that never reports the end fails instead of hanging.
		for (int i = 0; i < 50 && !"已经全部加载完毕!".equals(ShadowToast.getTextOfLatestToast()); i++) {
			((WaterfallView) waterfall).onBottom();
			Screens.settle(100);
		}
		assertEquals("已经全部加载完毕!", ShadowToast.getTextOfLatestToast());
	}

	/** J19: the category tab's carousel shows the adverts; a waterfall advert lists its items, a web advert shows its page. */
	@Test
	public void advertsOpenAsWaterfallOrWebPage() throws Exception {
		// Publishes one item of type DISCOUNT, published in category 0.
		publish("101", 0, 1, "DISCOUNT");
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The home links must be loaded before the category tab can build the carousel. The result
		// is not asserted, and the waits below catch a failure.
		Screens.until(() -> TApplication.getInstance().getmHomeFirstLinks() != null);
		tab(main, R.id.nav_category);
		ViewPager pager = (ViewPager) child(main.findViewById(R.id.content_view_adv), ViewPager.class);
		// Waits for three pages, no AQuery requests still running and no pending layout, so the
		// pages' images and click handlers are bound before they are tapped.
		assertTrue(Screens.until(() -> pager.getAdapter().getCount() == 3 && AbstractAjaxCallback.getActiveCount() == 0 && !pager.isLayoutRequested()));
		assertEquals(3, UICore.getInstance().getCachesByKeyType(5).length());
		// The page tagged 0 is a waterfall advert and opens a screen that lists items.
		child(pager, ImageView.class, 0).performClick();
		Activity adv = Screens.next(main);
		assertTrue(Screens.until(() -> tiles(adv.findViewById(R.id.advdetail_waterfall)) > 0));
		// Moving to page 2 without animation, then settling, makes sure the page tagged 2 exists
		// as a child before it is clicked.
		pager.setCurrentItem(2, false);
		Screens.settle(100);
		child(pager, ImageView.class, 2).performClick();
		Activity web = Screens.next(main);
		assertEquals("使用帮助", ((TextView) web.findViewById(R.id.top_title)).getText().toString());
		assertEquals(API + "/advert/sz/ad3", shadowOf((WebView) web.findViewById(R.id.advdetail_webview)).getLastLoadedUrl());
	}

	/** J19: a shorter advert list arriving while a later page is shown rebuilds the pages and dots from the first page. */
	@Test
	public void advertsRebuiltFromAShorterList() throws Exception {
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Screens.until(() -> TApplication.getInstance().getmHomeFirstLinks() != null);
		tab(main, R.id.nav_category);
		ViewPager pager = (ViewPager) child(main.findViewById(R.id.content_view_adv), ViewPager.class);
		// Unlike the previous test, this wait does not check isLayoutRequested.
		assertTrue(Screens.until(() -> pager.getAdapter().getCount() == 3 && AbstractAjaxCallback.getActiveCount() == 0));
		pager.setCurrentItem(2, false);
		JSONArray ads = UICore.getInstance().getCachesByKeyType(5);
		// Feeds the handler a list holding only the first and third adverts while page 2 is
		// current. That index no longer exists in a two-item list.
		TApi.getInstance().handleMessage(16, new JSONObject().put("ads", new JSONArray().put(ads.get(0)).put(ads.get(2))));
		Screens.waitFor(100);
		// The pager must restart at page 0 and hold exactly two pages, not keep the stale third
		// page.
		assertEquals(0, pager.getCurrentItem());
		assertEquals(2, pager.getChildCount());
		pager.setCurrentItem(1, false);
		Screens.waitFor(100);
		child(pager, ImageView.class, 1).performClick();
		// The page now tagged 1 must open the former third advert, whose title "使用帮助" the previous
		// test showed.
		assertEquals("使用帮助", shadowOf(main).getNextStartedActivity().getStringExtra("adv_title"));
	}

	/** J20: the popular activities grid opens an activity's items. */
	@Test
	public void activityGridOpensAnActivitysItems() throws Exception {
		publish("101", 0, 1);
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Screens.until(() -> TApplication.getInstance().getmHomeFirstLinks() != null);
		tab(main, R.id.nav_category);
		GridView grid = main.findViewById(R.id.categoryPopularGridView);
		// Waits until four cells are laid out, so each label has a real Layout to measure.
		assertTrue(Screens.until(() -> grid.getChildCount() == 4));
		for (int i = 0; i < 4; i++) {
			TextView label = grid.getChildAt(i).findViewById(R.id.categoryPopularItemTextView);
			// A label's text layout wider than the view would spill outside its cell.
			assertTrue("label " + i + " drawn off its cell", label.getLayout().getWidth() <= label.getWidth());
		}
		// Position 3 is the share activity, and a freshly bound cell is used for both the text
		// check and the click.
		View share = grid.getAdapter().getView(3, null, grid);
		assertEquals("晒单分享\n", Screens.texts(share));
		grid.performItemClick(share, 3, 3);
		Activity detail = Screens.next(main);
		assertEquals("晒单分享", ((TextView) detail.findViewById(R.id.top_title)).getText().toString());
		assertTrue(Screens.until(() -> tiles(detail.findViewById(R.id.activity_waterfallview)) > 0));
	}

	/** J21: the category tree lists the categories with their children, marking those with items; a child opens its items. */
	@Test
	public void categoryTreeOpensAChildsItems() throws Exception {
		publish("101", 42, 1);
		// No MainActivity is built here, so the default links are requested directly, and the tree
		// screen then reads them from TApplication.
		TApi.getInstance().getDefaultLinks();
		Screens.until(() -> TApplication.getInstance().getmHomeFirstLinks() != null);
		Activity tree = Robolectric.buildActivity(CategoryActivity.class).setup().get();
		ListView list = tree.findViewById(R.id.catogery_listview);
		assertTrue(Screens.until(() -> list.getAdapter().getCount() == 4));
		// Position 3 is the digital category. Its children come from the grid nested inside that
		// row.
		View digital = list.getAdapter().getView(3, null, list);
		GridView children = digital.findViewById(R.id.catogery_gridview);
		TextView parts = (TextView) children.getAdapter().getView(1, null, children);
		assertEquals("数码\n", Screens.texts(digital));
		assertEquals("配件", parts.getText().toString());
		// A non-null background is the mark the test expects on a child with items, after one item
		// was published in category 42.
		assertTrue(parts.getBackground() != null);
		parts.performClick();
		// Waits 600 ms after the click, as tapTile does, before the started activity is looked
		// for.
		Screens.waitFor(600);
		Activity detail = Screens.next(tree);
		assertEquals("配件", ((TextView) detail.findViewById(R.id.top_title)).getText().toString());
		assertTrue(Screens.until(() -> tiles(detail.findViewById(R.id.activity_waterfallview)) > 0));
	}

	/** J73: the home header shows the phone's address and the user's new avatar, cut round; the avatar opens the profile, the map button the map. */
	@Test
	public void homeHeaderShowsAddressAndOpensProfileAndMap() throws Exception {
		Screens.register("header");
		// Fixes the phone's position and the address the location lookup will report.
		locateAt(22.5445, 114.087, "广东省深圳市福田区华强北路");
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// The home page view is hosted alone in a plain Activity, so the test needs nothing else
		// from MainActivity.
		host.setContentView(new HomePageView(host));
		TextView addr = host.findViewById(R.id.myLocationTextView);
		assertTrue(Screens.until(() -> addr.getText().toString().equals("广东省深圳市福田区华强北路")));
		// The address must also be stored in the app's shared location info, not only shown.
		assertEquals("广东省深圳市福田区华强北路", TApplication.getInstance().mTLocationInfo.getAddr());
		ImageView avatar = host.findViewById(R.id.myLocationImageView);
		// Feeds the handler an avatar source under "100x100" whose URL is unique to this run.
		TApi.getInstance().handleMessage(4, new JSONObject().put("100x100", new JSONObject().put("src", API + "/tile/" + System.nanoTime())));
		// Waits until a decoded BitmapDrawable 100 pixels wide replaces whatever the view showed
		// before.
		assertTrue(Screens.until(() -> avatar.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 100));
		avatar.performClick();
		assertEquals(MePersonalInfoActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
		host.findViewById(R.id.goto_map_btn).performClick();
		assertEquals(TMAPActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
	}

	/** J74: at start the main screen sends the phone's position, and the server answers its circles nearest first. */
	@Test
	public void startUpAsksForTheCirclesNearThePhone() throws Exception {
		locateAt(23.1320, 113.3240, null);
		// A one-element array lets the lambda record the answer, because captured locals must be
		// effectively final.
		JSONObject[] answer = new JSONObject[1];
		ImMsgDispatch seen = msg -> {
			// Only the message with the watched what code is kept. Any other message leaves the
			// earlier answer as it was.
			answer[0] = msg.what == 7340033 ? (JSONObject) msg.obj : answer[0];
			return null;
		};
		// The observer is registered before MainActivity starts, so the answer to its startup
		// request cannot be missed.
		TApplication.getInstance().getUIMsgHandler().registerObserver(seen);
		Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(Screens.until(() -> answer[0] != null));
		// The position set above is nearest to the circle "天河城", which must come first.
		assertEquals("天河城", answer[0].getJSONArray("circles").getJSONObject(0).getString("name"));
	}

	/** J74: a phone without a fix at start keeps looking, and asks for its circles once the fix comes. */
	@Test
	public void startUpWithoutAFixAsksForTheCirclesOnceOneComes() throws Exception {
		boolean[] answered = new boolean[1];
		ImMsgDispatch seen = msg -> {
			// The |= keeps the flag set once a matching message is seen, whatever messages come
			// after.
			answered[0] |= msg.what == 7340033;
			return null;
		};
		TApplication.getInstance().getUIMsgHandler().registerObserver(seen);
		// MainActivity starts before any position is set, so its first lookup finds no fix.
		Robolectric.buildActivity(MainActivity.class).setup();
		locateAt(23.1320, 113.3240, null);
		// Leaves two seconds for the screen to look again and send its request once the fix
		// exists.
		Screens.waitFor(2000);
		assertTrue(Screens.until(() -> answered[0]));
	}

	/** J76: the city picker locates the city, lists the cities, and the one picked becomes the home feed's city. */
	@Test
	public void cityPickerSwitchesTheHomeCity() throws Exception {
		// MainActivity is built first because it later receives the picker's result.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		locateAt(23.1320, 113.3240, "广东省广州市天河区天河路");
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		host.setContentView(new CitiesView(host));
		host.findViewById(R.id.getLocCityImageButton).performClick();
		// The located address "广东省广州市天河区天河路" must be cut down to the city name "广州".
		assertTrue(Screens.until(() -> "当前城市为:广州".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals("广州", ((TextView) host.findViewById(R.id.currentCityTextView)).getText().toString());
		// Requested directly, because the picker view is hosted without the screen that normally
		// asks for the list.
		TApi.getInstance().getCityList(null);
		ListView cities = host.findViewById(R.id.hotCitiesListView);
		assertTrue(Screens.until(() -> cities.getAdapter().getCount() == 2));
		cities.performItemClick(cities.getAdapter().getView(1, null, cities), 1, 1);
		// Picking a city finishes the hosting activity with a result.
		assertTrue(host.isFinishing());
		// The picker's result intent is handed to MainActivity by hand under GOTO_SUPPORT_CITY,
		// just as the system would do on return.
		shadowOf(main).callOnActivityResult(MainActivity.GOTO_SUPPORT_CITY, Activity.RESULT_OK, shadowOf(host).getResultIntent());
		assertEquals("广州", ((TextView) main.findViewById(R.id.cityButton)).getText().toString());
		XListView home = main.findViewById(R.id.homePageXListView);
		// The second-to-last row is expected to show the new city's circle, proving the feed was
		// reloaded for Guangzhou.
		assertTrue(Screens.until(() -> Screens.texts(row(home, rows(home).getCount() - 2)).contains("天河城\n")));
		// The app-wide hot link must follow the new city too.
		assertEquals(API + "/hot/gz", JSONUtil.getHrefByRel(TApplication.getInstance().getmHomeFirstLinks(), "hot"));
	}

	/** J76, J17: a located place without 市 is taken whole; the closed picker and waterfall screen stop hearing the app. */
	@Test
	public void cityPickerTakesAPlaceWithoutCityAndClosedScreensStopListening() throws Exception {
		// The address contains no 市, so the whole address is expected as the city.
		locateAt(22.2830, 114.1580, "香港特别行政区中西区");
		ActivityController<Activity> picker = Robolectric.buildActivity(Activity.class).setup();
		CitiesView cities = new CitiesView(picker.get());
		picker.get().setContentView(cities);
		cities.findViewById(R.id.getLocCityImageButton).performClick();
		assertTrue(Screens.until(() -> "当前城市为:香港特别行政区中西区".equals(ShadowToast.getTextOfLatestToast())));
		ActivityController<WaterfallActivity> wf = Robolectric.buildActivity(WaterfallActivity.class,
				new Intent().putExtra("href", API + "/circle/201/all").putExtra("name", "天河城")).setup();
		View waterfall = wf.get().findViewById(R.id.waterfallview);
		// Both screens are taken through pause, stop and destroy, so their teardown callbacks run.
		picker.pause().stop().destroy();
		wf.pause().stop().destroy();
		// The private observer fields are read by reflection, and neither may still be registered
		// with the app's handler once its screen is gone.
		assertTrue(!TApplication.getInstance().getUIMsgHandler().isRegisterObserver(ReflectionHelpers.getField(cities, "mImMsgDispatch")));
		assertTrue(!TApplication.getInstance().getUIMsgHandler().isRegisterObserver(ReflectionHelpers.getField(waterfall, "mImMsgDispatch")));
	}

	// ---- rules the browsing rests on

	/** The home feed says so when the dashboard gives no answer. */
	@Test
	public void homeFeedWithoutAnAnswerSaysTheNetworkIsDown() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Switching to a Beijing dashboard that this test expects to give no answer must end in
		// the no-connection toast.
		shadowOf(main).callOnActivityResult(MainActivity.GOTO_SUPPORT_CITY, Activity.RESULT_OK,
				new Intent().putExtra("city", "北京").putExtra("home", API + "/dashboard/bj"));
		assertTrue(Screens.until(() -> "当前网络没有连接".equals(ShadowToast.getTextOfLatestToast())));
	}

	/** A stream that cannot be reached says the network is weak; a list whose next page fails says no data came. */
	@Test
	public void unreachableStreamsAndFailedPagesSaySo() {
		// Nothing is expected to answer at port 1 on the loopback address, so the stream's first
		// load fails.
		Activity stream = Robolectric.buildActivity(DynamicActivity.class, new Intent().putExtra("dynamic_url", "http://127.0.0.1:1/dynamic")
				.putExtra("dynamic_name", "x")).setup().get();
		assertTrue(Screens.until(() -> "你的网络不给力...".equals(ShadowToast.getTextOfLatestToast())));
		// The progress indicator must be hidden after a failure, not left spinning.
		assertEquals(View.GONE, stream.findViewById(R.id.dynamic_progress).getVisibility());
		// The recommendation URL has no city path, and its next page is expected to fail.
		Activity rec = Robolectric.buildActivity(RecommendActivity.class, new Intent().putExtra("recommend_url", API + "/recommended")).setup().get();
		XListView list = rec.findViewById(R.id.recommend_xlist_view);
		// Lets the first load finish before the footer tap.
		Screens.settle(300);
		list.getFooterView().performClick();
		assertTrue(Screens.until(() -> "无法获取数据".equals(ShadowToast.getTextOfLatestToast())));
		// A failed page must add no rows.
		assertEquals(0, rows(list).getCount());
	}

	/** A circle without stores shows the empty store list; a store list that fails says no data came. */
	@Test
	public void storeListsShowTheEmptyListOrTheFailure() {
		Activity stores = Robolectric.buildActivity(StoreModeActivity.class, new Intent().putExtra("store_style", API + "/circle/103/store_style")
				.putExtra("store_title", "海岸城")).setup().get();
		// Circle 103 has no stores, so the empty view shows in place of the list.
		assertTrue(Screens.until(() -> stores.findViewById(R.id.wfbanner_null).getVisibility() == View.VISIBLE));
		assertEquals(View.GONE, stores.findViewById(R.id.water_banner_list).getVisibility());
		// No store_title extra is given, and circle 999's store list is expected to fail.
		Robolectric.buildActivity(StoreModeActivity.class, new Intent().putExtra("store_style", API + "/circle/999/store_style")).setup();
		assertTrue(Screens.until(() -> "无法获取数据".equals(ShadowToast.getTextOfLatestToast())));
	}

	/** Hot without a network says so on reaching the bottom. */
	@Test
	public void hotWithoutNetworkSaysSoAtTheBottom() {
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		tab(main, R.id.nav_hot);
		// The active network is removed only after the tab is shown, so the check happens on
		// reaching the bottom.
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		((WaterfallView) main.findViewById(R.id.hot_page_waterfallview)).onBottom();
		// Checked immediately, without Screens.until, so the toast must be raised synchronously by
		// onBottom.
		assertEquals("网络有误,请检查网络连接!!!", ShadowToast.getTextOfLatestToast());
	}

	/** An advert page loads only web addresses, and follows only web links. */
	@Test
	public void advertPagesLoadOnlyWebAddresses() {
		// The advert's address is a local file URL rather than a web one.
		Intent intent = new Intent().putExtra("view_type", "WEBVIEW").putExtra("adv_title", "x").putExtra("adv_url", "file:///sdcard/x.html");
		Activity adv = Robolectric.buildActivity(AdvDetailActivity.class, intent).setup().get();
		WebView web = adv.findViewById(R.id.advdetail_webview);
		// Nothing at all is loaded for the file address.
		assertEquals(null, shadowOf(web).getLastLoadedUrl());
		// Returning true means the WebView must not navigate to the intent URL.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "intent://x"));
		assertEquals(null, shadowOf(web).getLastLoadedUrl());
		// A web link passed to the same client must be loaded into the view.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, API + "/advert/sz/ad3");
		assertEquals(API + "/advert/sz/ad3", shadowOf(web).getLastLoadedUrl());
	}
}
