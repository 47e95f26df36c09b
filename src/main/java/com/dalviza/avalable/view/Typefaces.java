/*
 * Maps a font key or an explicit asset path to a Typeface. Each asset path is loaded from the
 * app's assets only on its first request; later calls are served from a shared static map.
 */
package com.dalviza.avalable.view;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads each asset font once and keeps it for the life of the process. Keys are the ViewConfig
 * names (bold, thin, normal); an unknown key gives the regular font.
 */
public class Typefaces {

	private static final Map<String, Typeface> cache = new HashMap<String, Typeface>();

	public static Typeface get(Context c, String key) {
		return get(c, null, key);
	}

	/**
	 * A non-null fontName is an asset path such as "fonts/RobotoBold.ttf" and wins over the key.
	 * Throws when the asset cannot be read.
	 */
	public static Typeface get(Context c, String fontName, String key) {
		String asset = fontName;
		if (asset == null) {
			if (ViewConfig.BOLD.equals(key))
				asset = ViewConfig.FONT_BOLD;
			else if (ViewConfig.THIN.equals(key))
				asset = ViewConfig.FONT_THIN;
			else
				asset = ViewConfig.FONT_NORMAL;
		}
		// The lock makes the lookup and the insert one step, so two threads asking for the same
		// path never both create it.
		synchronized (cache) {
			Typeface t = cache.get(asset);
			if (t == null) {
				t = Typeface.createFromAsset(c.getAssets(), asset);
				cache.put(asset, t);
			}
			return t;
		}
	}
}
