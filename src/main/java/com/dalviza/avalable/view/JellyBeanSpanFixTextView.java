/*
 * TextView that falls back to measuring its text without spans when span measuring throws
 * IndexOutOfBoundsException.
 */
package com.dalviza.avalable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView for text with spans. Some Jelly Bean releases throw IndexOutOfBoundsException while
 * measuring spanned text; the text is then measured again as plain text.
 */
public class JellyBeanSpanFixTextView extends TextView {

	public JellyBeanSpanFixTextView(Context context) {
		super(context);
	}

	public JellyBeanSpanFixTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public JellyBeanSpanFixTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		try {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} catch (IndexOutOfBoundsException e) {
			// Replacing the text with its plain string drops the spans for good. The second
			// measure is not wrapped, so a further exception propagates.
			setText(getText().toString());
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
