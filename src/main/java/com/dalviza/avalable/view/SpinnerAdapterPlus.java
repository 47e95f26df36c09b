/*
 * Loads the shared normal typeface and sets it on each row in the platform's simple spinner
 * layout.
 */
package com.dalviza.avalable.view;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dalviza.avalable.utils.Log;

import java.util.List;

/**
 * Every row is a TextView in the normal typeface, both in the closed spinner and in the
 * drop-down.
 */
public class SpinnerAdapterPlus<T> extends ArrayAdapter<T> {

	private static final String TAG="SpinnerAdapterPlus";
	
	public SpinnerAdapterPlus(Context _context) {
		super(_context, android.R.layout.simple_spinner_item );
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}

	public SpinnerAdapterPlus( Context _context, List<T> _items ) {
		super(_context, android.R.layout.simple_spinner_item, _items );
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}

	/**
	 * Both the closed view and the drop-down rows are built through setCustomFont, and so through
	 * super.getView.
	 */
	public TextView getView( int position, View convertView, ViewGroup parent ) {
		return setCustomFont( position, convertView, parent );
	}
	
	public TextView getDropDownView( int position, View convertView, ViewGroup parent ) {
		return setCustomFont( position, convertView, parent );
	}
	
	/**
	 * The cast relies on the row layout's root being a TextView. If the typeface cannot be loaded,
	 * the row is returned with its default font.
	 */
	public TextView setCustomFont( int position, View convertView, ViewGroup parent )
	{
		TextView v = (TextView) super.getView(position, convertView, parent);
		Typeface tf;
		try {
			tf = Typefaces.get(getContext(), ViewConfig.NORMAL);
		}
		catch( Exception e )
		{
			Log.e(TAG, "Could not get typeface: "+e.getMessage() );
			return v;
		}
		
		v.setTypeface(tf);
		
		return v;
	}
}
