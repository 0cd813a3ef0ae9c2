/*
 * Stand-in for the app's backend web API: the endpoints, a small router of "METHOD /path/*"
 * patterns over the in-memory Data.
 */
package server;

import static server.ApiServer.BASE;
import static server.ApiServer.arr;
import static server.ApiServer.blank;
import static server.ApiServer.created;
import static server.ApiServer.err;
import static server.ApiServer.link;
import static server.ApiServer.links;
import static server.ApiServer.list;
import static server.ApiServer.o;
import static server.ApiServer.ok;
import static server.ApiServer.page;
import static server.ApiServer.src;
import static server.Data.t;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import server.ApiServer.Req;
import server.ApiServer.Res;
import server.Data.Comment;
import server.Data.Item;
import server.Data.Msg;
import server.Data.User;

class Routes {
	interface H {
		Res run(Req r) throws Exception;
	}

	private static final List<Object[]> ROUTES = new ArrayList<Object[]>();
	private static final Map<String, byte[]> TILES = new HashMap<String, byte[]>();
	/** The update download: an empty zip archive, so the app's package check declines to install it. */
	private static final byte[] APK = { 'P', 'K', 5, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	private static void on(String method, String pattern, H h) {
		ROUTES.add(new Object[] { method, pattern.substring(1).split("/"), h });
	}

	static Res route(Req r) throws Exception {
		for (Object[] rt : ROUTES) {
			String[] p = (String[]) rt[1];
			List<String> args = new ArrayList<String>();
			boolean match = rt[0].equals(r.method) && p.length == r.seg.length;
			for (int i = 0; match && i < p.length; i++) {
				if (p[i].equals("*")) {
					args.add(r.seg[i]);
				} else {
					match = p[i].equals(r.seg[i]);
				}
			}
			if (match) {
				r.args = args;
				return ((H) rt[2]).run(r);
			}
		}
		return err(404);
	}

	private static User user(Req r) {
		return Data.users.get(r.arg(0));
	}

	/** The path's user when it is the cookie user, else null (403). */
	private static User mine(Req r) {
		User u = user(r);
		return u != null && u == r.me ? u : null;
	}

	private static Item item(Req r) {
		return Data.items.get(r.arg(0));
	}

	private static JSONObject circle(Req r) {
		return Data.circles.get(r.arg(0));
	}

	private static List<JSONObject> rows(Collection<Item> l, java.util.function.Function<Item, JSONObject> f) {
		List<JSONObject> a = new ArrayList<JSONObject>();
		for (Item it : l) {
			a.add(f.apply(it));
		}
		return a;
	}

	private static List<JSONObject> users(Collection<User> l) {
		List<JSONObject> a = new ArrayList<JSONObject>();
		for (User u : l) {
			a.add(Data.row(u));
		}
		return a;
	}

	/** Top categories as the waterfall's category popup. */
	private static JSONArray cats() {
		List<JSONObject> a = new ArrayList<JSONObject>();
		for (JSONObject c : list(Data.seed, "categories")) {
			a.add(o("title", c.optString("name"), "image", src(Data.tileUrl("cat" + c.optInt("_id"))),
					"link", o("href", BASE + "/category/" + c.optInt("_id"))));
		}
		return arr(a);
	}

	private static Res waterfall(Req r, List<Item> l, String storeStyle) throws Exception {
		return ok(page(r, rows(l, Data::tile), "items", o("cats", cats(), "links", links("store_style", storeStyle))));
	}

	private static JSONObject find(String key, String id) {
		for (JSONObject o : list(Data.seed, key)) {
			if (o.optString("_id").equals(id)) {
				return o;
			}
		}
		return null;
	}

	private static double distance(JSONObject c, double lat, double lon) {
		if (c == null) {
			return Double.MAX_VALUE;
		}
		double dy = (c.optDouble("lat") - lat) * 110540, dx = (c.optDouble("lon") - lon) * 111320 * Math.cos(Math.toRadians(lat));
		return Math.sqrt(dx * dx + dy * dy);
	}

	private static JSONObject event(String name, String desc, List<Item> l, int unread, String portrait, String rel, String href) {
		return o("name", name, "description", l.isEmpty() ? desc : l.get(0).data.optString("description"),
				"timestamp", l.isEmpty() ? Data.started : l.get(0).time, "unread", unread, "portrait", src(portrait),
				"images", Data.thumbs(l, 3), "link", o("rel", rel, "href", BASE + href));
	}

	private static int unread(User me, String key, List<Item> l) {
		int n = 0;
		for (Item it : l) {
			n += me != null && !it.owner.equals(me.id) && it.time > me.seen.getOrDefault(key, 0) ? 1 : 0;
		}
		return n;
	}

	private static JSONArray targets(User u, JSONArray wanted) {
		List<String> l = new ArrayList<String>();
		for (int i = 0; wanted != null && i < wanted.length(); i++) {
			if (u.shares.contains(wanted.optString(i))) {
				l.add(wanted.optString(i));
			}
		}
		return arr(l);
	}

	private static Res comment(Req r, Item it, Comment ref) throws Exception {
		String text = r.str("data");
		if (r.me == null) {
			return err(403);
		}
		if (it == null || blank(text)) {
			return err(it == null ? 404 : 400);
		}
		Comment c = new Comment();
		c.id = Data.id();
		c.item = it.id;
		c.owner = r.me.id;
		c.ref = ref == null ? null : ref.id;
		c.data = text;
		c.time = Data.now();
		Data.comments.put(c.id, c);
		User owner = Data.users.get(it.owner);
		if (ref != null) {
			Data.message(Data.users.get(ref.owner), r.me, "reply", it, text);
		}
		if (ref == null || !ref.owner.equals(owner.id)) {
			Data.message(owner, r.me, "comment", it, text);
		}
		return created(Data.comment(c));
	}

	private static Res favor(Req r, boolean add) throws Exception {
		Item it = item(r);
		if (r.me == null || it == null) {
			return err(r.me == null ? 403 : 404);
		}
		if (add && !"-".equals(r.str("data"))) {
			if (it.favors.add(r.me.id)) {
				r.me.favors.add(it.id);
				Data.message(Data.users.get(it.owner), r.me, "favor", it, null);
			}
		} else {
			it.favors.remove(r.me.id);
			r.me.favors.remove(it.id);
		}
		return ok(o("_id", it.id, "favors_num", it.favors.size(), "is_favored", it.favors.contains(r.me.id)));
	}

	private static String signIn(String title, String action) {
		return "<h3>" + title + "</h3><p>" + t("signin_hint") + "</p><form method=\"get\" action=\"" + action + "\">"
				+ "<input name=\"code\" value=\"guest\"> <button type=\"submit\">" + t("signin_ok") + "</button></form>";
	}

	private static Res location(Req r) throws Exception {
		for (Map.Entry<String, String> e : r.q.entrySet()) {
			if (!r.in.has(e.getKey())) {
				r.in.put(e.getKey(), e.getValue());
			}
		}
		for (String k : new String[] { "lat", "lon", "lite", "type", "store", "circle" }) {
			if (r.in.has(k)) {
				r.q.put(k, r.in.optString(k));
			}
		}
		double lat = r.in.optDouble("lat", 0), lon = r.in.optDouble("lon", 0);
		List<JSONObject> l = new ArrayList<JSONObject>();
		if (r.in.optBoolean("store")) {
			List<User> s = Data.stores();
			s.sort(Comparator.comparingDouble(u -> distance(Data.circles.get(u.store.optString("circle_id")), lat, lon)));
			for (User u : s) {
				l.add(Data.recStore(u, r.me));
			}
		} else {
			List<JSONObject> cs = new ArrayList<JSONObject>(Data.circles.values());
			cs.sort(Comparator.comparingDouble(c -> distance(c, lat, lon)));
			for (JSONObject c : cs) {
				l.add(r.in.optBoolean("circle") ? Data.recCircle(c, r.me) : r.in.optBoolean("lite")
						? o("_id", c.optString("_id"), "name", c.optString("name"))
						: o("_id", c.optString("_id"), "name", c.optString("name"), "distance", (int) distance(c, lat, lon),
								"links", links("circle_dynamic", "/circle/" + c.optString("_id") + "/dynamic")));
			}
		}
		return ok(page(r, l, r.in.optBoolean("store") || r.in.optBoolean("circle") ? "datas" : "circles", o()));
	}

	static {
		// ---- index, cities, location
		on("GET", "/index", r -> ok(o("links", links("user", "/user", "auth", "/auth", "register", "/register", "cities", "/cities",
				"location", "/location", "version", "/version", "notify", "/notify", "image", "/image", "dashboard", "/dashboard",
				"message", "/message", "auth-qq", "/auth/qq", "auth-sina", "/auth/sina"))));
		on("GET", "/cities", r -> {
			List<JSONObject> l = new ArrayList<JSONObject>();
			for (JSONObject c : list(Data.seed, "cities")) {
				String id = c.optString("_id");
				l.add(o("_id", id, "name", c.optString("name"), "default", c.optBoolean("default"),
						"links", links("home", "/dashboard?city=" + id, "publish", "/publish/" + id, "activity", "/activity/" + id,
								"advert", "/advert/" + id, "hot", "/hot/" + id, "categories", "/categories/" + id)));
			}
			return ok(o("cities", arr(l), "links", new JSONArray()));
		});
		on("POST", "/location", Routes::location);
		on("GET", "/location", Routes::location);

		// ---- sign-in
		on("POST", "/auth", r -> {
			String account = r.str("account"), token = r.str("token");
			User u = account == null ? null : Data.byAccount(account);
			if (u == null || u.key == null || token == null || !Data.tokenOk(u.key, token)) {
				return err(401);
			}
			return created(Data.login(u));
		});
		on("POST", "/register", r -> {
			String account = r.str("account"), passwd = r.str("passwd"), nick = r.str("nick");
			if (blank(account) || blank(passwd) || blank(nick)) {
				return err(400);
			}
			if (Data.byAccount(account) != null) {
				return ok(o("account", account, "msg", t("account_exists")));
			}
			User u = Data.newUser(account.trim(), nick);
			u.key = Data.sha1(u.account.toLowerCase() + passwd);
			return created(Data.login(u).put("passwd", passwd));
		});
		on("GET", "/auth/*", r -> {
			String provider = r.arg(0), code = r.q.get("code");
			if (!provider.equals("qq") && !provider.equals("sina")) {
				return err(404);
			}
			if (blank(code)) {
				return Res.html(signIn(t("signin_" + provider), "/auth/" + provider));
			}
			User u = Data.byAccount(provider + ":" + code);
			return ok(Data.login(u != null ? u : Data.newUser(provider + ":" + code, code)));
		});

		// ---- users
		on("GET", "/user/*", r -> user(r) == null ? err(404) : ok(Data.user(user(r), r.me)));
		on("PUT", "/user/*", r -> {
			User u = mine(r);
			if (u == null) {
				return err(403);
			}
			u.nick = blank(r.str("nick")) ? u.nick : r.str("nick");
			u.intro = r.in.has("intro") ? r.in.optString("intro") : u.intro;
			u.portrait = blank(r.str("portrait")) || r.str("portrait").equals("null") ? u.portrait : r.str("portrait");
			return Res.json(200, Data.user(u, u));
		});
		on("POST", "/user/*/portrait", r -> {
			User u = mine(r);
			if (u == null || !r.files.containsKey("image")) {
				return err(u == null ? 403 : 400);
			}
			u.portrait = Data.imgUrl(Data.saveImage(r.files.get("image")));
			return created(o("100x100", src(u.portrait), "src", u.portrait));
		});
		on("POST", "/user/*/background", r -> {
			User u = mine(r);
			if (u == null || !r.files.containsKey("background")) {
				return err(u == null ? 403 : 400);
			}
			u.background = Data.imgUrl(Data.saveImage(r.files.get("background")));
			return ok(Data.user(u, u));
		});
		on("POST", "/user/*/store", r -> {
			User u = mine(r);
			if (u == null) {
				return err(403);
			}
			JSONObject d = blank(r.str("data")) ? null : new JSONObject(r.str("data"));
			if (d == null || !r.files.containsKey("idcard_front") || !r.files.containsKey("idcard_back") || !r.files.containsKey("license")) {
				return err(400);
			}
			u.papers.clear();
			for (String k : new String[] { "idcard_front", "idcard_back", "license" }) {
				u.papers.add(Data.saveImage(r.files.get(k)));
			}
			u.type = "B";
			u.store = o("name", d.optString("name"), "address", d.optString("address"), "mobile", d.optString("mobile"),
					"circle_id", d.optString("circle_id"), "city_id", d.optString("city_id"));
			return created(Data.user(u, u));
		});
		on("PUT", "/user/*/store", r -> {
			User u = mine(r);
			if (u == null || u.store == null) {
				return err(403);
			}
			for (String k : new String[] { "name", "address", "mobile" }) {
				if (r.in.has(k)) {
					u.store.put(k, r.in.optString(k));
				}
			}
			u.nick = blank(r.str("nick")) ? u.nick : r.str("nick");
			u.intro = r.in.has("intro") ? r.in.optString("intro") : u.intro;
			return ok(Data.user(u, u));
		});
		H timeline = r -> {
			User u = user(r);
			return u == null ? err(404) : ok(page(r, rows(Data.items(it -> it.owner.equals(u.id)), Data::cell), "items",
					o("type", u.type, "user_no", u.userNo, "nick", u.nick, "links", links("user", "/user/" + u.id))));
		};
		on("GET", "/user/*/timeline", timeline);
		on("GET", "/timeline/*", timeline);
		on("GET", "/user/*/dynamic", r -> {
			User u = user(r);
			if (u == null) {
				return err(404);
			}
			if (r.me != null && r.page() == 1) {
				r.me.seen.put("user" + u.id, Data.now());
			}
			return ok(page(r, rows(Data.items(it -> it.owner.equals(u.id)), it -> item(it, r.me)), "items", o()));
		});
		on("GET", "/user/*/follows", r -> {
			User u = user(r);
			List<User> l = new ArrayList<User>();
			for (String id : u == null ? new ArrayList<String>() : u.follows) {
				l.add(0, Data.users.get(id));
			}
			return u == null ? err(404) : ok(page(r, users(l), "users", o()));
		});
		on("GET", "/user/*/followers", r -> user(r) == null ? err(404) : ok(page(r, users(Data.followers(user(r))), "users", o())));
		on("PUT", "/user/*/follow", r -> {
			User u = user(r);
			if (r.me == null || u == null || u == r.me) {
				return err(r.me == null ? 403 : u == null ? 404 : 400);
			}
			if ("-".equals(r.str("data"))) {
				r.me.follows.remove(u.id);
			} else if (r.me.follows.add(u.id)) {
				Data.message(u, r.me, "follow", null, null);
			}
			return ok(o("following", r.me.follows.contains(u.id), "followers", Data.followers(u).size()));
		});
		on("GET", "/user/*/favors", r -> {
			User u = user(r);
			List<Item> l = new ArrayList<Item>();
			for (String id : u == null ? new ArrayList<String>() : u.favors) {
				l.add(0, Data.items.get(id));
			}
			return u == null ? err(404) : ok(page(r, rows(l, Data::cell), "items", o()));
		});
		on("GET", "/user/*/comments", r -> {
			User u = user(r);
			if (u == null) {
				return err(404);
			}
			List<JSONObject> l = new ArrayList<JSONObject>();
			for (Comment c : Data.comments.values()) {
				Item it = Data.items.get(c.item);
				if (c.owner.equals(u.id)) {
					l.add(0, o("_id", c.id, "ins_time", c.time, "data", c.data, "owner", Data.owner(u),
							"item", o("_id", it.id, "image", src(Data.imgUrl(it.images.get(0))), "link", o("href", BASE + "/item/" + it.id))));
				}
			}
			return ok(page(r, l, "comments", o()));
		});
		on("GET", "/user/*/search", r -> {
			String q = r.q.getOrDefault("q", "").trim().toLowerCase();
			List<User> l = new ArrayList<User>();
			for (User u : Data.users.values()) {
				if (!q.isEmpty() && (u.userNo.equals(q) || u.nick.toLowerCase().contains(q))) {
					l.add(u);
				}
			}
			return ok(page(r, users(l), "users", o()));
		});

		// ---- Weibo / QQ share bindings
		on("GET", "/user/*/shares", r -> {
			User u = mine(r);
			if (u == null) {
				return err(403);
			}
			List<JSONObject> l = new ArrayList<JSONObject>();
			for (String s : new String[] { "qq", "sina" }) {
				String p = "/user/" + u.id + "/shares/" + s;
				l.add(o("_id", s, "status", u.shares.contains(s), "links", links("bind", p + "/bind", "edit", p)));
			}
			return ok(o("targets", arr(l), "links", new JSONArray()));
		});
		on("GET", "/user/*/shares/*/bind", r -> {
			String s = r.arg(1);
			if (!s.equals("qq") && !s.equals("sina") || user(r) == null) {
				return err(404);
			}
			if (blank(r.q.get("code"))) {
				return Res.html(signIn(t("bind_" + s), "/user/" + r.arg(0) + "/shares/" + s + "/bind"));
			}
			User u = mine(r);
			if (u == null) {
				return err(403);
			}
			u.shares.add(s);
			return ok(o("_id", s, "status", true));
		});
		on("DELETE", "/user/*/shares/*", r -> {
			User u = mine(r);
			if (u == null) {
				return err(403);
			}
			u.shares.remove(r.arg(1));
			return ok(o("_id", r.arg(1), "status", false));
		});
		on("POST", "/user/*/shares", r -> {
			User u = mine(r);
			if (u == null) {
				return err(403);
			}
			JSONObject s = o("_id", Data.id(), "user", u.id, "txt", r.str("txt"), "img_url", r.str("img_url"),
					"targets", targets(u, r.in.optJSONArray("targets")), "ins_time", Data.now());
			Data.shares.add(s);
			return created(s);
		});

		// ---- home dashboard, hot, activities, adverts, categories, recommendations
		on("GET", "/dashboard", r -> {
			User me = r.me;
			String city = r.q.getOrDefault("city", Data.defaultCity());
			List<JSONObject> ev = new ArrayList<JSONObject>(), feeds = new ArrayList<JSONObject>();
			if (me != null) {
				List<Msg> msgs = Data.messagesOf(me);
				int unread = 0;
				for (Msg m : msgs) {
					unread += m.read ? 0 : 1;
				}
				ev.add(o("name", t("message"), "description", msgs.isEmpty() ? t("message_desc") : Data.title(msgs.get(0)),
						"timestamp", msgs.isEmpty() ? Data.started : msgs.get(0).time, "unread", unread,
						"portrait", src(Data.tileUrl("message")), "images", new JSONArray(), "link", o("rel", "message", "href", BASE + "/message")));
			}
			for (JSONObject c : Data.circles.values()) {
				String id = c.optString("_id");
				if (me != null && !me.circles.isEmpty() ? me.circles.contains(id) : c.optString("city").equals(city)) {
					List<Item> l = Data.inCircle(c);
					feeds.add(event(c.optString("name"), c.optString("intro"), l, unread(me, id, l), Data.tileUrl("circle" + id),
							"circle_dynamic", "/circle/" + id + "/dynamic"));
				}
			}
			for (String id : me == null ? new ArrayList<String>() : me.follows) {
				User u = Data.users.get(id);
				if ("B".equals(u.type)) {
					List<Item> l = Data.items(it -> it.owner.equals(id));
					feeds.add(event(u.store.optString("name"), u.intro, l, unread(me, "user" + id, l), u.portrait, "dynamic", "/user/" + id + "/dynamic"));
				}
			}
			feeds.sort(Comparator.comparingInt(e -> -e.optInt("timestamp")));
			ev.addAll(feeds);
			ev.add(o("name", t("recommended"), "description", t("recommended_desc"), "timestamp", Data.started, "unread", 0,
					"portrait", src(Data.tileUrl("recommended")), "images", new JSONArray(),
					"link", o("rel", "recommended", "href", BASE + "/recommended/" + city + "/")));
			return ok(page(r, ev, "events", o()));
		});
		on("GET", "/hot/*", r -> ok(o("links", links("popular", "/hot/" + r.arg(0) + "/popular", "latest", "/hot/" + r.arg(0) + "/latest",
				"store_style", "/hot/" + r.arg(0) + "/store_style"))));
		on("GET", "/hot/*/popular", r -> {
			List<Item> l = Data.items(it -> true);
			l.sort(Comparator.comparingInt(it -> -it.favors.size()));
			return waterfall(r, l, "/hot/" + r.arg(0) + "/store_style");
		});
		on("GET", "/hot/*/latest", r -> waterfall(r, Data.items(it -> true), "/hot/" + r.arg(0) + "/store_style"));
		on("GET", "/hot/*/store_style", r -> {
			List<JSONObject> l = new ArrayList<JSONObject>();
			for (User u : Data.stores()) {
				l.add(Data.storeRow(u));
			}
			return ok(page(r, l, "stores", o()));
		});
		on("GET", "/activity/*", r -> {
			List<JSONObject> l = new ArrayList<JSONObject>();
			for (JSONObject a : list(Data.seed, "activities")) {
				l.add(o("_id", a.optString("_id"), "name", a.optString("name"), "image", src(Data.tileUrl("act" + a.optString("_id"))),
						"link", o("href", BASE + "/activity/" + r.arg(0) + "/" + a.optString("_id"))));
			}
			return ok(o("activities", arr(l), "links", new JSONArray()));
		});
		on("GET", "/activity/*/*", r -> {
			JSONObject a = find("activities", r.arg(1));
			return a == null ? err(404) : waterfall(r, Data.items(it -> Data.matches(a.optJSONObject("filter"), it)),
					"/hot/" + r.arg(0) + "/store_style");
		});
		on("GET", "/advert/*", r -> {
			List<JSONObject> l = new ArrayList<JSONObject>();
			for (JSONObject a : list(Data.seed, "adverts")) {
				l.add(o("_id", a.optString("_id"), "title", a.optString("title"), "viewtype", a.optString("viewtype"),
						"image", src(Data.tileUrl("ad" + a.optString("_id"))), "link", o("href", BASE + "/advert/" + r.arg(0) + "/" + a.optString("_id"))));
			}
			return ok(o("ads", arr(l), "links", new JSONArray()));
		});
		on("GET", "/advert/*/*", r -> {
			JSONObject a = find("adverts", r.arg(1));
			if (a == null) {
				return err(404);
			}
			return a.optString("viewtype").equals("WEBVIEW") ? Res.html("<h3>" + a.optString("title") + "</h3><p>" + a.optString("text") + "</p>")
					: waterfall(r, Data.items(it -> Data.matches(a.optJSONObject("filter"), it)), "/hot/" + r.arg(0) + "/store_style");
		});
		on("GET", "/categories/*", r -> {
			List<JSONObject> l = new ArrayList<JSONObject>();
			for (JSONObject c : list(Data.seed, "categories")) {
				List<JSONObject> childs = new ArrayList<JSONObject>();
				for (JSONObject s : list(c, "childs")) {
					int id = s.optInt("_id");
					childs.add(o("_id", id, "name", s.optString("name"), "marked", Data.items(it -> it.data.optInt("category") == id).size(),
							"link", o("href", BASE + "/category/" + id)));
				}
				l.add(o("_id", c.optInt("_id"), "name", c.optString("name"), "icon", Data.tileUrl("cat" + c.optInt("_id")),
						"image", src(Data.tileUrl("cat" + c.optInt("_id"))), "childs", arr(childs), "link", o("href", BASE + "/category/" + c.optInt("_id"))));
			}
			return ok(o("categories", arr(l), "links", new JSONArray()));
		});
		on("GET", "/category/*", r -> {
			List<Integer> ids = new ArrayList<Integer>();
			ids.add(Integer.parseInt(r.arg(0)));
			for (JSONObject c : list(Data.seed, "categories")) {
				for (JSONObject s : c.optInt("_id") == ids.get(0) ? list(c, "childs") : new ArrayList<JSONObject>()) {
					ids.add(s.optInt("_id"));
				}
			}
			return waterfall(r, Data.items(it -> it.data.has("category") && ids.contains(it.data.optInt("category"))),
					"/hot/" + Data.defaultCity() + "/store_style");
		});
		on("GET", "/recommended/*", r -> {
			List<JSONObject> l = new ArrayList<JSONObject>();
			for (JSONObject c : Data.circles.values()) {
				if (c.optString("city").equals(r.arg(0))) {
					l.add(Data.recCircle(c, r.me));
				}
			}
			for (User u : Data.stores()) {
				l.add(Data.recStore(u, r.me));
			}
			return ok(page(r, l, "datas", o()));
		});

		// ---- publish, images
		on("GET", "/publish/*", r -> {
			if (r.me == null) {
				return err(403);
			}
			List<JSONObject> l = new ArrayList<JSONObject>();
			for (String id : r.me.circles) {
				l.add(o("_id", id, "name", Data.circles.get(id).optString("name")));
			}
			return ok(o("circle_follows", arr(l), "links", new JSONArray()));
		});
		on("POST", "/publish/*", r -> {
			JSONArray imgs = r.in.optJSONArray("images");
			if (r.me == null) {
				return err(403);
			}
			if (imgs == null || imgs.length() == 0) {
				return err(400);
			}
			Item it = new Item();
			it.images = new ArrayList<String>();
			for (int i = 0; i < imgs.length(); i++) {
				if (!Data.images.containsKey(imgs.optString(i))) {
					return err(400);
				}
				it.images.add(imgs.optString(i));
			}
			it.id = Data.id();
			it.owner = r.me.id;
			it.time = Data.now();
			it.data = new JSONObject(r.in.toString());
			it.data.remove("images");
			it.data.remove("targets");
			Data.items.put(it.id, it);
			JSONArray sent = targets(r.me, r.in.optJSONArray("targets"));
			if (sent.length() > 0) {
				Data.shares.add(o("_id", Data.id(), "user", r.me.id, "txt", it.data.optString("description"),
						"img_url", Data.imgUrl(it.images.get(0)), "targets", sent, "item", it.id, "ins_time", it.time));
			}
			return created(Data.item(it, r.me));
		});
		on("POST", "/image", r -> {
			if (r.me == null || !r.files.containsKey("image")) {
				return err(r.me == null ? 403 : 400);
			}
			String id = Data.saveImage(r.files.get("image"));
			return created(o("_id", id, "refer_type", r.str("refer_type"), "src", Data.imgUrl(id)));
		});
		on("GET", "/img/*", r -> {
			byte[] b = Data.images.get(r.arg(0));
			return b == null ? err(404) : new Res(200, ApiServer.type(b), b);
		});
		on("GET", "/tile/*", r -> {
			byte[] b = TILES.get(r.arg(0));
			if (b == null) {
				TILES.put(r.arg(0), b = ApiServer.tile(r.arg(0)));
			}
			return new Res(200, "image/png", b);
		});

		// ---- items: detail, edit, delete, favor, report, comments
		on("GET", "/item/*", r -> item(r) == null ? err(404) : ok(Data.item(item(r), r.me)));
		on("PUT", "/item/*", r -> {
			Item it = item(r);
			if (it == null || r.me == null || !it.owner.equals(r.me.id)) {
				return err(it == null ? 404 : 403);
			}
			for (JSONArray n = r.in.names(); n != null && n.length() > 0; n = null) {
				for (int i = 0; i < n.length(); i++) {
					if (!n.optString(i).equals("images") && !n.optString(i).equals("_id")) {
						it.data.put(n.optString(i), r.in.get(n.optString(i)));
					}
				}
			}
			return ok(Data.item(it, r.me));
		});
		on("DELETE", "/item/*", r -> {
			Item it = item(r);
			if (it == null || r.me == null || !it.owner.equals(r.me.id)) {
				return err(it == null ? 404 : 403);
			}
			Data.items.remove(it.id);
			Data.comments.values().removeIf(c -> c.item.equals(it.id));
			for (User u : Data.users.values()) {
				u.favors.remove(it.id);
			}
			return ok(o("_id", it.id));
		});
		on("PUT", "/item/*/favor", r -> favor(r, true));
		on("DELETE", "/item/*/favor", r -> favor(r, false));
		on("GET", "/item/*/favor", r -> {
			Item it = item(r);
			List<User> l = new ArrayList<User>();
			for (String id : it == null ? new ArrayList<String>() : it.favors) {
				l.add(0, Data.users.get(id));
			}
			return it == null ? err(404) : ok(page(r, users(l), "favor_users", o()));
		});
		on("POST", "/item/*/accuse", r -> {
			if (r.me == null || item(r) == null) {
				return err(r.me == null ? 403 : 404);
			}
			JSONObject a = o("_id", Data.id(), "item", r.arg(0), "user", r.me.id, "reason", r.str("reason"), "ins_time", Data.now());
			Data.reports.add(a);
			return created(a);
		});
		on("GET", "/item/*/comments", r -> {
			Item it = item(r);
			List<JSONObject> l = new ArrayList<JSONObject>();
			for (Comment c : it == null ? new ArrayList<Comment>() : Data.commentsOf(it)) {
				l.add(Data.comment(c));
			}
			return it == null ? err(404) : ok(page(r, l, "comments", o()));
		});
		on("POST", "/item/*/comments", r -> comment(r, item(r), null));
		on("POST", "/comment/*/reply", r -> {
			Comment ref = Data.comments.get(r.arg(0));
			return ref == null ? err(404) : comment(r, Data.items.get(ref.item), ref);
		});

		// ---- circles
		on("GET", "/circle/*/dynamic", r -> {
			JSONObject c = circle(r);
			if (c == null) {
				return err(404);
			}
			if (r.me != null && r.page() == 1) {
				r.me.seen.put(r.arg(0), Data.now());
			}
			return ok(page(r, rows(Data.inCircle(c), it -> item(it, r.me)), "items", o("brief_circle", Data.brief(c, r.me))));
		});
		on("GET", "/circle/*/store_style", r -> {
			List<JSONObject> l = new ArrayList<JSONObject>();
			for (User u : Data.stores()) {
				if (u.store.optString("circle_id").equals(r.arg(0))) {
					l.add(Data.storeRow(u));
				}
			}
			return circle(r) == null ? err(404) : ok(page(r, l, "stores", o()));
		});
		on("PUT", "/circle/*/follow", r -> {
			if (r.me == null || circle(r) == null) {
				return err(r.me == null ? 403 : 404);
			}
			if ("-".equals(r.str("data"))) {
				r.me.circles.remove(r.arg(0));
			} else {
				r.me.circles.add(r.arg(0));
			}
			return ok(o("following", r.me.circles.contains(r.arg(0))));
		});

		// ---- messages and push polling
		on("GET", "/message", r -> {
			if (r.me == null) {
				return err(403);
			}
			List<JSONObject> l = new ArrayList<JSONObject>();
			for (Msg m : Data.messagesOf(r.me)) {
				l.add(o("_id", m.id, "timestamp", m.time, "link", o("href", BASE + "/message"), "body", m.body.toString()));
				m.read = true;
			}
			return ok(page(r, l, "messages", o()));
		});
		on("POST", "/notify", r -> r.me == null ? err(403) : ok(o("links", links("polling", "/polling"))));
		on("GET", "/polling", r -> {
			if (r.me == null) {
				return err(403);
			}
			List<JSONObject> l = new ArrayList<JSONObject>();
			for (Msg m : Data.messages.subList(Math.min(r.me.polled, Data.messages.size()), Data.messages.size())) {
				if (m.to.equals(r.me.id)) {
					l.add(0, o("title", Data.title(m), "timestamp", m.time));
				}
			}
			r.me.polled = Data.messages.size();
			return ok(o("count", l.size(), "link", o("href", BASE + "/message"), "items", arr(l.subList(0, Math.min(3, l.size())))));
		});

		// ---- version, download, feedback
		on("GET", "/version", r -> {
			JSONObject v = new JSONObject(Data.seed.getJSONObject("version").toString());
			return ok(v.put("uri", BASE + v.optString("uri")));
		});
		on("GET", "/download/*", r -> new Res(200, "application/vnd.android.package-archive", APK));
		on("POST", "/feedback", r -> {
			if (blank(r.str("content"))) {
				return err(400);
			}
			Data.feedback.add(o("id", Data.feedback.size() + 1, "client", r.str("client"), "content", r.str("content"),
					"user", r.me == null ? null : r.me.id, "ins_time", Data.now()));
			return created(o("id", Data.feedback.size(), "msg", t("feedback_thanks")));
		});
	}

	private static JSONObject item(Item it, User me) {
		try {
			return Data.item(it, me);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
