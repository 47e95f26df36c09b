/*
 * Local backend replacement: settings, account deletion and the offline-dates banner.
 */
package com.dalviza.avalable.backend;

import com.dalviza.avalable.backend.Backend.Request;
import com.dalviza.avalable.backend.Backend.User;

import org.json.JSONObject;

import java.util.List;
import java.util.Map;

public class Settings {

	/** The offline-dates banner: its image (a name served under /banner/) and its link; none until one is set. */
	private static String bannerImage = "";
	private static String bannerLink = "";
	/** The app's current version; until a test or run sets one, the version the app sends is current. */
	public static String appVersion = "";

	Settings(final Backend backend) {
		bannerImage = "";
		bannerLink = "";
		appVersion = "";

		// The app sends notification_* and email_* as "true"/"false"; the profile keeps them under
		// the keys its parser reads: user_notification_* and is_email_*.
		backend.onSignedIn("api_settings", "POST", new Backend.Handler() {
			public JSONObject handle(Request r) {
				for (Map.Entry<String, List<String>> field : r.params.entrySet()) {
					String key = field.getKey();
					boolean on = Boolean.parseBoolean(field.getValue().get(0));
					if (key.startsWith("notification_")) {
						Backend.put(r.user.profile, "user_" + key, on);
					} else if (key.startsWith("email_")) {
						Backend.put(r.user.profile, "is_" + key, on);
					}
				}
				return Backend.ok(null);
			}
		});

		backend.onSignedIn("api_delete_account", "POST", new Backend.Handler() {
			public JSONObject handle(Request r) {
				backend.removeUser(r.user);
				for (User other : backend.users) {
					other.friends.remove(r.user.id);
					other.requested.remove(r.user.id);
					other.follows.remove(r.user.id);
					other.blocked.remove(r.user.id);
				}
				return Backend.ok(null);
			}
		});

		backend.on("api_check_version", "GET", new Backend.Handler() {
			public JSONObject handle(Request r) {
				JSONObject answer = new JSONObject();
				Backend.put(answer, "version", appVersion.isEmpty() ? r.get("version") : appVersion);
				return Backend.ok(answer);
			}
		});

		backend.on("api_get_offline", "GET", new Backend.Handler() {
			public JSONObject handle(Request r) {
				JSONObject banner = new JSONObject();
				Backend.put(banner, "offline_banner", bannerImage);
				Backend.put(banner, "offline_link", bannerLink);
				return Backend.ok(banner);
			}
		});
	}

	/** Keeps the offline-dates banner the app's menu shows: its image, served under /banner/, and its link. */
	public static void setBanner(Backend backend, byte[] image, String link) {
		String url = backend.saveImage(image);
		bannerImage = url.substring(url.lastIndexOf('/') + 1);
		bannerLink = link;
	}
}
