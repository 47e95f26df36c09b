/*
 * Local backend replacement: other users' profiles, photos, friends, blocks, follows, reports and verification.
 * What a viewer sees of another profile (friend_status, is_follow, matches_score, shared friends and
 * interests) is added by the Accounts.views decorator below. A user's interests are kept in its
 * profile under "interests" (an array of {id, name, image, category}), which the app does not read.
 */
package com.dalviza.avalable.backend;

import com.dalviza.avalable.backend.Backend.Request;
import com.dalviza.avalable.backend.Backend.User;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Profiles {

	/** Friend states as the profile screen reads them. */
	public static final int NOT_FRIEND = 1, REQUEST_SENT = 2, TO_ACCEPT = 3, FRIEND = 4;
	/** Verification states: not verified, verified, rejected, waiting. */
	public static final int UNVERIFIED = 1, VERIFIED = 2, REJECTED = 3, WAITING = 4;

	/** Reports of users: reporter id, reported id, time (epoch seconds). */
	public final List<String[]> reports = new ArrayList<String[]>();

	private final Backend backend;

	Profiles(final Backend backend) {
		this.backend = backend;

		Accounts.views.add(new Accounts.ProfileView() {
			public void decorate(User viewer, User target, JSONObject profile) throws Exception {
				Backend.put(profile, "friend_status", friendStatus(viewer, target));
				Backend.put(profile, "is_follow", viewer.follows.contains(target.id) ? 1 : 0);
				Backend.put(profile, "matches_score", Accounts.score(viewer, target));
				JSONArray mutual = new JSONArray();
				for (String id : viewer.friends) {
					User friend = backend.findUser(id);
					if (friend != null && target.friends.contains(id)) {
						JSONObject item = new JSONObject();
						Backend.put(item, "id", friend.id);
						Backend.put(item, "name", friend.name());
						Backend.put(item, "image", friend.profile.optString("user_image_profile"));
						mutual.put(item);
					}
				}
				Backend.put(profile, "facebook_mutual_friends", mutual);
				Backend.put(profile, "facebook_mutual_friends_count", mutual.length());
				JSONArray shared = sharedInterests(viewer, target);
				Backend.put(profile, "match_interest", shared);
				Backend.put(profile, "match_interest_count", shared.length());
				profile.remove("interests");
			}
		});

		backend.on("api_get_user_images", "GET", new Backend.Handler() {
			public JSONObject handle(Request r) {
				User user = r.has("user_id") ? backend.findUser(r.get("user_id")) : r.user;
				if (r.user == null || user == null) {
					return Backend.fail(Accounts.REFUSED, "This user is gone.");
				}
				JSONArray list = new JSONArray();
				for (String[] photo : user.photos) {
					JSONObject item = new JSONObject();
					Backend.put(item, "img_id", photo[0]);
					Backend.put(item, "img_url", photo[1]);
					list.put(item);
				}
				return Backend.ok(list);
			}
		});

		backend.on("api_add_user_images", "POST", new Backend.Handler() {
			public JSONObject handle(Request r) {
				List<byte[]> images = r.files.get("user_images");
				if (r.user == null || images == null) {
					return Backend.fail(Accounts.REFUSED, "No photo was sent.");
				}
				for (byte[] image : images) {
					r.user.photos.add(new String[] { backend.newId(), backend.saveImage(image) });
				}
				return Backend.ok(null);
			}
		});

		backend.on("api_del_user_images", "POST", new Backend.Handler() {
			public JSONObject handle(Request r) {
				if (r.user != null) {
					for (String[] photo : r.user.photos) {
						if (photo[0].equals(r.get("img_id"))) {
							r.user.photos.remove(photo);
							return Backend.ok(null);
						}
					}
				}
				return Backend.fail(Accounts.REFUSED, "This photo is gone.");
			}
		});

		backend.on("api_compare_match_question_answer", "GET", new Backend.Handler() {
			public JSONObject handle(Request r) {
				User friend = backend.findUser(r.get("user_id"));
				if (r.user == null || friend == null) {
					return Backend.fail(Accounts.REFUSED, "This user is gone.");
				}
				List<String[]> questions = backend.accounts.questions;
				String[] mine = r.user.profile.optString("user_matching_answers").split(",");
				String[] theirs = friend.profile.optString("user_matching_answers").split(",");
				JSONArray list = new JSONArray();
				for (int i = 0; i < questions.size(); i++) {
					JSONObject item = new JSONObject();
					Backend.put(item, "question", questions.get(i)[0]);
					Backend.put(item, "my_answer", answer(questions.get(i), mine, i));
					Backend.put(item, "friend_answer", answer(questions.get(i), theirs, i));
					list.put(item);
				}
				return Backend.ok(list);
			}
		});

		backend.on("api_friend_request", "POST", new Backend.Handler() {
			public JSONObject handle(Request r) throws Exception {
				User friend = other(r);
				if (friend == null || friendStatus(r.user, friend) != NOT_FRIEND || friend.blocked.containsKey(r.user.id)) {
					return Backend.fail(Accounts.REFUSED, "The friend request was not sent.");
				}
				r.user.requested.add(friend.id);
				backend.event(Backend.FRIEND_REQUEST, friend, r.user, r.user.id, null);
				return Backend.ok(null);
			}
		});

		backend.on("api_friend_accept", "POST", new Backend.Handler() {
			public JSONObject handle(Request r) throws Exception {
				User friend = other(r);
				if (friend == null || friendStatus(r.user, friend) != TO_ACCEPT) {
					return Backend.fail(Accounts.REFUSED, "There is no friend request to accept.");
				}
				friend.requested.remove(r.user.id);
				r.user.requested.remove(friend.id);
				r.user.friends.add(friend.id);
				friend.friends.add(r.user.id);
				backend.event(Backend.FRIEND_ACCEPT, friend, r.user, r.user.id, null);
				return Backend.ok(null);
			}
		});

		backend.on("api_friend_unfriend", "POST", new Backend.Handler() {
			public JSONObject handle(Request r) {
				User friend = other(r);
				if (friend == null || !r.user.friends.contains(friend.id)) {
					return Backend.fail(Accounts.REFUSED, "You are not friends.");
				}
				unfriend(r.user, friend);
				return Backend.ok(null);
			}
		});

		backend.on("api_friend_block", "POST", new Backend.Handler() {
			public JSONObject handle(Request r) {
				User friend = other(r);
				if (friend == null) {
					return Backend.fail(Accounts.REFUSED, "This user is gone.");
				}
				unfriend(r.user, friend);
				r.user.follows.remove(friend.id);
				friend.follows.remove(r.user.id);
				followCount(friend);
				followCount(r.user);
				r.user.blocked.put(friend.id, Backend.now());
				return Backend.ok(null);
			}
		});

		backend.on("api_report_user", "POST", new Backend.Handler() {
			public JSONObject handle(Request r) {
				User user = other(r);
				if (user == null) {
					return Backend.fail(Accounts.REFUSED, "This user is gone.");
				}
				reports.add(new String[] { r.user.id, user.id, String.valueOf(Backend.now()) });
				return Backend.ok(null);
			}
		});

		backend.on("api_follow_add", "POST", new Backend.Handler() {
			public JSONObject handle(Request r) {
				User user = other(r);
				if (user == null) {
					return Backend.fail(Accounts.REFUSED, "This user is gone.");
				}
				r.user.follows.add(user.id);
				followCount(user);
				return Backend.ok(null);
			}
		});

		backend.on("api_follow_unfollow", "POST", new Backend.Handler() {
			public JSONObject handle(Request r) {
				User user = other(r);
				if (user == null || !r.user.follows.remove(user.id)) {
					return Backend.fail(Accounts.REFUSED, "You do not follow this user.");
				}
				followCount(user);
				return Backend.ok(null);
			}
		});

		backend.on("api_verify_profile", "POST", new Backend.Handler() {
			public JSONObject handle(Request r) {
				byte[] selfie = r.file("image_profile");
				byte[] card = r.file("image_id_card");
				if (r.user == null || selfie == null || card == null) {
					return Backend.fail(Accounts.REFUSED, "Please send a photo of you and one of your ID card.");
				}
				Backend.put(r.user.profile, "verified_profile_image", backend.saveImage(selfie));
				Backend.put(r.user.profile, "verified_id_image", backend.saveImage(card));
				Backend.put(r.user.profile, "user_verified_profile_status", WAITING);
				Backend.put(r.user.profile, "user_verified_profile_date", Backend.now());
				return Backend.ok(Backend.put(new JSONObject(), "status", "Thank you. We will check your photos soon."));
			}
		});
	}

	/** The other user a friend or follow call names (user_id), or null; the caller must be signed in. */
	private User other(Request r) {
		User user = backend.findUser(r.get("user_id"));
		return r.user == null || user == null || user == r.user ? null : user;
	}

	static int friendStatus(User viewer, User target) {
		if (viewer.friends.contains(target.id)) {
			return FRIEND;
		}
		if (viewer.requested.contains(target.id)) {
			return REQUEST_SENT;
		}
		return target.requested.contains(viewer.id) ? TO_ACCEPT : NOT_FRIEND;
	}

	private static void unfriend(User a, User b) {
		a.friends.remove(b.id);
		b.friends.remove(a.id);
		a.requested.remove(b.id);
		b.requested.remove(a.id);
	}

	/** Keeps the user's follow_count (how many follow it) in its profile. */
	private void followCount(User user) {
		int count = 0;
		for (User other : backend.users) {
			if (other.follows.contains(user.id)) {
				count++;
			}
		}
		Backend.put(user.profile, "follow_count", count);
	}

	/** The text of the saved answer ("A" first, "B" second) to question i, or "" if none. */
	private static String answer(String[] question, String[] answers, int i) {
		if (i >= answers.length) {
			return "";
		}
		return "A".equals(answers[i]) ? question[1] : "B".equals(answers[i]) ? question[2] : "";
	}

	/** The interests (by id) both users have. */
	private static JSONArray sharedInterests(User a, User b) {
		JSONArray mine = a.profile.optJSONArray("interests");
		JSONArray theirs = b.profile.optJSONArray("interests");
		JSONArray shared = new JSONArray();
		for (int i = 0; mine != null && theirs != null && i < mine.length(); i++) {
			for (int j = 0; j < theirs.length(); j++) {
				if (mine.optJSONObject(i).optString("id").equals(theirs.optJSONObject(j).optString("id"))) {
					shared.put(theirs.optJSONObject(j));
					break;
				}
			}
		}
		return shared;
	}
}
