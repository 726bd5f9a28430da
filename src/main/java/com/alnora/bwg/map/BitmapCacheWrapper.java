package com.alnora.bwg.map;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Memory cache of decoded tiles, keyed by z/x/y/s (RawTile has no hashCode).
 */
public class BitmapCacheWrapper {

	private static BitmapCacheWrapper instance;

	private LruCache<String, Bitmap> cache;

	private BitmapCacheWrapper() {
		// an eighth of the heap, counted in bytes
		cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getByteCount();
			}
		};
	}

	public static synchronized BitmapCacheWrapper getInstance() {
		if (instance == null)
			instance = new BitmapCacheWrapper();
		return instance;
	}

	public void putToCache(RawTile tile, Bitmap bitmap) {
		cache.put(getKey(tile), bitmap);
	}

	/**
	 * Returns null on a miss.
	 */
	public Bitmap getTile(RawTile tile) {
		return cache.get(getKey(tile));
	}

	public void clear() {
		cache.evictAll();
	}

	/**
	 * Frees memory by trimming the cache to half its maximum size, oldest tiles first.
	 */
	public void gc() {
		cache.trimToSize(cache.maxSize() / 2);
	}

	private String getKey(RawTile tile) {
		return tile.z + "/" + tile.x + "/" + tile.y + "/" + tile.s;
	}

}
