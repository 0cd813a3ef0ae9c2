/*
 * Stand-in for the app's backend web API: the in-memory store (users, sessions, items, images,
 * comments, messages, ...) and the JSON shapes the app reads from it.
 */
package server;

import static server.ApiServer.BASE;
import static server.ApiServer.arr;
import static server.ApiServer.link;
import static server.ApiServer.links;
import static server.ApiServer.list;
import static server.ApiServer.o;
import static server.ApiServer.put;
import static server.ApiServer.src;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

class Data {
	static class User {
		String id, account, key, nick, userNo, intro = "", portrait = "", background = "", city = "", type = "C";
		JSONObject store;
		final List<String> papers = new ArrayList<String>();
		final Set<String> follows = new LinkedHashSet<String>(), circles = new LinkedHashSet<String>(),
				favors = new LinkedHashSet<String>(), shares = new LinkedHashSet<String>();
		final Map<String, Integer> seen = new HashMap<String, Integer>();
		int polled;
	}

	static class Item {
		String id, owner;
		JSONObject data;
		List<String> images;
		int time;
		final Set<String> favors = new LinkedHashSet<String>();
	}

	static class Comment {
		String id, item, owner, ref, data;
		int time;
	}

	static class Msg {
		String id, to;
		int time;
		JSONObject body;
		boolean read;
	}

	static JSONObject seed, texts;
	static final Map<String, JSONObject> circles = new LinkedHashMap<String, JSONObject>();
	static final Map<String, User> users = new LinkedHashMap<String, User>();
	static final Map<String, String> tokens = new HashMap<String, String>();
	static final Map<String, Item> items = new LinkedHashMap<String, Item>();
	static final Map<String, Comment> comments = new LinkedHashMap<String, Comment>();
	static final List<Msg> messages = new ArrayList<Msg>();
	static final Map<String, byte[]> images = new HashMap<String, byte[]>();
	static final Map<String, int[]> sizes = new HashMap<String, int[]>();
	static final List<JSONObject> reports = new ArrayList<JSONObject>(), feedback = new ArrayList<JSONObject>(),
			shares = new ArrayList<JSONObject>();
	static int nextId = 1000, nextNo = 100000, started;
	private static final SecureRandom RANDOM = new SecureRandom();

	static void load(JSONObject s) {
		seed = s;
		texts = s.optJSONObject("texts");
		for (JSONObject c : list(s, "circles")) {
			circles.put(c.optString("_id"), c);
		}
		started = now();
	}

	static String id() {
		return String.valueOf(++nextId);
	}

	static int now() {
		return (int) (System.currentTimeMillis() / 1000);
	}

	static String t(String key) {
		return texts.optString(key, key);
	}

	static String defaultCity() {
		return list(seed, "cities").stream().filter(c -> c.optBoolean("default")).map(c -> c.optString("_id")).findFirst().orElse("sz");
	}

	/** Newest first. */
	static <T> List<T> reversed(Iterable<T> l) {
		List<T> r = new ArrayList<T>();
		l.forEach(v -> r.add(0, v));
		return r;
	}

	// ---- users and sessions

	static User newUser(String account, String nick) {
		User u = new User();
		u.id = id();
		u.account = account;
		u.nick = nick;
		u.userNo = String.valueOf(++nextNo);
		users.put(u.id, u);
		message(u, null, "jm_msg", null, t("welcome"));
		return u;
	}

	static User byAccount(String account) {
		return users.values().stream().filter(u -> u.account.equalsIgnoreCase(account)).findFirst().orElse(null);
	}

	/** The user of the "token" cookie, or null. */
	static User session(List<String> cookies) {
		for (String c : cookies == null ? Collections.<String>emptyList() : cookies) {
			for (String kv : c.split(";")) {
				String[] p = kv.trim().split("=", 2);
				if (p.length == 2 && p[0].equals("token") && tokens.containsKey(p[1])) {
					return users.get(tokens.get(p[1]));
				}
			}
		}
		return null;
	}

	/** A new session: the login answer is the user plus account and token. */
	static JSONObject login(User u) {
		String token = new BigInteger(128, RANDOM).toString(16);
		tokens.put(token, u.id);
		return put(user(u, u), "account", u.account, "token", token);
	}

	static String sha1(String s) throws Exception {
		return new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))).toString(16);
	}

	/** Checks utils/HmacUtil's "b64(account)|ts|hex(HMAC-SHA1(key, "account"+b64+ts))"; its hex is not zero-padded. */
	static boolean tokenOk(String key, String token) {
		String[] p = token.split("\\|");
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			byte[] h = mac.doFinal(("account" + p[0] + p[1]).getBytes(StandardCharsets.UTF_8));
			return p.length == 3 && new BigInteger(1, h).equals(new BigInteger(p[2], 16));
		} catch (Exception e) {
			return false;
		}
	}

	static List<User> followers(User u) {
		return users.values().stream().filter(f -> f.follows.contains(u.id)).collect(Collectors.toList());
	}

	/** Certified merchants, newest first. */
	static List<User> stores() {
		return reversed(users.values()).stream().filter(u -> "B".equals(u.type)).collect(Collectors.toList());
	}

	// ---- items and images

	/** Items matching p, newest first. */
	static List<Item> items(Predicate<Item> p) {
		return reversed(items.values()).stream().filter(p).collect(Collectors.toList());
	}

	/** The item's circle: the one it was posted to, else its merchant's circle. */
	static JSONObject circleOf(Item it) {
		JSONObject c = circles.get(it.data.optString("circle_id"));
		User u = users.get(it.owner);
		return c != null || u.store == null ? c : circles.get(u.store.optString("circle_id"));
	}

	static List<Item> inCircle(JSONObject c) {
		return items(it -> circleOf(it) == c);
	}

	static boolean matches(JSONObject filter, Item it) {
		JSONArray n = filter == null ? null : filter.names();
		for (int i = 0; n != null && i < n.length(); i++) {
			if (!filter.optString(n.optString(i)).equals(it.data.optString(n.optString(i)))) {
				return false;
			}
		}
		return true;
	}

	static String saveImage(byte[] b) {
		String id = id();
		images.put(id, b);
		sizes.put(id, ApiServer.size(b));
		return id;
	}

	static String imgUrl(String id) {
		return BASE + "/img/" + id;
	}

	static String tileUrl(String key) {
		return BASE + "/tile/" + key;
	}

	static JSONObject img(String id) {
		return o("src", imgUrl(id), "width", sizes.get(id)[0], "height", sizes.get(id)[1]);
	}

	static JSONArray thumbs(List<Item> l, int n) {
		return arr(l.stream().limit(n).map(it -> src(imgUrl(it.images.get(0)))).collect(Collectors.toList()));
	}

	// ---- messages

	/** Stores a message for `to`: body type follow, favor, comment, reply or jm_msg (system, from null). */
	static void message(User to, User from, String type, Item it, String text) {
		if (from == to) {
			return;
		}
		List<JSONObject> l = new ArrayList<JSONObject>();
		if (from != null) {
			l.add(link("timeline", "/user/" + from.id + "/timeline"));
		}
		if (it != null) {
			l.add(link("item", "/item/" + it.id));
		}
		Msg m = new Msg();
		m.id = id();
		m.to = to.id;
		m.time = now();
		m.body = o("type", type, "user_no", from == null ? "" : from.userNo, "nick", from == null ? t("system") : from.nick,
				"portrait", from == null ? tileUrl("system") : from.portrait, "links", arr(l),
				"image", it == null ? null : src(imgUrl(it.images.get(0))), type.equals("jm_msg") ? "content" : "comment", text);
		messages.add(m);
	}

	static String title(Msg m) {
		String type = m.body.optString("type");
		return type.equals("jm_msg") ? m.body.optString("content") : m.body.optString("nick") + " " + t(type);
	}

	/** Messages for u, newest first. */
	static List<Msg> messagesOf(User u) {
		return reversed(messages).stream().filter(m -> m.to.equals(u.id)).collect(Collectors.toList());
	}

	// ---- JSON shapes

	/** Full user: portrait and background are URL strings here; following is relative to me. */
	static JSONObject user(User u, User me) {
		String p = "/user/" + u.id;
		return o("_id", u.id, "user_no", u.userNo, "nick", u.nick, "intro", u.intro, "geohash", "", "city", u.city,
				"portrait", u.portrait, "background", u.background, "type", u.type,
				"store", u.store == null ? JSONObject.NULL : u.store,
				"links", links("user", p, "portrait", p + "/portrait", "image", p + "/background", "store", p + "/store",
						"timeline", p + "/timeline", "comment", p + "/comments", "search", p + "/search", "shares", p + "/shares",
						"follows", p + "/follows", "followers", p + "/followers", "favors", p + "/favors", "follow", p + "/follow",
						"dynamic", p + "/dynamic"),
				"ext_info", o("follows", u.follows.size(), "followers", followers(u).size(), "favors", u.favors.size(),
						"following", me != null && me.follows.contains(u.id)));
	}

	/** A user in follow, fan, liker and search lists. */
	static JSONObject row(User u) {
		String p = "/user/" + u.id;
		return o("_id", u.id, "nick", u.nick, "portrait", u.portrait, "type", u.type, "user_no", u.userNo,
				"links", links("timeline", p + "/timeline", "user", p));
	}

	/** The owner of an item or comment: the avatar is image{src} here. */
	static JSONObject owner(User u) {
		String p = "/user/" + u.id;
		return o("_id", u.id, "nick", u.nick, "user_no", u.userNo, "type", u.type, "image", src(u.portrait),
				"links", links("timeline", p + "/timeline", "user", p));
	}

	/** Full item: the fields the app posted plus owner, store, circle, images, counters and links; an original's
	 * query names the photo for the viewer's save (what follows '?', less its last character). */
	static JSONObject item(Item it, User me) {
		JSONObject o = ApiServer.copy(it.data);
		for (String k : new String[] { "type", "description", "price", "sale_price", "member_price", "brand", "location" }) {
			put(o, k, o.opt(k) == null ? "" : o.opt(k));
		}
		User u = users.get(it.owner);
		JSONObject c = circleOf(it);
		String p = "/item/" + it.id;
		JSONArray links = links("self", p, "comment", p + "/comments", "favor", p + "/favor", "accuse", p + "/accuse", "edit", p);
		if (c != null) {
			links.put(link("circle_dynamic", "/circle/" + c.optString("_id") + "/dynamic"));
		}
		return put(o, "_id", it.id, "ins_time", it.time, "owner", owner(u), "links", links,
				"images", arr(it.images.stream().map(id -> o("_id", id, "thumbnail", img(id), "original", put(img(id), "src", imgUrl(id) + "?" + id + "/"))).collect(Collectors.toList())),
				"store", "B".equals(u.type) ? o("name", u.store.optString("name"), "mobile", u.store.optString("mobile"),
						"address", u.store.optString("address")) : JSONObject.NULL,
				"circle_name", c == null ? "" : c.optString("name"), "favors_num", it.favors.size(),
				"ext_info", o("comments_num", commentsOf(it).size(), "favors_num", it.favors.size(),
						"is_favored", me != null && it.favors.contains(me.id),
						"favor_users", arr(reversed(it.favors).stream().map(f -> users.get(f).nick).collect(Collectors.toList()))));
	}

	/** An item in a waterfall: the image with its size. */
	static JSONObject tile(Item it) {
		return o("_id", it.id, "type", it.data.optString("type"), "favors_num", it.favors.size(),
				"image", img(it.images.get(0)), "link", o("href", BASE + "/item/" + it.id));
	}

	/** An item in a grid (timeline, favors). */
	static JSONObject cell(Item it) {
		return o("_id", it.id, "ins_time", it.time, "image", src(imgUrl(it.images.get(0))), "link", o("href", BASE + "/item/" + it.id));
	}

	static List<Comment> commentsOf(Item it) {
		return reversed(comments.values()).stream().filter(c -> c.item.equals(it.id)).collect(Collectors.toList());
	}

	static JSONObject comment(Comment c) {
		Comment ref = c.ref == null ? null : comments.get(c.ref);
		return o("_id", c.id, "data", c.data, "ins_time", c.time, "owner", owner(users.get(c.owner)),
				"links", links("comment_reply", "/comment/" + c.id + "/reply"),
				"ref_data", ref == null ? null : ref.data, "ref_owner", ref == null ? null : owner(users.get(ref.owner)));
	}

	static JSONObject brief(JSONObject c, User me) {
		String id = c.optString("_id"), p = "/circle/" + id;
		return o("_id", id, "name", c.optString("name"), "brands", c.optString("brands"), "intro", c.optString("intro"),
				"activity_info", c.optString("activity_info"), "address", c.optString("address"), "image", src(tileUrl("circle" + id)),
				"following", me != null && me.circles.contains(id),
				"links", links("store_style", p + "/store_style", "follow", p + "/follow", "circle_dynamic", p + "/dynamic"));
	}

	/** A circle in the recommend and nearby lists: the portrait is {src} here. */
	static JSONObject recCircle(JSONObject c, User me) {
		String id = c.optString("_id"), p = "/circle/" + id;
		return o("_id", id, "name", c.optString("name"), "description", c.optString("intro"), "address", c.optString("address"),
				"type", "circle", "portrait", src(tileUrl("circle" + id)), "images", thumbs(inCircle(c), 4),
				"following", me != null && me.circles.contains(id), "links", links("follow", p + "/follow", "circle_dynamic", p + "/dynamic"));
	}

	static JSONObject recStore(User u, User me) {
		String p = "/user/" + u.id;
		return o("_id", u.id, "name", u.store.optString("name"), "description", u.intro, "address", u.store.optString("address"),
				"type", "store", "portrait", src(u.portrait), "images", thumbs(items(it -> it.owner.equals(u.id)), 4),
				"following", me != null && me.follows.contains(u.id), "links", links("follow", p + "/follow", "dynamic", p + "/dynamic"));
	}

	/** A store in the store-style list. */
	static JSONObject storeRow(User u) {
		return o("_id", u.id, "name", u.store.optString("name"), "intro", u.intro, "address", u.store.optString("address"),
				"background", src(u.background), "items", thumbs(items(it -> it.owner.equals(u.id)), 3),
				"link", o("href", BASE + "/user/" + u.id + "/dynamic"));
	}
}
