/*
 * Feeds a list view with the user's friends: each row shows the friend's avatar, loaded through
 * the shared ImageLoader, and name, and tapping either one opens the friend's profile or a chat.
 * getView hands the work to buildView and catches any exception, logging it and returning whatever
 * view it had at that point. Rows are recycled through a ViewHolder stored as the view's tag. The
 * adapter reads the caller's list directly, so changes to that list show on the next redraw.
 */
package com.dalviza.avalable.adapter;

import android.app.Activity;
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
import com.dalviza.avalable.ui.activity.c.ChatActivity;
import com.dalviza.avalable.ui.activity.m.ViewProfileActivity;
import com.dalviza.avalable.utils.Log;
import com.dalviza.avalable.view.ButtonPlus;

import java.text.SimpleDateFormat;
import java.util.List;

public class FriendAdapter extends BaseAdapter {

	Activity activity;
	AvalableApplication APP;
	LayoutInflater inflater;
	int avatarSize;
	ImageLoader imageLoader;
	SimpleDateFormat sdf;
	DisplayImageOptions options;
	/**
	 * Read in place, never copied, so position in this list is the row position.
	 */
	List<FriendItem> friendList;
	
	public FriendAdapter(Activity activity, AvalableApplication APP, List<FriendItem> friendList) {
		this.activity = activity;
		this.APP = APP;
		this.friendList = friendList;
		this.avatarSize = (int) activity.getResources().getDimension(R.dimen.avatar_size);
		this.imageLoader = ImageLoader.getInstance();
		this.inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		this.sdf = new SimpleDateFormat("dd/MM/yyyy", APP.getLocale());

		options = DisplayImageHelper.getUserProfile(R.drawable.avatar_bg_loading);
	}

	@Override
	public int getCount() {
		return this.friendList.size();
	}

	@Override
	public FriendItem getItem(int position) {
		return this.friendList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are simply positions, so an id follows the row slot, not the friend.
		return position;
	}

	@Override
	public View getView(int position, View vi, ViewGroup parent) {
		try {
			vi = buildView(position, vi, parent);
		} catch (Exception e) {
			Log.e("FriendAdapter", e);
		}
		return vi;
	}

	private View buildView(final int position, View vi, ViewGroup parent) {
		// A position greater than the item count hands back the passed-in view untouched.
		if (getCount() < position)
			return vi;

		ViewHolder h;
		if (vi == null) {
			vi = inflater.inflate(R.layout.menu_right_friend_item, null);
			h = new ViewHolder();

			h.cardAvatar = (ImageView) vi.findViewById(R.id.cardAvatar);
			h.friendName = (ButtonPlus) vi.findViewById(R.id.friendName);
			// Keeping the holder in the tag lets a recycled row skip the findViewById lookups on
			// its next bind.
			vi.setTag(h);
		} else
			h = (ViewHolder) vi.getTag();

		// Captured by the click listener below, so each bind ties the row to the friend it now
		// shows.
		final FriendItem item = getItem(position);
		imageLoader.displayImage(item.getUserProfileImageUrl(), h.cardAvatar, options);
		h.friendName.setText(item.getName());
		
		// One listener serves both the name and the avatar; because it is set again on every bind,
		// a recycled row never opens the friend it showed before.
		View.OnClickListener openFriend = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						Intent intent;
						// Friends flagged isViewprofile go to the profile screen and all others
						// straight to chat; both targets receive the user id under the "user_id"
						// extra.
						if(item.isViewprofile()) {
							intent = new Intent(activity, ViewProfileActivity.class);
						} else {
							intent = new Intent(activity, ChatActivity.class);
						}
						intent.putExtra("user_id", item.getUserId());
						APP.nextNotFinish(activity, intent);
						
					}
				});
				
			}
		};
		h.friendName.setOnClickListener(openFriend);
		h.cardAvatar.setOnClickListener(openFriend);

		return vi;
	}

	/**
	 * Caches the avatar and name views of one row.
	 */
	class ViewHolder {
		ImageView cardAvatar;
		ButtonPlus friendName;
	}
}
