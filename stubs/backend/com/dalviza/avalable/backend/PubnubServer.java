/*
 * Local replacement for PubNub's service, which can't be had here: the calls the app's PubNub
 * client makes (time, subscribe as a long poll, publish, leave), served on this machine's port 80,
 * where the hosts file given to the JVM (stubs/hosts) sends pubsub.pubnub.com. It keeps each
 * channel's messages in memory with their time tokens. The backend publishes its live messages
 * here; it starts and stops with the backend.
 */
package com.dalviza.avalable.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;

public class PubnubServer {

	/** The port the app's client calls (plain HTTP: the app builds it with ssl_on false). */
	private static final int PORT = 80;
	/** The one region this replacement serves from. */
	private static final int REGION = 1;
	/** How long a subscribe call waits for a message before it answers with none. */
	private static final long HOLD_MILLIS = 20000;

	private static class Sent {
		final long token;
		final String channel;
		final String message;

		Sent(long token, String channel, String message) {
			this.token = token;
			this.channel = channel;
			this.message = message;
		}
	}

	private final HttpServer server;
	private final List<Sent> sent = new ArrayList<Sent>();
	private final Set<String> subscribed = new HashSet<String>();
	private long lastToken;
	private boolean stopped;

	PubnubServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", new com.sun.net.httpserver.HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) {
				serve(exchange);
			}
		});
		server.start();
	}

	/** Sends a message (a JSON value) to the channel's subscribers; returns its time token. */
	public synchronized long publish(String channel, Object message) {
		// Time tokens count tenths of microseconds, as the client expects; each one is new.
		lastToken = Math.max(lastToken + 1, System.currentTimeMillis() * 10000);
		String text = new JSONArray().put(message).toString();
		sent.add(new Sent(lastToken, channel, text.substring(1, text.length() - 1)));
		notifyAll();
		return lastToken;
	}

	/** Whether a client listens on the channel (it subscribed and did not leave). */
	public synchronized boolean subscribed(String channel) {
		return subscribed.contains(channel);
	}

	synchronized void stop() {
		stopped = true;
		notifyAll();
		server.stop(0);
	}

	private synchronized long token() {
		lastToken = Math.max(lastToken, System.currentTimeMillis() * 10000);
		return lastToken;
	}

	private void serve(HttpExchange exchange) {
		try {
			String[] path = exchange.getRequestURI().getRawPath().substring(1).split("/");
			String reply;
			if ("time".equals(path[0])) {
				reply = "[" + token() + "]";
			} else if (path.length >= 4 && "subscribe".equals(path[1])) {
				String since = query(exchange, "tt");
				reply = subscribe(URLDecoder.decode(path[3], "UTF-8").split(","), since.length() == 0 ? 0 : Long.parseLong(since));
			} else if ("publish".equals(path[0]) && path.length >= 7) {
				String message = URLDecoder.decode(path[6], "UTF-8");
				long token = publish(URLDecoder.decode(path[4], "UTF-8"), new JSONArray("[" + message + "]").get(0));
				reply = "[1,\"Sent\",\"" + token + "\"]";
			} else if (path.length >= 7 && "presence".equals(path[1]) && "leave".equals(path[6])) {
				synchronized (this) {
					for (String channel : URLDecoder.decode(path[5], "UTF-8").split(",")) {
						subscribed.remove(channel);
					}
				}
				reply = "{\"status\": 200, \"message\": \"OK\", \"action\": \"leave\", \"service\": \"Presence\"}";
			} else {
				send(exchange, 404, "{\"status\": 404, \"message\": \"Not Found\", \"error\": true}");
				return;
			}
			send(exchange, 200, reply);
		} catch (Throwable e) {
			e.printStackTrace();
			try {
				send(exchange, 500, "{\"status\": 500, \"message\": \"" + e + "\", \"error\": true}");
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Token 0 starts a subscription and answers at once with the current token. Another token
	 * answers the channels' messages sent after it, waiting for one if there is none yet:
	 * {t:{t:token, r:region}, m:[{c:channel, d:message, p:{t:token, r:region}}]}.
	 */
	private synchronized String subscribe(String[] channels, long since) throws InterruptedException {
		for (String channel : channels) {
			subscribed.add(channel);
		}
		long end = System.currentTimeMillis() + HOLD_MILLIS;
		while (true) {
			StringBuilder messages = new StringBuilder();
			long last = 0;
			for (Sent message : sent) {
				if (since > 0 && message.token > since && Arrays.asList(channels).contains(message.channel)) {
					String token = "{\"t\":\"" + message.token + "\",\"r\":" + REGION + "}";
					messages.append(messages.length() == 0 ? "" : ",").append("{\"c\":").append(JSONObject.quote(message.channel))
							.append(",\"d\":").append(message.message).append(",\"p\":").append(token).append('}');
					last = message.token;
				}
			}
			long left = end - System.currentTimeMillis();
			if (since == 0 || messages.length() > 0 || stopped || left <= 0) {
				return "{\"t\":{\"t\":\"" + (last > 0 ? last : token()) + "\",\"r\":" + REGION + "},\"m\":[" + messages + "]}";
			}
			wait(left);
		}
	}

	private static String query(HttpExchange exchange, String name) throws Exception {
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : (query == null ? "" : query).split("&")) {
			if (pair.startsWith(name + "=")) {
				return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
			}
		}
		return "";
	}

	private static void send(HttpExchange exchange, int status, String text) throws Exception {
		byte[] body = text.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/javascript; charset=UTF-8");
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
