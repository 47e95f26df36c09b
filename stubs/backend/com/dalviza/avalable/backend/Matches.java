/*
 * Local backend replacement: matches, nearby people, visitors, the block list and achievements.
 * Scores come from both users' saved match test answers (Accounts.score). Each user's last
 * location is kept in its profile (user_latitude / user_longtitude, as sign-in stores them) and
 * updated by every nearby call; every view of another user's profile is kept as a visit.
 */
package com.dalviza.avalable.backend;

import com.dalviza.avalable.backend.Backend.Request;
import com.dalviza.avalable.backend.Backend.User;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Matches {

	/**
	 * Matches in a page of the matches screen. Page n answers the first n pages (the app replaces
	 * its list with each reply); the first page is free, each later one costs a non-subscriber
	 * PRICE_MORE_MATCHES coins once (user_matches_page keeps how many are open).
	 */
	public static final int PER_PAGE = 9, FREE_PAGES = 1;
	/** How far (km) nearby people may be. */
	public static final double NEARBY_KM = 50;
	/** The age groups of the matches filter (after "all"): age1, age2, age3, from these ages on. */
	private static final int[] AGE_FROM = { 18, 26, 36 };

	/** The profile fields a complete profile has set (the ones the profile editor sends). */
	private static final String[] PROFILE_FIELDS = { "user_height", "user_body_type", "user_smoking", "user_drinking",
			"user_religion", "user_zodiac_sign", "user_blood_type", "user_education", "user_job", "user_annual_income" };

	/** The achievements, by key (the app's order): name, detail, coins. */
	static final Object[][] ACHIEVEMENTS = {
			{ "Match test", "Answer the match test", 5 },
			{ "Complete profile", "Fill in every part of your profile", 10 },
			{ "Verified", "Get your profile verified", 20 },
			{ "Invite friends", "Invite your Facebook friends", 10 },
			{ "Like us", "Like our Facebook page", 5 },
			{ "Follow us", "Follow us on Twitter", Shop.FOLLOW_US_TWITTER_COINS },
			{ "Share on Facebook", "Share a post on Facebook", 5 },
			{ "Share on Twitter", "Share a post on Twitter", 5 } };

	/** Who viewed each user (by id): viewer ids with the time of their last visit, oldest first. */
	private final Map<String, LinkedHashMap<String, Long>> visits = new HashMap<String, LinkedHashMap<String, Long>>();

	Matches(final Backend backend) {

		Accounts.views.add(new Accounts.ProfileView() {
			public void decorate(User viewer, User target, JSONObject profile) {
				LinkedHashMap<String, Long> visitors = visits.get(target.id);
				if (visitors == null) {
					visitors = new LinkedHashMap<String, Long>();
					visits.put(target.id, visitors);
				}
				visitors.remove(viewer.id);
				visitors.put(viewer.id, Backend.now());
			}
		});

		backend.onSignedIn("api_matches", "GET", new Backend.Handler() {
			public JSONObject handle(Request r) {
				int page = Math.max(1, r.getInt("matches_page", 1));
				int open = Math.max(FREE_PAGES, r.user.profile.optInt("user_matches_page"));
				if (page > open && !r.user.profile.optBoolean("is_subscription")) {
					if (r.user.coins() < Accounts.PRICE_MORE_MATCHES) {
						JSONObject json = Backend.fail(Shop.NOT_ENOUGH_COINS, "You need " + Accounts.PRICE_MORE_MATCHES
								+ " coins to see more matches; you have " + r.user.coins() + ".");
						return Backend.put(json, "redirect_flag", 1);
					}
					r.user.addCoins(-Accounts.PRICE_MORE_MATCHES);
				}
				Backend.put(r.user.profile, "user_matches_page", Math.max(open, page));

				final Map<User, Integer> scores = new HashMap<User, Integer>();
				List<User> sorted = new ArrayList<User>();
				for (User other : backend.users) {
					if (visible(r.user, other) && other.profile.optString("user_matching_answers").contains(",")) {
						scores.put(other, Accounts.score(r.user, other));
						sorted.add(other);
					}
				}
				Collections.sort(sorted, new Comparator<User>() {
					public int compare(User a, User b) {
						return scores.get(b) - scores.get(a);
					}
				});
				JSONObject data = new JSONObject();
				String[] groups = { "all", "age1", "age2", "age3" };
				for (int g = 0; g < groups.length; g++) {
					JSONArray list = new JSONArray();
					for (User other : sorted) {
						int age = age(other);
						if (list.length() < page * PER_PAGE && (g == 0 || (age >= AGE_FROM[g - 1]
								&& (g == AGE_FROM.length || age < AGE_FROM[g])))) {
							list.put(item(r.user, other));
						}
					}
					Backend.put(data, groups[g], list);
				}
				Backend.put(data, "user_coins", r.user.coins());
				return Backend.ok(data);
			}
		});

		backend.onSignedIn("api_nearby", "GET", new Backend.Handler() {
			public JSONObject handle(Request r) {
				if (r.has("current_lat") && r.has("current_lon")) {
					Backend.put(r.user.profile, "user_latitude", r.get("current_lat"));
					Backend.put(r.user.profile, "user_longtitude", r.get("current_lon"));
				}
				double[] here = location(r.user);
				if (here == null) {
					return Backend.fail(Accounts.REFUSED, "Your location is not known.");
				}
				final Map<JSONObject, Double> distances = new HashMap<JSONObject, Double>();
				for (User other : backend.users) {
					double[] there = location(other);
					if (visible(r.user, other) && there != null && km(here, there) <= NEARBY_KM) {
						JSONObject item = item(r.user, other);
						Backend.put(item, "distance", km(here, there));
						Backend.put(item, "latitude", there[0]);
						Backend.put(item, "longitude", there[1]);
						distances.put(item, km(here, there));
					}
				}
				List<JSONObject> list = new ArrayList<JSONObject>(distances.keySet());
				Collections.sort(list, new Comparator<JSONObject>() {
					public int compare(JSONObject a, JSONObject b) {
						return Double.compare(distances.get(a), distances.get(b));
					}
				});
				return Backend.ok(Backend.array(list));
			}
		});

		backend.onSignedIn("api_visitors", "GET", new Backend.Handler() {
			public JSONObject handle(Request r) {
				List<JSONObject> list = new ArrayList<JSONObject>();
				if (visits.containsKey(r.user.id)) {
					for (String id : visits.get(r.user.id).keySet()) {
						User visitor = backend.findUser(id);
						if (visitor != null && visible(r.user, visitor)) {
							list.add(0, item(r.user, visitor));
						}
					}
				}
				return Backend.ok(Backend.array(list));
			}
		});

		backend.onSignedIn("api_friend_block_list", "GET", new Backend.Handler() {
			public JSONObject handle(Request r) {
				JSONArray list = new JSONArray();
				for (Map.Entry<String, Long> block : r.user.blocked.entrySet()) {
					User blocked = backend.findUser(block.getKey());
					if (blocked != null) {
						list.put(Backend.put(item(r.user, blocked), "block_since", block.getValue()));
					}
				}
				return Backend.ok(list);
			}
		});

		backend.on("api_friend_unblock", "POST", new Backend.Handler() {
			public JSONObject handle(Request r) {
				if (r.user == null || r.user.blocked.remove(r.get("user_id")) == null) {
					return Backend.fail(Accounts.REFUSED, "This user is not blocked.");
				}
				return Backend.ok(null);
			}
		});

		backend.onSignedIn("api_achievement_board", "GET", new Backend.Handler() {
			public JSONObject handle(Request r) {
				JSONObject profile = r.user.profile;
				boolean complete = true;
				for (String field : PROFILE_FIELDS) {
					complete &= profile.optInt(field) > 0;
				}
				boolean[] done = { profile.optString("user_matching_answers").contains(","), complete,
						profile.optInt("user_verified_profile_status") == Profiles.VERIFIED,
						!r.user.invited.isEmpty(),
						profile.optBoolean("user_is_like_us_on_facebook"),
						profile.optBoolean("user_is_follow_us_on_twitter"),
						profile.optBoolean("user_is_share_post_to_facebook"),
						profile.optBoolean("user_is_share_post_to_twitter") };
				JSONArray list = new JSONArray();
				int earned = 0;
				for (int key = 0; key < ACHIEVEMENTS.length; key++) {
					JSONObject item = new JSONObject();
					Backend.put(item, "key", String.valueOf(key));
					Backend.put(item, "name", ACHIEVEMENTS[key][0]);
					Backend.put(item, "detail", ACHIEVEMENTS[key][1]);
					Backend.put(item, "coins", ACHIEVEMENTS[key][2]);
					Backend.put(item, "flag", done[key]);
					Backend.put(item, "icon_url", "");
					Backend.put(item, "icon_url_active", "");
					list.put(item);
					earned += done[key] ? (Integer) ACHIEVEMENTS[key][2] : 0;
				}
				JSONObject data = new JSONObject();
				Backend.put(data, "achievement", list);
				Backend.put(data, "get_coins", earned);
				Backend.put(data, "user_coins", r.user.coins());
				return Backend.ok(data);
			}
		});
	}

	/** Whether a user sees another in its lists: not itself, and no block either way. */
	private static boolean visible(User me, User other) {
		return other != me && !me.blockedWith(other);
	}

	/** Another user as the lists show it (the keys the app's match, nearby, visitor and block items read). */
	static JSONObject item(User me, User other) {
		JSONObject item = new JSONObject();
		Backend.put(item, "user_id", other.id);
		Backend.put(item, "name", other.name());
		Backend.put(item, "user_profile_image_url", other.profile.optString("user_image_profile"));
		Backend.put(item, "gender", other.profile.optInt("user_gender"));
		Backend.put(item, "birthdate", other.profile.optLong("user_birthdate"));
		Backend.put(item, "city", other.profile.optString("user_city"));
		Backend.put(item, "country", other.profile.optString("user_country"));
		Backend.put(item, "score", Accounts.score(me, other));
		return item;
	}

	/** Age in whole years from the birthdate (epoch seconds); -1 when it isn't known. */
	private static int age(User user) {
		long birthdate = user.profile.optLong("user_birthdate");
		return birthdate <= 0 ? -1 : (int) ((Backend.now() - birthdate) / (365.25 * 24 * 3600));
	}

	/** The user's last location (latitude, longitude), or null. */
	private static double[] location(User user) {
		double latitude = user.profile.optDouble("user_latitude"), longitude = user.profile.optDouble("user_longtitude");
		return Double.isNaN(latitude) || Double.isNaN(longitude) ? null : new double[] { latitude, longitude };
	}

	/** Distance in km between two points on the earth (haversine). */
	private static double km(double[] a, double[] b) {
		double dLat = Math.toRadians(b[0] - a[0]), dLon = Math.toRadians(b[1] - a[1]);
		double h = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6371 * Math.asin(Math.sqrt(h));
	}
}
