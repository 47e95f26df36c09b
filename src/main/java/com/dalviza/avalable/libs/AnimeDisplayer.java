/*
 * Image-loader display step that puts each loaded bitmap into its target and starts an animation
 * on the target view, whatever source the bitmap came from.
 */
package com.dalviza.avalable.libs;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.animation.AnimationUtils;

import com.dalviza.avalable.ui.activity.R;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

/**
 * Sets the bitmap, then plays the R.anim.alpha animation on the view.
 */
public class AnimeDisplayer implements BitmapDisplayer {

	Context context;
	
	public AnimeDisplayer(Context context) {
		this.context = context;
	}
	
	@Override
	public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
		imageAware.setImageBitmap(bitmap);
		// The animation comes from the ui.activity R class, not the libs one, and is loaded with
		// the context kept by the constructor.
		imageAware.getWrappedView().startAnimation(AnimationUtils.loadAnimation(context, R.anim.alpha));
	}

}
