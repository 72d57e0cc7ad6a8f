package com.selreza.tuner4sc.android;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

/**
 * Lookups in the images that DrawableManager already holds; nothing is downloaded.
 */
public class n8iveUtilities {
	/**
	 * The key of the cached bitmap in the answer of check_in_cache
	 */
	public static final String cache_t300 = "cache_t300";

	/**
	 * The bitmap cached for this image address under cache_t300, or an empty map when it isn't
	 * cached.
	 */
	public static Map<String, Bitmap> check_in_cache(String url) {
		Map<String, Bitmap> cached = new HashMap<String, Bitmap>();
		Bitmap bitmap = DrawableManager.getInstance().drawableMap.get(url);
		if (bitmap != null)
			cached.put(cache_t300, bitmap);
		return cached;
	}
}
