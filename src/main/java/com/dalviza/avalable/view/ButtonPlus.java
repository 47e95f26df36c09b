/*
 * Button that applies the custom font from its XML attributes through TextViewPlus.setCustomFont.
 */
package com.dalviza.avalable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button with the ViewPlus font attributes, applied the same way as in TextViewPlus.
 */
public class ButtonPlus extends Button {

	/**
	 * Built in code there are no attributes, so no custom font is applied.
	 */
	public ButtonPlus(Context context) {
		super(context);
	}

	public ButtonPlus(Context context, AttributeSet attrs) {
		super(context, attrs);
		TextViewPlus.setCustomFont(this, context, attrs);
	}

	public ButtonPlus(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TextViewPlus.setCustomFont(this, context, attrs);
	}
}
