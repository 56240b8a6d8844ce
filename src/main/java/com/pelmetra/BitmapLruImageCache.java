/*
 * Memory cache that Volley's ImageLoader checks before fetching. getBitmap and putBitmap map
 * straight onto LruCache get and put, keyed by the loader's cache key. sizeOf counts each bitmap's
 * bytes against maxBytes, so eviction follows memory use.
 */
package com.pelmetra;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Memory cache of decoded images for Volley's ImageLoader, sized in bytes.
 */
public class BitmapLruImageCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {
	public BitmapLruImageCache(int maxBytes) {
		super(maxBytes);
	}

	@Override
	protected int sizeOf(String key, Bitmap bitmap) {
		// For example, a 7×5 bitmap at 4 bytes per pixel counts 140 bytes.
		return bitmap.getByteCount();
	}

	@Override
	public Bitmap getBitmap(String url) {
		return get(url);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		put(url, bitmap);
	}
}
