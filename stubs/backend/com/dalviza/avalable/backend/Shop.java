/*
 * Local backend replacement: coins, coin packs, stickers, unlimited messages, mutual friends, invites and purchases.
 * The sticker collections are the chat's (Chat.collections); the ones a user owns are in
 * Backend.User.ownedCollections. Coin packs are bought through the store's billing, whose
 * purchase data the app sends to api_validate_in_app. Everything else is paid with coins:
 * stickers at their collection's price, the rest at the prices wake-up sends (Accounts.PRICE_*),
 * which are free for subscribers.
 */
package com.dalviza.avalable.backend;

import com.dalviza.avalable.backend.Backend.Request;
import com.dalviza.avalable.backend.Backend.User;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class Shop {

	public static final int NOT_ENOUGH_COINS = 102;
	/** Facebook friends a user invites to get the premium service. */
	public static final int INVITES_FOR_PREMIUM = 50;
	/** Coins given once for following the app on Twitter. */
	public static final int FOLLOW_US_TWITTER_COINS = 10;

	/**
	 * The coin packs of the store, in the order the server lists them (the app shows them the
	 * other way round): product id, coins, price text, description, renewed (a subscription).
	 */
	static final Object[][] PACKS = {
			{ "premium_12_months", 1500, "$39.99", "Premium for a year, with 1500 coins", true },
			{ "premium_1_month", 100, "$4.99", "Premium for a month, with 100 coins", true } };

	/** The users (ids) each user (by id) paid to see the mutual friends of. */
	private final Map<String, Set<String>> mutualFriendsPaid = new HashMap<String, Set<String>>();

	Shop(final Backend backend) {
		Accounts.views.add(new Accounts.ProfileView() {
			public void decorate(User viewer, User target, JSONObject profile) {
				Backend.put(profile, "is_view_mutual_friend", set(mutualFriendsPaid, viewer).contains(target.id) ? "1" : "0");
			}
		});

		backend.on("api_coins_pricing_new", "GET", new Backend.Handler() {
			public JSONObject handle(Request r) {
				JSONArray packs = new JSONArray();
				for (Object[] pack : PACKS) {
					JSONObject item = new JSONObject();
					Backend.put(item, "product_id", pack[0]);
					Backend.put(item, "coins", pack[1]);
					Backend.put(item, "price", pack[2]);
					Backend.put(item, "description", pack[3]);
					Backend.put(item, "is_renew", (Boolean) pack[4] ? 1 : 0);
					packs.put(item);
				}
				return Backend.ok(Backend.put(new JSONObject(), r.get("os") + "_pricing", packs));
			}
		});

		backend.onSignedIn("api_validate_in_app", "POST", new Backend.Handler() {
			public JSONObject handle(Request r) {
				JSONObject purchase;
				try {
					purchase = new JSONObject(r.get("purchase_data"));
				} catch (Exception e) {
					return Backend.fail(Accounts.REFUSED, "This purchase is not valid.");
				}
				for (Object[] pack : PACKS) {
					if (pack[0].equals(purchase.optString("productId")) && purchase.optInt("purchaseState", -1) == 0) {
						r.user.addCoins((Integer) pack[1]);
						if ((Boolean) pack[4]) {
							Backend.put(r.user.profile, "is_subscription", true);
						}
						return coins(r.user);
					}
				}
				return Backend.fail(Accounts.REFUSED, "This purchase is not valid.");
			}
		});

		backend.onSignedIn("api_buy_sticker", "POST", new Backend.Handler() {
			public JSONObject handle(Request r) {
				JSONObject collection = backend.chat.collections.get(r.get("collection_id"));
				if (collection == null) {
					return Backend.fail(Accounts.REFUSED, "This sticker collection is gone.");
				}
				if (!r.user.ownedCollections.contains(r.get("collection_id"))) {
					JSONObject refused = spend(r.user, collection.optInt("price"), false);
					if (refused != null) {
						return refused;
					}
					r.user.ownedCollections.add(r.get("collection_id"));
				}
				return coins(r.user);
			}
		});

		backend.onSignedIn("api_buy_unlimited_message", "POST", new Backend.Handler() {
			public JSONObject handle(Request r) {
				if (!r.user.profile.optBoolean("is_unlimited_message")) {
					JSONObject refused = spend(r.user, Accounts.PRICE_UNLIMITED_MESSAGE, true);
					if (refused != null) {
						return refused;
					}
					Backend.put(r.user.profile, "is_unlimited_message", true);
				}
				return coins(r.user);
			}
		});

		backend.on("api_paid_for_view_facebook_mutual_friends", "POST", new Backend.Handler() {
			public JSONObject handle(Request r) {
				User friend = backend.findUser(r.get("friend_id"));
				if (r.user == null || friend == null) {
					return Backend.fail(Accounts.REFUSED, "This user is gone.");
				}
				if (!set(mutualFriendsPaid, r.user).contains(friend.id)) {
					JSONObject refused = spend(r.user, Accounts.PRICE_MUTUAL_FRIENDS, true);
					if (refused != null) {
						return refused;
					}
					set(mutualFriendsPaid, r.user).add(friend.id);
				}
				return coins(r.user);
			}
		});

		backend.onSignedIn("api_invite_friends", "POST", new Backend.Handler() {
			public JSONObject handle(Request r) {
				Set<String> ids = r.user.invited;
				for (String id : r.get("friend_id_list").split(",")) {
					if (id.trim().length() > 0) {
						ids.add(id.trim());
					}
				}
				if (ids.size() >= INVITES_FOR_PREMIUM) {
					Backend.put(r.user.profile, "is_subscription", true);
				}
				JSONObject data = new JSONObject();
				Backend.put(data, "is_subscription", r.user.profile.optBoolean("is_subscription"));
				Backend.put(data, "invite_facebook_friends_list", Backend.array(new ArrayList<String>(ids)));
				return Backend.ok(data);
			}
		});

		backend.onSignedIn("api_get_invited_facebook_friends", "GET", new Backend.Handler() {
			public JSONObject handle(Request r) {
				JSONObject json = Backend.ok(null);
				return Backend.put(json, "invite_facebook_friends_list", Backend.array(new ArrayList<String>(r.user.invited)));
			}
		});

		backend.onSignedIn("api_follow_us_twitter", "POST", new Backend.Handler() {
			public JSONObject handle(Request r) {
				if (!r.user.profile.optBoolean("user_is_follow_us_on_twitter")) {
					Backend.put(r.user.profile, "user_is_follow_us_on_twitter", true);
					r.user.addCoins(FOLLOW_US_TWITTER_COINS);
				}
				return coins(r.user);
			}
		});
	}

	/**
	 * Takes the price from the user's coins (nothing from a subscriber where the feature is free
	 * for them, as wake-up's prices say); null, or a failure reply if the coins are too few.
	 */
	private static JSONObject spend(User user, int price, boolean freeForSubscribers) {
		if (freeForSubscribers && user.profile.optBoolean("is_subscription")) {
			return null;
		}
		if (user.coins() < price) {
			return Backend.fail(NOT_ENOUGH_COINS, "You need " + price + " coins for this; you have " + user.coins() + ".");
		}
		user.addCoins(-price);
		return null;
	}

	private static JSONObject coins(User user) {
		return Backend.ok(Backend.put(new JSONObject(), "user_coins", user.coins()));
	}

	private static Set<String> set(Map<String, Set<String>> map, User user) {
		Set<String> set = map.get(user.id);
		if (set == null) {
			set = new LinkedHashSet<String>();
			map.put(user.id, set);
		}
		return set;
	}
}
