package com.dalviza.avalable.libs;

import android.content.Context;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * Every option set shows resID while loading, for an empty URI, and on failure, and caches in
 * memory and on disk. They differ only in the circle, crop and blur flags.
 */
public class DisplayImageHelper {
	
	public static DisplayImageOptions getUserProfile(int resID) {
		return new DisplayImageOptions.Builder()
		.showImageOnLoading(resID)
		.showImageForEmptyUri(resID)
		.showImageOnFail(resID)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.toCircle(true)
		.build();
	}
	
	public static DisplayImageOptions getCropUserProfile(int resID) {
		return new DisplayImageOptions.Builder()
		.showImageOnLoading(resID)
		.showImageForEmptyUri(resID)
		.showImageOnFail(resID)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.toCrop(true)
		.toCircle(true)
		.build();
	}
	
	public static DisplayImageOptions getSample(Context context, int resID) {
		return new DisplayImageOptions.Builder()
		.showImageOnLoading(resID)
		.showImageForEmptyUri(resID)
		.showImageOnFail(resID)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.toCircle(false)
		.build();
	}
	
	public static DisplayImageOptions getBlur(int resID) {
		return new DisplayImageOptions.Builder()
		.showImageOnLoading(resID)
		.showImageForEmptyUri(resID)
		.showImageOnFail(resID)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.toCircle(false)
		.toBlur(60)
		.build();
	}	

}
