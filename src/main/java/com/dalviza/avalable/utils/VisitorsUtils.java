/*
 * Shows a dialog that invites the user to buy a subscriber feature and sends them to the shop
 * screen. The dialog is built by DialogBulder.create, so it is not cancelable and fills the
 * window. Its title and detail text are then filled from string resources, and its two buttons are
 * wired.
 */
package com.dalviza.avalable.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.dalviza.avalable.AvalableApplication;
import com.dalviza.avalable.ui.activity.R;
import com.dalviza.avalable.ui.activity.c.ShopActivity;
import com.dalviza.avalable.view.DialogBulder;
import com.dalviza.avalable.view.TextViewPlus;

public class VisitorsUtils {

	
	public static void showDialogToShop(final Activity activity, final AvalableApplication avalableApplication)
	{
		
		// Building and showing the dialog is posted to the UI thread, so this can be called from
		// any thread.
		activity.runOnUiThread(new Runnable() {
			public void run() {

		try
		{
			final Dialog dialog =  DialogBulder.create(activity, R.layout.dialog_buy_more);

			TextViewPlus title = ((TextViewPlus)dialog.findViewById(R.id.title));
			TextViewPlus detail = ((TextViewPlus)dialog.findViewById(R.id.detail));
			
			title.setText(activity.getString(R.string.FEATURE_SUBSCRIBER_TITLE));
			detail.setText(activity.getString(R.string.FEATURE_SUBSCRIBER_MESSAGE));
			
			Button closeButton = (Button) dialog.findViewById( R.id.buttonClosePopup);
			
			// The close button is optional in the layout; if present it only cancels the dialog.
			if (closeButton != null) {
				closeButton.setOnClickListener( new View.OnClickListener() {
					public void onClick( View arg0 ) {
						dialog.cancel();
					}
				} );
			}

			Button buttonPurchase = (Button) dialog.findViewById( R.id.buttonPurchase );
			// Unlike the close button, this one is assumed to exist; a missing one raises an
			// exception that the catch below logs, and the dialog is never shown.
			buttonPurchase.setOnClickListener( new View.OnClickListener() {
				public void onClick( View v ) {
					// The dialog stays open while the shop screen opens.
					avalableApplication.nextNotFinish(activity, new Intent(activity, ShopActivity.class));
				}
			} );

			dialog.show();	
		}   catch( Exception e ) {
			Log.e( "ServicesCallback", e );
		}
			
			}});
		
	}
	
	
}
