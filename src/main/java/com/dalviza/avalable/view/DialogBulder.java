/*
 * Builds and shows the app's custom dialogs. create makes a titleless, transparent, non-cancelable
 * dialog that fills the window, and every other method builds on it. getAlert fills a message
 * dialog, and alert and alertShowCancel show it on the UI thread. showDateDialog drives three
 * number pickers through setDate, which keeps the day within the month and shares one Calendar
 * with the OK handler. dialogGotoProfile shows the user's images and sends the user to profile
 * editing.
 */
package com.dalviza.avalable.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.NumberPicker;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dalviza.avalable.AvalableApplication;
import com.dalviza.avalable.callback.OnClickCallback;
import com.dalviza.avalable.libs.DisplayImageHelper;
import com.dalviza.avalable.ui.activity.R;
import com.dalviza.avalable.ui.activity.m.UpdateProfileActivity;
import com.dalviza.avalable.utils.Utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DialogBulder {

	public static Dialog create(Activity context, int layout)
	{
		 final Dialog dialog = new Dialog(context);
		 
		 // The window feature must be requested before setContentView, or Android throws.
		 dialog.requestWindowFeature( Window.FEATURE_NO_TITLE );
		 dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		 // Back presses and outside taps do not close the dialog, so every layout needs its own
		 // way out, such as buttonClosePopup or an OK button.
		 dialog.setCancelable( false );
		 
		 dialog.setContentView(layout);
		
		 // The attributes set next replace this height, so the window ends up matching its parent
		 // in both width and height.
		 dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,  LayoutParams.WRAP_CONTENT); 
		 LayoutParams layoutParams = new LayoutParams();
		 layoutParams.copyFrom(dialog.getWindow().getAttributes());
		 layoutParams.width=LayoutParams.MATCH_PARENT;
		 layoutParams.height=LayoutParams.MATCH_PARENT;
		 dialog.getWindow().setAttributes(layoutParams);
		 
		 Button closeButton = (Button) dialog.findViewById( R.id.buttonClosePopup );
		 // Layouts without this id still work; the caller must then give some other way to dismiss
		 // the dialog.
		 if (closeButton != null ) {
		 closeButton.setOnClickListener( new View.OnClickListener() {
					public void onClick( View arg0 ) {
							dialog.cancel();
					}
				} );
		 }
		
		 return dialog;
	}
	
	/**
	 * Same window setup as create, but no close button is wired; the caller must attach every
	 * listener.
	 */
	public static Dialog createInviteFriend(Activity context, int layout)
	{
		 final Dialog dialog = new Dialog(context);
		 
		 dialog.requestWindowFeature( Window.FEATURE_NO_TITLE );
		 dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		 dialog.setCancelable( false );
		 
		 dialog.setContentView(layout);
		
		 dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,  LayoutParams.WRAP_CONTENT); 
		 LayoutParams layoutParams = new LayoutParams();
		 layoutParams.copyFrom(dialog.getWindow().getAttributes());
		 layoutParams.width=LayoutParams.MATCH_PARENT;
		 layoutParams.height=LayoutParams.MATCH_PARENT;
		 dialog.getWindow().setAttributes(layoutParams);
		
		 return dialog;
	}
	
	public static void alert( final Activity activity, final String title, final String message, final OnClickCallback callback)
	{

		// Posted to the UI thread so callers on background threads can show alerts.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Dialog alert = getAlert(activity, title, message, callback);				
				alert.show();
			}
		});

	}
	
	/**
	 * Same as alert, but also reveals the cancel button. Cancel only dismisses the dialog and
	 * never runs the callback.
	 */
	public static void alertShowCancel(final Activity activity, final String title, final String message, final OnClickCallback callback)
	{

		activity.runOnUiThread(new Runnable() {
			public void run() {
				final Dialog alert = getAlert(activity, title, message, callback);				
				ButtonPlus cancel= ((ButtonPlus)alert.findViewById(R.id.alertCancel));
                cancel.setVisibility(View.VISIBLE);	        
                cancel.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                                alert.cancel();
                        }
                });
				alert.show();
			}
		});

	}
	
	/**
	 * Builds the alert without showing it. The title row is made visible only for a non-empty
	 * title, and the message is always set.
	 */
	public static Dialog getAlert(Activity activity, final String title,  String message, final OnClickCallback callback){

		final Dialog alert= create(activity,R.layout.dialog_alert);
		if(!Utils.empty(title))
		{
			alert.findViewById(R.id.titleLayout).setVisibility(View.VISIBLE);
			TextViewPlus titleText =((TextViewPlus)alert.findViewById(R.id.alertTitle));
			titleText.setText(title);
		}
		TextViewPlus messageText= ((TextViewPlus)alert.findViewById(R.id.alertMessage));
		messageText.setText(message);
		

		ButtonPlus ok = ((ButtonPlus)alert.findViewById(R.id.alertOK));
		// The callback runs before the dialog is cancelled, and only when one was given.
		ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(callback!=null)
					callback.onClick();
				alert.cancel();
			}
		});
		return alert;
	}
	
	
	
	/**
	 * Passing zeros makes the other overload fall back to today's day and month.
	 */
	public static void  showDateDialog(final Activity activity, final View v, final String format, final OnClickCallback callback) {
		showDateDialog(activity,v,0,0,0,format, callback);
	}
	
	/**
	 * Day and month are 1-based. The year picker spans from 90 years before the current year to 13
	 * years before it; in year Y, that is Y-90 to Y-13.
	 */
	public static void  showDateDialog(final Activity activity, final View v, int d,int m,int y, final String format, final OnClickCallback callback) {

		final Dialog dialog = create(activity,R.layout.date_picker);
		final NumberPicker day = (NumberPicker)dialog.findViewById(R.id.day);
		final NumberPicker month = (NumberPicker)dialog.findViewById(R.id.month);
		final NumberPicker years = (NumberPicker)dialog.findViewById(R.id.years);
		final TextViewPlus title = (TextViewPlus)dialog.findViewById(R.id.title);
		final DateFormat sdf = DateFormat.getDateInstance();
		ButtonPlus buttonOK = ((ButtonPlus)dialog.findViewById(R.id.buttonOK));
		
		final Calendar cal = Calendar.getInstance(Locale.US);
		
		
		day.setMinValue(1);     
		day.setMaxValue(31);
		month.setMinValue(1);
		month.setMaxValue(12);
		years.setMinValue(cal.get(Calendar.YEAR)-90);
		years.setMaxValue(cal.get(Calendar.YEAR)-13);
		
		
		// No valid date given: default to today's day and month in the latest allowed year
		if(m<1||d<1||y<1){
			d=cal.get(Calendar.DAY_OF_MONTH);
			m=cal.get(Calendar.MONTH)+1;
			y=years.getMaxValue();
		}
			
		day.setValue(d);
		month.setValue(m);
		years.setValue(y);
		
		// Runs once before the dialog opens so the title and the day limit match the starting
		// values.
		setDate(cal,day,month,years,sdf,title);
		
		// All three pickers share one handler, so the day limit and title follow any change.
		month.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			 @Override
	         public void onValueChange(final NumberPicker picker, final int oldVal, final int newVal) {
				 setDate(cal,day,month,years,sdf,title);
	         }
		});
		
		day.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			 @Override
	         public void onValueChange(final NumberPicker picker, final int oldVal, final int newVal) {
				 setDate(cal,day,month,years,sdf,title);
	         }
		});
		
		years.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			 @Override
	         public void onValueChange(final NumberPicker picker, final int oldVal, final int newVal) {
				 setDate(cal,day,month,years,sdf,title);
	         }
		});
		
		
		buttonOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Calendar months are 0-based, hence the minus one.
				cal.set(years.getValue(), month.getValue()-1 ,day.getValue());

				// This uses the caller's pattern, while the title preview uses the default date
				// format.
				DateFormat sdf   = new SimpleDateFormat(format);
				// Only these three view types get the text; for any other view the date is not
				// written anywhere, but the callback still runs.
				if(v instanceof TextViewPlus)
					((TextViewPlus)v).setText(sdf.format(cal.getTime()));
				else if(v instanceof EditTextPlus)
					((EditTextPlus)v).setText(sdf.format(cal.getTime()));
				else if(v instanceof ButtonPlus)
					((ButtonPlus)v).setText(sdf.format(cal.getTime()));
				// The dialog closes before the callback, so the callback sees the target view
				// already updated.
				dialog.cancel();
				if(callback!=null)
					callback.onClick();
			}
		});
		
		dialog.show();

	}
	
	/**
	 * Works out the number of days in the chosen month, pulls the day back to it, and stores the
	 * date in the shared Calendar. It then shows the date in the title.
	 */
	private static void setDate(Calendar cal,NumberPicker day,NumberPicker month, NumberPicker year ,DateFormat sdf, TextViewPlus txt ){
		int y = year.getValue();
		int m = month.getValue();
		int d = day.getValue();
		int maxDate=31;
		
		switch (m) {
	    case 2: //FEB
	         // Gregorian leap rule: 2024 gives 29 days, 1900 (divisible by 100 but not 400) gives
	         // 28, and 2000 gives 29.
	         if((y%4==0) && ((y%100!=0) || (y%400==0))){
	             maxDate=29;
	         }
	         else{
	             maxDate=28;
	         }
	         break;
	    case 4:
	    case 6:
	    case 9:
	    case 11:
	         maxDate=30;
	         break;
	    default:
	        break;
	    }
		
		// Choosing April while day 31 is selected moves the day to 30.
		if(d>maxDate){
			d=maxDate;
			day.setValue(d);
		}
		
		cal.set(Calendar.MONTH, (m-1));
		cal.set(Calendar.DAY_OF_MONTH, d);
		cal.set(Calendar.YEAR, y);
	
		// validation day
		day.setMaxValue(maxDate);
		txt.setText( sdf.format(cal.getTime()));

	}
	
	/**
	 * Shows the user's avatar and cover image in an edit-profile dialog. The button marks the
	 * profile as prompted in preferences, then opens profile editing.
	 */
	public static void dialogGotoProfile(final Activity activity, final AvalableApplication APP){
		final ImageLoader imageLoader = ImageLoader.getInstance();
		DisplayImageOptions options = DisplayImageHelper.getUserProfile(R.drawable.avatar_bg_loading);
		
		final Dialog updateProfile =DialogBulder.create(activity,R.layout.dialog_edit_profile);
		
		ImageView avatar = (ImageView)updateProfile.findViewById(R.id.avatarImage);
		
		imageLoader.displayImage(APP.getMyProfile().getProfileImageUrl(), avatar, options );
		
		//COVER IMAGE
		ImageView topCover = (ImageView)updateProfile.findViewById( R.id.topCover );
		imageLoader.displayImage(APP.getMyProfile().getCoverImageUrl(), topCover, DisplayImageHelper.getSample(APP.getApplicationContext(),R.drawable.empty));
		
		final Button buttonEditProfile = (Button)updateProfile.findViewById(R.id.buttonEditProfile);
		buttonEditProfile.setText(R.string.EDIT_MY_PROFILE_NOW);
		buttonEditProfile.setTextColor(Color.WHITE);
		buttonEditProfile.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The stored user_id is written back unchanged, and a true flag is stored under
				// the id itself as the key. commit writes this to disk before the screen change.
				SharedPreferences prefs = APP.getSharedPreferences("check_update_profile", Context.MODE_PRIVATE);
				String userId = prefs.getString("user_id", null);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("user_id", userId);
				editor.putBoolean(userId, true);
				editor.commit();
				
				APP.next(activity, new Intent(activity, UpdateProfileActivity.class));
				updateProfile.cancel();
			}
		});
		updateProfile.show();
		
	}
	
	
	

}
