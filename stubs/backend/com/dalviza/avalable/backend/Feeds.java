/*
 * Local backend replacement: the public timeline, posts, comments, likes and featured profiles.
 * A post is seen by its owner, by everyone when public, by the owner's friends when for friends,
 * and by no one the owner blocked or who blocked the owner. Featuring a post or a profile costs
 * coins (Accounts.PRICE_*) and lasts FEATURED_SECONDS; a profile's start is kept in its
 * featured_profile_created_at.
 */
package com.dalviza.avalable.backend;

import com.dalviza.avalable.backend.Backend.Request;
import com.dalviza.avalable.backend.Backend.User;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Feeds {

	public static final int PAGE_SIZE = 10;
	public static final long FEATURED_SECONDS = 24 * 60 * 60;
	public static final int NOT_ENOUGH_COINS = 102;
	public static final String PUBLIC = "1", FRIENDS = "2", ONLY_ME = "3";

	public static class Post {
		public final String id;
		public final User owner;
		public String content = "", photo = "", privacy = PUBLIC;
		/** Where it was posted from ("lat,lng"), or empty. */
		public String location = "";
		public long created, updated, featuredUntil;
		/** Who likes it (user id) and since when (epoch seconds). */
		public final Map<String, Long> likes = new LinkedHashMap<String, Long>();
		public final List<Comment> comments = new ArrayList<Comment>();
		/** Ids of the users who reported it. */
		public final Set<String> reports = new LinkedHashSet<String>();

		Post(String id, User owner) {
			this.id = id;
			this.owner = owner;
			created = updated = Backend.now();
		}

		public boolean featured() {
			return featuredUntil > Backend.now();
		}
	}

	public static class Comment {
		public final String id;
		public final User owner;
		public String content;
		public long created, updated;

		public Comment(String id, User owner, String content) {
			this.id = id;
			this.owner = owner;
			this.content = content;
			created = updated = Backend.now();
		}
	}

	/** Every post, oldest first. */
	public final List<Post> posts = new ArrayList<Post>();

	private final Backend backend;

	Feeds(final Backend backend) {
		this.backend = backend;

		backend.onSignedIn("api_feeds", "GET", new Backend.Handler() {
			public JSONObject handle(Request r) {
				if (r.has("id")) {
					Post post = find(r.get("id"), r.user);
					JSONObject data = new JSONObject();
					if (post != null) {
						Backend.put(data, "feed", toJson(post, r.user, null));
						Backend.put(data, "comment_list", comments(post));
					}
					return Backend.ok(data);
				}
				return Backend.ok(timeline(r));
			}
		});

		backend.on("api_feeds", "POST", new Backend.Handler() {
			public JSONObject handle(Request r) {
				Post post = find(r.has("delete_id") ? r.get("delete_id") : r.get("update_id"), r.user);
				if (post == null || post.owner != r.user) {
					return Backend.fail(Accounts.REFUSED, "Only the owner can change this post.");
				}
				if (r.has("delete_id")) {
					posts.remove(post);
				} else {
					save(post, r);
				}
				return Backend.ok(null);
			}
		});

		backend.onSignedIn("api_post_feed", "POST", new Backend.Handler() {
			public JSONObject handle(Request r) {
				if (r.get("content").trim().length() == 0 && r.file("feed_image") == null) {
					return Backend.fail(Accounts.REFUSED, "Write something or add a photo.");
				}
				boolean featured = "1".equals(r.get("featured_post"));
				// A subscriber features a post for nothing, as the app shows it.
				int price = r.user.profile.optBoolean("is_subscription") ? 0 : Accounts.PRICE_FEATURED_POST;
				if (featured && r.user.coins() < price) {
					return notEnoughCoins(Accounts.PRICE_FEATURED_POST, "a post");
				}
				Post post = new Post(backend.newId(), r.user);
				save(post, r);
				post.location = r.get("feed_location");
				if (featured) {
					r.user.addCoins(-price);
					post.featuredUntil = Backend.now() + FEATURED_SECONDS;
				}
				// A share that went out marks its achievement done.
				for (String network : new String[] { "facebook", "twitter" }) {
					if ("1".equals(r.get("share_" + network))) {
						Backend.put(r.user.profile, "user_is_share_post_to_" + network, true);
					}
				}
				posts.add(post);
				JSONObject json = Backend.ok(Backend.put(new JSONObject(), "feed", toJson(post, r.user, null)));
				return Backend.put(json, "user_coins", r.user.coins());
			}
		});

		backend.on("api_check_coin_featured_post", "POST", new Backend.Handler() {
			public JSONObject handle(Request r) {
				if (r.user == null || r.user.coins() < Accounts.PRICE_FEATURED_POST) {
					return notEnoughCoins(Accounts.PRICE_FEATURED_POST, "a post");
				}
				return Backend.put(Backend.ok(null), "user_coins", r.user.coins());
			}
		});

		backend.on("api_get_comment", "GET", new Backend.Handler() {
			public JSONObject handle(Request r) {
				Post post = find(r.get("feed_id"), r.user);
				return post == null ? gone() : Backend.ok(comments(post));
			}
		});

		backend.on("api_comment", "POST", new Backend.Handler() {
			public JSONObject handle(Request r) throws Exception {
				if (r.has("delete_id") || r.has("update_id")) {
					String id = r.has("delete_id") ? r.get("delete_id") : r.get("update_id");
					for (Post post : posts) {
						for (Comment comment : post.comments) {
							if (comment.id.equals(id) && r.has("delete_id")
									&& (comment.owner == r.user || post.owner == r.user)) {
								post.comments.remove(comment);
								return Backend.ok(null);
							} else if (comment.id.equals(id) && r.has("update_id") && comment.owner == r.user) {
								comment.content = r.get("content");
								comment.updated = Backend.now();
								return Backend.ok(null);
							}
						}
					}
					return Backend.fail(Accounts.REFUSED, "This comment can't be changed.");
				}
				Post post = find(r.get("feed_id"), r.user);
				if (post == null || r.get("content").trim().length() == 0) {
					return post == null ? gone() : Backend.fail(Accounts.REFUSED, "Write a comment first.");
				}
				Comment comment = new Comment(backend.newId(), r.user, r.get("content"));
				post.comments.add(comment);
				backend.event(Backend.COMMENT, post.owner, r.user, post.id, comment.content);
				return Backend.ok(comments(post));
			}
		});

		backend.on("api_like", null, new Backend.Handler() {
			public JSONObject handle(Request r) throws Exception {
				Post post = find(r.get("feed_id"), r.user);
				if (post == null) {
					return gone();
				}
				if (!r.isPost()) {
					JSONArray list = new JSONArray();
					for (Map.Entry<String, Long> like : post.likes.entrySet()) {
						User user = backend.findUser(like.getKey());
						if (user != null) {
							JSONObject item = new JSONObject();
							Backend.put(item, "owner_id", user.id);
							Backend.put(item, "owner_name", user.name());
							Backend.put(item, "owner_profile_img", user.profile.optString("user_image_profile"));
							Backend.put(item, "created_at", like.getValue());
							Backend.put(item, "city", user.profile.optString("user_city"));
							Backend.put(item, "gender", user.profile.optInt("user_gender"));
							Backend.put(item, "birthdate", user.profile.optLong("user_birthdate"));
							list.put(item);
						}
					}
					return Backend.ok(list);
				}
				if (post.likes.remove(r.user.id) == null) {
					post.likes.put(r.user.id, Backend.now());
					backend.event(Backend.LIKE, post.owner, r.user, post.id, null);
				}
				return Backend.ok(toJson(post, r.user, null));
			}
		});

		backend.on("api_report_post", "POST", new Backend.Handler() {
			public JSONObject handle(Request r) {
				Post post = find(r.get("feed_id"), r.user);
				if (post == null) {
					return gone();
				}
				post.reports.add(r.user.id);
				return Backend.ok(null);
			}
		});

		backend.onSignedIn("api_featured_profile", "GET", new Backend.Handler() {
			public JSONObject handle(Request r) {
				// Users the app showed last time go after the others, so the strip changes.
				List<String> shown = Arrays.asList(r.get("except_featured_profile_id").split(","));
				List<User> fresh = new ArrayList<User>(), again = new ArrayList<User>();
				for (User user : backend.users) {
					if (user != r.user && featuredUntil(user) > Backend.now() && !r.user.blockedWith(user)) {
						(shown.contains(user.id) ? again : fresh).add(user);
					}
				}
				fresh.addAll(again);
				JSONArray list = new JSONArray();
				for (User user : fresh) {
					list.put(Backend.put(Matches.item(r.user, user), "is_featured_profile", 1));
				}
				JSONObject data = new JSONObject();
				Backend.put(data, "is_my_featured_profile", featuredUntil(r.user) > Backend.now() ? 1 : 0);
				Backend.put(data, "data_featured_profile", list);
				return Backend.ok(data);
			}
		});

		backend.onSignedIn("api_use_featured_profile", "POST", new Backend.Handler() {
			public JSONObject handle(Request r) {
				long until = featuredUntil(r.user);
				if (until > Backend.now()) {
					return Backend.reply(Accounts.REFUSED, "Your profile is featured until **date.",
							Backend.put(new JSONObject(), "timestamp_expire", until));
				}
				if (r.user.coins() < Accounts.PRICE_FEATURED_PROFILE) {
					return notEnoughCoins(Accounts.PRICE_FEATURED_PROFILE, "your profile");
				}
				r.user.addCoins(-Accounts.PRICE_FEATURED_PROFILE);
				Backend.put(r.user.profile, "featured_profile_created_at", Backend.now());
				JSONObject data = new JSONObject();
				Backend.put(data, "user_coins", r.user.coins());
				Backend.put(data, "timestamp_expire", featuredUntil(r.user));
				return Backend.ok(data);
			}
		});
	}

	/** Adds a public post of the owner's, made now. */
	public Post add(User owner, String content) {
		synchronized (backend) {
			Post post = new Post(backend.newId(), owner);
			post.content = content;
			posts.add(post);
			return post;
		}
	}

	/** When the user's featured profile ends (epoch seconds); 0 if it never was featured. */
	public static long featuredUntil(User user) {
		long since = user.profile.optLong("featured_profile_created_at");
		return since > 0 ? since + FEATURED_SECONDS : 0;
	}

	/** The post with this id if the viewer may see it, else null. */
	public Post find(String id, User viewer) {
		for (Post post : posts) {
			if (post.id.equals(id)) {
				return viewer != null && visible(post, viewer) ? post : null;
			}
		}
		return null;
	}

	private boolean visible(Post post, User viewer) {
		if (post.owner == viewer) {
			return true;
		}
		return backend.users.contains(post.owner) && !viewer.blockedWith(post.owner)
				&& (PUBLIC.equals(post.privacy) || (FRIENDS.equals(post.privacy) && post.owner.friends.contains(viewer.id)));
	}

	/**
	 * A page of posts made up to "since": a user's own (owner_timeline_id), or the public timeline
	 * with the posts featured now first on page 1, then the others by the filter (recent, popular,
	 * nearby: those with a place, closest first) and the owner's gender (feed_gender, 0 = all).
	 */
	private JSONArray timeline(Request r) {
		long since = r.has("since") ? Long.parseLong(r.get("since")) : Backend.now();
		int page = Math.max(1, r.getInt("page", 1));
		String filter = r.get("filter");
		int gender = r.getInt("feed_gender", 0);
		final double[] here = "nearby".equals(filter) && r.has("current_lat")
				? new double[] { Double.parseDouble(r.get("current_lat")), Double.parseDouble(r.get("current_lon")) }
				: null;
		List<Post> featured = new ArrayList<Post>(), others = new ArrayList<Post>();
		for (Post post : posts) {
			if (post.created > since || !visible(post, r.user)) {
				continue;
			}
			if (r.has("owner_timeline_id")) {
				if (post.owner.id.equals(r.get("owner_timeline_id"))) {
					others.add(post);
				}
			} else if ((gender == 0 || post.owner.profile.optInt("user_gender") == gender)
					&& ("nearby".equals(filter) ? here != null && post.location.contains(",") : true)) {
				(post.featured() ? featured : others).add(post);
			}
		}
		Collections.reverse(featured);
		Collections.reverse(others);
		if ("popular".equals(filter) || here != null) {
			Collections.sort(others, new Comparator<Post>() {
				public int compare(Post a, Post b) {
					return here != null ? Double.compare(distance(a, here), distance(b, here))
							: (b.likes.size() + b.comments.size()) - (a.likes.size() + a.comments.size());
				}
			});
		}
		JSONArray list = new JSONArray();
		for (Post post : page == 1 ? featured : new ArrayList<Post>()) {
			list.put(toJson(post, r.user, here));
		}
		for (int i = (page - 1) * PAGE_SIZE; i < Math.min(others.size(), page * PAGE_SIZE); i++) {
			list.put(toJson(others.get(i), r.user, here));
		}
		return list;
	}

	/** Kilometres from here to where the post was made. */
	private static double distance(Post post, double[] here) {
		String[] at = post.location.split(",");
		double lat1 = Math.toRadians(here[0]), lat2 = Math.toRadians(Double.parseDouble(at[0]));
		double dLon = Math.toRadians(Double.parseDouble(at[1]) - here[1]);
		double cos = Math.sin(lat1) * Math.sin(lat2) + Math.cos(lat1) * Math.cos(lat2) * Math.cos(dLon);
		return 6371 * Math.acos(Math.min(1, cos));
	}

	/** The post as the viewer sees it (the Feed shape the app parses). */
	private JSONObject toJson(Post post, User viewer, double[] here) {
		boolean commented = false;
		for (Comment comment : post.comments) {
			commented |= comment.owner == viewer;
		}
		JSONObject json = new JSONObject();
		Backend.put(json, "feed_id", post.id);
		Backend.put(json, "feed_photo_url", post.photo);
		Backend.put(json, "like_count", post.likes.size());
		Backend.put(json, "comment_count", post.comments.size());
		Backend.put(json, "content", post.content);
		Backend.put(json, "privacy", post.privacy);
		Backend.put(json, "my_like", post.likes.containsKey(viewer.id));
		Backend.put(json, "my_comment", commented);
		Backend.put(json, "distance", here == null ? "" : String.format(java.util.Locale.US, "%.1f", distance(post, here)));
		Backend.put(json, "owner_id", post.owner.id);
		Backend.put(json, "owner_name", post.owner.name());
		Backend.put(json, "owner_profile_img", post.owner.profile.optString("user_image_profile"));
		Backend.put(json, "created_at", post.created);
		Backend.put(json, "updated_at", post.updated);
		Backend.put(json, "featured_post", post.featured());
		Backend.put(json, "verified_profile", post.owner.profile.optInt("user_verified_profile_status") == Profiles.VERIFIED);
		return json;
	}

	private static JSONArray comments(Post post) {
		JSONArray list = new JSONArray();
		for (Comment comment : post.comments) {
			JSONObject item = new JSONObject();
			Backend.put(item, "comment_id", comment.id);
			Backend.put(item, "content", comment.content);
			Backend.put(item, "owner_id", comment.owner.id);
			Backend.put(item, "owner_name", comment.owner.name());
			Backend.put(item, "owner_profile_img", comment.owner.profile.optString("user_image_profile"));
			Backend.put(item, "created_at", comment.created);
			Backend.put(item, "updated_at", comment.updated);
			list.put(item);
		}
		return list;
	}

	/** Copies a new or edited post's text, photo and audience from the request. */
	private void save(Post post, Request r) {
		if (r.params.containsKey("content")) {
			post.content = r.get("content");
		}
		if (r.file("feed_image") != null) {
			post.photo = backend.saveImage(r.file("feed_image"));
		}
		if (Arrays.asList(PUBLIC, FRIENDS, ONLY_ME).contains(r.get("privacy"))) {
			post.privacy = r.get("privacy");
		}
		post.updated = Backend.now();
	}

	private static JSONObject notEnoughCoins(int price, String what) {
		return Backend.fail(NOT_ENOUGH_COINS, "You need " + price + " coins to feature " + what + ".");
	}

	private static JSONObject gone() {
		return Backend.fail(Accounts.REFUSED, "This post is no longer available.");
	}
}
