/*
 * Lists profile visitors, each row showing the visitor's name, an avatar loaded by URL through the
 * shared ImageLoader, and a text combining age and gender. Gender labels come from the
 * api_profile_gender string array indexed by the visitor's gender id. Age is computed from the
 * birthdate using calendars in the application's locale.
 */
package com.dalviza.avalable.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dalviza.avalable.AvalableApplication;
import com.dalviza.avalable.libs.DisplayImageHelper;
import com.dalviza.avalable.model.Visitor;
import com.dalviza.avalable.ui.activity.R;

import java.util.Calendar;
import java.util.List;

public class VisitorsAdapter extends BaseAdapter {
	private final Activity mActivity;
	private final List<Visitor> mVisitors;
	private final ImageLoader mImageLoader;
	private final DisplayImageOptions mAvatarOptions;
	private final String[] mGender;
	private final AvalableApplication mAvalableApplication;

	public VisitorsAdapter(Activity activity, AvalableApplication application, List<Visitor> visitors) {
		this.mActivity = activity;
		this.mAvalableApplication = application;
		this.mVisitors = visitors;
		this.mImageLoader = ImageLoader.getInstance();
		this.mAvatarOptions = DisplayImageHelper.getUserProfile(R.drawable.avatar_bg_loading);
		// Loaded once; getGender indexes it directly by gender id.
		this.mGender = mActivity.getResources().getStringArray(R.array.api_profile_gender);
	}

	@Override
	public int getCount() {
		return mVisitors.size();
	}

	@Override
	public Visitor getItem(int i) {
		return mVisitors.get(i);
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		ViewHolder viewHolder = null;

		// Rows are recycled, and the holder kept in the tag avoids repeating the findViewById
		// lookups.
		if (view == null) {
			view = LayoutInflater.from(mActivity).inflate(R.layout.visitor_row_item, null);
			viewHolder = new ViewHolder();
			viewHolder.userThumbNailImageView = (ImageView) view.findViewById(R.id.avatarImage);
			viewHolder.userNameTextView = (TextView) view.findViewById(R.id.userNameTextView);
			viewHolder.ageAndGenderTextView = (TextView) view.findViewById(R.id.ageAndGenderTextView);
			
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		viewHolder.userNameTextView.setText(getItem(i).getName());
		viewHolder.ageAndGenderTextView.setText(getGenderAndAge(getItem(i)));
		mImageLoader
				.displayImage(getItem(i).getUserProfileImageUrl(), viewHolder.userThumbNailImageView, mAvatarOptions);

		return view;
	}

	private static class ViewHolder {
		ImageView userThumbNailImageView;
		TextView userNameTextView;
		TextView ageAndGenderTextView;
	}

	private String getGender(int genderId) {
		String genderConverted = "";
		// An id past the end of the array, or an empty array, gives an empty label instead of an
		// exception.
		if (genderId < mGender.length && mGender.length > 0) {
			genderConverted = mGender[genderId];
		}
		return genderConverted;
	}

	private String getGenderAndAge(Visitor visitor) {
		String genderAndAgeConverted = "";
		// Without a birthdate the text stays empty, and the gender is left out as well.
		if (visitor.getBirthdate() != null) {
			genderAndAgeConverted = getGender(visitor.getGender());
			Calendar currentCalendar = Calendar.getInstance(mAvalableApplication.getLocale());
			Calendar ageCalendar = Calendar.getInstance(mAvalableApplication.getLocale());
			ageCalendar.setTime(visitor.getBirthdate());
			// Starts from the difference in years and subtracts one below if this year's birthday
			// is still ahead, comparing the month first and then the day of the month.
			int ageCalculated = currentCalendar.get(Calendar.YEAR) - ageCalendar.get(Calendar.YEAR);
			int currentMonth = currentCalendar.get(Calendar.MONTH);
			int userMonth = ageCalendar.get(Calendar.MONTH);
			int currentDate = currentCalendar.get(Calendar.DATE);
			int userDate = ageCalendar.get(Calendar.DATE);

			// Birthday not yet reached this year
			if ((currentMonth < userMonth) || ((currentMonth == userMonth) && (currentDate < userDate))) {
				ageCalculated--;
			}

			// Ages of 10 or less are not shown, leaving only the gender label; otherwise the text
			// reads like "29 / " followed by the label.
			if (ageCalculated > 10) {
				genderAndAgeConverted = ageCalculated + " / " + genderAndAgeConverted;
			}
		}
		return genderAndAgeConverted;
	}
}
