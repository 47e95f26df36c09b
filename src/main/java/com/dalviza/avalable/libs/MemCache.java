/*
 * A single process-wide LRU cache holding bitmaps, byte arrays and strings under string keys,
 * sized to 40% of the VM heap limit and measured in kilobytes. The typed getters return null when
 * the key is missing, evicted or holds another type, so asking for the wrong type looks like a
 * miss.
 */
package com.dalviza.avalable.libs;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.util.LruCache;

import com.dalviza.avalable.utils.Log;
import com.dalviza.avalable.utils.Utils;

public class MemCache {
	
	private static final String TAG = "ByteCache";
	
    private static MemCache imageCache = new MemCache(0.40f);
    
    private LruCache<String, Object> mMemoryCache;
    
    public static MemCache getCache() {
    	return imageCache;
    }

	private MemCache(float memCacheSizePercent) {
		init(memCacheSizePercent);
	}
	
	private void init(float memCacheSizePercent) {
		// Set up memory cache
		int memCacheSize = calculateMemCacheSize(memCacheSizePercent);
		Log.d(TAG, "Memory cache created (size = " + memCacheSize + ")");
		mMemoryCache = new LruCache<String, Object>(memCacheSize) {
			/**
			 * Measure item size in kilobytes rather than units which is more practical for a bitmap
			 * cache
			 */
			@Override
			protected int sizeOf(String key, Object obj) {
				if (obj instanceof Bitmap) {
					// Sizes are whole kilobytes rounded down with a minimum of 1, so a 500-byte
					// entry counts as 1 and a 3000-byte one as 2; other types also count as 1.
					final int bitmapSize = getBitmapSize((Bitmap) obj) / 1024;
					return bitmapSize == 0 ? 1 : bitmapSize;
				} else if (obj instanceof byte[]) {
					final int dataSize = ((byte[])obj).length / 1024;
					return dataSize == 0 ? 1 : dataSize;
				} else if (obj instanceof String) {
					final int dataSize = ((String)obj).getBytes().length / 1024;
					return dataSize == 0 ? 1 : dataSize;
				}
				return 1;
			}

		};
	}


	public void add(String key, Object obj) {
		if (key != null && obj != null) {
			if (mMemoryCache != null) {
				// An existing entry is kept and the new value dropped; the get also marks that
				// entry most recently used.
				if (mMemoryCache.get(key) == null) {
					mMemoryCache.put(key, obj);					
				}
			}
		}
	}
	
	public Bitmap getBitmap(String key) {
		if (mMemoryCache != null) {
			Object obj = mMemoryCache.get(key);
			return (obj != null && obj instanceof Bitmap) ? (Bitmap)obj : null;
		}
		return null;
	}
	
	public byte[] getByteArray(String key) {
		if (mMemoryCache != null) {
			Object obj = mMemoryCache.get(key);
			return (obj != null && obj instanceof byte[]) ? (byte[])obj : null;
		}
		return null;
	}
	
	public String getString(String key) {
		if (mMemoryCache != null) {
			Object obj = mMemoryCache.get(key);
			return (obj != null && obj instanceof String) ? (String)obj : null;
		}
		return null;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	public static int getBitmapSize(Bitmap bitmap) {
		// Older platforms lack getByteCount, so the size is computed as row bytes times height.
		if (Utils.hasHoneycombMR1())
			return bitmap.getByteCount();
		else
			return bitmap.getRowBytes() * bitmap.getHeight();
	}

	public static int calculateMemCacheSize(float memCacheSizePercent) {
		if (memCacheSizePercent < 0.05f || memCacheSizePercent > 0.8f) {
			throw new IllegalArgumentException("setMemCacheSizePercent - percent must be "
					+ "between 0.05 and 0.8 (inclusive)");
		}
		
		// The heap limit in KB times the percent, matching the kilobyte units of sizeOf; e.g. 0.40
		// of 64 MB gives 26214 KB.
		return Math.round(memCacheSizePercent * Runtime.getRuntime().maxMemory() / 1024);
	}
	

	/**
	 * Clears out the memory cache
	 */
	public void clear() {
		if (mMemoryCache != null) {
			mMemoryCache.evictAll();
		}
	}

}
