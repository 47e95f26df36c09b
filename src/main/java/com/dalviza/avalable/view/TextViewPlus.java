/*
 * Gives a TextView a typeface chosen in layout XML. The attribute constructors read the ViewPlus
 * font and fontName attributes and pass them to the public setCustomFont. That method asks
 * Typefaces for the face and applies it, and code can also call it directly with any font name and
 * key.
 */
package com.dalviza.avalable.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.dalviza.avalable.libs.R;
import com.dalviza.avalable.utils.Log;

/**
 * Only constructors that receive an AttributeSet apply a custom font. A view built from code keeps
 * the default typeface until setCustomFont is called.
 */
public class TextViewPlus extends TextView {
    private static final String TAG = "TextViewPlus";

    public TextViewPlus(Context context) {
        super(context);
    }

    public TextViewPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomFont(this, context, attrs);
    }

    public TextViewPlus(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setCustomFont(this, context, attrs);
    }

    /**
     * Static and taking the view as a parameter, so any TextView can be styled from its own
     * constructor's attributes, not only this class.
     */
    static void setCustomFont(TextView view, Context ctx, AttributeSet attrs) {
        TypedArray typedArray = ctx.obtainStyledAttributes(attrs,
                R.styleable.ViewPlus);
        String font = typedArray.getString(R.styleable.ViewPlus_font);
        final String fontName = typedArray
                .getString(R.styleable.ViewPlus_fontName);
        // When no font attribute is set, the ViewConfig.NORMAL value is used. fontName is passed
        // on even when it is null.
        if (null == font)
            font = ViewConfig.NORMAL;
        setCustomFont(view, ctx, fontName, font);
        // Recycle only after both strings have been read. Reading from a recycled TypedArray is
        // not allowed.
        typedArray.recycle();
    }

    /**
     * Returns false and leaves the current typeface unchanged if the lookup throws.
     */
    public static boolean setCustomFont(TextView view, Context ctx, String fontName, String key) {
        Typeface tf = null;
        try {
            // Typefaces.get turns the key into an asset path unless fontName is given, and throws
            // when that asset cannot be loaded. Here that failure is logged and reported through
            // the return value, never thrown to the caller.
            tf = Typefaces.get(ctx, fontName, key);
        } catch (Exception e) {
            Log.e(TAG, "Could not get typeface: " + e.getMessage());
            return false;
        }
        view.setTypeface(tf);
        return true;
    }
}
