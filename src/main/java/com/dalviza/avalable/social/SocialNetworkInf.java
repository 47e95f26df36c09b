package com.dalviza.avalable.social;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.facebook.Response;
import com.facebook.model.GraphUser;

import java.util.List;
import java.util.Set;

import org.json.JSONException;

/**
 * Contract for a social network integration: login and activity-result handling, hooks that match
 * an activity's create, resume, pause and save-state steps, and calls for user data, friends,
 * photos, wall posts and invites. Calls that fetch or post report through the nested callback
 * interfaces instead of returning a value.
 */
public interface SocialNetworkInf {

	interface LoginCallback {
		void onCompleted(GraphUser user, String token,
				Response response);

		void onCancel();

		void onError();

		void onFail();
	}

	interface Callback {
		void onCompleted();

		void onCancel();

		void onError();

		void onReload();

		void onException(JSONException e, String message);

	}

	interface SendInviteCallback {
		/**
		 * fbId is a comma-separated list of the newly invited ids only.
		 */
		void onCompleted(String fbId);

		void onShow();

		void onCancel();

		void onError();
	}

	interface GetPhotoAlbumsCallback {
		void onCompleted(String albumsId);

		void onError();

		void onFail();
	}

	interface GetPhotoListCallback {
		void onCompletedGetPhoto(String profilePath,
				Set<String> photoPathList);

		void onError();
	}

	interface GetFriendsCallback {
		void onCompleted(List<GraphUser> friends);

		void onError();
	}
	
	interface GetImageProfile {
		void onCompleted(String profileImagePath);
		
		void onFail(String message);
	}

	/**
	 * Tells whether an activity request code belongs to this network, so that result can be passed
	 * to authorizeCallback.
	 */
	boolean isResult(int requestCode);

	void authorizeCallback(Activity activity, int requestCode,
			int resultCode, Intent intent);

	void getUserInfo(LoginCallback callback);

	void getPhotoAlbumsIdList(GetPhotoAlbumsCallback callback);

	void getPhotoAlbumsList(String facebookId, String albumsId,
			GetPhotoListCallback callback);

	boolean isLogedIn();

	void onCreate(Activity activity, Bundle savedInstanceState);

	void onResume(Activity activity);

	void onPause();

	void onSaveInstanceState(Bundle outState);

	String getAccessToken();

	void postWall(Activity activity, String ownerName, String tips,
			Bitmap photo, Callback callback);

	/**
	 * In FacebookServices, permission is the id of a string-array resource listing the read
	 * permissions to request.
	 */
	void authorize(Activity activity, int permission, LoginCallback callback);

	void sendInvites(Activity activity, List<String> oldInvitesId,
			SendInviteCallback callback);

	void getFriends(GetFriendsCallback callback);
	
	void getImageProfileUser(String facebookId, GetImageProfile callback);
}
