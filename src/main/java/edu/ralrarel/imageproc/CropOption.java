/*
 * A plain holder of a title, an icon and an Intent for one crop option, with public fields that
 * are set directly.
 */
package edu.ralrarel.imageproc;

import android.content.Intent;
import android.graphics.drawable.Drawable;

public class CropOption {
    public CharSequence title;
    public Drawable icon;
    public Intent appIntent;
}
