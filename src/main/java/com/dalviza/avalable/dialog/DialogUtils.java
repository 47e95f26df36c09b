/*
 * Static helpers that wire a TextView so that a touch opens a date picker, time picker or item
 * menu whose choice becomes the view's text, plus a menu that reports to a callback and a
 * one-button alert. The touch helpers only install a listener, and nothing opens until the user
 * presses the view. Every press builds a fresh dialog preset from the current clock. Calling one
 * of them again on the same view replaces its earlier touch listener.
 */
package com.dalviza.avalable.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dalviza.avalable.libs.R;
import com.dalviza.avalable.utils.Utils;

import java.util.Calendar;

public class DialogUtils {

	private static final String TAG = DialogUtils.class.getSimpleName();
	
	/**
	 * Each tap on the view opens a date picker preset to today and writes the picked date as
	 * day-month-year with two-digit day and month. For example, d=5 and m=2 give "05-03-" followed
	 * by the year.
	 */
	public static void showDatePicker(final Context ctx, final TextView txt) {
		txt.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only the press opens a picker; move and release events of the same tap fall
				// through, so one tap opens one dialog.
				if (event.getAction() != MotionEvent.ACTION_DOWN) {
					return false;
				}
				Calendar cal = Calendar.getInstance();
				new DatePickerDialog(ctx, new DatePickerDialog.OnDateSetListener() {
					
					@Override
					public void onDateSet(DatePicker view, int y, int m, int d) {
						m++;
						String date = (d < 10 ? "0" : "") + d + "-" +
								(m < 10 ? "0" : "") + m + "-" + y;
						txt.setText(date);
					}
				}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
				// Returning false leaves the touch unconsumed, so the view still handles it. Only the
				// down event of a tap opens the picker.
				return false;
			}
		});		
	}
	
	/**
	 * Same flow as showDatePicker, but the picker opens at the current hour and minute in 24-hour
	 * mode and writes HH:mm with zero padding, e.g. h=9, m=5 gives "09:05".
	 */
	public static void showTimePicker(final Context ctx, final TextView txt) {
		txt.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() != MotionEvent.ACTION_DOWN) {
					return false;
				}
				Calendar cal = Calendar.getInstance();
				new TimePickerDialog(ctx, new TimePickerDialog.OnTimeSetListener() {
					
					@Override
					public void onTimeSet(TimePicker view, int h, int m) {
						String date = (h < 10 ? "0" : "") + h + ":" + (m < 10 ? "0" : "") + m;
						txt.setText(date);
					}
				}, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true).show();
				return false;
			}
		});		
	}
	
	/**
	 * Anchors the menu to the pressed view, as the overload below does when fixLoc is true.
	 */
	public static void showTextViewMenuDialog(final Context ctx, final TextView txt, final String title, final String[] menuItem) {
		showTextViewMenuDialog(ctx, txt, title, menuItem,true);
	}

	/**
	 * On each press builds a new popup from menuItem, keyed "0", "1" and so on by position, and
	 * copies the chosen item's title into txt. When fixLoc is true the pressed view is passed to
	 * show; when false, null is passed.
	 */
	public static void showTextViewMenuDialog(final Context ctx, final TextView txt, final String title, final String[] menuItem,
			final boolean fixLoc) {
		txt.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() != MotionEvent.ACTION_DOWN) {
					return false;
				}
				PopupMenu<String> menu = new PopupMenu<String>(ctx);
				menu.setHeaderTitle(title);
				menu.setOnItemSelectedListener(new PopupMenu.OnItemSelectedListener<String>() {
					
					@Override
					public void onItemSelected(MenuItem<String> item) {
						txt.setText(item.getTitle());
					}
				});
				for (int i = 0; i < menuItem.length; i++) {
					menu.add(""+i, menuItem[i]);
				}
				menu.show(!fixLoc ? null : v);
				return false;
			}
		});		

	}

	/**
	 * Opens the menu at once, not on a touch, and reports the chosen item's title rather than its
	 * position to callback, so items with the same text can't be told apart.
	 */
	public static void showMenuDialog(final Context ctx, final String title, final String[] menuItem, 
			final boolean closeOnTouch, final MenuDialogCallback callback) {
		PopupMenu<String> menu = new PopupMenu<String>(ctx);
		menu.setHeaderTitle(title);
		menu.setOnItemSelectedListener(new PopupMenu.OnItemSelectedListener<String>() {
			
			@Override
			public void onItemSelected(MenuItem<String> item) {
				callback.onSelected(item.getTitle());
			}
		});
		for (int i = 0; i < menuItem.length; i++) {
			menu.add(""+i, menuItem[i]);
		}
		menu.show();
	}

	public interface MenuDialogCallback {
		void onSelected(String title);
	}
	
	/************** Alert Error **************************************************************/
	public static AlertDialog createAlert(final Activity activity, String title, String message) {
		return createAlert(activity, title, message, null);
	}

	/**
	 * Builds but does not show the dialog. It can't be cancelled by back or an outside touch, so
	 * OK is the only way out; when intent is given, OK also starts it and finishes activity.
	 */
	public static AlertDialog createAlert(final Activity activity, String title, String message, final Intent intent) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		if (!Utils.empty(title)) {
			builder.setTitle(title);
		}
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
			dialog.cancel();
			if (intent != null) {
				activity.startActivity(intent);
				activity.finish();
			}
		}
		});
		return builder.create();
	}
}
