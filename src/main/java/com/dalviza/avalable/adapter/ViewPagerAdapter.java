/*
 * Backs a ViewPager with an in-memory list of page views, each inflated from a layout and tagged
 * with that layout id, so callers can add, remove, find and jump to pages by layout id. Each
 * method that changes the list first detaches the adapter from the pager and reattaches it
 * afterwards, so the pager drops its pages and rebuilds them from the new list. The static inflate
 * lookup is also used by ViewProfileAdapter.
 */
package com.dalviza.avalable.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalviza.avalable.ui.activity.R;
import com.dalviza.avalable.utils.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ViewPagerAdapter extends PagerAdapter {
	private static String TAG = "WelcomeAdapter";

	private List<View> views = new ArrayList<View>();
	ViewPager viewPager;
	LayoutInflater inflater;
	public ViewPagerAdapter(Context context, ViewPager viewPager) {
		this.viewPager = viewPager;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getItemPosition(Object object) {
		// Returns the view's current index for pages still listed, and POSITION_NONE for removed
		// views so the pager discards their pages.
		int index = views.indexOf(object);
		if (index == -1)
			index = POSITION_NONE;
		return index;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View vi = null;
		// On any failure, such as a position outside the list, the error is logged and null is
		// returned instead of a page.
		try {
			vi = (View) addPage(container, position);
		} catch (Exception e) {
			Log.e(TAG, e);
		}
		return vi;
	}
	
	
	private Object addPage(ViewGroup container, int position) {
		View v = views.get(position);
		container.addView(v);
		return v;
	}
	

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView(views.get(position));
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	/**
	 * Add new view into ViewPager.
	 */
	public void addView(Context context, int... resId) {
		viewPager.setAdapter(null);
		for(int id : resId){
			// Passing an empty list makes inflate always create a new instance, so an id that is
			// already a page yields a second page with the same tag, and id lookups then find the
			// first one.
			View view = inflate(inflater, Collections.<View>emptyList(), id);
			if (view != null) {
				addView(view);
			}
		}
		viewPager.setAdapter(this);
	}
	
	public void addViewAndToThisPage(Context context, int resId){
		// Returns the listed page for this layout if there is one; otherwise a fresh inflation
		// that is not in views, so indexOf below gives -1 and the page is appended.
		View view = inflate(inflater, views, resId);
		int pos = -1;
		if(view == null){
			Log.e(TAG, "view " + resId + " not found!");
		}else{
			pos = views.indexOf(view);
			if(pos > -1){
				viewPager.setCurrentItem(pos);
			}else{
				viewPager.setAdapter(null);
				pos = addView(view);
				viewPager.setAdapter(this);
				viewPager.setCurrentItem(pos);
			}
		}
	}

	public int addView(View v) {
		return addView(v, views.size());
	}

	private int addView(View v, int position) {
		views.add(position, v);
		return position;
	}
	
	public void removeViewAndToPage(int resId, int toResId){
		// When resId is not a page, this is a new unlisted view, so the remove below changes
		// nothing, though the pager is still rebuilt.
		View view = inflate(inflater, views, resId);
		if(view == null){
			Log.e(TAG, "view " + resId + " not found!");
		}else{
			viewPager.setAdapter(null);
			views.remove(view);
			viewPager.setAdapter(this);
			view = inflate(inflater, views, toResId);
			// A toResId that is not a page gives a fresh view with index -1, so the pager falls
			// back to page 0.
			int pos = views.indexOf(view);
			if(pos == -1){
				pos = 0;
			}
			viewPager.setCurrentItem(pos);
		}
	}
	
	public void removeAll(){
		viewPager.setAdapter(null);
		views.clear();
		viewPager.setAdapter(this);
	}

	public void removeView(int... resId) {
		viewPager.setAdapter(null);
		for(int id : resId){
			View view = inflate(inflater, views, id);
			if (view != null) {
				views.remove(view);
			}
		}
		viewPager.setAdapter(this);
	}
	
	public View getView(int position) {
		return views.get(position);
	}
	
	public void toPage(int resId) {
		View view = inflate(inflater, views, resId);
		if(view == null){
			Log.e(TAG, "view " + resId + " not found!");
		}else{
			int pos = views.indexOf(view);
			viewPager.setCurrentItem(pos > -1 ? pos : 0);
		}
	}
	
	public int getPosition(int resId){
		// Yields -1 when the layout is not a page, because the fresh inflation made by the lookup
		// is never in views.
		View view = inflate(inflater, views, resId);
		int pos = -1;
		if(view == null){
			Log.e(TAG, "view " + resId + " not found!");
		}else{
			Log.d(TAG, "contains = " + views.contains(view));
			pos = views.indexOf(view);
		}
		return pos;
	}
	
	public boolean hasView(int resId){
		View view = inflate(inflater, views, resId);
		boolean found = false;
		if(view == null){
			Log.e(TAG, "view " + resId + " not found!");
		}else{
			found = views.contains(view);
		}
		return found;
	}

	/**
	 * The page in views inflated from the layout, or else a new inflation of it. Pages are tagged
	 * with their layout id, so the lookups by layout id find the added instance.
	 */
	static View inflate(LayoutInflater inflater, List<View> views, int resId) {
		for (View v : views) {
			// Tags hold the boxed layout id set below, so equals compares values: a tag of 7
			// matches resId 7.
			if (Integer.valueOf(resId).equals(v.getTag(R.id.layout_id))) {
				return v;
			}
		}
		// On a lookup miss the layout is inflated with no parent and tagged; nothing here adds it
		// to views.
		View view = inflater.inflate(resId, null);
		if (view != null) {
			view.setTag(R.id.layout_id, resId);
		}
		return view;
	}
}
