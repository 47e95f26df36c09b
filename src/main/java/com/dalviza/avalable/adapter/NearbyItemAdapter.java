/*
 * Feeds a list with one row per nearby user, showing avatar, match score as a percentage, name, an
 * age and gender label and a distance. The constructor loads the shared helpers once: inflater,
 * image options and the gender label array. getView hands each row to buildView, which reuses the
 * row's ViewHolder when the list passes back a recycled view and rebinds every field from the item
 * at that position. Tapping the name, the age/gender label or the avatar opens that user's
 * profile. The list is stored as given, so whoever changes it must call notifyDataSetChanged.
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
import com.dalviza.avalable.model.FeedItem;
import com.dalviza.avalable.model.NearbyItem;
import com.dalviza.avalable.ui.activity.R;
import com.dalviza.avalable.ui.activity.m.ViewProfileActivity;
import com.dalviza.avalable.utils.Log;
import com.dalviza.avalable.utils.Utils;
import com.dalviza.avalable.view.ButtonPlus;
import com.dalviza.avalable.view.TextViewPlus;

import java.util.Calendar;
import java.util.List;

public class NearbyItemAdapter extends BaseAdapter {

	private static final String TAG = "MatchesItemAdapter";
	private Activity activity;
	private AvalableApplication APP;
	private List<NearbyItem> nearbyItemList;
	/**
	 * Set on every bind, so it holds the last position the list asked for, which need not be the
	 * row on screen.
	 */
	private int latestPosition;
	private ImageLoader imageLoader;
	private LayoutInflater inflater = null;
	boolean isNotSet = true;
	/**
	 * Labels indexed directly by an item's gender code.
	 */
	String[] gender;
	DisplayImageOptions avatarOptions;

	public NearbyItemAdapter(Activity activity, AvalableApplication APP,
			List<NearbyItem> nearbyItemList) {
		this.activity = activity;
		this.nearbyItemList = nearbyItemList;
		this.imageLoader = ImageLoader.getInstance();
		this.APP = APP;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		avatarOptions = DisplayImageHelper
				.getUserProfile(R.drawable.avatar_bg_loading);
		gender = activity.getResources().getStringArray(
				R.array.api_profile_gender);
	}

	@Override
	public int getCount() {
		return nearbyItemList.size();
	}

	@Override
	public NearbyItem getItem(int position) {
		return nearbyItemList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public int getLatestPosition() {
		return latestPosition;
	}

	public interface ItemCallback {
		void onTouch(FeedItem feedItem);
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

	private View buildView(int position, View vi, ViewGroup parent) {
		try {

			latestPosition = position;
			ViewHolder v_h;
			// A fresh row is inflated once and its child views are cached in a ViewHolder tag, so
			// recycled rows skip findViewById.
			if (vi == null) {
				vi = inflater.inflate(R.layout.nearby_item, null);
				v_h = new ViewHolder();
				v_h.avatarImage = (ImageView) vi.findViewById(R.id.avatarImage);
				v_h.textScore = (TextViewPlus) vi.findViewById(R.id.textScore);
				v_h.textName = (ButtonPlus) vi.findViewById(R.id.textName);
				v_h.textAgeGender = (ButtonPlus) vi
						.findViewById(R.id.textAgeGender);
				v_h.textNear = (TextViewPlus) vi.findViewById(R.id.textNear);
				vi.setTag(v_h);
			} else {
				v_h = (ViewHolder) vi.getTag();
			}
			final NearbyItem item = nearbyItemList.get(position);
			// A new listener is built on each bind with this item's user id, so a recycled row
			// never opens the profile of the user it showed before.
			View.OnClickListener viewProfileClick = viewProfile(item.getUserId());
			v_h.textName.setOnClickListener(viewProfileClick);
			v_h.textAgeGender.setOnClickListener(viewProfileClick);
			v_h.textScore.setText(item.getScore() + "%");
			v_h.textName.setText(item.getName());
			String ageGender = "";
			// Only codes from 1 to length-1 pick a label; 0 and anything out of range leave it
			// empty. Example: with three labels, code 2 shows gender[2], while codes 0 and 3 show
			// no gender.
			if (item.getGender() > 0 && item.getGender() < gender.length) {
				ageGender = gender[item.getGender()];
			}
			if(item.getBirthdate() != null){
				Calendar currentCal = Calendar.getInstance(APP.getLocale());
				Calendar ageCal = Calendar.getInstance(APP.getLocale());
				ageCal.setTime(item.getBirthdate());
				// Age is the year difference, less one if this year's birthday is still ahead.
				// Example: years differ by 25, birth month index 5 day 15, current month index 2
				// day 10; 2 < 5, so the age is 24. MONTH is zero-based for both calendars, so the
				// comparison still holds.
				int y = currentCal.get(Calendar.YEAR)
					- ageCal.get(Calendar.YEAR);
				int m1 = currentCal.get(Calendar.MONTH);
				int m2 = ageCal.get(Calendar.MONTH);
				int d1 = currentCal.get(Calendar.DAY_OF_MONTH);
				int d2 = ageCal.get(Calendar.DAY_OF_MONTH);

				// birthday not reached yet this year
				if (m1 < m2 || m1 == m2 && d1 < d2) {
					y--;
				}
				// Ages of 10 or less are not shown and the label is gender alone; otherwise it
				// reads like "24 / label".
				if (y > 10) {
					ageGender = y + " / " + ageGender;
				}
			}
			
			v_h.textAgeGender.setText(ageGender);
			v_h.textNear.setText(activity.getString(R.string.KM, Utils.format(item.getDistance(), 2)));

			// The loader swaps in the placeholder from avatarOptions while the avatar for this
			// user loads into the reused ImageView.
			imageLoader.displayImage(item.getUserProfileImageUrl(),
					v_h.avatarImage, avatarOptions);
			v_h.avatarImage.setOnClickListener(viewProfileClick);


		} catch (Exception e) {
			Log.e(TAG, e);
		}
		return vi;
	}

	/**
	 * Each tap starts ViewProfileActivity with the captured id in the "user_id" extra, launched
	 * through the application object.
	 */
	private View.OnClickListener viewProfile(final String userId) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, ViewProfileActivity.class);
				intent.putExtra("user_id", userId);
				APP.nextNotFinish(activity, intent);
			}
		};
	}

	class ViewHolder {
		ImageView avatarImage;
		TextViewPlus textScore;
		ButtonPlus textName, textAgeGender;
		TextViewPlus textNear;
	}

}
