/*
 * Local replacement for the app's backend, which can't be had here. It runs in-process (tests and
 * the start example), serves every api_* path of the app's resources on localhost at api_port,
 * keeps its data in memory and answers in the envelope the app reads:
 * {respInfo:{code,msg}, respData}. Each job's endpoints live in their own class beside this one.
 */
package com.dalviza.avalable.backend;

import android.content.Context;

import com.dalviza.avalable.ui.activity.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.fileupload.MultipartStream;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

public class Backend {

	public static final int OK = 200;

	public interface Handler {
		JSONObject handle(Request request) throws Exception;
	}

	/** One call: its verb, its fields (query, form or multipart text), its files and its user. */
	public static class Request {
		public final String method;
		public final Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
		public final Map<String, List<byte[]>> files = new LinkedHashMap<String, List<byte[]>>();
		public User user;

		Request(String method) {
			this.method = method;
		}

		public String get(String name) {
			List<String> values = params.get(name);
			return values == null || values.isEmpty() ? "" : values.get(0);
		}

		public boolean has(String name) {
			return get(name).length() > 0;
		}

		public int getInt(String name, int fallback) {
			try {
				return Integer.parseInt(get(name).trim());
			} catch (NumberFormatException e) {
				return fallback;
			}
		}

		public byte[] file(String name) {
			List<byte[]> values = files.get(name);
			return values == null || values.isEmpty() ? null : values.get(0);
		}

		public boolean isPost() {
			return "POST".equals(method);
		}
	}

	/** A stored account: its sign-in data and the profile the app reads. */
	public static class User {
		public final String id;
		public String email = "";
		public String password = "";
		public String facebookId = "";
		public String token;
		public final JSONObject profile = new JSONObject();
		/** Ids of this user's friends, of the users it asked to be friends, and of its favourites. */
		public final Set<String> friends = new LinkedHashSet<String>();
		public final Set<String> requested = new LinkedHashSet<String>();
		public final Set<String> follows = new LinkedHashSet<String>();
		/** Ids of the users this user blocked, with the time (epoch seconds) of each block. */
		public final Map<String, Long> blocked = new LinkedHashMap<String, Long>();
		/** This user's photos: id and address. */
		public final List<String[]> photos = new ArrayList<String[]>();
		/** This user's notifications, newest last (the shape the app's notification list reads). */
		public final List<JSONObject> notifications = new ArrayList<JSONObject>();
		/** Ids of the sticker collections this user owns (bought, or free). */
		public final Set<String> ownedCollections = new LinkedHashSet<String>();
		/** Facebook ids this user invited. */
		public final Set<String> invited = new LinkedHashSet<String>();

		User(String id) {
			this.id = id;
		}

		public String name() {
			return profile.optString("user_display_name");
		}

		public int coins() {
			return profile.optInt("user_coins");
		}

		public void addCoins(int coins) {
			put(profile, "user_coins", coins() + coins);
		}

		/** Whether either of the two users blocked the other. */
		public boolean blockedWith(User other) {
			return blocked.containsKey(other.id) || other.blocked.containsKey(id);
		}
	}

	/** What happened to a user, for its notifications and live messages. */
	public static final String LIKE = "like", COMMENT = "comment", FRIEND_REQUEST = "friend_request",
			FRIEND_ACCEPT = "friend_accept", CHAT = "chat";

	public interface EventListener {
		void event(String kind, User to, User from, String contentId, String text) throws Exception;
	}

	public EventListener events;

	private static Backend running;

	public final String baseUrl;
	public final List<User> users = new ArrayList<User>();
	/** The accounts domain (its match test questions are read by the other domains). */
	public final Accounts accounts;
	/** The timeline domain (its posts are read by the tests). */
	public final Feeds feeds;
	/** The chat domain (its sticker collections are read by the shop). */
	public final Chat chat;
	/** The PubNub replacement that carries the live messages. */
	public final PubnubServer pubnub;
	private final Map<String, Handler> getRoutes = new HashMap<String, Handler>();
	private final Map<String, Handler> postRoutes = new HashMap<String, Handler>();
	private final Map<String, String> paths = new HashMap<String, String>();
	private final Map<String, byte[]> images = new HashMap<String, byte[]>();
	private final HttpServer server;
	private int lastId;

	/** Starts a fresh backend (empty data) on the app's api_port; a running one is stopped first. */
	public static synchronized Backend start(Context context) throws Exception {
		if (running != null) {
			running.stop();
		}
		running = new Backend(context);
		return running;
	}

	public static Backend get() {
		return running;
	}

	private Backend(Context context) throws Exception {
		int port = Integer.parseInt(context.getString(R.string.api_port));
		baseUrl = context.getString(R.string.api_url) + ":" + port;
		for (Field field : R.string.class.getFields()) {
			String name = field.getName();
			if (name.startsWith("api_") && context.getString(field.getInt(null)).startsWith("/")) {
				paths.put(name, context.getString(field.getInt(null)));
			}
		}
		accounts = new Accounts(this);
		feeds = new Feeds(this);
		new Profiles(this);
		chat = new Chat(this, context.getString(R.string.pubnub_noti_channel));
		new Matches(this);
		new Settings(this);
		new Shop(this);

		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", new com.sun.net.httpserver.HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) {
				serve(exchange);
			}
		});
		server.start();
		pubnub = new PubnubServer();
	}

	public synchronized void stop() {
		pubnub.stop();
		server.stop(0);
		if (running == this) {
			running = null;
		}
	}

	/** Serves the api_* resource under GET (method "GET"), POST (form or multipart), or both (null). */
	public void on(String apiName, String method, Handler handler) {
		String path = paths.get(apiName);
		if (path == null) {
			throw new IllegalArgumentException("no path resource " + apiName);
		}
		if (method == null || "GET".equals(method)) {
			getRoutes.put(path, handler);
		}
		if (method == null || "POST".equals(method)) {
			postRoutes.put(path, handler);
		}
	}

	/** As on, for a call that needs a signed-in user: without one it is refused, as the app's lost session. */
	public void onSignedIn(String apiName, String method, final Handler handler) {
		on(apiName, method, new Handler() {
			public JSONObject handle(Request r) throws Exception {
				return r.user == null ? fail(Accounts.REFUSED, "Please sign in again.") : handler.handle(r);
			}
		});
	}

	// ------------------------------------------------------------------ users

	public synchronized User addUser(String email, String password) {
		User user = new User(newId());
		user.email = email;
		user.password = password;
		put(user.profile, "user_id", user.id);
		put(user.profile, "user_email", email);
		users.add(user);
		return user;
	}

	/** A new id for anything stored (users, posts, comments, photos, messages...). */
	public synchronized String newId() {
		return String.valueOf(++lastId);
	}

	public synchronized User findUser(String id) {
		for (User user : users) {
			if (user.id.equals(id)) {
				return user;
			}
		}
		return null;
	}

	public synchronized User findByEmail(String email) {
		for (User user : users) {
			if (email.length() > 0 && user.email.equalsIgnoreCase(email)) {
				return user;
			}
		}
		return null;
	}

	public synchronized User findByFacebookId(String facebookId) {
		for (User user : users) {
			if (facebookId.length() > 0 && user.facebookId.equals(facebookId)) {
				return user;
			}
		}
		return null;
	}

	/** Gives the user a new token, which the app sends back as auth_token. */
	public synchronized String signIn(User user) {
		user.token = "t" + user.id + "-" + Long.toHexString(Double.doubleToLongBits(Math.random()));
		put(user.profile, "auth_token", user.token);
		return user.token;
	}

	public synchronized void removeUser(User user) {
		users.remove(user);
	}

	/** Keeps an uploaded image and returns the address the app loads it from. */
	public synchronized String saveImage(byte[] data) {
		String name = "img" + (images.size() + 1) + ".jpg";
		images.put(name, data);
		return baseUrl + "/img/" + name;
	}

	public static long now() {
		return System.currentTimeMillis() / 1000;
	}

	/** Tells the user (its notifications and live messages) that something happened. */
	public synchronized void event(String kind, User to, User from, String contentId, String text) throws Exception {
		if (events != null && to != from) {
			events.event(kind, to, from, contentId, text);
		}
	}

	// ------------------------------------------------------------------ replies

	public static JSONObject reply(int code, String msg, Object data) {
		JSONObject info = new JSONObject();
		put(info, "code", code);
		put(info, "msg", msg);
		JSONObject json = new JSONObject();
		put(json, "respInfo", info);
		put(json, "respData", data == null ? new JSONObject() : data);
		return json;
	}

	public static JSONObject ok(Object data) {
		return reply(OK, "", data);
	}

	public static JSONObject fail(int code, String msg) {
		return reply(code, msg, null);
	}

	public static JSONObject put(JSONObject json, String key, Object value) {
		try {
			json.put(key, value);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
		return json;
	}

	public static JSONArray array(List<?> items) {
		JSONArray array = new JSONArray();
		for (Object item : items) {
			array.put(item);
		}
		return array;
	}

	// ------------------------------------------------------------------ transport

	private void serve(HttpExchange exchange) {
		try {
			String path = exchange.getRequestURI().getPath();
			byte[] body = readAll(exchange.getRequestBody());
			if (path.startsWith("/img/") || path.startsWith("/banner/")) {
				byte[] image;
				synchronized (this) {
					image = images.get(path.substring(path.lastIndexOf('/') + 1));
				}
				send(exchange, image == null ? 404 : 200, "image/jpeg", image == null ? new byte[0] : image);
				return;
			}
			if (!path.startsWith("/api/")) {
				String page = "<html><body><h1>" + path.substring(1) + "</h1></body></html>";
				send(exchange, 200, "text/html; charset=UTF-8", page.getBytes("UTF-8"));
				return;
			}
			Request request = new Request(exchange.getRequestMethod());
			parseQuery(exchange.getRequestURI().getRawQuery(), request);
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("multipart/")) {
				parseMultipart(type, body, request);
			} else if (body.length > 0) {
				parseQuery(new String(body, "UTF-8"), request);
			}
			Handler handler = (request.isPost() ? postRoutes : getRoutes).get(path);
			JSONObject json;
			if (handler == null) {
				send(exchange, 404, "text/plain", ("no route " + path).getBytes("UTF-8"));
				return;
			}
			synchronized (this) {
				request.user = userByToken(request.get("auth_token"));
				json = handler.handle(request);
			}
			send(exchange, 200, "application/json; charset=UTF-8", json.toString().getBytes("UTF-8"));
		} catch (Throwable e) {
			e.printStackTrace();
			try {
				send(exchange, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
			} catch (Exception ignored) {
			}
		}
	}

	private User userByToken(String token) {
		for (User user : users) {
			if (token.length() > 0 && token.equals(user.token)) {
				return user;
			}
		}
		return null;
	}

	private static void parseQuery(String query, Request request) throws Exception {
		if (query == null || query.length() == 0) {
			return;
		}
		for (String pair : query.split("&")) {
			int at = pair.indexOf('=');
			String name = URLDecoder.decode(at < 0 ? pair : pair.substring(0, at), "UTF-8");
			String value = at < 0 ? "" : URLDecoder.decode(pair.substring(at + 1), "UTF-8");
			add(request.params, name, value);
		}
	}

	private static void parseMultipart(String type, byte[] body, Request request) throws Exception {
		String boundary = type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "");
		MultipartStream stream = new MultipartStream(new ByteArrayInputStream(body), boundary.getBytes("ISO-8859-1"), 4096, null);
		for (boolean more = stream.skipPreamble(); more; more = stream.readBoundary()) {
			String headers = stream.readHeaders();
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			stream.readBodyData(data);
			int at = headers.indexOf(" name=\"") + 7;
			String name = headers.substring(at, headers.indexOf('"', at));
			if (headers.contains("filename=")) {
				add(request.files, name, data.toByteArray());
			} else {
				add(request.params, name, data.toString("UTF-8"));
			}
		}
	}

	private static <T> void add(Map<String, List<T>> map, String name, T value) {
		List<T> values = map.get(name);
		if (values == null) {
			values = new ArrayList<T>();
			map.put(name, values);
		}
		values.add(value);
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws Exception {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
