package com.melnoro.taojie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.melnoro.taojie.api.TApi;
import com.melnoro.taojie.framework.ImMsgDispatch;
import com.melnoro.taojie.framework.TApplication;
import com.melnoro.taojie.framework.UICore;
import com.melnoro.taojie.me.MeMsgView;
import com.melnoro.taojie.service.TTService;
import com.melnoro.taojie.struts.UserInfo;
import com.melnoro.taojie.utils.JSONUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

/** Other users, follows, search, contacts, messages, polling, Weibo and the nearby map (J60-J65, J71, J72, J75). */
@RunWith(RobolectricTestRunner.class)
public class SocialTest {

	/** Each test runs under a new Application, while TApi keeps the message handler of the first: start with a new TApi. */
	@Before
	public void freshApi() throws Exception {
		Screens.ready();
		Field f = TApi.class.getDeclaredField("mInstance");
		f.setAccessible(true);
		f.set(null, null);
	}

	/** Registers a user through the app and returns {user_no, nick, links, token} of the account now logged in. */
	private static String[] account(String nick) {
		Screens.register(nick);
		UserInfo u = UICore.getInstance().getUserInfo();
		return new String[] { u.getUser_no(), u.getNick(), u.getLinks(), u.getToken() };
	}

	private static String link(String[] user, String rel) {
		return JSONUtil.getHrefByRel(JSONUtil.createJSONOArray(user[2]), rel);
	}

	/** Asks the server as another client would; returns the answer's text. */
	private static String http(String method, String url, String token, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod(method);
		c.setRequestProperty("Cookie", "token=" + token);
		if (body != null) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		return new String((c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes(), StandardCharsets.UTF_8);
	}

	private static File png(String name) throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	/** Publishes an item as the logged-in user through TApi.publishStore, as the publish screen does; returns the item (msg 24). */
	private static JSONObject publish(String description) throws Exception {
		TApi.getInstance().getDefaultLinks();
		Screens.until(() -> TApplication.getInstance().getmHomeFirstLinks() != null);
		JSONObject[] item = new JSONObject[1];
		ImMsgDispatch published = msg -> {
			item[0] = msg.what == 24 ? (JSONObject) msg.obj : item[0];
			return null;
		};
		TApplication.getInstance().getUIMsgHandler().registerObserver(published);
		TApi.getInstance().publishStore(png("item.png").getPath(), null, null,
				new JSONObject().put("type", "SHARE").put("city_id", "sz").put("circle_id", "101").put("description", description), null);
		Screens.until(() -> item[0] != null);
		TApplication.getInstance().getUIMsgHandler().unRegisterObserver(published);
		return item[0];
	}

	/** Opens a user's page as a stream row, search result or liker row does (UICore.skipToTimeline). */
	private static MyPhotoActivity profile(String[] user) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), MyPhotoActivity.class);
		i.putExtra("timeline", link(user, "timeline")).putExtra("nick", user[1]).putExtra("iconUrl", "").putExtra("user_no", user[0]);
		return Robolectric.buildActivity(MyPhotoActivity.class, i).setup().get();
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Clicks until the click takes (the follow link loads after the page opens) and the toast tells so. */
	private static void clickUntil(View v, String toast) {
		assertTrue(Screens.until(() -> {
			if (toast.equals(toast())) {
				return true;
			}
			v.performClick();
			return false;
		}));
	}

	private static BaseAdapter adapter(ListView list) {
		return (BaseAdapter) (list.getAdapter() instanceof HeaderViewListAdapter
				? ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter() : list.getAdapter());
	}

	/** J60: another user's page shows the cover (name, number, intro, counters) and the photos by month. */
	@Test
	public void otherUsersPageShowsCoverAndPhotos() throws Exception {
		String[] other = account("街坊甲");
		publish("春装上新");
		http("PUT", link(other, "user"), other[3], "{\"intro\":\"常逛华强北\"}");
		account("街坊乙");
		MyPhotoActivity page = profile(other);
		View screen = page.getWindow().getDecorView();
		assertTrue(Screens.until(() -> Screens.texts(screen).contains("常逛华强北")));
		String shown = Screens.texts(screen);
		assertTrue(shown, shown.contains("街坊甲\n") && shown.contains("街猫号 : " + other[0]) && shown.contains("0\n粉丝"));
		assertEquals(1, adapter((ListView) page.findViewById(R.id.store_info_act_XListView)).getCount());
	}

	/** J61: following from a user's page swaps the buttons and counts one more fan; unfollowing undoes both, on the server too. */
	@Test
	public void followAndUnfollowAUserFromTheirPage() throws Exception {
		String[] other = account("街坊丙");
		String[] me = account("街坊丁");
		MyPhotoActivity page = profile(other);
		clickUntil(page.findViewById(R.id.top_follow), "关注成功!");
		assertEquals(View.VISIBLE, page.findViewById(R.id.top_cancel_follow).getVisibility());
		assertTrue(Screens.texts(page.getWindow().getDecorView()).contains("1\n粉丝"));
		System.out.println("DBG " + http("GET", link(other, "followers"), me[3], null));
		JSONObject ext = new JSONObject(http("GET", link(other, "user"), me[3], null)).getJSONObject("ext_info");
		assertTrue(ext.toString(), ext.getBoolean("following") && ext.getInt("followers") == 1);
		page.findViewById(R.id.top_cancel_follow).performClick();
		assertEquals("取消关注成功!", toast());
		assertEquals(View.VISIBLE, page.findViewById(R.id.top_follow).getVisibility());
		assertTrue(Screens.texts(page.getWindow().getDecorView()).contains("0\n粉丝"));
		assertEquals(false, new JSONObject(http("GET", link(other, "user"), me[3], null)).getJSONObject("ext_info").getBoolean("following"));
	}

	/** J62: Me's add friend, search by number: the result lists the user, and a tap opens their page. */
	@Test
	public void searchByNumberListsTheUserAndOpensTheirPage() throws Exception {
		String[] other = account("街坊戊");
		account("街坊己");
		Activity add = Robolectric.buildActivity(AddFriendActivity.class).setup().get();
		add.findViewById(R.id.add_by_account).performClick();
		Activity search = Screens.next(add);
		((EditText) search.findViewById(R.id.search_editext)).setText(" " + other[0] + " ");
		search.findViewById(R.id.top_refresh).performClick();
		Activity result = Screens.next(search);
		ListView list = (ListView) result.findViewById(R.id.contacts_list);
		assertTrue(Screens.until(() -> adapter(list).getCount() == 1));
		View row = adapter(list).getView(0, null, list);
		assertTrue(Screens.texts(row).contains("街坊戊\n街猫号: " + other[0]));
		row.performClick();
		Intent opened = shadowOf(result).getNextStartedActivity();
		assertEquals(MyPhotoActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(link(other, "timeline"), opened.getStringExtra("timeline"));
	}

	/** The phone's contacts, as the host's contacts provider holds them. */
	public static class PhoneContacts extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { Phone.DISPLAY_NAME, Phone.NUMBER });
			c.addRow(new Object[] { "王阿姨", "13800000001" });
			c.addRow(new Object[] { "没号码", "" });
			c.addRow(new Object[] { "李叔", "13800000002" });
			return c;
		}

		public boolean onCreate() {
			return true;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** J63: allowing the contacts lists those with a number; a tap opens the SMS app with the invitation and my number. */
	@Test
	public void contactsInvitationGoesBySms() throws Exception {
		Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
		String[] me = account("街坊庚");
		Activity add = Robolectric.buildActivity(AddFriendActivity.class).setup().get();
		add.findViewById(R.id.add_by_contacts).performClick();
		ShadowDialog.getLatestDialog().findViewById(0).performClick();
		assertEquals(null, shadowOf(add).getNextStartedActivity());
		add.findViewById(R.id.add_by_contacts).performClick();
		ShadowDialog.getLatestDialog().findViewById(1).performClick();
		Activity contacts = Screens.next(add);
		ListView list = (ListView) contacts.findViewById(R.id.contacts_list);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("李叔\n", Screens.texts(list.getAdapter().getView(1, null, list)));
		list.performItemClick(null, 1, 1);
		Intent sms = shadowOf(contacts).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:13800000002", sms.getDataString());
		assertEquals(contacts.getString(R.string.sms_content) + me[0], sms.getStringExtra("sms_body"));
	}

	/** J64: the message centre lists follows, comments and system news; a comment opens its item, a system message only says so. */
	@Test
	public void messageCentreListsMessagesAndOpensTheItem() throws Exception {
		String[] fan = account("街坊辛");
		String[] me = account("街坊壬");
		String self = JSONUtil.getHrefByRel(publish("夏日凉鞋").getJSONArray("links"), "self");
		http("POST", self + "/comments", fan[3], "{\"data\":\"真好看\"}");
		http("PUT", link(me, "follow"), fan[3], "{\"data\":\"+\"}");
		Activity centre = Robolectric.buildActivity(MessageActivity.class,
				new Intent().putExtra("message_name", "消息通知")).setup().get();
		ListView list = (ListView) centre.findViewById(R.id.msg_xlistView);
		assertTrue(Screens.until(() -> adapter(list).getCount() == 3));
		View follow = adapter(list).getView(0, null, list), comment = adapter(list).getView(1, null, list),
				news = adapter(list).getView(2, null, list);
		assertTrue(Screens.texts(follow).startsWith("街坊辛\n") && Screens.texts(follow).contains("关注了你"));
		assertTrue(Screens.texts(comment).contains("评论了你的商品 : 真好看"));
		comment.findViewById(R.id.text_container).performClick();
		Intent detail = shadowOf(centre).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(List.of(self), detail.getStringArrayListExtra("hrefs"));
		news.findViewById(R.id.text_container).performClick();
		assertEquals("这是街猫的官方系统消息.", toast());
		assertEquals(null, shadowOf(centre).getNextStartedActivity());
	}

	/** J65: the push alarm starts the polling service; new messages become notifications in the background, a broadcast in front. */
	@Test
	public void pollingNotifiesNewMessages() throws Exception {
		String[] fan = account("街坊癸");
		String[] me = account("街坊子");
		Application app = RuntimeEnvironment.getApplication();
		Robolectric.buildActivity(MainActivity.class).setup();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(5 * 60 * 1000, alarm.getIntervalMs());
		http("PUT", link(me, "follow"), fan[3], "{\"data\":\"+\"}");
		ShadowActivityManager tasks = shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));
		tasks.setTasks(List.of(task("com.android.launcher")));
		alarms.fireAlarm(alarm);
		ServiceController<TTService> service = Robolectric.buildService(TTService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		ShadowNotificationManager notes = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		assertTrue(Screens.until(() -> notes.size() == 2));
		Notification n = notes.getAllNotifications().get(0);
		assertTrue(shadowOf(n).getContentText().toString().startsWith("你有2条新消息:"));
		Activity main = Robolectric.buildActivity(MainActivity.class, shadowOf(n.contentIntent).getSavedIntent()).setup().get();
		assertEquals(MessageActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		http("PUT", link(me, "follow"), fan[3], "{\"data\":\"-\"}");
		http("PUT", link(me, "follow"), fan[3], "{\"data\":\"+\"}");
		tasks.setTasks(List.of(task(app.getPackageName())));
		shadowOf(app).clearBroadcastIntents();
		service.startCommand(0, 2);
		assertTrue(Screens.until(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "com.melnoro.msg.count".equals(i.getAction())
				&& i.getIntExtra("me_msg_count", 0) == 1)));
		assertEquals(JSONUtil.getHrefByRel(TApplication.mIndexLinks, "message"), MeMsgView.mPollingUrl);
		assertEquals(3, notes.size());
	}

	private static ActivityManager.RunningTaskInfo task(String pkg) {
		ActivityManager.RunningTaskInfo t = new ActivityManager.RunningTaskInfo();
		t.topActivity = new ComponentName(pkg, pkg + ".Top");
		return t;
	}
}
