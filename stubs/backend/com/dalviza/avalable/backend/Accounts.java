/*
 * Local backend replacement: accounts (check, sign-up, sign-in, password), profiles, wake-up and
 * the match test's questions and answers.
 */
package com.dalviza.avalable.backend;

import com.dalviza.avalable.backend.Backend.Request;
import com.dalviza.avalable.backend.Backend.User;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Accounts {

	public static final int EXISTS = 103;
	public static final int REFUSED = 101;

	/** Prices in coins, sent by wake-up and charged by the jobs that spend coins. */
	public static final int PRICE_UNLIMITED_MESSAGE = 50;
	public static final int PRICE_FEATURED_POST = 10;
	public static final int PRICE_FEATURED_PROFILE = 20;
	public static final int PRICE_MUTUAL_FRIENDS = 5;
	public static final int PRICE_MORE_MATCHES = 10;

	/** Adds what a viewer sees of another user's profile (friend state, score...). */
	public interface ProfileView {
		void decorate(User viewer, User target, JSONObject profile) throws Exception;
	}

	public static final List<ProfileView> views = new ArrayList<ProfileView>();

	/** The match test: question, first answer, second answer. */
	public final List<String[]> questions = new ArrayList<String[]>();

	private final Backend backend;

	Accounts(final Backend backend) {
		this.backend = backend;
		views.clear();
		questions.add(new String[] { "Do you like to go out at night?", "Yes", "No" });
		questions.add(new String[] { "Dogs or cats?", "Dogs", "Cats" });
		questions.add(new String[] { "Beach or mountains?", "Beach", "Mountains" });
		questions.add(new String[] { "Do you want children?", "Yes", "No" });
		questions.add(new String[] { "Early bird or night owl?", "Early bird", "Night owl" });

		backend.on("api_check_sign_up", "GET", new Backend.Handler() {
			public JSONObject handle(Request r) {
				User byEmail = backend.findByEmail(r.get("user_email"));
				User byFacebook = backend.findByFacebookId(r.get("user_facebook_id"));
				if (byFacebook != null || (byEmail != null && r.has("user_password"))) {
					return Backend.fail(EXISTS, "This account already exists.");
				}
				JSONObject json = Backend.ok(null);
				Backend.put(json, "username_presence", false);
				Backend.put(json, "email_presence", byEmail != null);
				Backend.put(json, "facebook_id_presence", false);
				return json;
			}
		});

		backend.on("api_sing_up", "POST", new Backend.Handler() {
			public JSONObject handle(Request r) {
				String email = r.get("user_email").trim().toLowerCase();
				if (backend.findByEmail(email) != null || backend.findByFacebookId(r.get("user_facebook_id")) != null) {
					return Backend.fail(EXISTS, "This account already exists.");
				}
				if (!r.has("user_display_name") || (email.length() == 0 && !r.has("user_facebook_id"))) {
					return Backend.fail(REFUSED, "A name and an e-mail are needed.");
				}
				User user = backend.addUser(email, r.get("user_password"));
				user.facebookId = r.get("user_facebook_id");
				Backend.put(user.profile, "user_coins", 0);
				Backend.put(user.profile, "user_verified_profile_status", 1);
				Backend.put(user.profile, "user_matching_answers", "");
				Backend.put(user.profile, "created_at", Backend.now());
				for (String key : new String[] { "notification_friend_request", "notification_comment_post",
						"notification_like_post", "notification_chat_message" }) {
					Backend.put(user.profile, "user_" + key, true);
				}
				saveFields(r, user);
				backend.signIn(user);
				return Backend.ok(user.profile);
			}
		});

		backend.on("api_sing_in", "GET", new Backend.Handler() {
			public JSONObject handle(Request r) {
				User user;
				if ("1".equals(r.get("is_sign_in_with_facebook"))) {
					user = backend.findByFacebookId(r.get("user_facebook_id"));
					if (user == null) {
						return Backend.fail(EXISTS, "No account uses this Facebook login.");
					}
				} else {
					user = backend.findByEmail(r.get("user_email").trim());
					if (user == null || !user.password.equals(r.get("user_password"))) {
						return Backend.fail(REFUSED, "The e-mail or the password is wrong.");
					}
				}
				if (r.has("user_latitude")) {
					Backend.put(user.profile, "user_latitude", r.get("user_latitude"));
					Backend.put(user.profile, "user_longtitude", r.get("user_longtitude"));
				}
				backend.signIn(user);
				return Backend.ok(user.profile);
			}
		});

		backend.onSignedIn("api_user_profile", null, new Backend.Handler() {
			public JSONObject handle(Request r) throws Exception {
				if (r.isPost()) {
					saveFields(r, r.user);
					return Backend.ok(r.user.profile);
				}
				User target = r.has("user_id") ? backend.findUser(r.get("user_id")) : r.user;
				if (target == null) {
					return Backend.fail(REFUSED, "This user is gone.");
				}
				JSONObject profile = new JSONObject(target.profile.toString());
				if (target != r.user) {
					profile.remove("auth_token");
					for (ProfileView view : views) {
						view.decorate(r.user, target, profile);
					}
				}
				return Backend.ok(profile);
			}
		});

		backend.on("api_reset_password", "GET", new Backend.Handler() {
			public JSONObject handle(Request r) {
				User user = backend.findByEmail(r.get("user_email").trim());
				if (user == null) {
					return Backend.fail(REFUSED, "No account uses this e-mail.");
				}
				Backend.put(user.profile, "reset_password_sent_at", Backend.now());
				return Backend.ok(Backend.put(new JSONObject(), "message", "We sent a reset link to " + user.email + "."));
			}
		});

		backend.on("api_change_password", "POST", new Backend.Handler() {
			public JSONObject handle(Request r) {
				if (r.user == null || !r.has("user_password")) {
					return Backend.fail(REFUSED, "The password was not changed.");
				}
				r.user.password = r.get("user_password");
				return Backend.ok(Backend.put(new JSONObject(), "message", "Your password was changed."));
			}
		});

		backend.onSignedIn("api_wakeup", "GET", new Backend.Handler() {
			public JSONObject handle(Request r) {
				if (r.has("user_city")) {
					Backend.put(r.user.profile, "user_city", r.get("user_city"));
				}
				JSONObject prices = new JSONObject();
				Backend.put(prices, "unlimited_message", PRICE_UNLIMITED_MESSAGE);
				Backend.put(prices, "featured_post", PRICE_FEATURED_POST);
				Backend.put(prices, "featured_profile", PRICE_FEATURED_PROFILE);
				Backend.put(prices, "facebook_mutaul_friends", PRICE_MUTUAL_FRIENDS);
				Backend.put(prices, "more_matches", PRICE_MORE_MATCHES);
				JSONObject data = new JSONObject();
				Backend.put(data, "user_coins", r.user.coins());
				Backend.put(data, "is_subscription", r.user.profile.optBoolean("is_subscription"));
				Backend.put(data, "coins_item", prices);
				return Backend.ok(data);
			}
		});

		backend.on("api_match_question", "GET", new Backend.Handler() {
			public JSONObject handle(Request r) {
				JSONArray list = new JSONArray();
				for (int i = 0; i < questions.size(); i++) {
					JSONObject question = new JSONObject();
					Backend.put(question, "question_id", i + 1);
					Backend.put(question, "question", questions.get(i)[0]);
					Backend.put(question, "answer_first", questions.get(i)[1]);
					Backend.put(question, "answer_second", questions.get(i)[2]);
					Backend.put(question, "locale", "en");
					list.put(question);
				}
				return Backend.ok(list);
			}
		});

		backend.on("api_save_match_answers", "POST", new Backend.Handler() {
			public JSONObject handle(Request r) {
				String[] answers = r.get("answers").split(",");
				if (r.user == null || answers.length != questions.size()) {
					return Backend.fail(REFUSED, "Please answer every question.");
				}
				Backend.put(r.user.profile, "user_matching_answers", r.get("answers"));
				return Backend.ok(null);
			}
		});
	}

	/** How well two users match (0-100): the share of the questions both answered alike. */
	public static int score(User a, User b) {
		String[] mine = a.profile.optString("user_matching_answers").split(",");
		String[] theirs = b.profile.optString("user_matching_answers").split(",");
		int same = 0;
		for (int i = 0; i < Math.min(mine.length, theirs.length); i++) {
			if (mine[i].length() > 0 && mine[i].equals(theirs[i])) {
				same++;
			}
		}
		return same * 100 / Math.max(mine.length, theirs.length);
	}

	/** Copies the user_* fields and images of a sign-up or profile update into the profile. */
	private void saveFields(Request r, User user) {
		for (Map.Entry<String, java.util.List<String>> field : r.params.entrySet()) {
			String key = field.getKey();
			if (key.startsWith("user_") && !key.equals("user_password") && !key.equals("user_locale")
					&& !key.equals("user_device_uuid") && !key.equals("user_platform")) {
				Backend.put(user.profile, key, field.getValue().get(0));
			}
		}
		if (r.has("user_email")) {
			user.email = r.get("user_email").trim().toLowerCase();
		}
		for (String image : new String[] { "user_image_profile", "user_image_cover" }) {
			if (r.file(image) != null) {
				Backend.put(user.profile, image, backend.saveImage(r.file(image)));
			}
		}
		if (r.files.get("user_images") != null) {
			for (byte[] image : r.files.get("user_images")) {
				user.photos.add(new String[] { backend.newId(), backend.saveImage(image) });
			}
		}
		Backend.put(user.profile, "updated_at", Backend.now());
	}
}
