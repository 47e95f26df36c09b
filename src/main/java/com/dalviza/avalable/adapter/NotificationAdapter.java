/*
 * Shows one row per notification with avatar, message and time, and routes a tap by notification
 * type to the matching screen. buildView swaps a "**name" marker for the sender's name in bold,
 * renders the message as HTML and colours the text by read state. After a tap has routed, an
 * unread item is sent to the services layer to be marked read. The callback stores the answer on
 * the item and refreshes the list on the UI thread, which rebinds the row in the read colour. The
 * list is stored as given and read on every bind.
 */
package com.dalviza.avalable.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dalviza.avalable.AvalableApplication;
import com.dalviza.avalable.database.DBHelper;
import com.dalviza.avalable.libs.DisplayImageHelper;
import com.dalviza.avalable.model.FeedItem;
import com.dalviza.avalable.model.NotificationItem;
import com.dalviza.avalable.services.ServicesCallback;
import com.dalviza.avalable.ui.activity.R;
import com.dalviza.avalable.ui.activity.c.ChatActivity;
import com.dalviza.avalable.ui.activity.m.UpdateProfileActivity;
import com.dalviza.avalable.ui.activity.m.ViewProfileActivity;
import com.dalviza.avalable.ui.activity.n.MatchesActivity;
import com.dalviza.avalable.ui.activity.n.ViewFeedActivity;
import com.dalviza.avalable.utils.ImageUtils;
import com.dalviza.avalable.utils.Log;
import com.dalviza.avalable.utils.Utils;
import com.dalviza.avalable.view.ButtonPlus;

import java.util.List;

public class NotificationAdapter extends BaseAdapter {

	/**
	 * COMMENT_FEED is the request code passed to nextForResult when a feed screen opens for types
	 * 2 and 3.
	 */
	public static final int COMMENT_FEED = 100, VIEW_PROFILE = 101;
	private Activity activity;
	private List<NotificationItem> notificationItemList;
	private ImageLoader imageLoader;
	private LayoutInflater inflater = null;
	DisplayImageOptions avatarOptions;
	private static final String TAG = "NotificationAdapter";
	/**
	 * Text colours: readColor comes from noti_read_bg and unreadColor is plain white.
	 */
	int readColor, unreadColor;
	private AvalableApplication APP;

	public NotificationAdapter(Activity activity, AvalableApplication APP,
			List<NotificationItem> notificationItemList) {
		this.notificationItemList = notificationItemList;
		this.imageLoader = ImageLoader.getInstance();
		this.activity = activity;
		this.APP = APP;

		avatarOptions = DisplayImageHelper
				.getUserProfile(R.drawable.avatar_bg_loading);
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		readColor = activity.getResources().getColor(R.color.noti_read_bg);
		unreadColor = activity.getResources().getColor(android.R.color.white);
	}

	public interface ItemCallback {
		void onTouch(FeedItem feedItem);
	}

	@Override
	public int getCount() {
		return notificationItemList.size();
	}

	@Override
	public NotificationItem getItem(int position) {
		return notificationItemList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View vi, ViewGroup parent) {
		try {
			vi = buildView(position, vi, parent);
		} catch (Exception e) {
			Log.e(TAG, e);
		}
		return vi;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	private View buildView(int position, View vi, ViewGroup parent) {
		ViewHolder v_h;

		if (vi == null) {
			vi = inflater.inflate(R.layout.menu_right_notification_item, null);
			v_h = new ViewHolder();
			v_h.notiBG = vi.findViewById(R.id.notiBG);
			v_h.ownerAvatar = (ImageView) vi.findViewById(R.id.cardAvatar);
			v_h.notificationMessage = (ButtonPlus) vi
					.findViewById(R.id.notificationMessage);
			v_h.notificationTime = (ButtonPlus) vi
					.findViewById(R.id.notificationTime);
			vi.setTag(v_h);
		} else {
			v_h = (ViewHolder) vi.getTag();
		}
		// Final so the click listener below can capture this row's item.
		final NotificationItem item = notificationItemList.get(position);
		v_h.notificationTime.setText(APP.toPostCommentTime(item.getCreatedAt()));
		String msg = item.getMessage();
		// replace the "**name" placeholder with the bold sender name
		if (msg.indexOf("**name") > -1) {

			int i = msg.indexOf("**name");
			if (i == 0) {
				msg = "<b>" + item.getName() + "</b>"
						+ msg.substring("**name".length());
			} else {
				String m1 = msg.substring(0, i);
				String m2 = msg.substring(i + "**name".length());
				msg = m1 + "<b>" + item.getName() + "</b>" + m2;
			}

		}

		View.OnClickListener onclick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent;
				// Types outside 0 to 8 navigate nowhere, and in each branch that needs one, an
				// empty content id skips navigation; the read marking after the switch still runs
				// in every case.
				switch (item.getNotificationType()) {

				case 0:
				case 1:
					if (!Utils.empty(item.getContentId())) {
						// Types 0 and 1 drop the cached "KEY_MY_FRIENDS" entry before opening the
						// profile named by the content id.
						DBHelper.getDBHelper(activity).cacheDB()
								.clearCache("KEY_MY_FRIENDS");
						intent = new Intent(activity, ViewProfileActivity.class);
						intent.putExtra("user_id", item.getContentId());
						APP.nextNotFinish(activity, intent);
					}

					break;
				// Type 2 differs from type 3 only by the showLike extra on the feed screen.
				case 2:
					if (!Utils.empty(item.getContentId())) {
						intent = new Intent(activity, ViewFeedActivity.class);
						intent.putExtra("feed_id", item.getContentId());
						intent.putExtra("showLike", true);
						APP.nextForResult(activity, intent, COMMENT_FEED);
					}

					break;
				case 3:

					if (!Utils.empty(item.getContentId())) {
						intent = new Intent(activity, ViewFeedActivity.class);
						intent.putExtra("feed_id", item.getContentId());
						APP.nextForResult(activity, intent, COMMENT_FEED);
					}

					break;
				case 4:
				case 5:

					if (!Utils.empty(item.getContentId())) {
						intent = new Intent(activity, ViewProfileActivity.class);
						intent.putExtra("user_id", item.getContentId());
						APP.nextNotFinish(activity, intent);
					}

					break;

				case 6:
					if (!Utils.empty(item.getContentId())) {
						// Type 6 sets the stored flag "NEW_MESSAGE" plus the content id to true,
						// then opens the chat with that user.
						APP.setDBBoolean(
								"NEW_MESSAGE"
										+ item.getContentId(), true);
						intent = new Intent(activity, ChatActivity.class);
						intent.putExtra("user_id", item.getContentId());
						APP.nextNotFinish(activity, intent);
					}

					break;

				case 7:
					APP.nextNotFinish(activity, new Intent(activity,
							MatchesActivity.class));
					break;

				case 8:
					// Type 8 reads "user_id" from the "check_update_profile" preferences, writes
					// it back with a true flag keyed by that id, commits synchronously, then opens
					// the profile editor.
					SharedPreferences settings = APP.getSharedPreferences(
							"check_update_profile", Context.MODE_PRIVATE);
					String userID = settings.getString("user_id", null);
					SharedPreferences.Editor mEditor = settings.edit();
					mEditor.putString("user_id", userID);
					mEditor.putBoolean(userID, true);
					mEditor.commit();

					APP.nextNotFinish(activity, new Intent(activity, UpdateProfileActivity.class));
					break;
				}

				if (!item.isReadFlag()) {
					ServicesCallback<Boolean> callback = new ServicesCallback<Boolean>(
							activity) {

						@Override
						public void onComplete(final Boolean result) {
							// The flag takes the service's answer, so a false result leaves the
							// item unread and it is sent again on the next tap.
							item.setReadFlag(result);
							// The adapter refresh is posted to the UI thread because list views
							// must be updated there.
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									notifyDataSetChanged();
								}
							});
						}
					};
					APP.getServices()
							.readNotification(item.getId(), callback);
				}
			}
		};
		// With no user image the loader drops a load still pending for this recycled view and shows
		// the placeholder; then types 4-5 show the verified icon and 7 shows the app icon cropped to
		// a circle.
		imageLoader.displayImage(item.getUserImg(), v_h.ownerAvatar,
				avatarOptions);
		if (Utils.empty(item.getUserImg()))
			switch (item.getNotificationType()) {
			case 4:
			case 5:
				v_h.ownerAvatar
						.setImageResource(R.drawable.left_menu_profile_verified);
				break;
			case 7:
				v_h.ownerAvatar.setImageResource(R.drawable.app_icon);
				// The bitmap is read back from the resource just set, so app_icon must load as a
				// BitmapDrawable for this cast to work.
				Bitmap tmp = ((BitmapDrawable) v_h.ownerAvatar.getDrawable()).getBitmap();
				tmp = ImageUtils.toCircle(tmp);
				v_h.ownerAvatar.setImageBitmap(tmp);
				break;
			}
		// The message is parsed as HTML, so the bold tags render and any other markup in the
		// message does too.
		v_h.notificationMessage.setText(Html.fromHtml(msg));

		// All three views share the one listener, so a tap on any of them routes and marks the
		// item the same way.
		v_h.notificationMessage.setOnClickListener(onclick);
		v_h.notificationTime.setOnClickListener(onclick);
		v_h.ownerAvatar.setOnClickListener(onclick);
		// Both branches set the colour, because a recycled row would otherwise keep the previous
		// item's read state.
		if (!item.isReadFlag()) {
			v_h.notificationMessage.setTextColor(unreadColor);
			v_h.notificationTime.setTextColor(unreadColor);
		} else {
			v_h.notificationMessage.setTextColor(readColor);
			v_h.notificationTime.setTextColor(readColor);
		}

		return vi;
	}

	class ViewHolder {
		View notiBG;
		ImageView ownerAvatar;
		ButtonPlus notificationMessage;
		ButtonPlus notificationTime;
	}

}
