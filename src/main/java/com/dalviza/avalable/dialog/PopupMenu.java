/*
 * Builds a fresh view tree on each show: an optional header text, then a ListView whose
 * ItemAdapter makes one row per MenuItem from the shared items list. show measures that tree to
 * size the PopupWindow, and the click handler and dismiss act on the window stored in
 * mPopupWindow. Items, header and listener must be set before show, because the adapter is never
 * notified of changes.
 */
package com.dalviza.avalable.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.dalviza.avalable.view.TextViewPlus;
import com.dalviza.avalable.view.ViewConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Popup list of menu items, each an optional icon and a title, under an optional header. A tap on
 * a row hands the item to the listener and then closes the popup; a tap outside or back only
 * closes it. Items can be added or reordered (getItems) until show is called.
 */
public class PopupMenu<T> {

	public interface OnItemSelectedListener<T> {
		public void onItemSelected(MenuItem<T> item);
	}

	private Context mContext;
	/**
	 * Set by each show and read by dismiss; until the first show it is null and dismiss does
	 * nothing.
	 */
	private PopupWindow mPopupWindow;
	private List<MenuItem<T>> items = new ArrayList<MenuItem<T>>();
	private String headerTitle;
	/**
	 * May stay null; a tap then only closes the popup.
	 */
	private OnItemSelectedListener<T> listener;

	public PopupMenu(Context context) {
		mContext = context;
	}

	public void add(MenuItem<T> item) {
		items.add(item);
	}

	/**
	 * Makes an item with no icon and no object.
	 */
	public void add(String itemId, String title) {
		MenuItem<T> item = new MenuItem<T>();
		item.setItemId(itemId);
		item.setTitle(title);
		items.add(item);
	}

	/**
	 * The menu's own list, so sorting it changes the order shown.
	 */
	public List<MenuItem<T>> getItems() {
		return items;
	}

	public void setHeaderTitle(String title) {
		headerTitle = title;
	}

	public void setOnItemSelectedListener(OnItemSelectedListener<T> listener) {
		this.listener = listener;
	}

	public void show() {
		show(null);
	}

	/**
	 * With an anchor the popup drops down from it at its width; without one it is centred on the
	 * screen at 80% of its width. It is never taller than 70% of the screen; a longer list
	 * scrolls. The context must be an Activity. With no items nothing is shown.
	 */
	public void show(View anchor) {
		if (items.isEmpty())
			return;
		int screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;
		int screenHeight = mContext.getResources().getDisplayMetrics().heightPixels;

		LinearLayout content = new LinearLayout(mContext);
		content.setOrientation(LinearLayout.VERTICAL);
		// A null or empty title leaves the header out.
		if (headerTitle != null && headerTitle.length() > 0) {
			TextViewPlus header = newText(ViewConfig.BOLD, 18);
			header.setBackgroundColor(Color.LTGRAY);
			header.setText(headerTitle);
			content.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		ListView list = new ListView(mContext);
		list.setAdapter(new ItemAdapter());
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions line up with items because the header is a sibling of the list, not a
				// ListView header view.
				MenuItem<T> item = items.get(position);
				if (listener != null)
					listener.onItemSelected(item);
				// Runs after the listener has been called.
				dismiss();
			}
		});
		content.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		// An anchor that has not been laid out yet has width 0 and falls back to the screen share.
		// Example: a 1080 by 1920 px screen gives 864 px wide and at most 1344 px tall.
		int width = (anchor != null && anchor.getWidth() > 0) ? anchor.getWidth() : (int) (screenWidth * 0.8f);
		// Measuring first gives the window an exact height: the content's own height, capped at
		// 70% of the screen, with the list scrolling inside.
		content.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec((int) (screenHeight * 0.7f), View.MeasureSpec.AT_MOST));

		// The final true makes the window focusable, so it receives the back key, and outside taps
		// close it.
		mPopupWindow = new PopupWindow(content, width, content.getMeasuredHeight(), true);
		mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
		// Without an anchor, the context is cast to Activity to reach its decor view, so any other
		// context throws here.
		if (anchor != null)
			mPopupWindow.showAsDropDown(anchor);
		else
			mPopupWindow.showAtLocation(((Activity) mContext).getWindow().getDecorView(), Gravity.CENTER, 0, 0);
	}

	public void dismiss() {
		if (mPopupWindow != null && mPopupWindow.isShowing())
			mPopupWindow.dismiss();
	}

	/**
	 * Converts dp to whole pixels for this display; at density 2.0, for example, 14 dp becomes 28
	 * px.
	 */
	private int dp(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				mContext.getResources().getDisplayMetrics());
	}

	/**
	 * Shared by the header and the rows: black text, centred vertically, with 14 dp padding at the
	 * sides and 12 dp at top and bottom.
	 */
	private TextViewPlus newText(String font, int sizeSp) {
		TextViewPlus text = new TextViewPlus(mContext);
		TextViewPlus.setCustomFont(text, mContext, null, font);
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
		text.setTextColor(Color.BLACK);
		text.setGravity(Gravity.CENTER_VERTICAL);
		text.setPadding(dp(14), dp(12), dp(14), dp(12));
		return text;
	}

	/**
	 * One row per item: the icon, when the item has one, then the title.
	 */
	private class ItemAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public MenuItem<T> getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Builds a new row on every call and ignores convertView.
			MenuItem<T> item = items.get(position);
			LinearLayout row = new LinearLayout(mContext);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setPadding(dp(6), 0, 0, 0);
			if (item.getIcon() != null) {
				ImageView icon = new ImageView(mContext);
				icon.setImageDrawable(item.getIcon());
				icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
				// A size of 0 or less lets the icon take its drawable's own size; 48 gives a 48 by
				// 48 px box that the image fits into.
				int size = item.getIconSize() > 0 ? item.getIconSize() : ViewGroup.LayoutParams.WRAP_CONTENT;
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
				lp.leftMargin = dp(8);
				row.addView(icon, lp);
			}
			TextViewPlus title = newText(ViewConfig.NORMAL, 16);
			title.setText(item.getTitle());
			row.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			return row;
		}
	}
}
