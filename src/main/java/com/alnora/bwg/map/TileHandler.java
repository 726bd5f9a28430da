/*
 * Callback base with no-op handle overloads; subclasses override the ones they use.
 */
package com.alnora.bwg.map;

import android.graphics.Bitmap;

public abstract class TileHandler {

	public void handle(Object object) {
	}

	public void handle(RawTile rawTile, byte[] bytes) {
	}

	public void handle(RawTile rawTile, Bitmap scaledBitmap, boolean isbuffer) {
	}

}
