/*
 * Supplies tile bitmaps to a PhysicMap, first from the shared bitmap cache and otherwise through
 * MyStorage, caching what it reads there. On a cache miss, getTile hands the tile to the
 * TileImageLoader, whose run method calls localHandler on the calling thread, so loading is
 * synchronous. Both paths end in updateMap, which passes the bitmap to the map and resets the
 * map's scale factor once the loader counter reaches the cell count.
 */
package com.alnora.bwg.map;

import android.graphics.Bitmap;
import android.util.Log;

import com.alnora.bwg.map.ui.PhysicMap;
import com.alnora.bwg.map.utils.MyStorage;

public class ImageLoader {
	private BitmapCacheWrapper cacheProvider = BitmapCacheWrapper.getInstance();
	/**
	 * Counter compared against the map's cell count; clearCache and resetLoader set it back to
	 * zero.
	 */
	private volatile int loader;
	private PhysicMap physicMap;
	private String TAG = "ImageLoader";
	private TileHandler localHandler;
	private TileImageLoader tileImageLoaderThread;

	public ImageLoader(PhysicMap map) {
		physicMap = map;
		loader = 0;
		tileImageLoaderThread = new TileImageLoader();
		localHandler = new TileHandler() {
			@Override
			public void handle(Object object) {
				RawTile rawTile = (RawTile) object;
				System.out.println("ImageLoader.localHandler.handle: x="
						+ rawTile.x + ", y=" + rawTile.y + ", z=" + rawTile.z);
				// A null bitmap is neither cached nor drawn, so that tile is skipped.
				Bitmap bitmap = MyStorage.getBitmap(rawTile);
				if (bitmap != null) {
					cacheProvider.putToCache(rawTile, bitmap);
					updateMap(rawTile, bitmap);
				}
			}
		};
	}

	private void updateMap(RawTile rawTile, Bitmap bitmap) {
		// Needs a non-empty cells grid; for example, with 3x4 cells, a loader value of 12 or more
		// sets scaleFactor back to 1.0.
		if (loader >= physicMap.cells.length * physicMap.cells[0].length)
			physicMap.scaleFactor = 1.0f;
		physicMap.update(bitmap, rawTile);
	}

	public void clearCache() {
		cacheProvider.clear();
		loader = 0;
	}

	public void gcCache() {
		cacheProvider.gc();
	}

	public Bitmap loadTile(RawTile rawTile) {
		return cacheProvider.getTile(rawTile);
	}

	public void getTile(RawTile rawTile) {
		Bitmap bitmap = cacheProvider.getTile(rawTile);
		if (bitmap != null) {
			Log.v(TAG, "ImageLoader.getTile: bitmap=null");
			updateMap(rawTile, bitmap);
		} else {
			Log.v(TAG, "ImageLoader.getTile: load tile...");
			tileImageLoaderThread.setRawTile(rawTile);
			tileImageLoaderThread.run();
		}
	}

	public int getLoader() {
		return loader;
	}

	public synchronized int incLoader() {
		return ++loader;
	}

	public synchronized int subLoader() {
		return --loader;
	}

	public synchronized void resetLoader() {
		this.loader = 0;
	}

	public class TileImageLoader implements Runnable {

		private RawTile rawTile;

		public TileImageLoader() {
		}

		public TileImageLoader(RawTile rawTile) {
			this.rawTile = rawTile;
		}

		public void setRawTile(RawTile rawTile) {
			this.rawTile = rawTile;
		}

		@Override
		public void run() {
			System.out.println("TileImageLoader.run......");
			localHandler.handle(rawTile);
		}
	}
}
