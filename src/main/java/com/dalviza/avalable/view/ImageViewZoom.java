/*
 * An ImageView subclass with only a context constructor and no behavior of its own.
 */
package com.dalviza.avalable.view;

import android.content.Context;
import android.widget.ImageView;

public class ImageViewZoom extends ImageView {

    public ImageViewZoom(Context context) {
        super(context);
    }

}
