package com.dalviza.avalable.libs;

import android.content.Context;
import android.graphics.Bitmap;

import com.dalviza.avalable.utils.ImageUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;

/**
 * Every option set shows resID while loading, for an empty URI, and on failure, and caches in
 * memory and on disk. The user profile sets show the middle square of the image cut to a circle
 * (a plain bitmap, which callers may read back from the view); the others show it as it is.
 */
public class DisplayImageHelper {

	private static final BitmapProcessor CIRCLE = new BitmapProcessor() {
		public Bitmap process(Bitmap bitmap) {
			return ImageUtils.toCircle(bitmap);
		}
	};
	
	public static DisplayImageOptions getUserProfile(int resID) {
		return new DisplayImageOptions.Builder()
		.showImageOnLoading(resID)
		.showImageForEmptyUri(resID)
		.showImageOnFail(resID)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.postProcessor(CIRCLE)
		.build();
	}
	
	public static DisplayImageOptions getCropUserProfile(int resID) {
		return new DisplayImageOptions.Builder()
		.showImageOnLoading(resID)
		.showImageForEmptyUri(resID)
		.showImageOnFail(resID)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.postProcessor(CIRCLE)
		.build();
	}
	
	public static DisplayImageOptions getSample(Context context, int resID) {
		return new DisplayImageOptions.Builder()
		.showImageOnLoading(resID)
		.showImageForEmptyUri(resID)
		.showImageOnFail(resID)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.build();
	}
	
	public static DisplayImageOptions getBlur(int resID) {
		return new DisplayImageOptions.Builder()
		.showImageOnLoading(resID)
		.showImageForEmptyUri(resID)
		.showImageOnFail(resID)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.build();
	}	

}
