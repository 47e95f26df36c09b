/*
 * Builds the dialog and then sets the shared normal typeface on its message view.
 */
package com.dalviza.avalable.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.widget.TextView;

import com.dalviza.avalable.utils.Log;

/**
 * Applies the normal typeface to the message view as soon as it is constructed.
 */
public class AlertDialogPlus extends AlertDialog {

	private static final String TAG= "AlertDialogPlus";
		
	public AlertDialogPlus(Context context) {
		super(context);
		setCustomFont(context);
	}

	public AlertDialogPlus(Context context, int theme) {
		super(context, theme);
		setCustomFont(context);
	}
	
	public AlertDialogPlus(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		setCustomFont(context);
	}
	
	
	

	
	/**
	 * Returns true only if the typeface was applied. Any failure, including a message view not yet
	 * found, is caught and logged, and false is returned.
	 */
	public boolean setCustomFont( Context ctx )
	{
		boolean success = false;
		
		
		try {
			Typeface tf = Typefaces.get( ctx, ViewConfig.NORMAL );
			TextView text = (TextView) findViewById(android.R.id.message);
			text.setTypeface(tf);
			
			success = true;
		}
		catch( Exception e )
		{
			Log.e(TAG, "Could not get typeface: "+e.getMessage() );
		}		
		
		return success;
	}

	
}
