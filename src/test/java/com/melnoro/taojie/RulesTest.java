/*
 * Checks the shared helpers under Robolectric: JSONUtil's null-tolerant reads, UIMsgHandler's
 * observer dispatch, HmacUtil's token format and XListView's footer load gating. Each test builds
 * its own objects, so no state carries between tests.
 */
package com.melnoro.taojie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Message;

import com.melnoro.taojie.framework.ImMsgDispatch;
import com.melnoro.taojie.framework.UIMsgHandler;
import com.melnoro.taojie.utils.HmacUtil;
import com.melnoro.taojie.utils.JSONUtil;
import com.melnoro.taojie.views.XListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of the shared pieces that every job runs through (no per-process singleton: no Screens.newProcess()). */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Test
	public void jsonReadsGiveTheLiteralNullAndNullArraysAsTheCallersExpect() throws Exception {
		JSONObject obj = new JSONObject("{\"a\":null,\"links\":[{\"rel\":\"next\",\"href\":\"/n\"}]}");
		// An explicit JSON null and an absent key both come back as the four-letter string "null",
		// not Java null, so callers compare against that text.
		assertEquals("null", JSONUtil.getString(obj, "a"));
		assertEquals("null", JSONUtil.getString(obj, "missing"));
		// Reading a field from a missing object still gives "null" instead of throwing.
		assertEquals("null", JSONUtil.getString(JSONUtil.getJsonObject(obj, "missing"), "href"));
		assertNull(JSONUtil.getJsonArrays(obj, "missing"));
		assertNull(JSONUtil.getHrefByRel(null, "next"));
		assertEquals("/n", JSONUtil.getHrefByRel(JSONUtil.getJsonArrays(obj, "links"), "next"));
		assertNull(JSONUtil.createJSONOArray(null));
		JSONArray dst = new JSONArray("[1]");
		JSONUtil.append(dst, new JSONArray("[2,3]"));
		// Appending a null array changes nothing, so dst stays [1,2,3].
		JSONUtil.append(dst, null);
		assertEquals("[1,2,3]", dst.toString());
	}

	@Test
	public void dispatcherDeliversOnceAndLetsAnObserverLeaveWhileHandling() {
		UIMsgHandler handler = new UIMsgHandler();
		List<String> seen = new ArrayList<String>();
		ImMsgDispatch leaving = new ImMsgDispatch() {
			public android.os.Bundle handleImMsg(Message msg) {
				seen.add("leaving" + msg.what);
				// Removing itself mid-dispatch must not break the loop; the expected list shows
				// this observer only receives message 51.
				handler.unRegisterObserver(this);
				return null;
			}
		};
		ImMsgDispatch staying = msg -> {
			seen.add("staying" + msg.what);
			return null;
		};
		handler.registerObserver(leaving);
		handler.registerObserver(staying);
		// Registering the same observer twice still gives one delivery per message, as the
		// expected list shows.
		handler.registerObserver(staying);
		handler.handleMessage(Message.obtain(handler, 51));
		handler.handleMessage(Message.obtain(handler, 52));
		assertEquals(List.of("leaving51", "staying51", "staying52"), seen);
		handler.reset();
		// reset drops every observer, including ones registered more than once.
		assertTrue(!handler.isRegisterObserver(staying));
	}

	@Test
	public void loginTokenCarriesTheBase64ValueTheTimeAndTheHmac() {
		String token = HmacUtil.create_token("Me@Mail.com", "secret1", "account", "abc", "1700000000");
		// The token is pipe-separated, with the encoded value first and the time argument second.
		String[] parts = token.split("\\|");
		assertEquals("YWJj", parts[0]);
		assertEquals("1700000000", parts[1]);
		// Changing only the letter case of the first argument gives the identical token.
		assertEquals(token, HmacUtil.create_token("me@mail.com", "secret1", "account", "abc", "1700000000"));
	}

	@Test
	public void footerAtItsEndStopsLoadingMoreUntilReset() {
		XListView list = new XListView(RuntimeEnvironment.getApplication(), null);
		int[] loads = new int[1];
		list.setPullLoadEnable(true);
		list.setXListViewListener(new XListView.IXListViewListener() {
			public void onRefresh() {
			}

			public void onLoadMore() {
				loads[0]++;
			}
		});
		list.getFooterView().setState(3);
		list.getFooterView().performClick();
		// With the footer in state 3, a click must not reach onLoadMore.
		assertEquals(0, loads[0]);
		list.getFooterView().setState(4);
		list.getFooterView().performClick();
		// After switching to state 4, the same click calls onLoadMore exactly once.
		assertEquals(1, loads[0]);
	}
}
