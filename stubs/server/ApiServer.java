/*
 * Stand-in for the app's backend web API: a small in-memory server on port 80 of the address the
 * app's host names resolve to, 127.0.0.1 by stubs/hosts (JDK
 * com.sun.net.httpserver + org.json). Data lives in memory, seeded from seed.json beside this file.
 * The app's host names reach it through the hosts file stubs/hosts (-Djdk.net.hosts.file).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {
	static final String BASE = "http://api.shop.example";
	private static HttpServer sServer;

	/** Starts the server once per JVM; a port already taken by a running instance counts as started. */
	public static synchronized void start() {
		if (sServer != null || System.getProperty("server.running") != null) {
			return;
		}
		try {
			Data.load(new JSONObject(new String(Files.readAllBytes(Paths.get(
					System.getProperty("server.seed", "stubs/server/seed.json"))), StandardCharsets.UTF_8)));
			HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName("api.shop-app.example"), 80), 0);
			s.createContext("/", ApiServer::serve);
			s.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "api-server");
				t.setDaemon(true);
				return t;
			}));
			// Started from a daemon thread, so the server's dispatcher thread is a daemon too and never holds the JVM open.
			Thread t = new Thread(s::start);
			t.setDaemon(true);
			t.start();
			t.join();
			sServer = s;
		} catch (BindException e) {
			System.out.println("api server: port 80 in use, using the server already running there");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		System.setProperty("server.running", "1");
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("api server on http://127.0.0.1:80");
		Thread.currentThread().join();
	}

	private static void serve(HttpExchange ex) throws IOException {
		Res res;
		try {
			Req r = new Req(ex);
			synchronized (Data.class) {
				res = Routes.route(r);
			}
		} catch (Exception e) {
			e.printStackTrace();
			res = Res.json(500, o("error", String.valueOf(e)));
		}
		ex.getResponseHeaders().set("Content-Type", res.type);
		ex.sendResponseHeaders(res.code, res.body.length == 0 ? -1 : res.body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(res.body);
		}
	}

	/** One request: method, path segments, query, JSON body (or multipart fields), files and the cookie user. */
	static class Req {
		final String method;
		final String[] seg;
		final Map<String, String> q = new LinkedHashMap<String, String>();
		final Map<String, byte[]> files = new HashMap<String, byte[]>();
		JSONObject in = new JSONObject();
		Data.User me;
		List<String> args;

		Req(HttpExchange ex) throws Exception {
			method = ex.getRequestMethod();
			URI u = ex.getRequestURI();
			seg = Arrays.stream(u.getPath().split("/")).filter(s -> !s.isEmpty()).toArray(String[]::new);
			if (u.getRawQuery() != null) {
				for (String kv : u.getRawQuery().split("&")) {
					int i = kv.indexOf('=');
					if (i > 0) {
						q.put(dec(kv.substring(0, i)), dec(kv.substring(i + 1)));
					}
				}
			}
			byte[] body = ex.getRequestBody().readAllBytes();
			String ct = ex.getRequestHeaders().getFirst("Content-Type");
			Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(ct == null ? "" : ct);
			if (ct != null && ct.startsWith("multipart/") && m.find()) {
				multipart(body, m.group(1));
			} else {
				// AQuery sends the JSON text as text/plain or form-urlencoded: parse it whatever the type says.
				String s = new String(body, StandardCharsets.UTF_8).trim();
				try {
					in = s.startsWith("{") ? new JSONObject(s) : in;
				} catch (JSONException e) {
				}
			}
			me = Data.session(ex.getRequestHeaders().get("Cookie"));
		}

		private void multipart(byte[] body, String boundary) {
			String s = "\r\n" + new String(body, StandardCharsets.ISO_8859_1);
			String d = "\r\n--" + boundary;
			for (int i = s.indexOf(d), next; i >= 0 && !s.startsWith("--", i + d.length()); i = next) {
				next = s.indexOf(d, i + d.length());
				if (next < 0) {
					break;
				}
				String part = s.substring(i + d.length() + 2, next);
				int h = part.indexOf("\r\n\r\n");
				Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(part);
				if (h < 0 || !name.find()) {
					continue;
				}
				byte[] data = part.substring(h + 4).getBytes(StandardCharsets.ISO_8859_1);
				if (part.substring(0, h).contains("filename=")) {
					files.put(name.group(1), data);
				} else {
					put(in, name.group(1), new String(data, StandardCharsets.UTF_8));
				}
			}
		}

		String arg(int i) {
			return args.get(i);
		}

		String str(String k) {
			Object v = in.opt(k);
			return v == null || v == JSONObject.NULL ? null : v.toString();
		}

		int page() {
			try {
				return Math.max(1, Integer.parseInt(q.getOrDefault("page", "1")));
			} catch (NumberFormatException e) {
				return 1;
			}
		}

		/** Same path with the query, page replaced by p. */
		String pageHref(int p) {
			StringBuilder b = new StringBuilder("/" + String.join("/", seg) + "?");
			for (Map.Entry<String, String> e : q.entrySet()) {
				if (!e.getKey().equals("page")) {
					b.append(enc(e.getKey())).append('=').append(enc(e.getValue())).append('&');
				}
			}
			return b.append("page=").append(p).toString();
		}
	}

	static class Res {
		final int code;
		final String type;
		final byte[] body;

		Res(int code, String type, byte[] body) {
			this.code = code;
			this.type = type;
			this.body = body;
		}

		static Res json(int code, Object o) {
			return new Res(code, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
		}

		static Res html(String s) {
			return new Res(200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
					+ "<meta name=\"viewport\" content=\"width=device-width\"></head><body>" + s + "</body></html>")
					.getBytes(StandardCharsets.UTF_8));
		}
	}

	static Res ok(Object o) {
		return Res.json(200, o);
	}

	static Res created(Object o) {
		return Res.json(201, o);
	}

	static Res err(int code) {
		return Res.json(code, o("error", code == 403 ? "forbidden" : code == 404 ? "not found" : "bad request"));
	}

	/** JSON object from key/value pairs; a null value leaves the key out. */
	static JSONObject o(Object... kv) {
		return put(new JSONObject(), kv);
	}

	static JSONObject put(JSONObject o, Object... kv) {
		try {
			for (int i = 0; i < kv.length; i += 2) {
				o.put((String) kv[i], kv[i + 1]);
			}
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		return o;
	}

	static JSONObject copy(JSONObject o) {
		try {
			return new JSONObject(o.toString());
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	static JSONArray arr(Iterable<?> values) {
		JSONArray a = new JSONArray();
		for (Object v : values) {
			a.put(v);
		}
		return a;
	}

	static JSONObject link(String rel, String path) {
		return o("rel", rel, "href", BASE + path);
	}

	/** links("rel", "/path", ...) as a [{rel, href}] array. */
	static JSONArray links(String... relPath) {
		JSONArray a = new JSONArray();
		for (int i = 0; i < relPath.length; i += 2) {
			a.put(link(relPath[i], relPath[i + 1]));
		}
		return a;
	}

	static JSONObject src(String url) {
		return o("src", url);
	}

	/** Puts page r.page() of rows (10 a page) under key in out, and a next link on a page with rows: the app ends paging on an empty page. */
	static JSONObject page(Req r, List<JSONObject> rows, String key, JSONObject out) {
		int p = r.page(), from = Math.min(rows.size(), (p - 1) * 10), to = Math.min(rows.size(), from + 10);
		JSONArray links = out.optJSONArray("links");
		put(out, key, arr(rows.subList(from, to)), "links", links = links == null ? new JSONArray() : links);
		if (to > from) {
			links.put(link("next", r.pageHref(p + 1)));
		}
		return out;
	}

	static List<JSONObject> list(JSONObject o, String key) {
		List<JSONObject> l = new ArrayList<JSONObject>();
		JSONArray a = o.optJSONArray(key);
		for (int i = 0; a != null && i < a.length(); i++) {
			l.add(a.optJSONObject(i));
		}
		return l;
	}

	static boolean blank(String s) {
		return s == null || s.trim().isEmpty();
	}

	static String dec(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	static String enc(String s) {
		return java.net.URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	/** Width and height from a PNG or JPEG header (600x600 when unknown). */
	static int[] size(byte[] b) {
		if (b.length > 24 && (b[0] & 0xff) == 0x89 && b[1] == 'P') {
			return new int[] { be(b, 16, 4), be(b, 20, 4) };
		}
		for (int i = 2; b.length > 3 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8 && i + 9 < b.length;) {
			int m = b[i + 1] & 0xff;
			if ((b[i] & 0xff) != 0xff || m == 0xff) {
				i++;
			} else if (m >= 0xc0 && m <= 0xcf && m != 0xc4 && m != 0xc8 && m != 0xcc) {
				return new int[] { be(b, i + 7, 2), be(b, i + 5, 2) };
			} else {
				i += 2 + (m == 0x01 || (m >= 0xd0 && m <= 0xd9) ? 0 : be(b, i + 2, 2));
			}
		}
		return new int[] { 600, 600 };
	}

	private static int be(byte[] b, int at, int n) {
		int v = 0;
		for (int i = 0; i < n; i++) {
			v = v << 8 | (b[at + i] & 0xff);
		}
		return v;
	}

	static String type(byte[] b) {
		return b.length > 1 && (b[0] & 0xff) == 0x89 ? "image/png" : b.length > 1 && (b[0] & 0xff) == 0xff ? "image/jpeg"
				: "application/octet-stream";
	}

	/** A 240x240 PNG gradient tile, its colour taken from key: the picture of seeded circles, adverts... */
	static byte[] tile(String key) throws IOException {
		int w = 240, c = key.hashCode(), r = 60 + (c & 0x7f), g = 60 + (c >> 8 & 0x7f), bl = 60 + (c >> 16 & 0x7f);
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < w; y++) {
			raw.write(0);
			for (int x = 0; x < w; x++) {
				int d = (x + y) / 8;
				raw.write(r + d);
				raw.write(g + d / 2);
				raw.write(bl + d / 3);
			}
		}
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		try (DeflaterOutputStream out = new DeflaterOutputStream(z)) {
			out.write(raw.toByteArray());
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(w).put((byte) 8).put((byte) 2).array());
		chunk(png, "IDAT", z.toByteArray());
		chunk(png, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		CRC32 crc = new CRC32();
		byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
		crc.update(t);
		crc.update(data);
		out.write(ByteBuffer.allocate(4).putInt(data.length).array());
		out.write(t);
		out.write(data);
		out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}
}
