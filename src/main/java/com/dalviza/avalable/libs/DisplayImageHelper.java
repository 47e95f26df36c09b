package com.dalviza.avalable.libs;

import android.content.Context;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

/**
 * Every option set shows resID while loading, for an empty URI, and on failure, and caches in
 * memory and on disk. The user profile sets draw the image with fully rounded corners, a circle
 * when it is square; the others show it as it is.
 */
public class DisplayImageHelper {
	
	public static DisplayImageOptions getUserProfile(int resID) {
		return new DisplayImageOptions.Builder()
		.showImageOnLoading(resID)
		.showImageForEmptyUri(resID)
		.showImageOnFail(resID)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.displayer(new RoundedBitmapDisplayer(Integer.MAX_VALUE))
		.build();
	}
	
	public static DisplayImageOptions getCropUserProfile(int resID) {
		return new DisplayImageOptions.Builder()
		.showImageOnLoading(resID)
		.showImageForEmptyUri(resID)
		.showImageOnFail(resID)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.displayer(new RoundedBitmapDisplayer(Integer.MAX_VALUE))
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
