// Stand-in for the photo service's API server, for runs and tests: answers the app's calls from data.json.
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * A small HTTP server on 127.0.0.1 with the data of /apiserver/data.json: users, photos, comments,
 * friendships and favourites. It answers /v1 (photos, users, OAuth 1.0a sign-in), /img (PNGs drawn
 * from a photo's or user's data) and, reached as an HTTP proxy, http://seeds.example/seeds.txt.
 * Votes, favourites, comments and tokens live in memory. Photo ages in the data are days before
 * the server's start, so the fresh features always have photos.
 */
public class ApiServer implements HttpHandler {

	private static final long DAY = 86400000L;
	/** Image widths for image_size 1 to 4. */
	private static final int[] WIDTHS = { 0, 70, 140, 280, 900 };
	/** Photos rated this or more are popular, the others upcoming. */
	private static final double POPULAR = 80;
	private static final String CALLBACK = "callback://login.example";

	private final HttpServer server;
	private final ExecutorService executor = Executors.newFixedThreadPool(4);
	private final ObjectMapper mapper = new ObjectMapper();
	private final long started = System.currentTimeMillis();

	private String consumerKey;
	private String consumerSecret;
	private Map<String, String> categories;
	private final Map<Integer, Map<String, Object>> users = new LinkedHashMap<Integer, Map<String, Object>>();
	private final Map<Integer, Map<String, Object>> photos = new LinkedHashMap<Integer, Map<String, Object>>();
	private final List<Map<String, Object>> comments = new ArrayList<Map<String, Object>>();
	/** "follower:followed" user id pairs. */
	private final Set<String> follows = new HashSet<String>();
	/** "user:photo" id pairs, in the order they were made. */
	private final Set<String> favorites = new LinkedHashSet<String>();
	private final Set<String> votes = new HashSet<String>();
	private final Map<String, Token> tokens = new HashMap<String, Token>();

	/** An issued OAuth token; userId stays 0 until a request token is authorized. */
	private static class Token {
		String secret = UUID.randomUUID().toString().replace("-", "");
		String callback;
		String verifier;
		int userId;
		boolean access;
	}

	/** An answer other than 200, sent as JSON {"error", "status"}. */
	private static class Fail extends RuntimeException {
		final int status;

		Fail(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	/** One request with its decoded parameters: query and form body, and the OAuth header. */
	private static class Req {
		String method;
		String path;
		String host;
		String url;
		List<String[]> pairs = new ArrayList<String[]>();
		Map<String, String> oauth = new TreeMap<String, String>();

		String get(String name) {
			for (String[] kv : pairs) {
				if (kv[0].equals(name)) {
					return kv[1];
				}
			}
			return oauth.get(name);
		}

		int getInt(String name, int otherwise) {
			String v = get(name);
			try {
				return v == null || v.isEmpty() ? otherwise : Integer.parseInt(v);
			} catch (NumberFormatException e) {
				throw new Fail(400, "bad " + name);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private ApiServer(int port) throws IOException {
		InputStream in = ApiServer.class.getResourceAsStream("/apiserver/data.json");
		Map<String, Object> data = mapper.readValue(in, Map.class);
		in.close();
		consumerKey = (String) data.get("consumer_key");
		consumerSecret = (String) data.get("consumer_secret");
		categories = (Map<String, String>) data.get("categories");
		for (Map<String, Object> u : (List<Map<String, Object>>) data.get("users")) {
			users.put(id(u), u);
		}
		for (Map<String, Object> p : (List<Map<String, Object>>) data.get("photos")) {
			p.put("time", started - (long) (num(p, "days_ago") * DAY));
			photos.put(id(p), p);
		}
		for (Map<String, Object> c : (List<Map<String, Object>>) data.get("comments")) {
			c.put("time", started - (long) (num(c, "days_ago") * DAY));
			comments.add(c);
		}
		for (List<Integer> f : (List<List<Integer>>) data.get("friendships")) {
			follows.add(f.get(0) + ":" + f.get(1));
		}
		for (List<Integer> f : (List<List<Integer>>) data.get("favorites")) {
			favorites.add(f.get(0) + ":" + f.get(1));
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.setExecutor(executor);
	}

	/** Starts a server on the port, or on a free one when port is 0. */
	public static ApiServer start(int port) throws IOException {
		ApiServer s = new ApiServer(port);
		s.server.start();
		return s;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The API root for the system property brilliance.api. */
	public String getBaseUrl() {
		return "http://127.0.0.1:" + getPort() + "/v1";
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/** Starts a server on the port given (or a free one) and prints its API root. */
	public static void main(String[] args) throws IOException {
		ApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println(s.getBaseUrl());
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			Req r = read(ex);
			if (r.host.startsWith("seeds.example")) {
				if (!r.path.equals("/seeds.txt")) {
					throw new Fail(404, "no such file");
				}
				send(ex, 200, "text/plain; charset=utf-8", seeds());
			} else if (r.path.startsWith("/img/")) {
				send(ex, 200, "image/png", image(r.path.split("/")));
			} else if (r.path.startsWith("/v1/oauth/")) {
				synchronized (this) {
					oauth(ex, r);
				}
			} else if (r.path.startsWith("/v1/")) {
				Object answer;
				synchronized (this) {
					answer = api(r);
				}
				send(ex, 200, "application/json", mapper.writeValueAsBytes(answer));
			} else {
				throw new Fail(404, "not found");
			}
		} catch (Fail f) {
			Map<String, Object> error = new LinkedHashMap<String, Object>();
			error.put("error", f.getMessage());
			error.put("status", f.status);
			send(ex, f.status, "application/json", mapper.writeValueAsBytes(error));
		} catch (Exception e) {
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * Reads the parameters. A request to the server as a proxy carries an absolute URI; otherwise
	 * the Host header names the server.
	 */
	private Req read(HttpExchange ex) throws IOException {
		Req r = new Req();
		URI uri = ex.getRequestURI();
		r.method = ex.getRequestMethod();
		r.path = uri.getPath();
		r.host = (uri.getHost() != null ? uri.getRawAuthority()
				: String.valueOf(ex.getRequestHeaders().getFirst("Host"))).toLowerCase();
		String authority = r.host.endsWith(":80") ? r.host.substring(0, r.host.length() - 3) : r.host;
		r.url = "http://" + authority + uri.getRawPath();
		decodeForm(uri.getRawQuery(), r.pairs);
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		byte[] body = ex.getRequestBody().readAllBytes();
		if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
			decodeForm(new String(body, StandardCharsets.UTF_8), r.pairs);
		}
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth != null && auth.startsWith("OAuth ")) {
			for (String part : auth.substring(6).split(",")) {
				int eq = part.indexOf('=');
				if (eq > 0) {
					String value = part.substring(eq + 1).trim().replace("\"", "");
					r.oauth.put(part.substring(0, eq).trim(), URLDecoder.decode(value, "UTF-8"));
				}
			}
			r.oauth.remove("realm");
		}
		return r;
	}

	private static void decodeForm(String form, List<String[]> into) throws IOException {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String part : form.split("&")) {
			int eq = part.indexOf('=');
			String name = eq < 0 ? part : part.substring(0, eq);
			String value = eq < 0 ? "" : part.substring(eq + 1);
			into.add(new String[] { URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8") });
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	/** The seed users' names, one a line, after a comment line. */
	private byte[] seeds() {
		StringBuilder sb = new StringBuilder("# seed users\n");
		for (Map<String, Object> u : users.values()) {
			if (Boolean.TRUE.equals(u.get("seed"))) {
				sb.append(u.get("username")).append('\n');
			}
		}
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}

	// ---- OAuth

	/** Percent-encoding of OAuth 1.0a. */
	private static String enc(String s) throws IOException {
		return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}

	/**
	 * Checks the request's HMAC-SHA1 signature and returns the token it was signed with, or null
	 * when the consumer alone signed it. Unsigned, unknown or badly signed requests fail with 401.
	 */
	private Token verify(Req r) throws Exception {
		String signature = r.oauth.get("oauth_signature");
		// Only the consumer key and the signature are checked here. OAuth 1.0a also asks a server
		// to reject a reused nonce and timestamp, and this stub never reads oauth_nonce or
		// oauth_timestamp.
		if (signature == null || !consumerKey.equals(r.oauth.get("oauth_consumer_key"))) {
			throw new Fail(401, "not signed");
		}
		String tokenName = r.oauth.get("oauth_token");
		Token token = tokenName == null ? null : tokens.get(tokenName);
		if (tokenName != null && token == null) {
			throw new Fail(401, "unknown token");
		}
		List<String[]> params = new ArrayList<String[]>();
		for (String[] kv : r.pairs) {
			params.add(new String[] { enc(kv[0]), enc(kv[1]) });
		}
		for (Map.Entry<String, String> e : r.oauth.entrySet()) {
			if (!e.getKey().equals("oauth_signature")) {
				params.add(new String[] { enc(e.getKey()), enc(e.getValue()) });
			}
		}
		Collections.sort(params, new Comparator<String[]>() {
			public int compare(String[] a, String[] b) {
				int c = a[0].compareTo(b[0]);
				return c != 0 ? c : a[1].compareTo(b[1]);
			}
		});
		StringBuilder normal = new StringBuilder();
		for (String[] kv : params) {
			normal.append(normal.length() == 0 ? "" : "&").append(kv[0]).append('=').append(kv[1]);
		}
		String base = r.method.toUpperCase() + "&" + enc(r.url) + "&" + enc(normal.toString());
		String key = enc(consumerSecret) + "&" + (token == null ? "" : enc(token.secret));
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
		String expected = Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
		if (!expected.equals(signature)) {
			throw new Fail(401, "bad signature");
		}
		return token;
	}

	/** The signed-in user of a request signed with an access token; 401 otherwise. */
	private int signedIn(Req r) throws Exception {
		Token t = verify(r);
		if (t == null || !t.access) {
			throw new Fail(401, "no access token");
		}
		return t.userId;
	}

	private String issue(Token t) {
		String name = UUID.randomUUID().toString().replace("-", "");
		tokens.put(name, t);
		return "oauth_token=" + name + "&oauth_token_secret=" + t.secret;
	}

	private void oauth(HttpExchange ex, Req r) throws Exception {
		String step = r.path.substring("/v1/oauth/".length());
		if (step.equals("request_token")) {
			if (verify(r) != null) {
				throw new Fail(401, "signed with a token");
			}
			Token t = new Token();
			// A request token asked for without oauth_callback gets the fixed CALLBACK in this
			// stub. OAuth 1.0a makes that parameter required, with "oob" when the client takes no
			// callback.
			t.callback = r.get("oauth_callback") == null ? CALLBACK : r.get("oauth_callback");
			send(ex, 200, "text/plain", (issue(t) + "&oauth_callback_confirmed=true").getBytes(StandardCharsets.UTF_8));
		} else if (step.equals("authorize")) {
			String name = r.get("oauth_token");
			Token t = name == null ? null : tokens.get(name);
			if (t == null || t.access) {
				throw new Fail(404, "unknown request token");
			}
			if (r.method.equals("GET")) {
				send(ex, 200, "text/html; charset=utf-8", page("Sign in to allow the app", name));
				return;
			}
			int userId = userByPassword(r.get("username"), r.get("password"));
			if (userId == 0) {
				send(ex, 401, "text/html; charset=utf-8", page("Wrong username or password", name));
				return;
			}
			t.userId = userId;
			t.verifier = UUID.randomUUID().toString().replace("-", "");
			ex.getResponseHeaders().set("Location", t.callback + (t.callback.contains("?") ? "&" : "?")
					+ "oauth_token=" + name + "&oauth_verifier=" + t.verifier);
			ex.sendResponseHeaders(302, -1);
			ex.close();
		} else if (step.equals("access_token")) {
			Token t = verify(r);
			String mode = r.get("x_auth_mode");
			int userId = 0;
			if (t == null && "client_auth".equals(mode)) {
				userId = userByPassword(r.get("x_auth_username"), r.get("x_auth_password"));
			} else if (t == null && "facebook_auth".equals(mode)) {
				for (Map<String, Object> u : users.values()) {
					if (u.get("facebook_token") != null && u.get("facebook_token").equals(r.get("x_auth_facebook_token"))) {
						userId = id(u);
					}
				}
			} else if (t != null && !t.access && t.verifier != null && t.verifier.equals(r.get("oauth_verifier"))) {
				tokens.values().remove(t);
				userId = t.userId;
			}
			if (userId == 0) {
				throw new Fail(401, "not authorized");
			}
			Token access = new Token();
			access.access = true;
			access.userId = userId;
			send(ex, 200, "text/plain", issue(access).getBytes(StandardCharsets.UTF_8));
		} else {
			throw new Fail(404, "not found");
		}
	}

	private int userByPassword(String username, String password) {
		for (Map<String, Object> u : users.values()) {
			if (u.get("username").equals(username) && u.get("password").equals(password)) {
				return id(u);
			}
		}
		return 0;
	}

	/** The authorize page: a form that posts the token, username and password back. */
	private static byte[] page(String title, String token) {
		return ("<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>"
				+ "<form method=\"post\" action=\"/v1/oauth/authorize\">"
				+ "<input type=\"hidden\" name=\"oauth_token\" value=\"" + token + "\">"
				+ "<input type=\"text\" name=\"username\"><input type=\"password\" name=\"password\">"
				+ "<input type=\"submit\" value=\"Allow\"></form></body></html>").getBytes(StandardCharsets.UTF_8);
	}

	// ---- API

	private Object api(Req r) throws Exception {
		String[] seg = r.path.substring(3).split("/");
		String method = r.method;
		if (seg.length == 2 && seg[1].equals("photos") && method.equals("GET")) {
			return photoList(r, r.get("feature"));
		}
		if (seg.length == 3 && seg[1].equals("photos") && seg[2].equals("search") && method.equals("GET")) {
			return photoList(r, null);
		}
		if (seg.length >= 3 && seg[1].equals("photos") && seg[2].matches("\\d+")) {
			Map<String, Object> p = photos.get(Integer.valueOf(seg[2]));
			if (seg.length == 3 && method.equals("GET")) {
				return details(r, p);
			}
			if (seg.length == 4) {
				return action(r, seg[3], p);
			}
		}
		if (seg.length == 2 && seg[1].equals("users") && method.equals("GET")) {
			return one("user", user(r, users.get(signedIn(r))));
		}
		if (seg.length == 3 && seg[1].equals("users") && seg[2].equals("show") && method.equals("GET")) {
			Map<String, Object> u = r.get("id") != null ? users.get(r.getInt("id", 0)) : byName(r.get("username"));
			if (u == null) {
				throw new Fail(404, "no such user");
			}
			return one("user", user(r, u));
		}
		if (seg.length == 3 && seg[1].equals("users") && seg[2].equals("search") && method.equals("GET")) {
			return userSearch(r);
		}
		if (seg.length == 4 && seg[1].equals("users") && seg[3].equals("friends") && method.equals("GET")) {
			return friends(r, Integer.parseInt(seg[2]));
		}
		throw new Fail(404, "not found");
	}

	private static Map<String, Object> one(String name, Object value) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put(name, value);
		return m;
	}

	private Map<String, Object> byName(String username) {
		for (Map<String, Object> u : users.values()) {
			if (u.get("username").equals(username)) {
				return u;
			}
		}
		return null;
	}

	/** The user a signed request stands for, 0 for an unsigned one. */
	private int viewer(Req r) throws Exception {
		if (r.oauth.get("oauth_signature") == null) {
			return 0;
		}
		Token t = verify(r);
		return t != null && t.access ? t.userId : 0;
	}

	/** True when the photo belongs to the feature; the user features are about userId. */
	private boolean inFeature(String feature, Map<String, Object> p, int userId) {
		double age = (System.currentTimeMillis() - (Long) p.get("time")) / (double) DAY;
		int owner = ((Number) p.get("user_id")).intValue();
		if (feature.equals("popular")) {
			return num(p, "rating") >= POPULAR;
		} else if (feature.equals("upcoming")) {
			return num(p, "rating") < POPULAR;
		} else if (feature.equals("editors")) {
			return Boolean.TRUE.equals(p.get("editors"));
		} else if (feature.equals("fresh_today")) {
			return age < 1;
		} else if (feature.equals("fresh_yesterday")) {
			return age >= 1 && age < 2;
		} else if (feature.equals("fresh_week")) {
			return age < 7;
		} else if (feature.equals("user")) {
			return owner == userId;
		} else if (feature.equals("user_friends")) {
			return follows.contains(userId + ":" + owner);
		} else if (feature.equals("user_favorites")) {
			return favorites.contains(userId + ":" + id(p));
		}
		throw new Fail(400, "unknown feature " + feature);
	}

	/** Category ids of the comma separated category names. */
	private Set<Integer> categoryIds(String names) {
		Set<Integer> ids = new HashSet<Integer>();
		for (String name : names.split(",")) {
			for (Map.Entry<String, String> e : categories.entrySet()) {
				if (e.getValue().equalsIgnoreCase(name.trim())) {
					ids.add(Integer.valueOf(e.getKey()));
				}
			}
		}
		return ids;
	}

	/**
	 * A page of a feature's photos, or of the search's when feature is null: filtered by only and
	 * exclude, sorted by the sort key (or the feature's own order), descending.
	 */
	private Map<String, Object> photoList(Req r, String feature) throws Exception {
		int viewer = viewer(r);
		String term = null;
		int userId = 0;
		if (feature == null) {
			term = r.get("term");
			if (term == null || term.trim().isEmpty()) {
				throw new Fail(400, "no term");
			}
			term = term.trim().toLowerCase();
		} else if (feature.startsWith("user")) {
			Map<String, Object> u = r.get("user_id") != null ? users.get(r.getInt("user_id", 0)) : byName(r.get("username"));
			if (u == null) {
				throw new Fail(404, "no such user");
			}
			userId = id(u);
		}
		Set<Integer> only = r.get("only") == null ? null : categoryIds(r.get("only"));
		Set<Integer> exclude = r.get("exclude") == null ? Collections.<Integer> emptySet() : categoryIds(r.get("exclude"));
		List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> p : photos.values()) {
			Integer category = ((Number) p.get("category")).intValue();
			if (only != null && !only.contains(category) || exclude.contains(category)) {
				continue;
			}
			if (feature != null ? inFeature(feature, p, userId) : matches(p, term)) {
				found.add(photo(r, p, viewer));
			}
		}
		String sort = r.get("sort") != null ? r.get("sort") : "popular".equals(feature) ? "rating" : "created_at";
		sort(found, sort);
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		if (feature != null) {
			answer.put("feature", feature);
		}
		page(answer, found, r, "photos");
		return answer;
	}

	private boolean matches(Map<String, Object> p, String term) {
		String owner = (String) users.get(((Number) p.get("user_id")).intValue()).get("username");
		String text = p.get("name") + " " + p.get("description") + " " + p.get("location") + " " + owner;
		return text.toLowerCase().contains(term);
	}

	/** Sorts answer maps by the key, largest first; ties newest id first. */
	private static void sort(List<Map<String, Object>> list, final String key) {
		if (!key.matches("created_at|taken_at|rating|times_viewed|votes_count|favorites_count|comments_count")) {
			throw new Fail(400, "unknown sort " + key);
		}
		Collections.sort(list, new Comparator<Map<String, Object>>() {
			@SuppressWarnings({ "unchecked", "rawtypes" })
			public int compare(Map<String, Object> a, Map<String, Object> b) {
				int c = ((Comparable) b.get(key)).compareTo(a.get(key));
				return c != 0 ? c : id(b) - id(a);
			}
		});
	}

	/** Puts current_page, total_pages, total_items and the page's items under name. */
	private static void page(Map<String, Object> answer, List<?> all, Req r, String name) {
		int page = Math.max(1, r.getInt("page", 1));
		int rpp = Math.min(100, Math.max(1, r.getInt("rpp", 20)));
		int from = Math.min(all.size(), (page - 1) * rpp);
		answer.put("current_page", page);
		answer.put("total_pages", (all.size() + rpp - 1) / rpp);
		answer.put("total_items", all.size());
		answer.put(name, all.subList(from, Math.min(all.size(), from + rpp)));
	}

	/** The photo with a page of its comments (20 a page, oldest first) when comments=1. */
	private Map<String, Object> details(Req r, Map<String, Object> p) throws Exception {
		if (p == null) {
			throw new Fail(404, "no such photo");
		}
		List<Map<String, Object>> page = new ArrayList<Map<String, Object>>();
		if ("1".equals(r.get("comments"))) {
			List<Map<String, Object>> all = commentsOf(id(p));
			int from = Math.min(all.size(), (Math.max(1, r.getInt("comments_page", 1)) - 1) * 20);
			for (Map<String, Object> c : all.subList(from, Math.min(all.size(), from + 20))) {
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				m.put("id", c.get("id"));
				m.put("user_id", c.get("user_id"));
				m.put("to_whom_user_id", p.get("user_id"));
				m.put("body", c.get("body"));
				m.put("created_at", date((Long) c.get("time")));
				m.put("user", user(r, users.get(((Number) c.get("user_id")).intValue())));
				page.add(m);
			}
		}
		Map<String, Object> answer = one("photo", photo(r, p, viewer(r)));
		answer.put("comments", page);
		return answer;
	}

	private List<Map<String, Object>> commentsOf(int photoId) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> c : comments) {
			if (((Number) c.get("photo_id")).intValue() == photoId) {
				list.add(c);
			}
		}
		Collections.sort(list, new Comparator<Map<String, Object>>() {
			public int compare(Map<String, Object> a, Map<String, Object> b) {
				int c = ((Long) a.get("time")).compareTo((Long) b.get("time"));
				return c != 0 ? c : id(a) - id(b);
			}
		});
		return list;
	}

	/** vote, favorite and comments on a photo, for the signed-in user. */
	private Object action(Req r, String action, Map<String, Object> p) throws Exception {
		int me = signedIn(r);
		if (p == null) {
			throw new Fail(404, "no such photo");
		}
		String pair = me + ":" + id(p);
		boolean own = ((Number) p.get("user_id")).intValue() == me;
		if (action.equals("vote") && r.method.equals("POST")) {
			if (own) {
				throw new Fail(403, "own photo");
			}
			if (votes.contains(pair) || !"1".equals(r.get("vote"))) {
				throw new Fail(400, "already voted or no vote");
			}
			votes.add(pair);
			return one("photo", photo(r, p, me));
		}
		if (action.equals("favorite") && (r.method.equals("POST") || r.method.equals("DELETE"))) {
			boolean add = r.method.equals("POST");
			if (own || favorites.contains(pair) == add) {
				throw new Fail(403, add ? "own or already a favorite" : "not a favorite");
			}
			if (add) {
				favorites.add(pair);
			} else {
				favorites.remove(pair);
			}
			return one("photo", photo(r, p, me));
		}
		if (action.equals("comments") && r.method.equals("POST")) {
			String body = r.get("body");
			if (body == null || body.trim().isEmpty()) {
				throw new Fail(400, "empty comment");
			}
			Map<String, Object> c = new HashMap<String, Object>();
			c.put("id", comments.size() + 1);
			c.put("photo_id", id(p));
			c.put("user_id", me);
			c.put("body", body.trim());
			c.put("time", System.currentTimeMillis());
			comments.add(c);
			Map<String, Object> answer = one("status", 200);
			answer.put("message", "Comment added");
			return answer;
		}
		throw new Fail(400, "bad request");
	}

	private Map<String, Object> userSearch(Req r) {
		String term = r.get("term") == null ? "" : r.get("term").trim().toLowerCase();
		if (term.isEmpty()) {
			throw new Fail(400, "no term");
		}
		List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> u : users.values()) {
			String text = u.get("username") + " " + u.get("firstname") + " " + u.get("lastname") + " "
					+ u.get("city") + " " + u.get("country");
			if (text.toLowerCase().contains(term)) {
				found.add(user(r, u));
			}
		}
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		page(answer, found, r, "users");
		return answer;
	}

	/** The users that userId follows, a page of them. */
	private Map<String, Object> friends(Req r, int userId) {
		if (!users.containsKey(userId)) {
			throw new Fail(404, "no such user");
		}
		List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> u : users.values()) {
			if (follows.contains(userId + ":" + id(u))) {
				found.add(user(r, u));
			}
		}
		Map<String, Object> paged = new LinkedHashMap<String, Object>();
		page(paged, found, r, "friends");
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("friends_count", found.size());
		answer.put("friends_pages", paged.get("total_pages"));
		answer.put("page", paged.get("current_page"));
		answer.put("friends", paged.get("friends"));
		return answer;
	}

	// ---- JSON of the model

	private static int id(Map<String, Object> m) {
		return ((Number) m.get("id")).intValue();
	}

	private static double num(Map<String, Object> m, String key) {
		return ((Number) m.get(key)).doubleValue();
	}

	private static String date(long time) {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(time));
	}

	private int count(Set<String> pairs, String suffix) {
		int n = 0;
		for (String pair : pairs) {
			if (pair.endsWith(suffix)) {
				n++;
			}
		}
		return n;
	}

	/** The Photo JSON, with the image for image_size and the viewer's vote and favourite. */
	private Map<String, Object> photo(Req r, Map<String, Object> p, int viewer) {
		int id = id(p);
		int size = Math.max(1, Math.min(4, r.getInt("image_size", 3)));
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (String key : new String[] { "id", "user_id", "name", "description", "category" }) {
			m.put(key, p.get(key));
		}
		// every photo served is an active one
		m.put("status", 1);
		m.put("rating", p.get("rating"));
		m.put("votes_count", ((Number) p.get("votes")).intValue() + count(votes, ":" + id));
		m.put("favorites_count", count(favorites, ":" + id));
		m.put("comments_count", commentsOf(id).size());
		m.put("times_viewed", p.get("times_viewed"));
		m.put("created_at", date((Long) p.get("time")));
		for (String key : new String[] { "taken_at", "camera", "lens", "focal_length", "iso", "shutter_speed",
				"aperture", "latitude", "longitude", "location" }) {
			m.put(key, p.get(key));
		}
		m.put("width", p.get("width"));
		m.put("height", p.get("height"));
		m.put("image_url", "http://" + r.host + "/img/photo/" + id + "/" + size + ".png");
		m.put("user", user(r, users.get(((Number) p.get("user_id")).intValue())));
		m.put("voted", votes.contains(viewer + ":" + id));
		m.put("favorited", favorites.contains(viewer + ":" + id));
		return m;
	}

	/** The User JSON; the counts come from the photos, friendships, votes and favourites. */
	private Map<String, Object> user(Req r, Map<String, Object> u) {
		int id = id(u);
		int photosCount = 0;
		int affection = 0;
		int inFavorites = 0;
		for (Map<String, Object> p : photos.values()) {
			if (((Number) p.get("user_id")).intValue() == id) {
				photosCount++;
				affection += ((Number) p.get("votes")).intValue() + count(votes, ":" + id(p));
				inFavorites += count(favorites, ":" + id(p));
			}
		}
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (String key : new String[] { "id", "username", "firstname", "lastname" }) {
			m.put(key, u.get(key));
		}
		m.put("fullname", u.get("firstname") + " " + u.get("lastname"));
		m.put("userpic_url", "http://" + r.host + "/img/user/" + id + ".png");
		for (String key : new String[] { "city", "country", "about" }) {
			m.put(key, u.get(key));
		}
		m.put("domain", u.get("username") + ".photos.example");
		m.put("affection", affection);
		m.put("photos_count", photosCount);
		int friends = 0;
		int followers = 0;
		for (String pair : follows) {
			friends += pair.startsWith(id + ":") ? 1 : 0;
			followers += pair.endsWith(":" + id) ? 1 : 0;
		}
		m.put("friends_count", friends);
		m.put("follower_count", followers);
		m.put("in_favorites_count", inFavorites);
		return m;
	}

	// ---- Images

	/**
	 * /img/photo/{id}/{size}.png: a sky and ground in the category's hue, the horizon set by the
	 * rating and a sun placed by the id, as wide as the size asks and shaped like the photo.
	 * /img/user/{id}.png: a 100 px head and shoulders in the user's hue.
	 */
	private byte[] image(String[] seg) throws IOException {
		BufferedImage img;
		if (seg.length == 5 && seg[2].equals("photo") && seg[3].matches("\\d+") && seg[4].matches("[1-4]\\.png")
				&& photos.containsKey(Integer.valueOf(seg[3]))) {
			Map<String, Object> p = photos.get(Integer.valueOf(seg[3]));
			int id = id(p);
			int w = WIDTHS[seg[4].charAt(0) - '0'];
			int h = w * ((Number) p.get("height")).intValue() / ((Number) p.get("width")).intValue();
			float hue = ((Number) p.get("category")).intValue() / 28f;
			img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setColor(Color.getHSBColor(hue, 0.35f, 0.95f));
			g.fillRect(0, 0, w, h);
			int horizon = (int) (h * num(p, "rating") / 120);
			g.setColor(Color.getHSBColor(hue, 0.7f, 0.55f));
			g.fillRect(0, horizon, w, h - horizon);
			int sun = w / 6;
			g.setColor(Color.getHSBColor(0.13f, 0.8f, 1f));
			g.fillOval((id * 37) % (w - sun), horizon / 3, sun, sun);
			g.dispose();
		} else if (seg.length == 4 && seg[2].equals("user") && seg[3].matches("\\d+\\.png")
				&& users.containsKey(Integer.valueOf(seg[3].replace(".png", "")))) {
			int id = Integer.parseInt(seg[3].replace(".png", ""));
			img = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setColor(Color.getHSBColor(id / 11f, 0.5f, 0.9f));
			g.fillRect(0, 0, 100, 100);
			g.setColor(Color.getHSBColor(id / 11f, 0.6f, 0.4f));
			g.fillOval(30, 15, 40, 40);
			g.fillOval(15, 60, 70, 80);
			g.dispose();
		} else {
			throw new Fail(404, "no such image");
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}
