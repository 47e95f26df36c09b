/*
 * Local backend replacement: notifications, chat, stickers, friends lists and user search, and the live messages sent through the PubNub replacement.
 * Each event (like, comment, friend request or accept, chat message) becomes a notification of the
 * user it concerns and a live message on the user's channel, in the form PubnubService reads:
 * {aps:{alert}, data:{c_type_id, log_id, user_id, user_name, feed_id}}. A chat message also goes
 * live to the open chat as {chat_message:{message}}, and messages read as {read_message:{read_at, message_id}}.
 */
package com.dalviza.avalable.backend;

import com.dalviza.avalable.backend.Backend.Request;
import com.dalviza.avalable.backend.Backend.User;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Chat {

	/** The answer for a chat message past the free ones of the day. */
	public static final int NO_FREE_MESSAGES = 102;
	/** Free chat messages a day, for a user without unlimited messages whose profile sets no limit_message_free_per_day. */
	public static final int FREE_MESSAGES_PER_DAY = 10;
	/** Notifications and chat messages sent in one page. */
	public static final int PAGE = 20;

	/** The sticker collections, by id: collection_id, name, price (coins), image_url, sticker_list. */
	public final Map<String, JSONObject> collections = new LinkedHashMap<String, JSONObject>();

	/** A chat message and the sender's local day it was sent on ("yyyy,MM,dd"). */
	private static class Message {
		final JSONObject json = new JSONObject();
		final String from, to, day;

		Message(String from, String to, String day) {
			this.from = from;
			this.to = to;
			this.day = day;
		}
	}

	private final Backend backend;
	private final String channelPrefix;
	private final List<Message> messages = new ArrayList<Message>();
	/** Per user id, the notifications since its badge was last cleared. */
	private final Map<String, Integer> badges = new HashMap<String, Integer>();
	/** Per user id, the friend whose chat it has open (joined and not left). */
	private final Map<String, String> openChats = new HashMap<String, String>();

	Chat(final Backend backend, String channelPrefix) {
		this.backend = backend;
		this.channelPrefix = channelPrefix;
		addCollection("Smiles", 0, 0xFFD600);
		addCollection("Animals", 30, 0x43A047);
		addCollection("Hearts", 50, 0xE53935);

		backend.events = new Backend.EventListener() {
			public void event(String kind, User to, User from, String contentId, String text) {
				tell(kind, to, from, contentId);
			}
		};

		backend.onSignedIn("api_notification", "GET", new Backend.Handler() {
			public JSONObject handle(Request r) {
				long logId = Long.parseLong("0" + r.get("log_id").replaceAll("\\D", ""));
				boolean older = "after".equals(r.get("section"));
				JSONArray page = new JSONArray();
				for (int i = r.user.notifications.size() - 1; i >= 0 && page.length() < PAGE; i--) {
					JSONObject item = r.user.notifications.get(i);
					long id = item.optLong("id");
					if (older ? id < logId : id > logId) {
						page.put(item);
					}
				}
				JSONObject data = new JSONObject();
				Backend.put(data, "all_unread", badge(r.user));
				Backend.put(data, "activity", page);
				return Backend.ok(data);
			}
		});

		backend.onSignedIn("api_clear_badge", "POST", new Backend.Handler() {
			public JSONObject handle(Request r) {
				badges.remove(r.user.id);
				return Backend.ok(null);
			}
		});

		backend.on("api_read_notification", "POST", new Backend.Handler() {
			public JSONObject handle(Request r) {
				if (r.user != null) {
					for (JSONObject item : r.user.notifications) {
						if (item.optString("id").equals(r.get("log_id"))) {
							Backend.put(item, "acknowledge", true);
							return Backend.ok(null);
						}
					}
				}
				return Backend.fail(Accounts.REFUSED, "This notification is gone.");
			}
		});

		backend.on("api_chat_join", "POST", new Backend.Handler() {
			public JSONObject handle(Request r) {
				User friend = backend.findUser(r.get("friend_id"));
				if (r.user == null || friend == null) {
					return Backend.fail(Accounts.REFUSED, "This user is gone.");
				}
				openChats.put(r.user.id, friend.id);
				long latest = Long.parseLong("0" + r.get("latest_message_id").replaceAll("\\D", ""));
				boolean newer = "1".equals(r.get("flag"));
				List<Message> page = new ArrayList<Message>();
				for (int i = messages.size() - 1; i >= 0 && page.size() < PAGE; i--) {
					Message message = messages.get(i);
					long id = message.json.optLong("message_id");
					if (between(message, r.user, friend) && (latest == 0 || (newer ? id > latest : id < latest))) {
						page.add(message);
					}
				}
				read(page, r.user);
				// Newest first: the app puts each one before the last, then sorts them by time.
				JSONArray list = new JSONArray();
				for (Message message : page) {
					list.put(message.json);
				}
				return Backend.ok(Backend.put(new JSONObject(), "messages", list));
			}
		});

		backend.onSignedIn("api_chat_leave", "GET", new Backend.Handler() {
			public JSONObject handle(Request r) {
				openChats.remove(r.user.id);
				return Backend.ok(null);
			}
		});

		backend.on("api_chat_send", "POST", new Backend.Handler() {
			public JSONObject handle(Request r) throws Exception {
				User friend = backend.findUser(r.get("friend_id"));
				if (r.user == null || friend == null) {
					return Backend.fail(Accounts.REFUSED, "This user is gone.");
				}
				String text = r.get("message");
				if ("2".equals(r.get("message_type"))) {
					JSONObject[] sticker = sticker(r.get("stickerId"));
					if (sticker == null || !r.user.ownedCollections.contains(sticker[0].optString("collection_id"))) {
						return Backend.fail(Accounts.REFUSED, "Buy this sticker collection first.");
					}
					text = sticker[1].optString("image_url_full");
				} else if (text.trim().length() == 0) {
					return Backend.fail(Accounts.REFUSED, "The message is empty.");
				}
				String day = r.has("current_local_date") ? r.get("current_local_date")
						: new java.text.SimpleDateFormat("yyyy,MM,dd").format(new java.util.Date());
				if (!r.user.profile.optBoolean("is_unlimited_message")) {
					int sent = 0;
					for (Message message : messages) {
						if (message.from.equals(r.user.id) && message.day.equals(day)) {
							sent++;
						}
					}
					if (sent >= r.user.profile.optInt("limit_message_free_per_day", FREE_MESSAGES_PER_DAY)) {
						return Backend.fail(NO_FREE_MESSAGES, "You have used today's free messages.");
					}
				}
				Message message = new Message(r.user.id, friend.id, day);
				Backend.put(message.json, "message_id", backend.newId());
				Backend.put(message.json, "message", text);
				Backend.put(message.json, "message_type", "2".equals(r.get("message_type")) ? 2 : 1);
				Backend.put(message.json, "owner_id", r.user.id);
				Backend.put(message.json, "user_id", friend.id);
				Backend.put(message.json, "sent_at", Backend.now());
				Backend.put(message.json, "read_flag", false);
				messages.add(message);
				JSONObject live = Backend.put(new JSONObject(), "message", message.json);
				backend.pubnub.publish(channelPrefix + friend.id, Backend.put(new JSONObject(), "chat_message", live));
				backend.event(Backend.CHAT, friend, r.user, message.json.getString("message_id"), text);
				// A friend with this chat open sees the message at once.
				if (r.user.id.equals(openChats.get(friend.id))) {
					read(java.util.Collections.singletonList(message), friend);
				}
				return Backend.ok(Backend.put(new JSONObject(), "messages", new JSONArray().put(message.json)));
			}
		});

		backend.on("api_chat_sticker_load", "GET", new Backend.Handler() {
			public JSONObject handle(Request r) throws Exception {
				User user = r.user != null ? r.user : backend.findUser(r.get("user_id"));
				if (user == null) {
					return Backend.fail(Accounts.REFUSED, "Please sign in again.");
				}
				JSONArray list = new JSONArray();
				for (JSONObject collection : collections.values()) {
					JSONObject item = new JSONObject(collection.toString());
					Backend.put(item, "is_buy", user.ownedCollections.contains(item.getString("collection_id")) ? 1 : 0);
					list.put(item);
				}
				return Backend.ok(list);
			}
		});

		backend.onSignedIn("api_my_friend", "GET", new Backend.Handler() {
			public JSONObject handle(Request r) {
				return Backend.ok(users(r.user.friends));
			}
		});

		backend.onSignedIn("api_my_follow", "GET", new Backend.Handler() {
			public JSONObject handle(Request r) {
				return Backend.ok(users(r.user.follows));
			}
		});

		backend.on("api_user_search", "GET", new Backend.Handler() {
			public JSONObject handle(Request r) {
				String keyword = r.get("keyword").trim().toLowerCase();
				if (r.user == null || keyword.length() == 0) {
					return Backend.fail(Accounts.REFUSED, "Type a name to search for.");
				}
				List<String> found = new ArrayList<String>();
				for (User user : backend.users) {
					if (user != r.user && user.name().toLowerCase().contains(keyword) && !user.blockedWith(r.user)) {
						found.add(user.id);
					}
				}
				return Backend.ok(users(found));
			}
		});
	}

	/** Stores what happened as the user's notification and sends it live to the user's channel. */
	private void tell(String kind, User to, User from, String contentId) {
		int type, contentType;
		String message;
		if (Backend.LIKE.equals(kind)) {
			type = 2;
			contentType = 1;
			message = "**name liked your post.";
		} else if (Backend.COMMENT.equals(kind)) {
			type = 3;
			contentType = 2;
			message = "**name commented on your post.";
		} else if (Backend.FRIEND_REQUEST.equals(kind)) {
			type = 0;
			contentType = 4;
			message = "**name wants to be your friend.";
		} else if (Backend.FRIEND_ACCEPT.equals(kind)) {
			type = 1;
			contentType = 3;
			message = "**name accepted your friend request.";
		} else {
			type = 6;
			contentType = 5;
			message = "**name sent you a message.";
		}
		// Likes and comments point at the post; the others at the user who did them.
		boolean aboutPost = type == 2 || type == 3;
		JSONObject item = new JSONObject();
		Backend.put(item, "id", backend.newId());
		Backend.put(item, "message", message);
		Backend.put(item, "content_id", aboutPost ? contentId : from.id);
		Backend.put(item, "created_at", Backend.now());
		Backend.put(item, "acknowledge", false);
		Backend.put(item, "type", type);
		Backend.put(item, "photo", from.profile.optString("user_image_profile"));
		Backend.put(item, "name", from.name());
		to.notifications.add(item);
		badges.put(to.id, badge(to) + 1);

		JSONObject data = new JSONObject();
		Backend.put(data, "c_type_id", contentType);
		Backend.put(data, "log_id", item.optString("id"));
		Backend.put(data, "user_id", from.id);
		Backend.put(data, "user_name", from.name());
		if (aboutPost) {
			Backend.put(data, "feed_id", contentId);
		}
		JSONObject push = new JSONObject();
		Backend.put(push, "aps", Backend.put(new JSONObject(), "alert", message.replace("**name", from.name())));
		Backend.put(push, "data", data);
		backend.pubnub.publish(channelPrefix + to.id, push);
	}

	private int badge(User user) {
		Integer count = badges.get(user.id);
		return count == null ? 0 : count;
	}

	private static boolean between(Message message, User a, User b) {
		return (message.from.equals(a.id) && message.to.equals(b.id)) || (message.from.equals(b.id) && message.to.equals(a.id));
	}

	/** Marks the reader's unread messages among these as read and tells their sender live. */
	private void read(List<Message> page, User reader) {
		JSONArray ids = new JSONArray();
		String sender = null;
		long now = Backend.now();
		for (Message message : page) {
			if (message.to.equals(reader.id) && !message.json.optBoolean("read_flag")) {
				Backend.put(message.json, "read_flag", true);
				Backend.put(message.json, "read_at", now);
				ids.put(message.json.optString("message_id"));
				sender = message.from;
			}
		}
		if (sender != null) {
			JSONObject read = Backend.put(new JSONObject(), "read_at", now);
			Backend.put(read, "message_id", ids);
			backend.pubnub.publish(channelPrefix + sender, Backend.put(new JSONObject(), "read_message", read));
		}
	}

	/** The sticker with this id and its collection: {collection, sticker}, or null. */
	private JSONObject[] sticker(String id) {
		for (JSONObject collection : collections.values()) {
			JSONArray stickers = collection.optJSONArray("sticker_list");
			for (int i = 0; i < stickers.length(); i++) {
				if (stickers.optJSONObject(i).optString("sticker_id").equals(id)) {
					return new JSONObject[] { collection, stickers.optJSONObject(i) };
				}
			}
		}
		return null;
	}

	/** The users' entries as the friends list and the search read them. */
	private JSONArray users(Iterable<String> ids) {
		JSONArray list = new JSONArray();
		for (String id : ids) {
			User user = backend.findUser(id);
			if (user != null) {
				JSONObject item = new JSONObject();
				Backend.put(item, "user_id", user.id);
				Backend.put(item, "name", user.name());
				Backend.put(item, "user_profile_image_url", user.profile.optString("user_image_profile"));
				list.put(item);
			}
		}
		return list;
	}

	/** A collection of four stickers, each a plain square in a shade of the collection's colour. */
	private void addCollection(String name, int price, int rgb) {
		JSONObject collection = new JSONObject();
		String id = backend.newId();
		Backend.put(collection, "collection_id", id);
		Backend.put(collection, "name", name);
		Backend.put(collection, "price", price);
		Backend.put(collection, "image_url", backend.saveImage(gif(rgb)));
		JSONArray stickers = new JSONArray();
		for (int i = 0; i < 4; i++) {
			int shade = 0;
			for (int shift = 0; shift <= 16; shift += 8) {
				shade |= ((rgb >> shift & 0xFF) * (4 - i) / 4) << shift;
			}
			String url = backend.saveImage(gif(shade));
			JSONObject sticker = new JSONObject();
			Backend.put(sticker, "sticker_id", backend.newId());
			Backend.put(sticker, "image_url_full", url);
			Backend.put(sticker, "image_url_thumb", url);
			stickers.put(sticker);
		}
		Backend.put(collection, "sticker_list", stickers);
		collections.put(id, collection);
	}

	/** A one-pixel GIF image of the colour, which an image view shows as a solid square. */
	private static byte[] gif(int rgb) {
		return new byte[] { 'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0,
				(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb, 0, 0, 0,
				',', 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0, ';' };
	}
}
