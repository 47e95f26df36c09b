/*
 * Shows friends as rows of avatar and name, with no tap handling bound on the rows. The
 * constructor takes the application object from the activity and builds cropped profile image
 * options with a loading placeholder. getView hands each row to buildView, which reuses the
 * ViewHolder of a recycled row and rebinds the avatar and name from the item at that position. The
 * list is stored as given, so the caller must refresh the adapter after changing it.
 */
package com.dalviza.avalable.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dalviza.avalable.AvalableApplication;
import com.dalviza.avalable.libs.DisplayImageHelper;
import com.dalviza.avalable.model.FriendItem;
import com.dalviza.avalable.ui.activity.R;
import com.dalviza.avalable.ui.activity.m.ViewProfileActivity;
import com.dalviza.avalable.utils.Log;
import com.dalviza.avalable.view.TextViewPlus;

import java.util.List;

public class ShareFriendAdapter extends BaseAdapter {
	Activity activity;
	AvalableApplication APP;
	List<FriendItem> friendItems;
	ImageLoader imageLoader;
	DisplayImageOptions options;
	LayoutInflater inflater;

	public ShareFriendAdapter(Activity activity, List<FriendItem> friendItems) {
		this.activity = activity;
		// The activity's application must be an AvalableApplication, or this cast throws and the
		// adapter is never built.
		APP = (AvalableApplication) activity.getApplication();

		this.friendItems = friendItems;
		imageLoader = ImageLoader.getInstance();
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		options = DisplayImageHelper.getCropUserProfile(R.drawable.avatar_bg_loading);
	}

	@Override
	public int getCount() {
		return friendItems.size();
	}

	@Override
	public FriendItem getItem(int position) {
		return friendItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View vi, ViewGroup parent) {
		try {
			// Errors while building a row are logged rather than thrown, and the view passed in is
			// returned as it is.
			vi = buildView(position, vi, parent);
		} catch (Exception e) {
			Log.e("ShareFriendAdapter", e);
		}
		return vi;
	}

	private View buildView(int position, View vi, ViewGroup parent) {
		ViewHolder v_h;
		if (vi == null) {
			vi = inflater.inflate(R.layout.profile_share_friend_item, null);
			v_h = new ViewHolder();
			v_h.avatar = (ImageView) vi.findViewById(R.id.avatar);
			v_h.textName = (TextViewPlus) vi.findViewById(R.id.name);
			vi.setTag(v_h);
		} else {
			v_h = (ViewHolder) vi.getTag();
		}
		// The item comes from the stored list, so a position past its end throws if the list
		// shrinks without a refresh.
		FriendItem item = getItem(position);
		// Logs each avatar address every time a row binds.
		Log.i("TestApp", "getUserProfileImageUrl = " + item.getUserProfileImageUrl());
		// A reused avatar view gets the new user's image; the crop options show the loading
		// placeholder until it arrives.
		imageLoader.displayImage(item.getUserProfileImageUrl(), v_h.avatar, options);
		v_h.textName.setText(item.getName());

		return vi;
	}

	class ViewHolder {
		ImageView avatar;
		TextViewPlus textName;
	}

	private void viewProfile(String userId) {
		// Starts ViewProfileActivity with the given id in the "user_id" extra, launched through
		// the application object.
		Intent intent = new Intent(activity, ViewProfileActivity.class);
		intent.putExtra("user_id", userId);
		APP.nextNotFinish(activity, intent);
	}

}
