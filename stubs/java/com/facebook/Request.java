// Stand-in for the Facebook Android SDK 3.x Request: a graph call answered by the FacebookStandIn
// account alone, with callbacks on the main thread. GET me, me/friends and me/albums read the
// account (a "fields" parameter keeps only those fields); POST me/photos and me/feed are recorded
// as posts. With no account the request fails as when Facebook cannot be reached (no
// connection); a session that is not open for the account gets an HTTP 400 token error, and any
// other path an HTTP 404 error.
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphUser;
import com.facebook.model.JsonGraphObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Request {
	private final Session session;
	private final String graphPath;
	private final HttpMethod httpMethod;
	private Bundle parameters;
	private final Callback callback;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod,
			Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters != null ? new Bundle(parameters) : new Bundle();
		this.httpMethod = httpMethod != null ? httpMethod : HttpMethod.GET;
		this.callback = callback;
	}

	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public interface GraphUserListCallback {
		void onCompleted(List<GraphUser> users, Response response);
	}

	public static Request newMeRequest(Session session, final GraphUserCallback callback) {
		return new Request(session, "me", null, HttpMethod.GET, new Callback() {
			@Override
			public void onCompleted(Response response) {
				if (callback != null) {
					callback.onCompleted((GraphUser) response.getGraphObject(), response);
				}
			}
		});
	}

	public static Request newMyFriendsRequest(Session session,
			final GraphUserListCallback callback) {
		return new Request(session, "me/friends", null, HttpMethod.GET, new Callback() {
			@Override
			public void onCompleted(Response response) {
				List<GraphUser> users = null;
				if (response.getGraphObject() != null) {
					JSONArray data = (JSONArray) response.getGraphObject().getProperty("data");
					users = new ArrayList<GraphUser>();
					for (int i = 0; i < data.length(); i++) {
						users.add(new JsonGraphObject(data.optJSONObject(i)));
					}
				}
				if (callback != null) {
					callback.onCompleted(users, response);
				}
			}
		});
	}

	public static Request newGraphPathRequest(Session session, String graphPath,
			Callback callback) {
		return new Request(session, graphPath, null, HttpMethod.GET, callback);
	}

	public static Request newStatusUpdateRequest(Session session, String message,
			Callback callback) {
		Bundle parameters = new Bundle();
		parameters.putString("message", message);
		return new Request(session, "me/feed", parameters, HttpMethod.POST, callback);
	}

	public void setParameters(Bundle parameters) {
		this.parameters = parameters != null ? new Bundle(parameters) : new Bundle();
	}

	public void executeAsync() {
		executeBatchAsync(this);
	}

	/** Each request is answered, in order, on the main thread after this call returns. */
	public static void executeBatchAsync(final Request... requests) {
		FacebookStandIn.post(new Runnable() {
			@Override
			public void run() {
				for (Request request : requests) {
					Response response = request.answer();
					if (request.callback != null) {
						request.callback.onCompleted(response);
					}
				}
			}
		});
	}

	private Response answer() {
		FacebookStandIn.Account account = FacebookStandIn.getAccount();
		if (account == null) {
			return new Response(null, new FacebookRequestError(-1, -1,
					"Facebook cannot be reached", new FacebookException(
							"Facebook cannot be reached")), null);
		}
		String path = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
		if (session == null || !session.isOpened()
				|| !account.accessToken.equals(session.getAccessToken())) {
			return error(path, 400, 190, "Invalid or missing access token");
		}
		try {
			JSONObject answer = null;
			if (httpMethod == HttpMethod.GET) {
				if ("me".equals(path)) {
					answer = only(account.me());
				} else if ("me/friends".equals(path) || "me/albums".equals(path)) {
					JSONArray all;
					synchronized (account) {
						all = new JSONArray(("me/friends".equals(path) ? account.friends
								: account.albums).toString());
					}
					JSONArray data = new JSONArray();
					for (int i = 0; i < all.length(); i++) {
						data.put(only(all.getJSONObject(i)));
					}
					answer = new JSONObject().put("data", data);
				}
			} else if ("me/photos".equals(path) || "me/feed".equals(path)) {
				answer = new JSONObject().put("id",
						FacebookStandIn.recordPost(account, path, new Bundle(parameters)).id);
			}
			if (answer == null) {
				return error(path, 404, 803, "Unknown path " + httpMethod + " " + path);
			}
			return new Response(new JsonGraphObject(answer), null,
					new Response.AnsweredConnection(path, 200));
		} catch (JSONException e) {
			return error(path, 500, 1, e.getMessage());
		}
	}

	/** The object with only the fields the "fields" parameter names, or whole without it. */
	private JSONObject only(JSONObject object) throws JSONException {
		String fields = parameters.getString("fields");
		if (fields == null) {
			return object;
		}
		JSONObject kept = new JSONObject();
		for (String field : fields.split(",")) {
			String name = field.trim();
			if (object.has(name)) {
				kept.put(name, object.get(name));
			}
		}
		return kept;
	}

	private static Response error(String path, int httpStatus, int code, String message) {
		return new Response(null, new FacebookRequestError(httpStatus, code, message, null),
				new Response.AnsweredConnection(path, httpStatus));
	}
}
