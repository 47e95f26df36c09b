/*
 * Keeps the profile pages of a ViewPager as a list of views inflated from layouts and finds them
 * by their layout-id tag through ViewPagerAdapter.inflate. Each change to the list is wrapped in
 * detaching and reattaching the adapter, so the pager rebuilds its pages from the new list.
 * Outside callers can add pages only by layout id, and no method clears all pages at once.
 */
package com.dalviza.avalable.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalviza.avalable.utils.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ViewProfileAdapter extends PagerAdapter {
	private static String TAG = "ViewProfileAdapter";

	private List<View> views = new ArrayList<View>();
	ViewPager viewPager;
	LayoutInflater inflater;
	public ViewProfileAdapter(Context context, ViewPager viewPager) {
		this.viewPager = viewPager;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE for views dropped from the list tells the pager to remove their pages once
		// the adapter is reattached.
		int index = views.indexOf(object);
		if (index == -1)
			index = POSITION_NONE;
		return index;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View vi = null;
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
		// The pager is detached while pages are appended and reattached once, so it rebuilds from
		// the full list a single time.
		viewPager.setAdapter(null);
		for(int id : resId){
			// An empty lookup list forces a fresh inflation for each id, even for layouts that are
			// already pages.
			View view = ViewPagerAdapter.inflate(inflater, Collections.<View>emptyList(), id);
			if (view != null) {
				addView(view);
			}
		}
		viewPager.setAdapter(this);
	}
	
	public void addViewAndToThisPage(Context context, int resId){
		View view = ViewPagerAdapter.inflate(inflater, views, resId);
		int pos = -1;
		if(view == null){
			Log.e(TAG, "view " + resId + " not found!");
		}else{
			// A listed page is only navigated to; a fresh inflation gives -1 and is appended, its
			// new index being the old size.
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

	private int addView(View v) {
		// Appends at the end: with 3 pages the new one gets index 3.
		return addView(v, views.size());
	}
	
	private int addView(View v, int position) {
		views.add(position, v);
		return position;
	}

	public void removeViewAndToPage(int resId, int toResId){
		// If resId is not listed, this is a new instance, so nothing is removed, yet the pager is
		// still rebuilt.
		View view = ViewPagerAdapter.inflate(inflater, views, resId);
		if(view == null){
			Log.e(TAG, "view " + resId + " not found!");
		}else{
			viewPager.setAdapter(null);
			views.remove(view);
			viewPager.setAdapter(this);
			view = ViewPagerAdapter.inflate(inflater, views, toResId);
			int pos = views.indexOf(view);
			if(pos == -1){
				pos = 0;
			}
			viewPager.setCurrentItem(pos);
		}
	}

	public void removeView(int... resId) {
		viewPager.setAdapter(null);
		for(int id : resId){
			View view = ViewPagerAdapter.inflate(inflater, views, id);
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
		View view = ViewPagerAdapter.inflate(inflater, views, resId);
		if(view == null){
			Log.e(TAG, "view " + resId + " not found!");
		}else{
			int pos = views.indexOf(view);
			// An unlisted layout yields -1, so the pager goes to page 0 instead.
			viewPager.setCurrentItem(pos > -1 ? pos : 0);
		}
	}
	
	public int getPosition(int resId){
		View view = ViewPagerAdapter.inflate(inflater, views, resId);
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
		// False both when the layout is not a page and when inflation returns null.
		View view = ViewPagerAdapter.inflate(inflater, views, resId);
		boolean found = false;
		if(view == null){
			Log.e(TAG, "view " + resId + " not found!");
		}else{
			found = views.contains(view);
		}
		return found;
	}
}
