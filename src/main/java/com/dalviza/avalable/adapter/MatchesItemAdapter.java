/*
 * Backs the grid on a matches page with the remaining matches of a block of nine: each cell shows
 * the avatar, the score as a percentage and the name, and tapping the avatar opens that user's
 * profile with the id under "user_id". Cells are recycled through a ViewHolder kept in the view's
 * tag. buildView records the last position requested, which getLatestPosition reports. Both
 * buildView and getView catch and log any exception and return the view as it stands.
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
import com.dalviza.avalable.model.FeedItem;
import com.dalviza.avalable.model.MatchesItem;
import com.dalviza.avalable.ui.activity.R;
import com.dalviza.avalable.ui.activity.m.ViewProfileActivity;
import com.dalviza.avalable.utils.Log;
import com.dalviza.avalable.view.TextViewPlus;

import java.util.List;

public class MatchesItemAdapter extends BaseAdapter {
	private static final String TAG = "MatchesItemAdapter";

	/**
	 * Last position passed to buildView, set before any other step so it is recorded even when
	 * binding fails.
	 */
	private int latestPosition;
	private Activity activity;
	private AvalableApplication APP;
	private List<MatchesItem> matchesItemList;
	private LayoutInflater inflater = null;
	private ImageLoader imageLoader;
	DisplayImageOptions avatarOptions;
	private int photoWidth;

	boolean isNotSet = true;

	public interface ItemCallback {
		public void onTouch(final FeedItem item);
	}

	/**
	 * The list is normally a subList of the page adapter's matches, read in place.
	 */
	public MatchesItemAdapter(Activity activity, List<MatchesItem> matchesItemList) {
		this.activity = activity;
		this.APP = (AvalableApplication) activity.getApplication();
		this.matchesItemList = matchesItemList;

		imageLoader = ImageLoader.getInstance();
		avatarOptions = DisplayImageHelper.getUserProfile(R.drawable.avatar_bg_loading);

		this.inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

		photoWidth = (int) activity.getResources().getDimension(R.dimen.avatar_featured_size);
	}

	@Override
	public int getCount() {
		return matchesItemList.size();
	}

	@Override
	public MatchesItem getItem(int position) {
		return matchesItemList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions within this block, not user ids.
		return position;
	}

	public int getLatestPosition() {
		return latestPosition;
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

	private View buildView(final int position, View vi, ViewGroup parent) {
		try {
			latestPosition = position;

			ViewHolder h;
			// Inflated only for a new cell; recycled cells bring their holder in the tag.
			if (vi == null) {
				vi = inflater.inflate(R.layout.matches_item, null);
				h = new ViewHolder();

				h.avatarImage = (ImageView) vi.findViewById(R.id.avatarImage);
				h.textScore = (TextViewPlus) vi.findViewById(R.id.textScore);
				h.textName = (TextViewPlus) vi.findViewById(R.id.textItemName);
				
				vi.setTag(h);
			} else
				h = (ViewHolder) vi.getTag();

			// The listener below captures this item, and since it is set again on every bind, a
			// recycled cell opens its current match.
			MatchesItem item = matchesItemList.get(position);
			// The score is shown with a "%" sign, e.g. 85 becomes "85%".
			h.textScore.setText(item.getScore()+"%");
			h.textName.setText(item.getName());
			imageLoader.displayImage(item.getUserProfileImageUrl(), h.avatarImage, avatarOptions);
			
			h.avatarImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					viewProfile(item.getUserId());
				}
			});
		} catch (Exception e) {
			Log.e(TAG, e);
		}
		return vi;
	}

	private void viewProfile(String userId) {
		Intent intent = new Intent(activity, ViewProfileActivity.class);
		intent.putExtra("user_id", userId);
		APP.nextNotFinish(activity, intent);
	}

	/**
	 * Caches the avatar, score and name views of one cell.
	 */
	class ViewHolder {
		ImageView avatarImage;
		TextViewPlus textScore;
		TextViewPlus textName;
	}
}
