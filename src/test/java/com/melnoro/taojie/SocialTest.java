/*
 * Checks the social screens end to end. Each test starts from fresh app state through
 * Screens.newProcess, registers accounts through the real register screen, then drives activities
 * and checks both what they show and what the server stores. Registering logs the account in, so
 * the last account made is the one the app acts as; earlier accounts act through http with their
 * own token. Started activities, dialogs, popups, alarms and notifications are read from
 * Robolectric's shadows. Waits go through Screens.until, so background answers arrive before the
 * assertions.
 */
package com.melnoro.taojie;

import static com.melnoro.taojie.Screens.href;
import static com.melnoro.taojie.Screens.http;
import static com.melnoro.taojie.Screens.locateAt;
import static com.melnoro.taojie.Screens.popup;
import static com.melnoro.taojie.Screens.rows;
import static com.melnoro.taojie.Screens.toast;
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
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.androidquery.callback.AbstractAjaxCallback;
import com.melnoro.taojie.api.TApi;
import com.melnoro.taojie.framework.TApplication;
import com.melnoro.taojie.framework.UICore;
import com.melnoro.taojie.me.MeMsgView;
import com.melnoro.taojie.service.TTService;
import com.melnoro.taojie.struts.UserInfo;
import com.melnoro.taojie.utils.JSONUtil;
import com.melnoro.taojie.views.LocCircleTabView;
import com.melnoro.taojie.views.LocStoreTabView;
import com.melnoro.taojie.views.XListView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

/** Other users, follows, search, contacts, messages, polling, Weibo and the nearby map (J60-J65, J71, J72, J75). */
@RunWith(RobolectricTestRunner.class)
public class SocialTest {

	@Before
	public void newProcess() {
		// Runs before every test, so each test gets its own Application, TApi and user.
		Screens.newProcess();
	}

	/** Registers a user through the app and returns {user_no, nick, links, token} of the account now logged in. */
	private static String[] account(String nick) {
		Screens.register(nick);
		UserInfo u = UICore.getInstance().getUserInfo();
		// Index 0 is the user number, 1 the nick, 2 the links as a JSON string and 3 the token.
		// They are read right after register, so they belong to the account just logged in.
		return new String[] { u.getUser_no(), u.getNick(), u.getLinks(), u.getToken() };
	}

	private static String link(String[] user, String rel) {
		// Parses user[2] on each call, so it still works for an account that is no longer logged
		// in.
		return JSONUtil.getHrefByRel(JSONUtil.createJSONOArray(user[2]), rel);
	}

	/** Publishes an item as the logged-in user through TApi.publishStore, as the publish screen does; returns the item (msg 24). */
	private static JSONObject publish(String description) throws Exception {
		// A SHARE item in city "sz" and circle "101", with one photo.
		return Screens.publish(new JSONObject().put("type", "SHARE").put("city_id", "sz").put("circle_id", "101").put("description", description).toString(), 1);
	}

	/** Opens a user's page as a stream row, search result or liker row does (UICore.skipToTimeline). */
	private static MyPhotoActivity profile(String[] user) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), MyPhotoActivity.class);
		// The page gets the user's timeline link, nick, number and an empty icon URL, then is set
		// up through resume.
		i.putExtra("timeline", link(user, "timeline")).putExtra("nick", user[1]).putExtra("iconUrl", "").putExtra("user_no", user[0]);
		return Robolectric.buildActivity(MyPhotoActivity.class, i).setup().get();
	}

	/** Clicks until the click takes (the follow link loads after the page opens) and the toast tells so. */
	private static void clickUntil(View v, String toast) {
		assertTrue(Screens.until(() -> {
			// The toast is checked before each click, so no click follows the one that took.
			// Clicks made before the follow link has loaded show no toast, so clicking goes on,
			// for at most 20 s.
			if (toast.equals(toast())) {
				return true;
			}
			v.performClick();
			return false;
		}));
	}

	/** J60: another user's page shows the cover (name, number, intro, counters) and the photos by month. */
	@Test
	public void otherUsersPageShowsCoverAndPhotos() throws Exception {
		String[] other = account("街坊甲");
		publish("春装上新");
		// The intro is set on the server with the first user's token before the second account
		// logs in and opens the page.
		http("PUT", link(other, "user"), other[3], "{\"intro\":\"常逛华强北\"}");
		account("街坊乙");
		MyPhotoActivity page = profile(other);
		View screen = page.getWindow().getDecorView();
		// Waiting for the intro makes sure the user's data has arrived before the other texts are
		// read.
		assertTrue(Screens.until(() -> Screens.texts(screen).contains("常逛华强北")));
		String shown = Screens.texts(screen);
		// texts joins lines with "\n", so "0\n粉丝" is a counter showing zero with its label on the
		// next line.
		assertTrue(shown, shown.contains("街坊甲\n") && shown.contains("街猫号 : " + other[0]) && shown.contains("0\n粉丝"));
		// One row, for the single published item.
		assertEquals(1, rows((ListView) page.findViewById(R.id.store_info_act_XListView)).getCount());
	}

	/** J61: following from a user's page swaps the buttons and counts one more fan; unfollowing undoes both, on the server too. */
	@Test
	public void followAndUnfollowAUserFromTheirPage() throws Exception {
		String[] other = account("街坊丙");
		// The second account is registered last, so the app follows as it.
		String[] me = account("街坊丁");
		MyPhotoActivity page = profile(other);
		clickUntil(page.findViewById(R.id.top_follow), "关注成功!");
		assertEquals(View.VISIBLE, page.findViewById(R.id.top_cancel_follow).getVisibility());
		assertTrue(Screens.texts(page.getWindow().getDecorView()).contains("1\n粉丝"));
		// Asked as me, the server reports following and exactly one follower.
		JSONObject ext = new JSONObject(http("GET", link(other, "user"), me[3], null)).getJSONObject("ext_info");
		assertTrue(ext.getBoolean("following") && ext.getInt("followers") == 1);
		page.findViewById(R.id.top_cancel_follow).performClick();
		assertTrue(Screens.until(() -> "取消关注成功!".equals(toast())));
		assertEquals(View.VISIBLE, page.findViewById(R.id.top_follow).getVisibility());
		assertTrue(Screens.texts(page.getWindow().getDecorView()).contains("0\n粉丝"));
		// After unfollowing, the server no longer reports following.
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
		assertTrue(Screens.until(() -> rows(list).getCount() == 1));
		// The row view is built from the adapter directly, so it does not depend on layout.
		View row = rows(list).getView(0, null, list);
		assertTrue(Screens.texts(row).contains("街坊戊\n街猫号: " + other[0]));
		row.performClick();
		// The row's click starts MyPhotoActivity with the user's timeline link as an extra.
		Intent opened = shadowOf(result).getNextStartedActivity();
		assertEquals(MyPhotoActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(link(other, "timeline"), opened.getStringExtra("timeline"));
	}

	/** The phone's contacts, as the host's contacts provider holds them. */
	public static class PhoneContacts extends Screens.Provider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Three rows, the middle one with an empty number, so the list can show that a contact
			// without a number is left out.
			MatrixCursor c = new MatrixCursor(new String[] { Phone.DISPLAY_NAME, Phone.NUMBER });
			c.addRow(new Object[] { "王阿姨", "13800000001" });
			c.addRow(new Object[] { "没号码", "" });
			c.addRow(new Object[] { "李叔", "13800000002" });
			return c;
		}
	}

	/** J63: allowing the contacts lists those with a number; a tap opens the SMS app with the invitation and my number. */
	@Test
	public void contactsInvitationGoesBySms() throws Exception {
		// Registered under the contacts authority, so the app's contact queries reach this
		// provider.
		Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
		String[] me = account("街坊庚");
		Activity add = Robolectric.buildActivity(AddFriendActivity.class).setup().get();
		add.findViewById(R.id.add_by_contacts).performClick();
		// The view with id 0 in the dialog declines, and nothing is started.
		ShadowDialog.getLatestDialog().findViewById(0).performClick();
		assertEquals(null, shadowOf(add).getNextStartedActivity());
		add.findViewById(R.id.add_by_contacts).performClick();
		// The view with id 1 allows, and the contacts screen is started.
		ShadowDialog.getLatestDialog().findViewById(1).performClick();
		Activity contacts = Screens.next(add);
		ListView list = (ListView) contacts.findViewById(R.id.contacts_list);
		// Two rows: the contact with an empty number is dropped, so row 1 is the third contact.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("李叔\n", Screens.texts(list.getAdapter().getView(1, null, list)));
		// Position 1 with id 1 picks that contact; the SMS goes to its number.
		list.performItemClick(null, 1, 1);
		Intent sms = shadowOf(contacts).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:13800000002", sms.getDataString());
		// The body is the invitation resource followed by my number. With number 13812345679, it
		// ends in 13812345679.
		assertEquals(contacts.getString(R.string.sms_content) + me[0], sms.getStringExtra("sms_body"));
	}

	/** J64: the message centre lists follows, comments and system news; a comment opens its item, a system message only says so. */
	@Test
	public void messageCentreListsMessagesAndOpensTheItem() throws Exception {
		String[] fan = account("街坊辛");
		String[] me = account("街坊壬");
		String self = href(publish("夏日凉鞋"), "self");
		// The fan comments on my item and follows me through the server, each with the fan's
		// token.
		http("POST", self + "/comments", fan[3], "{\"data\":\"真好看\"}");
		http("PUT", link(me, "follow"), fan[3], "{\"data\":\"+\"}");
		Activity centre = Robolectric.buildActivity(MessageActivity.class,
				new Intent().putExtra("message_name", "消息通知")).setup().get();
		ListView list = (ListView) centre.findViewById(R.id.msg_xlistView);
		// Three messages, in the order follow, comment, system message, as the rows below are
		// read.
		assertTrue(Screens.until(() -> rows(list).getCount() == 3));
		View follow = rows(list).getView(0, null, list), comment = rows(list).getView(1, null, list),
				news = rows(list).getView(2, null, list);
		assertTrue(Screens.texts(follow).startsWith("街坊辛\n") && Screens.texts(follow).contains("关注了你"));
		assertTrue(Screens.texts(comment).contains("评论了你的商品 : 真好看"));
		comment.findViewById(R.id.text_container).performClick();
		Intent detail = shadowOf(centre).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		// The comment opens the detail screen of exactly my item.
		assertEquals(List.of(self), detail.getStringArrayListExtra("hrefs"));
		follow.findViewById(R.id.msg_header_imageView).performClick();
		// Tapping the follower's avatar opens their timeline.
		assertEquals(link(fan, "timeline"), shadowOf(centre).getNextStartedActivity().getStringExtra("timeline"));
		news.findViewById(R.id.text_container).performClick();
		assertEquals("这是街猫的官方系统消息.", toast());
		// The system message starts nothing.
		assertEquals(null, shadowOf(centre).getNextStartedActivity());
	}

	/** J65: the push alarm starts the polling service; new messages become notifications in the background, a broadcast in front that no other app can send. */
	@Test
	public void pollingNotifiesNewMessages() throws Exception {
		String[] fan = account("街坊癸");
		String[] me = account("街坊子");
		Application app = RuntimeEnvironment.getApplication();
		// Setting up MainActivity schedules the polling alarm read back below.
		Robolectric.buildActivity(MainActivity.class).setup();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// Five minutes: 5 × 60 × 1000 = 300000 ms.
		assertEquals(5 * 60 * 1000, alarm.getIntervalMs());
		http("PUT", link(me, "follow"), fan[3], "{\"data\":\"+\"}");
		ShadowActivityManager tasks = shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));
		// With a launcher as the top task the app is in the background, so new messages should
		// become notifications.
		tasks.setTasks(List.of(task("com.android.launcher")));
		alarms.fireAlarm(alarm);
		// The service the alarm started is built from that very intent, then created and given
		// start id 1.
		ServiceController<TTService> service = Robolectric.buildService(TTService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		ShadowNotificationManager notes = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		assertTrue(Screens.until(() -> notes.size() == 2));
		Notification n = notes.getAllNotifications().get(0);
		assertTrue(shadowOf(n).getContentText().toString().startsWith("你有2条新消息:"));
		// The notification's saved intent opens MainActivity, which forwards to the message
		// centre.
		Activity main = Robolectric.buildActivity(MainActivity.class, new Intent(shadowOf(n.contentIntent).getSavedIntent())).setup().get();
		assertEquals(MessageActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		http("PUT", link(me, "follow"), fan[3], "{\"data\":\"-\"}");
		// Unfollowing and following again leaves me one new message for the next poll.
		http("PUT", link(me, "follow"), fan[3], "{\"data\":\"+\"}");
		// The app's own package on top puts it in front.
		tasks.setTasks(List.of(task(app.getPackageName())));
		// Cleared so that only this poll's broadcasts are checked.
		shadowOf(app).clearBroadcastIntents();
		service.startCommand(0, 2);
		// In front, the poll announces a count of 1 by broadcast.
		assertTrue(Screens.until(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "com.melnoro.msg.count".equals(i.getAction())
				&& i.getIntExtra("me_msg_count", 0) == 1)));
		// The polling URL is still the index's message link.
		assertEquals(JSONUtil.getHrefByRel(TApplication.mIndexLinks, "message"), MeMsgView.mPollingUrl);
		assertEquals(3, notes.size());
		// A polling broadcast carrying another URL must leave the polling URL unchanged.
		app.sendBroadcast(new Intent("com.melnoro.polling.msg").putExtra("msg_url", "http://127.0.0.1:1/other"));
		// 100 ms of looper time lets any receiver run before the check.
		Screens.waitFor(100);
		assertEquals(JSONUtil.getHrefByRel(TApplication.mIndexLinks, "message"), MeMsgView.mPollingUrl);
		// The second notification carries the app's icon.
		assertEquals(R.drawable.taojie, notes.getNotification(1).icon);
		// A batch with another link while no task is listed: a notification that opens the new link.
		tasks.setTasks(List.of());
		String other = Screens.API + "/message?page=2";
		// Message 65 is handed to TApi directly, with count 1, a new link and one item, as a poll
		// answer would be.
		TApi.getInstance().handleMessage(65, new JSONObject().put("count", 1).put("link", new JSONObject().put("href", other))
				.put("items", new JSONArray().put(new JSONObject().put("title", "新消息"))));
		// Waits for a notification whose saved intent carries the new link as msg_url.
		assertTrue(Screens.until(() -> notes.getAllNotifications().stream()
				.anyMatch(x -> x.contentIntent != null && other.equals(shadowOf(x.contentIntent).getSavedIntent().getStringExtra("msg_url")))));
		service.destroy();
		// Destroying the service removes its dispatch observer from the UI message handler.
		assertTrue(!TApplication.getInstance().getUIMsgHandler().isRegisterObserver(ReflectionHelpers.getField(service.get(), "mImMsgDispatch")));
	}

	private static String bound(String[] user, String target) throws Exception {
		// Reads the user's share targets from the server; the status is compared as a string.
		JSONArray targets = new JSONObject(http("GET", link(user, "shares"), user[3], null)).getJSONArray("targets");
		for (int i = 0; i < targets.length(); i++) {
			if (targets.getJSONObject(i).getString("_id").equals(target)) {
				return targets.getJSONObject(i).getString("status");
			}
		}
		// null when the target is not listed.
		return null;
	}

	/** J71: Me's bind Weibo: Sina's sign-in page (its alerts answered) leads back with a code, which binds it; a second tap unbinds it. */
	@Test
	public void bindAndUnbindSinaWeibo() throws Exception {
		String[] me = account("街坊丑");
		Activity bind = Robolectric.buildActivity(BindWeiboActivity.class).setup().get();
		TextView sina = (TextView) bind.findViewById(R.id.bind_sina);
		// The tag turns FALSE once the bind states have arrived and Sina is unbound, so the label
		// is read only after that.
		assertTrue(Screens.until(() -> Boolean.FALSE.equals(sina.getTag())));
		assertEquals(bind.getString(R.string.bind_sina_weibo), sina.getText().toString());
		sina.performClick();
		// Peeked, not taken, so Screens.next below can still start the auth screen.
		ShadowActivity.IntentForResult asked = shadowOf(bind).peekNextStartedActivityForResult();
		assertEquals(0xff, asked.requestCode);
		Activity auth = Screens.next(bind);
		WebView web = (WebView) auth.findViewById(R.id.authWebView);
		// Waits for the web view to load its page, expected to be the user's shares link +
		// "/sina/bind".
		assertTrue(Screens.until(() -> shadowOf(web).getLastLoadedUrl() != null));
		String page = shadowOf(web).getLastLoadedUrl();
		assertEquals(link(me, "shares") + "/sina/bind", page);
		boolean[] answered = { false };
		// The chrome client answers the page's alert, which sets the flag.
		shadowOf(web).getWebChromeClient().onJsAlert(web, page, "提示", new JsResult(r -> answered[0] = true));
		assertTrue(answered[0]);
		// A page start whose URL carries a code ends the flow: the account is bound and the auth
		// screen finishes with RESULT_OK.
		shadowOf(web).getWebViewClient().onPageStarted(web, page + "?code=guest", null);
		assertTrue(Screens.until(auth::isFinishing));
		assertEquals("绑定成功", toast());
		assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
		// Delivered by hand, since Robolectric does not pass results back.
		shadowOf(bind).receiveResult(asked.intent, Activity.RESULT_OK, null);
		assertEquals(bind.getString(R.string.unbind_sina_weibo), sina.getText().toString());
		// The server now reports the status "true".
		assertEquals("true", bound(me, "sina"));
		// A second tap on the bound account unbinds it at once, with a toast and no screen.
		sina.performClick();
		assertEquals("解除绑定成功.", toast());
		assertEquals(bind.getString(R.string.bind_sina_weibo), sina.getText().toString());
		assertEquals("false", bound(me, "sina"));
	}

	/** J71: a bind that comes back before the accounts' states do shows Sina as bound. */
	@Test
	public void bindBeforeTheStatesArriveShowsBound() throws Exception {
		account("街坊卯");
		CountDownLatch slow = new CountDownLatch(1);
		// With the limit at 1, the task below holds the only network slot until the latch opens,
		// so the bind-states request stays queued.
		AbstractAjaxCallback.setNetworkLimit(1);
		AbstractAjaxCallback.execute(() -> {
			try {
				slow.await();
			} catch (InterruptedException e) {
			}
		});
		try {
			Activity bind = Robolectric.buildActivity(BindWeiboActivity.class).setup().get();
			TextView sina = (TextView) bind.findViewById(R.id.bind_sina);
			sina.performClick();
			// The result comes back while the states are still pending, and the label must already
			// show bound.
			shadowOf(bind).receiveResult(shadowOf(bind).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
			assertEquals(bind.getString(R.string.unbind_sina_weibo), sina.getText().toString());
		} finally {
			// The finally block frees the blocked task and sets the limit to 4 even if the
			// assertion fails, so later requests are not stuck.
			slow.countDown();
			AbstractAjaxCallback.setNetworkLimit(4);
		}
	}

	private static boolean shows(ImageView v, int drawable) {
		// Compares the resource id the drawable was created from.
		return shadowOf(v.getDrawable()).getCreatedFromResId() == drawable;
	}

	/** J72: an item's action sheet shares it to the bound Sina Weibo with the template text and the item's picture. */
	@Test
	public void shareAnItemToWeibo() throws Exception {
		String[] me = account("街坊寅");
		// Binds Sina on the server directly, without the sign-in screen.
		http("GET", link(me, "shares") + "/sina/bind?code=guest", me[3], null);
		String self = href(publish("周末特价"), "self");
		Activity detail = Screens.detail(self);
		assertTrue(Screens.until(() -> Screens.texts(detail.getWindow().getDecorView()).contains("周末特价")));
		detail.findViewById(R.id.detail_report_imageView).performClick();
		// The report icon opens the action sheet, and its Weibo entry opens the share sheet in its
		// place.
		popup().findViewById(R.id.share_with_weibo).performClick();
		View share = popup();
		// Sina shows as selected once the states arrive; Tencent, being unbound, stays normal.
		assertTrue(Screens.until(() -> shows((ImageView) share.findViewById(R.id.weibo_state), R.drawable.sina_state_pressed)));
		assertTrue(shows((ImageView) share.findViewById(R.id.tecent_state), R.drawable.tencent_state_normal));
		String text = ((EditText) share.findViewById(R.id.content)).getText().toString();
		// The template text is the user's nick, number and item description, then a link.
		assertTrue(text, text.startsWith("//给大家晒一张 街坊寅(街猫号: " + me[0] + ") 的购物分享图周末特价 http://www.shop.example"));
		// text_watch shows the character count of the whole filled-in text.
		assertEquals(String.valueOf(text.length()), ((TextView) share.findViewById(R.id.text_watch)).getText().toString());
		// Opening the sheet kept the item's picture as the image to share.
		assertTrue(TApplication.getInstance().getTempSharesImageUrl().contains("/img/"));
		share.findViewById(R.id.send).performClick();
		assertTrue(Screens.until(() -> "分享成功!".equals(toast())));
	}

	/** J75: the map screen lists stores near the fix with the address, then circles ("达人" tab); a store is followed from its row. */
	@Test
	public void nearbyStoresAndCircles() throws Exception {
		// The merchant is logged in after this call, so Screens.link("user") on the next line
		// gives the merchant's link.
		Screens.merchant("华强北小店主", "小店一号", "华强北路2号", "13912345678", "101");
		String merchant = Screens.link("user");
		// Then the viewer registers and becomes the logged-in user.
		String[] me = account("逛街人");
		locateAt(22.5450, 114.0875, "深圳市福田区华强北路");
		Activity map = Robolectric.buildActivity(TMAPActivity.class).setup().get();
		XListView stores = ((LocStoreTabView) map.findViewById(R.id.loc_store_tab)).getXListView();
		assertTrue(Screens.until(() -> rows(stores).getCount() > 0));
		assertTrue(Screens.until(() -> ((TextView) map.findViewById(R.id.tmap_addr)).getText().toString().contains("华强北路")));
		int row = 0;
		// The list may hold stores made by earlier tests, so ours is found by name.
		while (!((JSONObject) rows(stores).getItem(row)).getString("name").equals("小店一号")) {
			row++;
		}
		// ListView children are only the rows on screen, header views included. For example, data
		// row 2 with one header and first visible position 0 is child 3.
		View item = stores.getChildAt(row + stores.getHeaderViewsCount() - stores.getFirstVisiblePosition());
		assertTrue(Screens.texts(item).contains("小店一号\n"));
		item.findViewById(R.id.tab_follow).performClick();
		assertTrue(Screens.until(() -> "关注成功!".equals(toast())));
		assertEquals("已关注", ((TextView) item.findViewById(R.id.tab_follow)).getText().toString());
		// Following updates the row's JSON as well as its label.
		assertTrue(((JSONObject) rows(stores).getItem(row)).getBoolean("following"));
		// The server reports the merchant as followed by me.
		assertTrue(new JSONObject(http("GET", merchant, me[3], null)).getJSONObject("ext_info").getBoolean("following"));
		LocCircleTabView circles = (LocCircleTabView) map.findViewById(R.id.loc_circle_tab);
		// The share button switches to the circle tab and hides the store tab.
		map.findViewById(R.id.loc_rec_share_btn).performClick();
		assertEquals(View.VISIBLE, circles.getVisibility());
		assertEquals(View.GONE, map.findViewById(R.id.loc_store_tab).getVisibility());
		// Four circles, the first named 华强北.
		assertTrue(Screens.until(() -> rows(circles.getXListView()).getCount() == 4));
		assertEquals("华强北", ((JSONObject) rows(circles.getXListView()).getItem(0)).getString("name"));
	}

	/** Following needs a login, and one's own page refuses to follow oneself. */
	@Test
	public void followRefusesOneselfAndNeedsALogin() throws Exception {
		String[] me = account("街坊卯");
		MyPhotoActivity page = profile(me);
		// One's own page hides the follow button; performClick still runs its listener, which
		// shows the refusal.
		assertEquals(View.GONE, page.findViewById(R.id.top_follow).getVisibility());
		page.findViewById(R.id.top_follow).performClick();
		assertEquals("亲,不能自己关注自己哦~", toast());
		UICore.getInstance().clearUserDate();
		// With the login data cleared, the same click leads to the login screen.
		page.findViewById(R.id.top_follow).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
	}

	/** An empty keyword is sent as it is and finds nobody (a pull refreshes the answer); the search screen's tip leads to the contacts. */
	@Test
	public void searchWithAnEmptyKeywordFindsNobody() throws Exception {
		account("街坊辰");
		Activity search = Robolectric.buildActivity(SearchFriendActivity.class).setup().get();
		// The tip opens the contacts screen.
		search.findViewById(R.id.search_tip).performClick();
		assertEquals(ContactsActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
		// With the edit box left empty, the result screen gets "" as its keyword.
		search.findViewById(R.id.top_refresh).performClick();
		Activity result = Screens.next(search);
		assertEquals("", result.getIntent().getStringExtra("key_word"));
		BaseAdapter users = rows((ListView) result.findViewById(R.id.contacts_list));
		boolean[] answered = new boolean[1];
		// Registered before the refresh, so any change to the data is caught, even one that leaves
		// no rows.
		users.registerDataSetObserver(new DataSetObserver() {
			public void onChanged() {
				answered[0] = true;
			}
		});
		((SearchResultActivity) result).onRefresh();
		assertTrue(Screens.until(() -> answered[0]));
		assertEquals(0, users.getCount());
	}

	/** Sharing a viewed photo: no bound target or an empty text is refused; an unbound icon starts binding, after which the sheet comes back. */
	@Test
	public void weiboShareRefusesEmptyTextAndUnboundTargets() throws Exception {
		account("街坊巳");
		// The photo URL is the index's image link with "/image" replaced by "/tile/photo".
		String photo = JSONUtil.getHrefByRel(TApplication.mIndexLinks, "image").replace("/image", "/tile/photo");
		Intent i = new Intent().putStringArrayListExtra("original", new ArrayList<String>(List.of(photo))).putExtra("position", 0);
		Activity viewer = Robolectric.buildActivity(PhotoViewActvity.class, i).setup().get();
		viewer.findViewById(R.id.sharePhotoButton).performClick();
		// Opening the share sheet keeps the viewed photo's URL as the image to share.
		assertEquals(photo, TApplication.getInstance().getTempSharesImageUrl());
		View share = popup();
		share.findViewById(R.id.send).performClick();
		// No target is bound yet, so sending is refused.
		assertEquals("请先绑定微博帐号再发布呀，亲", toast());
		((EditText) share.findViewById(R.id.content)).setText("  ");
		// text_watch counts spaces, so "  " shows 2, yet blank text is still refused as empty.
		assertEquals("2", ((TextView) share.findViewById(R.id.text_watch)).getText().toString());
		share.findViewById(R.id.send).performClick();
		assertEquals("分享之前,总要写点什么吧.", toast());
		// Tapping the unbound Weibo state asks for sign-in for a result and closes the sheet.
		share.findViewById(R.id.weibo_state).performClick();
		ShadowActivity.IntentForResult asked = shadowOf(viewer).getNextStartedActivityForResult();
		assertEquals(WeiboAuthActivity.class.getName(), asked.intent.getComponent().getClassName());
		assertEquals(171, asked.requestCode);
		assertEquals("sina", asked.intent.getStringExtra("auth_type"));
		assertTrue(!shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
		shadowOf(viewer).receiveResult(asked.intent, Activity.RESULT_OK, null);
		// After RESULT_OK a new sheet is shown, not the old one.
		assertTrue(popup() != share && shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
	}

	private static ActivityManager.RunningTaskInfo task(String pkg) {
		ActivityManager.RunningTaskInfo t = new ActivityManager.RunningTaskInfo();
		// The top activity lies in the given package; the tests use it to set which package the
		// app sees in front.
		t.topActivity = new ComponentName(pkg, pkg + ".Top");
		return t;
	}
}
