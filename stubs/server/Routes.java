/*
 * Stand-in for the app's backend web API: the endpoints, as a small router of "METHOD /path/*"
 * patterns over the in-memory Data.
 */
package server;

import static server.ApiServer.BASE;
import static server.ApiServer.arr;
import static server.ApiServer.blank;
import static server.ApiServer.created;
import static server.ApiServer.err;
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
import java.util.function.Function;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

import server.ApiServer.Req;
import server.ApiServer.Res;
import server.Data.Comment;
import server.Data.Item;
import server.Data.Msg;
import server.Data.User;

/**
 * Serves the web API by matching each request against handlers registered in the static block,
 * each stored as its method, its path split into segments after dropping the leading slash, and
 * the handler. route tries them in registration order and runs the first whose method and segment
 * count match, where "*" segments are collected in order into r.args and literal segments must be
 * equal. A Fail thrown inside a handler becomes an error response with its code, a JSONException
 * becomes 400, and no match at all gives 404. The need and check helpers raise these failures: 403
 * when there is no cookie user or the user is not the owner, 404 for an unknown user, item or
 * circle id, and 400 for missing input. Handlers read and change the shared static collections in
 * Data, such as users, items, comments and messages, and build their JSON replies through the
 * ApiServer helpers.
 */
class Routes {
	interface H {
		Res run(Req r) throws Exception;
	}

	/** Ends a request with an error status. */
	static class Fail extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int code;

		Fail(int code) {
			super(null, null, false, false);
			this.code = code;
		}
	}

	private static final List<Object[]> ROUTES = new ArrayList<Object[]>();
	private static final Map<String, byte[]> TILES = new HashMap<String, byte[]>();
	/** The update download: an empty zip archive, which the app's package check declines to install. */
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
				try {
					return ((H) rt[2]).run(r);
				} catch (Fail f) {
					return err(f.code);
				} catch (org.json.JSONException e) {
					return err(400);
				}
			}
		}
		return err(404);
	}

	private static <T> T need(T v, int code) {
		check(v != null, code);
		return v;
	}

	private static void check(boolean ok, int code) {
		if (!ok) {
			throw new Fail(code);
		}
	}

	private static User me(Req r) {
		return need(r.me, 403);
	}

	private static User user(Req r) {
		return need(Data.users.get(r.arg(0)), 404);
	}

	/** The path's user, who must be the cookie user. */
	private static User mine(Req r) {
		User u = user(r);
		check(u == r.me, 403);
		return u;
	}

	private static Item item(Req r) {
		return need(Data.items.get(r.arg(0)), 404);
	}

	/** The path's item, which must be the cookie user's. */
	private static Item myItem(Req r) {
		Item it = item(r);
		check(it.owner.equals(me(r).id), 403);
		return it;
	}

	private static JSONObject circle(Req r) {
		return need(Data.circles.get(r.arg(0)), 404);
	}

	private static String file(Req r, String name) {
		return Data.saveImage(need(r.files.get(name), 400));
	}

	private static <T> List<JSONObject> map(Collection<T> l, Function<T, JSONObject> f) {
		return l.stream().map(f).collect(Collectors.toList());
	}

	private static List<User> usersOf(Collection<String> ids) {
		return Data.reversed(ids).stream().map(Data.users::get).collect(Collectors.toList());
	}

	private static Res waterfall(Req r, List<Item> l) {
		return waterfall(r, l, "");
	}

	/** A waterfall page; in a circle (in = "/circle/<id>") its categories and store list are the circle's, else the city's. */
	private static Res waterfall(Req r, List<Item> l, String in) {
		JSONArray cats = arr(map(list(Data.seed, "categories"), c -> o("title", c.optString("name"),
				"image", src(Data.tileUrl("cat" + c.optInt("_id"))), "link", o("href", BASE + in + "/category/" + c.optInt("_id")))));
		return ok(page(r, map(l, Data::tile), "items", o("cats", cats, "links", links("store_style",
				(in.isEmpty() ? "/hot/" + Data.defaultCity() : in) + "/store_style"))));
	}

	/** Items of the category or of one of its children. */
	private static List<Item> inCategory(List<Item> l, String id) {
		List<Integer> ids = new ArrayList<Integer>(List.of(Integer.parseInt(id)));
		for (JSONObject c : list(Data.seed, "categories")) {
			for (JSONObject s : c.optInt("_id") == ids.get(0) ? list(c, "childs") : new ArrayList<JSONObject>()) {
				ids.add(s.optInt("_id"));
			}
		}
		return l.stream().filter(it -> it.data.has("category") && ids.contains(it.data.optInt("category"))).collect(Collectors.toList());
	}

	private static JSONObject find(String key, String id) {
		return need(list(Data.seed, key).stream().filter(o -> o.optString("_id").equals(id)).findFirst().orElse(null), 404);
	}

	private static double distance(JSONObject c, double lat, double lon) {
		if (c == null) {
			return Double.MAX_VALUE;
		}
		double dy = (c.optDouble("lat") - lat) * 110540, dx = (c.optDouble("lon") - lon) * 111320 * Math.cos(Math.toRadians(lat));
		return Math.sqrt(dx * dx + dy * dy);
	}

	/** A dashboard entry for a circle or store stream; unread counts others' items since me last opened it. */
	private static JSONObject event(User me, String name, String desc, String seenKey, List<Item> l, String portrait, String rel, String href) {
		long unread = me == null ? 0 : l.stream().filter(it -> !it.owner.equals(me.id) && it.time > me.seen.getOrDefault(seenKey, 0)).count();
		return o("name", name, "description", l.isEmpty() ? desc : l.get(0).data.optString("description"),
				"timestamp", l.isEmpty() ? Data.started : l.get(0).time, "unread", unread, "portrait", src(portrait),
				"images", Data.thumbs(l, 3), "link", o("rel", rel, "href", BASE + href));
	}

	/** The wanted share targets that u has bound. */
	private static JSONArray targets(User u, JSONArray wanted) {
		List<String> l = new ArrayList<String>();
		for (int i = 0; wanted != null && i < wanted.length(); i++) {
			if (u.shares.contains(wanted.optString(i))) {
				l.add(wanted.optString(i));
			}
		}
		return arr(l);
	}

	private static Res comment(Req r, Item it, Comment ref) {
		Comment c = new Comment();
		c.owner = me(r).id;
		c.data = need(blank(r.str("data")) ? null : r.str("data"), 400);
		c.id = Data.id();
		c.item = it.id;
		c.ref = ref == null ? null : ref.id;
		c.time = Data.now();
		Data.comments.put(c.id, c);
		if (ref != null) {
			Data.message(Data.users.get(ref.owner), r.me, "reply", it, c.data);
		}
		if (ref == null || !ref.owner.equals(it.owner)) {
			Data.message(Data.users.get(it.owner), r.me, "comment", it, c.data);
		}
		return created(Data.comment(c));
	}

	/** PUT favors (a {"data":"-"} body unfavors, as when the favor link serves as a follow link), DELETE unfavors. */
	private static Res favor(Req r, boolean add) {
		Item it = item(r);
		User me = me(r);
		if (add && !"-".equals(r.str("data"))) {
			if (it.favors.add(me.id)) {
				me.favors.add(it.id);
				Data.message(Data.users.get(it.owner), me, "favor", it, null);
			}
		} else {
			it.favors.remove(me.id);
			me.favors.remove(it.id);
		}
		return ok(o("_id", it.id, "favors_num", it.favors.size(), "is_favored", it.favors.contains(me.id)));
	}

	/** The stand-in sign-in page: its form leads back to action?code=<name>. */
	private static Res signIn(String title, String action) {
		return Res.html("<h3>" + title + "</h3><p>" + t("signin_hint") + "</p><form method=\"get\" action=\"" + action + "\">"
				+ "<input name=\"code\" value=\"guest\"> <button type=\"submit\">" + t("signin_ok") + "</button></form>");
	}

	/** Circles by distance; with "store":true or "circle":true the nearby stores or circles as "datas". */
	private static Res location(Req r) {
		r.q.forEach((k, v) -> ApiServer.put(r.in, k, r.in.has(k) ? r.in.opt(k) : v));
		for (String k : new String[] { "lat", "lon", "lite", "type", "store", "circle" }) {
			if (r.in.has(k)) {
				r.q.put(k, r.in.optString(k));
			}
		}
		double lat = r.in.optDouble("lat", 0), lon = r.in.optDouble("lon", 0);
		boolean stores = r.in.optBoolean("store"), datas = stores || r.in.optBoolean("circle");
		List<User> s = Data.stores();
		s.sort(Comparator.comparingDouble(u -> distance(Data.circles.get(u.store.optString("circle_id")), lat, lon)));
		List<JSONObject> cs = new ArrayList<JSONObject>(Data.circles.values());
		cs.sort(Comparator.comparingDouble(c -> distance(c, lat, lon)));
		return ok(page(r, stores ? map(s, u -> Data.recStore(u, r.me)) : map(cs, c -> datas ? Data.recCircle(c, r.me)
				: r.in.optBoolean("lite") ? o("_id", c.optString("_id"), "name", c.optString("name"))
				: o("_id", c.optString("_id"), "name", c.optString("name"), "distance", (int) distance(c, lat, lon),
						"links", links("circle_dynamic", "/circle/" + c.optString("_id") + "/dynamic", "all", "/circle/" + c.optString("_id") + "/all"))),
				datas ? "datas" : "circles", o()));
	}

	static {
		// ---- index, cities, location
		on("GET", "/index", r -> ok(o("links", links("user", "/user", "auth", "/auth", "register", "/register", "cities", "/cities",
				"location", "/location", "version", "/version", "notify", "/notify", "image", "/image", "dashboard", "/dashboard",
				"message", "/message", "auth-qq", "/auth/qq", "auth-sina", "/auth/sina"))));
		on("GET", "/cities", r -> ok(o("links", new JSONArray(), "cities", arr(map(list(Data.seed, "cities"), c -> {
			String id = c.optString("_id");
			return o("_id", id, "name", c.optString("name"), "default", c.optBoolean("default"),
					"links", links("home", "/dashboard?city=" + id, "publish", "/publish/" + id, "activity", "/activity/" + id,
							"advert", "/advert/" + id, "hot", "/hot/" + id, "categories", "/categories/" + id));
		})))));
		on("POST", "/location", Routes::location);
		on("GET", "/location", Routes::location);

		// ---- sign-in: login 201, register 201 (200 = the account exists), QQ / Sina stand-in pages
		on("POST", "/auth", r -> {
			String account = r.str("account"), token = r.str("token");
			User u = account == null ? null : Data.byAccount(account.trim());
			check(u != null && u.key != null && token != null && Data.tokenOk(u.key, token), 401);
			return created(Data.login(u));
		});
		on("POST", "/register", r -> {
			String account = r.str("account"), passwd = r.str("passwd"), nick = r.str("nick");
			check(!blank(account) && !blank(passwd) && !blank(nick), 400);
			if (Data.byAccount(account.trim()) != null) {
				return ok(o("account", account, "msg", t("account_exists")));
			}
			User u = Data.newUser(account.trim(), nick);
			u.key = Data.sha1(u.account.toLowerCase() + passwd);
			return created(ApiServer.put(Data.login(u), "passwd", passwd));
		});
		on("GET", "/auth/*", r -> {
			String provider = r.arg(0), code = r.q.get("code");
			check(provider.equals("qq") || provider.equals("sina"), 404);
			if (blank(code)) {
				return signIn(t("signin_" + provider), "/auth/" + provider);
			}
			User u = Data.byAccount(provider + ":" + code);
			return ok(Data.login(u != null ? u : Data.newUser(provider + ":" + code, code)));
		});

		// ---- users
		on("GET", "/user/*", r -> ok(Data.user(user(r), r.me)));
		on("PUT", "/user/*", r -> {
			User u = mine(r);
			u.nick = blank(r.str("nick")) ? u.nick : r.str("nick");
			u.intro = r.in.has("intro") ? r.in.optString("intro") : u.intro;
			u.portrait = blank(r.str("portrait")) || r.str("portrait").equals("null") ? u.portrait : r.str("portrait");
			return Res.json(200, Data.user(u, u));
		});
		on("POST", "/user/*/portrait", r -> {
			User u = mine(r);
			u.portrait = Data.imgUrl(file(r, "image"));
			return created(o("100x100", src(u.portrait), "src", u.portrait));
		});
		on("POST", "/user/*/background", r -> {
			User u = mine(r);
			u.background = Data.imgUrl(file(r, "background"));
			return ok(Data.user(u, u));
		});
		on("POST", "/user/*/store", r -> {
			User u = mine(r);
			JSONObject d = new JSONObject(need(r.str("data"), 400));
			u.papers.clear();
			for (String k : new String[] { "idcard_front", "idcard_back", "license" }) {
				u.papers.add(file(r, k));
			}
			u.type = "B";
			u.store = o("name", d.optString("name"), "address", d.optString("address"), "mobile", d.optString("mobile"),
					"circle_id", d.optString("circle_id"), "city_id", d.optString("city_id"));
			return created(Data.user(u, u));
		});
		on("PUT", "/user/*/store", r -> {
			User u = mine(r);
			for (String k : new String[] { "name", "address", "mobile", "sale" }) {
				ApiServer.put(need(u.store, 403), k, r.in.has(k) ? r.in.optString(k) : u.store.optString(k));
			}
			u.nick = blank(r.str("nick")) ? u.nick : r.str("nick");
			u.intro = r.in.has("intro") ? r.in.optString("intro") : u.intro;
			return ok(Data.user(u, u));
		});
		H timeline = r -> {
			User u = user(r);
			return ok(page(r, map(Data.items(it -> it.owner.equals(u.id)), Data::cell), "items",
					o("type", u.type, "user_no", u.userNo, "nick", u.nick, "links", links("user", "/user/" + u.id))));
		};
		on("GET", "/user/*/timeline", timeline);
		on("GET", "/timeline/*", timeline);
		on("GET", "/user/*/dynamic", r -> {
			User u = user(r);
			if (r.me != null && r.page() == 1) {
				r.me.seen.put("user" + u.id, Data.now());
			}
			return ok(page(r, map(Data.items(it -> it.owner.equals(u.id)), it -> Data.item(it, r.me)), "items", o()));
		});
		on("GET", "/user/*/follows", r -> ok(page(r, map(usersOf(user(r).follows), Data::row), "users", o())));
		on("GET", "/user/*/followers", r -> ok(page(r, map(Data.reversed(Data.followers(user(r))), Data::row), "users", o())));
		on("PUT", "/user/*/follow", r -> {
			User u = user(r), me = me(r);
			check(u != me, 400);
			if ("-".equals(r.str("data"))) {
				me.follows.remove(u.id);
			} else if (me.follows.add(u.id)) {
				Data.message(u, me, "follow", null, null);
			}
			return ok(o("following", me.follows.contains(u.id), "followers", Data.followers(u).size()));
		});
		on("GET", "/user/*/favors", r -> ok(page(r, map(Data.reversed(user(r).favors), id -> Data.cell(Data.items.get(id))), "items", o())));
		on("GET", "/user/*/comments", r -> {
			User u = user(r);
			return ok(page(r, map(Data.reversed(Data.comments.values()).stream().filter(c -> c.owner.equals(u.id)).collect(Collectors.toList()), c -> {
				Item it = Data.items.get(c.item);
				return o("_id", c.id, "ins_time", c.time, "data", c.data, "owner", Data.owner(u),
						"item", o("_id", it.id, "image", src(Data.imgUrl(it.images.get(0))), "link", o("href", BASE + "/item/" + it.id)));
			}), "comments", o()));
		});
		on("GET", "/user/*/search", r -> {
			String q = r.q.getOrDefault("q", "").trim().toLowerCase();
			return ok(page(r, map(Data.users.values().stream().filter(u -> !q.isEmpty()
					&& (u.userNo.equals(q) || u.nick.toLowerCase().contains(q))).collect(Collectors.toList()), Data::row), "users", o()));
		});

		// ---- Weibo / QQ share bindings (bind pages are stand-ins), shares sent
		on("GET", "/user/*/shares", r -> {
			User u = mine(r);
			return ok(o("links", new JSONArray(), "targets", arr(map(List.of("qq", "sina"), s -> o("_id", s, "status", u.shares.contains(s),
					"links", links("bind", "/user/" + u.id + "/shares/" + s + "/bind", "edit", "/user/" + u.id + "/shares/" + s))))));
		});
		on("GET", "/user/*/shares/*/bind", r -> {
			String s = r.arg(1);
			check(user(r) != null && (s.equals("qq") || s.equals("sina")), 404);
			if (blank(r.q.get("code"))) {
				return signIn(t("bind_" + s), "/user/" + r.arg(0) + "/shares/" + s + "/bind");
			}
			mine(r).shares.add(s);
			return ok(o("_id", s, "status", true));
		});
		on("DELETE", "/user/*/shares/*", r -> {
			mine(r).shares.remove(r.arg(1));
			return ok(o("_id", r.arg(1), "status", false));
		});
		on("POST", "/user/*/shares", r -> {
			User u = mine(r);
			JSONObject s = o("_id", Data.id(), "user", u.id, "txt", r.str("txt"), "img_url", r.str("img_url"),
					"targets", targets(u, r.in.optJSONArray("targets")), "ins_time", Data.now());
			Data.shares.add(s);
			return created(s);
		});

		// ---- home dashboard: messages, followed circles and stores (with no user, the city's circles), recommendations
		on("GET", "/dashboard", r -> {
			User me = r.me;
			String city = r.q.getOrDefault("city", Data.defaultCity());
			List<JSONObject> ev = new ArrayList<JSONObject>(), feeds = new ArrayList<JSONObject>();
			if (me != null) {
				List<Msg> msgs = Data.messagesOf(me);
				ev.add(o("name", t("message"), "description", msgs.isEmpty() ? t("message_desc") : Data.title(msgs.get(0)),
						"timestamp", msgs.isEmpty() ? Data.started : msgs.get(0).time, "unread", msgs.stream().filter(m -> !m.read).count(),
						"portrait", src(Data.tileUrl("message")), "images", new JSONArray(), "link", o("rel", "message", "href", BASE + "/message")));
			}
			for (JSONObject c : Data.circles.values()) {
				String id = c.optString("_id");
				if (me != null ? me.circles.contains(id) : c.optString("city").equals(city)) {
					feeds.add(event(me, c.optString("name"), c.optString("intro"), id, Data.inCircle(c), Data.tileUrl("circle" + id),
							"circle_dynamic", "/circle/" + id + "/dynamic"));
				}
			}
			for (User u : me == null ? new ArrayList<User>() : usersOf(me.follows)) {
				if ("B".equals(u.type)) {
					feeds.add(event(me, u.store.optString("name"), u.intro, "user" + u.id, Data.items(it -> it.owner.equals(u.id)), u.portrait,
							"dynamic", "/user/" + u.id + "/dynamic"));
				}
			}
			feeds.sort(Comparator.comparingInt(e -> -e.optInt("timestamp")));
			ev.addAll(feeds);
			ev.add(o("name", t("recommended"), "description", t("recommended_desc"), "timestamp", Data.started, "unread", 0,
					"portrait", src(Data.tileUrl("recommended")), "images", new JSONArray(),
					"link", o("rel", "recommended", "href", BASE + "/recommended/" + city + "/")));
			return ok(page(r, ev, "events", o()));
		});

		// ---- hot, activities, adverts, categories, store lists, recommendations
		on("GET", "/hot/*", r -> ok(o("links", links("popular", "/hot/" + r.arg(0) + "/popular", "latest", "/hot/" + r.arg(0) + "/latest",
				"store_style", "/hot/" + r.arg(0) + "/store_style"))));
		on("GET", "/hot/*/popular", r -> {
			List<Item> l = Data.items(it -> true);
			l.sort(Comparator.comparingInt(it -> -it.favors.size()));
			return waterfall(r, l);
		});
		on("GET", "/hot/*/latest", r -> waterfall(r, Data.items(it -> true)));
		on("GET", "/hot/*/store_style", r -> ok(page(r, map(Data.stores(), Data::storeRow), "stores", o())));
		on("GET", "/activity/*", r -> ok(o("links", new JSONArray(), "activities", arr(map(list(Data.seed, "activities"), a -> o("_id",
				a.optString("_id"), "name", a.optString("name"), "image", src(Data.tileUrl("act" + a.optString("_id"))),
				"link", o("href", BASE + "/activity/" + r.arg(0) + "/" + a.optString("_id"))))))));
		on("GET", "/activity/*/*", r -> {
			JSONObject a = find("activities", r.arg(1));
			return waterfall(r, Data.items(it -> Data.matches(a.optJSONObject("filter"), it)));
		});
		on("GET", "/advert/*", r -> ok(o("links", new JSONArray(), "ads", arr(map(list(Data.seed, "adverts"), a -> o("_id", a.optString("_id"),
				"title", a.optString("title"), "viewtype", a.optString("viewtype"), "image", src(Data.tileUrl("ad" + a.optString("_id"))),
				"link", o("href", BASE + "/advert/" + r.arg(0) + "/" + a.optString("_id"))))))));
		on("GET", "/advert/*/*", r -> {
			JSONObject a = find("adverts", r.arg(1));
			return a.optString("viewtype").equals("WEBVIEW") ? Res.html("<h3>" + a.optString("title") + "</h3><p>" + a.optString("text") + "</p>")
					: waterfall(r, Data.items(it -> Data.matches(a.optJSONObject("filter"), it)));
		});
		on("GET", "/categories/*", r -> ok(o("links", new JSONArray(), "categories", arr(map(list(Data.seed, "categories"), c -> o("_id",
				c.optInt("_id"), "name", c.optString("name"), "icon", Data.tileUrl("cat" + c.optInt("_id")),
				"image", src(Data.tileUrl("cat" + c.optInt("_id"))), "link", o("href", BASE + "/category/" + c.optInt("_id")),
				"childs", arr(map(list(c, "childs"), s -> o("_id", s.optInt("_id"), "name", s.optString("name"),
						"marked", Data.items(it -> it.data.optInt("category") == s.optInt("_id")).size(),
						"link", o("href", BASE + "/category/" + s.optInt("_id")))))))))));
		on("GET", "/category/*", r -> waterfall(r, inCategory(Data.items(it -> true), r.arg(0))));
		on("GET", "/recommended/*", r -> {
			List<JSONObject> l = map(Data.circles.values().stream().filter(c -> c.optString("city").equals(r.arg(0))).collect(Collectors.toList()),
					c -> Data.recCircle(c, r.me));
			l.addAll(map(Data.stores(), u -> Data.recStore(u, r.me)));
			return ok(page(r, l, "datas", o()));
		});

		// ---- publish (images first, then the item), images served back
		on("GET", "/publish/*", r -> ok(o("links", new JSONArray(), "circle_follows",
				arr(map(me(r).circles, id -> o("_id", id, "name", Data.circles.get(id).optString("name")))))));
		on("POST", "/publish/*", r -> {
			Item it = new Item();
			it.owner = me(r).id;
			JSONArray imgs = need(r.in.optJSONArray("images"), 400);
			it.images = new ArrayList<String>();
			for (int i = 0; i < imgs.length(); i++) {
				it.images.add(need(Data.images.containsKey(imgs.optString(i)) ? imgs.optString(i) : null, 400));
			}
			check(!it.images.isEmpty(), 400);
			it.id = Data.id();
			it.time = Data.now();
			it.data = ApiServer.copy(r.in);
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
			me(r);
			String id = file(r, "image");
			return created(o("_id", id, "refer_type", r.str("refer_type"), "src", Data.imgUrl(id)));
		});
		on("GET", "/img/*", r -> {
			byte[] b = need(Data.images.get(r.arg(0)), 404);
			return new Res(200, ApiServer.type(b), b);
		});
		on("GET", "/tile/*", r -> new Res(200, "image/png", TILES.computeIfAbsent(r.arg(0), k -> {
			try {
				return ApiServer.tile(k);
			} catch (java.io.IOException e) {
				throw new RuntimeException(e);
			}
		})));

		// ---- items: detail, edit, delete, favor (exactly 200), likers, report, comments
		on("GET", "/item/*", r -> ok(Data.item(item(r), r.me)));
		on("PUT", "/item/*", r -> {
			Item it = myItem(r);
			JSONArray n = r.in.names();
			for (int i = 0; n != null && i < n.length(); i++) {
				if (!n.optString(i).equals("images") && !n.optString(i).equals("_id")) {
					it.data.put(n.optString(i), r.in.get(n.optString(i)));
				}
			}
			return ok(Data.item(it, r.me));
		});
		on("DELETE", "/item/*", r -> {
			Item it = myItem(r);
			Data.items.remove(it.id);
			Data.comments.values().removeIf(c -> c.item.equals(it.id));
			Data.users.values().forEach(u -> u.favors.remove(it.id));
			return ok(o("_id", it.id));
		});
		on("PUT", "/item/*/favor", r -> favor(r, true));
		on("DELETE", "/item/*/favor", r -> favor(r, false));
		on("GET", "/item/*/favor", r -> ok(page(r, map(usersOf(item(r).favors), Data::row), "favor_users", o())));
		on("POST", "/item/*/accuse", r -> {
			JSONObject a = o("_id", Data.id(), "item", item(r).id, "user", me(r).id, "reason", r.str("reason"), "ins_time", Data.now());
			Data.reports.add(a);
			return created(a);
		});
		on("GET", "/item/*/comments", r -> ok(page(r, map(Data.commentsOf(item(r)), Data::comment), "comments", o())));
		on("POST", "/item/*/comments", r -> comment(r, item(r), null));
		on("POST", "/comment/*/reply", r -> {
			Comment ref = need(Data.comments.get(r.arg(0)), 404);
			return comment(r, Data.items.get(ref.item), ref);
		});

		// ---- circles
		on("GET", "/circle/*/dynamic", r -> {
			JSONObject c = circle(r);
			if (r.me != null && r.page() == 1) {
				r.me.seen.put(r.arg(0), Data.now());
			}
			return ok(page(r, map(Data.inCircle(c), it -> Data.item(it, r.me)), "items", o("brief_circle", Data.brief(c, r.me))));
		});
		on("GET", "/circle/*/all", r -> waterfall(r, Data.inCircle(circle(r)), "/circle/" + r.arg(0)));
		on("GET", "/circle/*/category/*", r -> waterfall(r, inCategory(Data.inCircle(circle(r)), r.arg(1)), "/circle/" + r.arg(0)));
		on("GET", "/circle/*/store_style", r -> {
			circle(r);
			return ok(page(r, map(Data.stores().stream().filter(u -> u.store.optString("circle_id").equals(r.arg(0)))
					.collect(Collectors.toList()), Data::storeRow), "stores", o()));
		});
		on("PUT", "/circle/*/follow", r -> {
			circle(r);
			if ("-".equals(r.str("data"))) {
				me(r).circles.remove(r.arg(0));
			} else {
				me(r).circles.add(r.arg(0));
			}
			return ok(o("following", r.me.circles.contains(r.arg(0))));
		});

		// ---- messages (body is JSON text) and push polling (new since the last poll)
		on("GET", "/message", r -> ok(page(r, map(Data.messagesOf(me(r)), m -> {
			m.read = true;
			return o("_id", m.id, "timestamp", m.time, "link", o("href", BASE + "/message"), "body", m.body.toString());
		}), "messages", o())));
		on("POST", "/notify", r -> {
			me(r);
			return ok(o("links", links("polling", "/polling")));
		});
		on("GET", "/polling", r -> {
			User me = me(r);
			List<Msg> fresh = Data.reversed(Data.messages.subList(Math.min(me.polled, Data.messages.size()), Data.messages.size()));
			List<JSONObject> l = map(fresh.stream().filter(m -> m.to.equals(me.id)).collect(Collectors.toList()),
					m -> o("title", Data.title(m), "timestamp", m.time));
			me.polled = Data.messages.size();
			return ok(o("count", l.size(), "link", o("href", BASE + "/message"), "items", arr(l.subList(0, Math.min(3, l.size())))));
		});

		// ---- version, download, feedback
		on("GET", "/version", r -> {
			JSONObject v = ApiServer.copy(Data.seed.getJSONObject("version"));
			return ok(v.put("uri", BASE + v.optString("uri")));
		});
		on("GET", "/download/*", r -> new Res(200, "application/vnd.android.package-archive", APK));
		on("POST", "/feedback", r -> {
			check(!blank(r.str("content")), 400);
			Data.feedback.add(o("id", Data.feedback.size() + 1, "client", r.str("client"), "content", r.str("content"),
					"user", r.me == null ? null : r.me.id, "ins_time", Data.now()));
			return created(o("id", Data.feedback.size(), "msg", t("feedback_thanks")));
		});
	}
}
