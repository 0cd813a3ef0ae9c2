package com.melnoro.taojie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melnoro.taojie.api.TApi;
import com.melnoro.taojie.database.PublishCacheData;
import com.melnoro.taojie.framework.UICore;
import com.melnoro.taojie.home.HomeItemView;
import com.melnoro.taojie.views.BrefCircleItemView;
import com.melnoro.taojie.views.XListView;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Browsing: home feed, circle and store streams, recommendations, hot, adverts, activities, categories, location (J12-J21, J73, J74, J76). */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
	private static final String API = "http://api.shop.example";

	/** TApi keeps the message handler of the Application it was made under, and each test has a new one: start with a new TApi. */
	@Before
	public void freshApi() throws Exception {
		Screens.ready();
		ReflectionHelpers.setStaticField(TApi.class, "mInstance", null);
	}

	/** A request to the web API as the app's current user (token cookie); parts (name, String or byte[]) make it multipart. */
	private static JSONObject call(String method, String path, String json, Object... parts) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(path.startsWith("http") ? path : API + path).openConnection();
		c.setRequestMethod(method);
		c.setRequestProperty("Cookie", "token=" + UICore.getInstance().getToken());
		if (json != null || parts.length > 0) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			for (int i = 0; i < parts.length; i += 2) {
				boolean file = parts[i + 1] instanceof byte[];
				b.write(("--b0\r\nContent-Disposition: form-data; name=\"" + parts[i] + "\"" + (file ? "; filename=\"p.png\"" : "")
						+ "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
				b.write(file ? (byte[]) parts[i + 1] : parts[i + 1].toString().getBytes(StandardCharsets.UTF_8));
				b.write("\r\n".getBytes());
			}
			b.write((parts.length > 0 ? "--b0--\r\n" : json).getBytes(StandardCharsets.UTF_8));
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", parts.length > 0 ? "multipart/form-data; boundary=b0" : "application/json");
			try (OutputStream out = c.getOutputStream()) {
				out.write(b.toByteArray());
			}
		}
		return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	private static byte[] photo() throws Exception {
		return new URL(API + "/tile/j10").openStream().readAllBytes();
	}

	/** Registers a poster who publishes n items (one shared photo) into the circle under the category; returns the last description. */
	private static String publish(String circle, int category, int n) throws Exception {
		Screens.register("poster");
		String img = call("POST", "/image", null, "image", photo()).getString("_id"), desc = null;
		for (int i = 0; i < n; i++) {
			desc = "item " + System.nanoTime();
			call("POST", "/publish/sz", new JSONObject().put("type", "SHARE").put("description", desc).put("circle_id", circle)
					.put("category", category).put("images", new org.json.JSONArray().put(img)).toString());
		}
		return desc;
	}

	/** Registers a user and certifies it as the merchant of a store in the circle (as MeWindow's certification sends it). */
	private static void merchant(String name, String circle) throws Exception {
		Screens.register(name);
		String id = UICore.getInstance().getUserInfo().get_id();
		byte[] p = photo();
		call("POST", "/user/" + id + "/store", null, "data", new JSONObject().put("name", name).put("address", "福田路1号")
				.put("mobile", "13800000000").put("circle_id", circle).put("city_id", "sz"), "idcard_front", p, "idcard_back", p, "license", p);
	}

	/** The rows of an XListView's own adapter (without its header and footer rows). */
	private static ListAdapter rows(ListView list) {
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	/** The row view at adapter position i (0 = first row after the headers). */
	private static View row(ListView list, int i) {
		return list.getAdapter().getView(i + list.getHeaderViewsCount(), null, list);
	}

	/** The first child of the type. */
	private static View child(ViewGroup group, Class<?> type) {
		for (int i = 0; i < group.getChildCount(); i++) {
			if (type.isInstance(group.getChildAt(i))) {
				return group.getChildAt(i);
			}
		}
		throw new AssertionError(type);
	}

	/** The position of the first row showing the text. */
	private static int find(ListView list, String text) {
		for (int i = 0; i < rows(list).getCount(); i++) {
			if (Screens.texts(row(list, i)).contains(text + "\n")) {
				return i;
			}
		}
		throw new AssertionError(text);
	}

	/** Taps row i as a user does: on the row on screen, else on a row view bound to it. */
	private static View tap(ListView list, int i) {
		int p = i + list.getHeaderViewsCount();
		View v = p >= list.getFirstVisiblePosition() && p <= list.getLastVisiblePosition() ? list.getChildAt(p - list.getFirstVisiblePosition()) : row(list, i);
		list.performItemClick(v, p, p);
		return v;
	}

	/** Loads more (a tap on the footer) until the list says no more remain; returns the row count. */
	private static int loadAll(XListView list) {
		for (int n = 0; list.getFooterView().getState() != 3; n = rows(list).getCount()) {
			list.getFooterView().performClick();
			assertTrue(Screens.until(() -> list.getFooterView().getState() != 2));
		}
		return rows(list).getCount();
	}

	/** J12: the home feed shows outbox rows first, then the dashboard events with badges; load more ends on an empty page. */
	@Test
	public void homeFeedShowsOutboxThenEventsAndEndsPagingOnAnEmptyPage() throws Exception {
		String desc = publish("101", 11, 1);
		Screens.register("viewer");
		PublishCacheData outbox = new PublishCacheData("/nowhere.png", "{\"description\":\"waiting\"}", 0);
		outbox.setDbId(outbox.insertTo(UICore.getInstance().getWritableDatabase()));
		try {
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			XListView list = main.findViewById(R.id.homePageXListView);
			assertTrue(Screens.until(() -> rows(list).getCount() > 3));
			assertEquals("商品发送失败\n", Screens.texts(row(list, 0)));
			String message = Screens.texts(row(list, 1)), circle = Screens.texts(row(list, 2));
			assertTrue(message, message.startsWith("1\n消息通知\n"));
			assertTrue(circle, circle.matches("[1-9][0-9+]*\n华强北\n" + desc + "\n刚刚\n"));
			int count = rows(list).getCount();
			list.getFooterView().performClick();
			assertTrue(Screens.until(() -> list.getFooterView().getState() == 3));
			Screens.settle(300);
			assertEquals(count, rows(list).getCount());
			assertTrue(((TextView) main.findViewById(R.id.xlistview_header_time)).getText().toString().matches("\\d\\d:\\d\\d:\\d\\d"));
		} finally {
			PublishCacheData.delete(UICore.getInstance().getWritableDatabase(), outbox.getDbId());
		}
	}

	/** J13: a feed row opens what its rel names, and its badge goes. */
	@Test
	public void feedRowsOpenByTheirRel() throws Exception {
		Screens.register("reader");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		XListView list = main.findViewById(R.id.homePageXListView);
		assertTrue(Screens.until(() -> rows(list).getCount() > 3));
		View message = tap(list, 0);
		assertEquals(View.GONE, message.findViewById(R.id.msg_count).getVisibility());
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(MessageActivity.class.getName(), next.getComponent().getClassName());
		tap(list, find(list, "东门老街"));
		next = shadowOf(main).getNextStartedActivity();
		assertEquals(API + "/circle/102/dynamic", next.getStringExtra("dynamic_url"));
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
		String desc = publish("102", 21, 11);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		XListView home = main.findViewById(R.id.homePageXListView);
		assertTrue(Screens.until(() -> rows(home).getCount() > 3));
		tap(home, find(home, "东门老街"));
		Activity stream = Screens.next(main);
		XListView list = stream.findViewById(R.id.dynamic_xlist_view);
		assertTrue(Screens.until(() -> rows(list).getCount() == 10));
		String header = Screens.texts(child(list, BrefCircleItemView.class));
		assertTrue(header, header.contains("东门老街\n步行街与老字号\n"));
		assertTrue(Screens.texts(row(list, 0)), Screens.texts(row(list, 0)).contains(desc + "\n"));
		assertTrue(loadAll(list) > 10);
	}

	/** J15: the circle header opens the circle's store directory; a store row opens the store's stream. */
	@Test
	public void circleHeaderOpensItsStoreDirectory() throws Exception {
		merchant("海岸小店", "103");
		Intent intent = new Intent().putExtra("dynamic_url", API + "/circle/103/dynamic").putExtra("dynamic_name", "海岸城");
		Activity stream = Robolectric.buildActivity(DynamicActivity.class, intent).setup().get();
		XListView list = stream.findViewById(R.id.dynamic_xlist_view);
		assertTrue(Screens.until(() -> child(list, BrefCircleItemView.class).getVisibility() == View.VISIBLE));
		child(list, BrefCircleItemView.class).performClick();
		Activity stores = Screens.next(stream);
		XListView storeList = stores.findViewById(R.id.water_banner_list);
		assertTrue(Screens.until(() -> rows(storeList).getCount() > 0));
		View store = row(storeList, find(storeList, "海岸小店"));
		store.performClick();
		Intent next = shadowOf(stores).getNextStartedActivity();
		assertEquals("海岸小店", next.getStringExtra("dynamic_name"));
		assertTrue(next.getStringExtra("dynamic_url").endsWith("/dynamic"));
	}

	/** J16: recommendations list the city's circles and the stores; a card opens its stream. */
	@Test
	public void recommendationsListCirclesAndStores() throws Exception {
		merchant("推荐小店", "101");
		Activity rec = Robolectric.buildActivity(RecommendActivity.class, new Intent().putExtra("recommend_url", API + "/recommended/sz/")
				.putExtra("recommend_name", "推荐关注")).setup().get();
		XListView list = rec.findViewById(R.id.recommend_xlist_view);
		assertTrue(Screens.until(() -> rows(list).getCount() > 3));
		row(list, find(list, "华强北")).performClick();
		assertEquals("推荐商圈", shadowOf(rec).getNextStartedActivity().getStringExtra("dynamic_name"));
		loadAll(list);
		row(list, find(list, "推荐小店")).performClick();
		assertEquals("精选商品", shadowOf(rec).getNextStartedActivity().getStringExtra("dynamic_name"));
	}
}
