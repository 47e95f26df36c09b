/*
 * An adapter of strings for the platform's select-dialog item rows. Each row that is a TextView
 * gets the normal typeface and a fixed text size.
 */
package com.dalviza.avalable.view;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class ArrayAdapterPlus extends ArrayAdapter<String> {

	Context context;
	float	fontSize; 
	

	public ArrayAdapterPlus(Context context,float fontSize) {
		super(context, android.R.layout.select_dialog_item);
		this.context = context;
		// setTextSize takes scaled-pixel units, so the given size is divided by screen density; 48
		// on a density-3 screen gives 16.
		this.fontSize =  fontSize  / context.getResources().getDisplayMetrics().density;
	}
	
	void initAdapter( Context context )
	{
		
	}
	
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view=super.getView(position, convertView, parent);
		if( view!=null )
		{
			if(view instanceof TextView)
			{
				// If the typeface cannot be loaded, the row keeps its default font; the size is
				// then not applied either, because setTextSize comes after setTypeface.
				try
				{
					Typeface tf = Typefaces.get(context, ViewConfig.NORMAL);
					TextView t=(TextView)view;
					t.setTypeface(tf);
					t.setTextSize(this.fontSize);
				}
				catch( Exception e )
				{
				}
				
			}
		}
		return(view);
	}

	class ViewHolder {
		ImageView menuIcon;
		TextViewPlus menuMessage;

	}
}
