/*
 * Pages the matches list through a ViewPager, nine matches to a page: the first of each block
 * fills the top with a blurred background, avatar, score, name, age, gender, place and a chat
 * button, and the other eight go to a grid backed by MatchesItemAdapter. The page views are
 * inflated layouts held in views, whose size alone sets the page count, so callers add one page
 * layout per block of nine. Each method that changes views detaches the adapter from the pager
 * first and reattaches it after. Layout ids are matched to pages through ViewPagerAdapter.inflate.
 */
package com.dalviza.avalable.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dalviza.avalable.AvalableApplication;
import com.dalviza.avalable.libs.DisplayImageHelper;
import com.dalviza.avalable.model.MatchesItem;
import com.dalviza.avalable.ui.activity.R;
import com.dalviza.avalable.ui.activity.c.ChatActivity;
import com.dalviza.avalable.ui.activity.m.ViewProfileActivity;
import com.dalviza.avalable.utils.Log;
import com.dalviza.avalable.view.ButtonPlus;
import com.dalviza.avalable.view.TextViewPlus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Pager adapter that shows the matches in pages of nine: the first match of a
 * page is shown large, the rest in a grid below it.
 */
public class MatchesAdapter extends PagerAdapter {

	private static String TAG = "MatchesAdapter";
	/**
	 * Page views in page order; a page's index here is its pager position, and the same view
	 * objects are filled again each time a page is instantiated.
	 */
	private List<View> views = new ArrayList<View>();
	Activity activity;
	AvalableApplication APP;
	ViewPager viewPager;
	LayoutInflater inflater;
	/**
	 * Shared with the caller and sliced per page through subList, without copying.
	 */
	List<MatchesItem> matchesItemList;
	ImageLoader imageLoader;
	DisplayImageOptions avatarOptions, topBgOptions;
	int screenWidth, avatarWidth, topHeight, paging_w, paging_h;
	/**
	 * Labels from api_profile_gender indexed by a match's gender code.
	 */
	String gender[];

	public MatchesAdapter(Activity activity, ViewPager viewPager, List<MatchesItem> matchesItemList) {
		this.viewPager = viewPager;
		this.activity = activity;
		this.APP = (AvalableApplication) activity.getApplication();
		this.inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		this.matchesItemList = matchesItemList;

		imageLoader = ImageLoader.getInstance();
		avatarOptions = DisplayImageHelper.getUserProfile(R.drawable.avatar_bg_loading);
		topBgOptions = DisplayImageHelper.getBlur(R.drawable.settings_top_bg);
		
		avatarWidth = (int) activity.getResources().getDimension(R.dimen.avatar_featured_size);
		screenWidth = (int) activity.getResources().getDimension(R.dimen.screen_width);
		topHeight = (int) activity.getResources().getDimension(R.dimen.matches_top_height);
		gender = activity.getResources().getStringArray(R.array.api_profile_gender);
		
		// Size of one paging dot, also used as the gap between dots.
		paging_h = (int) activity.getResources().getDimension(R.dimen.matches_paging_height);
		paging_w = (int) activity.getResources().getDimension(R.dimen.matches_paging_width);
	}

	@Override
	public int getItemPosition(Object object) {
		// Views no longer in the list report POSITION_NONE so the pager drops them; kept views
		// report their current index.
		int index = views.indexOf(object);
		return (index == -1) ? POSITION_NONE : index;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View vi = null;

		// Any failure while filling the page is logged and the page comes back as null.
		try {
			vi = (View) addPage(container, position);
		} catch (Exception e) {
			Log.e(TAG, e);
		}
		return vi;
	}

	private Object addPage(ViewGroup container, final int position) {
		View v = views.get(position);

		final ImageView profileAvatar = (ImageView) v.findViewById(R.id.profileAvatar);
		final TextViewPlus textMatchesScore = (TextViewPlus) v.findViewById(R.id.textMatchesScore);
		final TextViewPlus textName = (TextViewPlus) v.findViewById(R.id.textName);
		final TextViewPlus textAgeGender = (TextViewPlus) v.findViewById(R.id.textAgeGender);
		final TextViewPlus textAddress = (TextViewPlus) v.findViewById(R.id.textAddress);
		final LinearLayout paging = (LinearLayout) v.findViewById(R.id.paging);
		final ImageView matchesTopBg = (ImageView) v.findViewById(R.id.matchesTopBg);
		final ButtonPlus buttonChat = (ButtonPlus) v.findViewById(R.id.buttonChat);
		
		// Page p covers matches 9p to 9p+8; e.g. with 20 matches, page 2 gets start 18 and stop
		// 27, clamped to 20, so it holds two matches: one on top and one in the grid.
		int start = position * 9;
		int stop = start + 9;
		if(stop > matchesItemList.size()) {
			stop = matchesItemList.size();
		}
		final List<MatchesItem> subList = matchesItemList.subList(start, stop);
		// The first match of the block fills the top of the page.
		final MatchesItem item = subList.get(0);
		imageLoader.displayImage(item.getUserProfileImageUrl(), matchesTopBg, topBgOptions);
		imageLoader.displayImage(item.getUserProfileImageUrl(), profileAvatar, avatarOptions);
		textMatchesScore.setText(item.getScore() + "%");
		textName.setText(item.getName());
		String ageGender = "";
		if(item.getBirthdate() != null) {
			// Age in whole years: milliseconds since birth divided by 86,400,000 gives days, then
			// days / 365 truncates; e.g. 10,000 days gives 27 years. A missing birthdate leaves
			// the age part out.
			int day = (int) ((System.currentTimeMillis() - item.getBirthdate().getTime()) / (1000 * 60 * 60 * 24));
			int year = day / 365;

			ageGender += year + " / ";
		}
		// Code 0 or an out-of-range code leaves out the gender label and keeps the button's
		// existing text; code 1 sets CHAT_WITH_HIM and any other valid code CHAT_WITH_HER.
		if(item.getGender() > 0 && item.getGender() < gender.length) {
			ageGender += gender[item.getGender()];
			
			buttonChat.setText(item.getGender() == 1 ? R.string.CHAT_WITH_HIM : R.string.CHAT_WITH_HER);
		}
		buttonChat.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, ChatActivity.class);
				intent.putExtra("user_id", item.getUserId());
				APP.next(activity, intent);
			}

		});
		textAgeGender.setText(ageGender);
		
		// City, followed by ", " and the country name in the device's language when the match has
		// a locale.
		textAddress.setText(item.getCity()+(item.getLocale() != null ? (", "+item.getLocale().getDisplayCountry()):""));
		
		final GridView matchesLayout = (GridView) v.findViewById(R.id.matchesLayout);
		// With one match in the block the grid is left as it was; otherwise it gets the up to
		// eight matches after the first.
		if(subList.size() > 1) {
			MatchesItemAdapter matchesItemAdapter = new MatchesItemAdapter(activity, subList.subList(1, subList.size()));
			
			matchesLayout.setAdapter(matchesItemAdapter);
		}
		
		profileAvatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				viewProfile(item.getUserId());
			}
		});
		
		// Cleared first because the page view is reused, then one dot per page is added with only
		// the current page's dot active; e.g. with 3 pages on page 1 the dots are inactive,
		// active, inactive.
		paging.removeAllViews();
		ImageView p;
		
		for (int i = 0; i < getCount(); i++) {
			p = new ImageView(activity);
			if(i == position) {
				p.setImageResource(R.drawable.matches_bottom_carousel_dot_active);
			} else {
				p.setImageResource(R.drawable.matches_bottom_carousel_dot_inactive);
			}
			
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(paging_w, paging_h);
			param.leftMargin = paging_w;
			p.setLayoutParams(param);
			paging.addView(p);
		}
		
		v.setTag("OK");
		// The returned object is the view itself, which isViewFromObject compares by identity.
		container.addView(v);

		return v;
	}


	private void viewProfile(String userId) {
		Intent intent = new Intent(activity, ViewProfileActivity.class);
		intent.putExtra("user_id", userId);
		APP.nextNotFinish(activity, intent);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView(views.get(position));
	}

	@Override
	public int getCount() {
		// Counts page views, not matches.
		return views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	public View getView(int position) {
		return views.get(position);
	}

	/**
	 * Inflate the given layouts and add them as pages
	 *
	 * @param context
	 *            the activity context 
	 * @param resId
	 *            the layout id of the view
	 */
	public void addView(Context context, int... resId) {
		// Detaching first and reattaching after makes the pager rebuild its pages from the changed
		// list instead of seeing the count change beneath it.
		viewPager.setAdapter(null);

		for (int id : resId) {
			View view = ViewPagerAdapter.inflate(inflater, Collections.<View>emptyList(), id);
			if (view != null)
				addView(view);
		}

		viewPager.setAdapter(this);
	}

	/**
	 * Add view at end of the list
	 * 
	 * @param v
	 *            the view to add
	 * @return the index at which the view was added
	 */
	public int addView(final View v) {
		// Appends and returns the new last index.
		return addView(v, views.size());
	}

	/**
	 * Add view at a position in the list
	 * 
	 * @param v
	 *            the view to add
	 * @param position
	 *            position to add the view to
	 * @return the position the view was added to
	 */
	private int addView(final View v, final int position) {
		views.add(position, v);
		return position;
	}

	public void removeViewAndToPage(int resId, int toResId) {
		View view = ViewPagerAdapter.inflate(inflater, views, resId);
		if (view == null) {
			Log.e(TAG, "view " + resId + " not found!");
		} else {
			// The pager is detached for the removal, as in addView.
			viewPager.setAdapter(null);
			views.remove(view);
			viewPager.setAdapter(this);

			// Looked up after the removal, so the index already reflects the shifted list; an
			// unknown target falls back to page 0.
			view = ViewPagerAdapter.inflate(inflater, views, toResId);
			int pos = views.indexOf(view);
			if(pos == -1) {
				pos = 0;
			}
			viewPager.setCurrentItem(pos);
		}
	}

	public void removeView(int... resId) {
		viewPager.setAdapter(null);

		for (int id : resId) {
			// Ids with no matching view are skipped without logging.
			View view = ViewPagerAdapter.inflate(inflater, views, id);
			if (view != null)
				views.remove(view);
		}

		viewPager.setAdapter(this);
	}

	public void toPage(int resId) {
		View view = ViewPagerAdapter.inflate(inflater, views, resId);
		if (view == null) {
			Log.e(TAG, "view " + resId + " not found!");
		} else {
			int pos = views.indexOf(view);
			// A view that is found but is not among the pages sends the pager to page 0.
			viewPager.setCurrentItem(pos > -1 ? pos : 0);
		}
	}

	/**
	 * Get the position of the view by the layout id
	 * 
	 * @param resId
	 *            the layout id of the view
	 * @return position of the view
	 */
	public int getPosition(int resId) {
		View view = ViewPagerAdapter.inflate(inflater, views, resId);
		if (view == null) {
			Log.e(TAG, "view " + resId + " not found!");
		} else {
			Log.d(TAG, "contains = " + views.contains(view));
			// Gives -1 both when the lookup fails and when the view is not among the pages.
			return views.indexOf(view);
		}
		return -1;
	}

	/**
	 * Check if a view was added by its layout id
	 * 
	 * @return true if the view is added
	 */
	public boolean hasView(int resId) {
		View view = ViewPagerAdapter.inflate(inflater, views, resId);
		if (view == null) {
			Log.e(TAG, "view " + resId + " not found!");
		} else {
			// False when the lookup fails or the view is not among the pages.
			return views.contains(view);
		}
		return false;
	}
}
