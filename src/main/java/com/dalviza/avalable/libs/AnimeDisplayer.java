package com.dalviza.avalable.libs;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;

/**
 * Sets the bitmap, then plays the R.anim.alpha animation on the view. The bitmap is returned
 * unchanged.
 */
public class AnimeDisplayer implements BitmapDisplayer {

	Context context;
	
	public AnimeDisplayer(Context context) {
		this.context = context;
	}
	
	@Override
	public Bitmap display(Bitmap bitmap, ImageView imageView, LoadedFrom loadedFrom) {
		imageView.setImageBitmap(bitmap);
		imageView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.alpha));
		return bitmap;
	}

}
