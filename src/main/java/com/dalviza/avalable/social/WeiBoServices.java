/*
 * Implements SocialNetworkInf with fixed answers and no side effects. Every lifecycle, login,
 * album, invite, friend, profile-image and wall-post method has an empty body and invokes none of
 * the callbacks it is given. The status queries report not logged in, a null access token, and
 * that no request code belongs to this network.
 */
package com.dalviza.avalable.social;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import java.util.List;

public class WeiBoServices implements SocialNetworkInf {

	@Override
	public void authorizeCallback(Activity activity, int requestCode, int resultCode,
			Intent data) {

	}

	@Override
	public void onCreate(Activity activity, Bundle savedInstanceState) {

	}
	
	@Override
	public void onResume(Activity activity) {

	}

	@Override
	public void onPause() {

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		
	}

	@Override
	public boolean isLogedIn() {
		return false;
	}

	@Override
	public String getAccessToken() {
		return null;
	}

	@Override
	public boolean isResult(int requestCode) {
		// A caller that routes activity results by request code therefore never passes one to this
		// instance's authorizeCallback.
		return false;
	}

	@Override
	public void getPhotoAlbumsIdList(GetPhotoAlbumsCallback callback) {
		
	}

	@Override
	public void getPhotoAlbumsList(String facebookId, String albumsId,
			GetPhotoListCallback callback) {
		
	}

	@Override
	public void authorize(Activity activity, int permission,LoginCallback callback) {
		
	}

	@Override
	public void sendInvites(Activity activity, List<String> listFriendsId,
			SendInviteCallback callback) {
		
	}

	@Override
	public void getFriends(GetFriendsCallback callback) {
		
	}

	@Override
	public void getUserInfo(LoginCallback callback) {
		
	}

	@Override
	public void getImageProfileUser(String userId, GetImageProfile callback) {
		
	}

	@Override
	public void postWall(Activity activity, String facebookId, String message,
			Bitmap bitmap, Callback callback) {
		
	}

}
