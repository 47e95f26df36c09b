package com.dalviza.avalable.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalviza.avalable.model.QuestionsItem;
import com.dalviza.avalable.ui.activity.R;
import com.dalviza.avalable.utils.Log;
import com.dalviza.avalable.view.ButtonPlus;
import com.dalviza.avalable.view.TextViewPlus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Pager adapter that keeps a list of page views and fills each page with a
 * question and its answers.
 */
public class MatchTestAdapter extends PagerAdapter {

	private static String TAG = "MatchTestAdapter";
	private List<View> views = new ArrayList<View>();
	ViewPager viewPager;
	LayoutInflater inflater;
	List<QuestionsItem> questionsList;

	public MatchTestAdapter(Context context, ViewPager viewPager,
			List<QuestionsItem> questionsList) {
		this.viewPager = viewPager;
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.questionsList = questionsList;
	}

	/**
	 * Pages are found by identity in views. A view no longer in the list returns POSITION_NONE, so
	 * the pager drops it.
	 */
	@Override
	public int getItemPosition(Object object) {
		int index = views.indexOf(object);
		return (index == -1) ? POSITION_NONE : index;
	}

	/**
	 * If filling a page throws, the exception is logged and null is returned as the page object.
	 */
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

	/**
	 * Page views are created beforehand through addView. This method only fills the texts from
	 * questionsList at the same index, so questionsList must hold at least getCount() entries.
	 */
	private Object addPage(ViewGroup container, final int position) {
		View v = views.get(position);

		final ButtonPlus answerA = (ButtonPlus) v.findViewById(R.id.answerA);
		final ButtonPlus answerFirst = (ButtonPlus) v.findViewById(R.id.answerFirst);
		final ButtonPlus answerB = (ButtonPlus) v.findViewById(R.id.answerB);
		final ButtonPlus answerSecond = (ButtonPlus) v.findViewById(R.id.answerSecond);
		final TextViewPlus questions = (TextViewPlus) v.findViewById(R.id.questions);

		final QuestionsItem item = questionsList.get(position);
		questions.setText(item.getQuestion());
		answerFirst.setText(item.getAnswerFirst());
		answerSecond.setText(item.getAnswerSecond());

		// The view is attached here and detached in destroyItem, while views keeps holding it.
		container.addView(v);

		return v;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView(views.get(position));
	}

	@Override
	public int getCount() {
		// The page count is the number of added views, not the number of questions.
		return views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	/**
	 * The adapter is detached while the list changes and reattached afterwards, so the pager
	 * rebuilds all pages from the new list. Layouts that inflate to null are skipped.
	 */
	public void addView(Context context, int... resId) {
		viewPager.setAdapter(null);

		for (int id : resId) {
			View view = ViewPagerAdapter.inflate(inflater, Collections.<View>emptyList(), id);
			if (view != null)
				addView(view);
		}

		viewPager.setAdapter(this);
	}

	public void addViewAndToThisPage(Context context, int resId) {
		View view = ViewPagerAdapter.inflate(inflater, views, resId);
		if (view == null) {
			Log.e(TAG, "view " + resId + " not found!");
		} else {
			int pos = views.indexOf(view);
			if (pos > -1) {
				viewPager.setCurrentItem(pos);
			} else {
				// The page is appended while the adapter is detached. setCurrentItem runs only
				// after reattaching, so the new position exists.
				viewPager.setAdapter(null);
				pos = addView(view);
				viewPager.setAdapter(this);

				viewPager.setCurrentItem(pos);
			}
		}
	}

	/**
	 * Add view at end of the list
	 * 
	 * @param v
	 *            the view to add
	 * @return the index at which the view was added
	 */
	private int addView(final View v) {
		// The index equals the size before the add. For example, with 3 pages the new view goes to
		// index 3.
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
		// List.add shifts the later pages up by one. The position must lie between 0 and size.
		views.add(position, v);
		return position;
	}

	public void removeViewAndToPage(int resId, int toResId) {
		View view = ViewPagerAdapter.inflate(inflater, views, resId);
		if (view == null) {
			Log.e(TAG, "view " + resId + " not found!");
		} else {
			viewPager.setAdapter(null);
			views.remove(view);
			viewPager.setAdapter(this);

			view = ViewPagerAdapter.inflate(inflater, views, toResId);
			int pos = views.indexOf(view);
			if(pos == -1) {
				pos = 0;
			}
			viewPager.setCurrentItem(pos);
		}
	}
	public void removeView(int... resId) {
		// Same detach and reattach as addView, so removed pages vanish from the pager.
		viewPager.setAdapter(null);

		for (int id : resId) {
			View view = ViewPagerAdapter.inflate(inflater, views, id);
			if (view != null)
				views.remove(view);
		}

		viewPager.setAdapter(this);
	}

	public View getView(int position) {
		return views.get(position);
	}

	public void toPage(int resId) {
		View view = ViewPagerAdapter.inflate(inflater, views, resId);
		if (view == null) {
			Log.e(TAG, "view " + resId + " not found!");
		} else {
			int pos = views.indexOf(view);
			// Falls back to the first page when the layout is not in the list.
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
			return views.indexOf(view);
		}
		// Returns -1 when the layout inflates to null.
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
			return views.contains(view);
		}
		return false;
	}
}
