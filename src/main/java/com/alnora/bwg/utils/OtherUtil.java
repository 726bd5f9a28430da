/*
 * Static helpers that decode a large image at a reduced width, map file extensions to media kinds,
 * and place a media file on a recorded track as a spot. They also format distances, durations,
 * sizes and speeds for display. getSpotPlace uses getMediaType to choose spot types 100 to 103 and
 * takes names from MapControl's shared media counter.
 */
package com.alnora.bwg.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.alnora.bwg.map.ui.MapControl;
import com.alnora.bwg.map.ui.TrackManager;

import java.io.File;
import java.util.List;

public class OtherUtil {

	private static final String TAG = "OtherUtil";

	/**
	 * Decodes the image down-sampled to about width px wide: a bounds pass, a power-of-two
	 * inSampleSize, then a scale down to width. Null for a missing or undecodable file.
	 */
	public static Bitmap getBitmapFromLargeWidth(String strPath, int width) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(strPath, options);
		if (options.outWidth <= 0) {
			return null;
		}
		int scale = 1;
		// Takes the largest power of two that keeps the decoded width at or above width: 3000 px
		// down to 320 gives scale 8 (375 px), since 3000/16 = 187 falls below 320.
		while (options.outWidth / (scale * 2) >= width) {
			scale *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = scale;
		Bitmap bitmap = BitmapFactory.decodeFile(strPath, options);
		if (bitmap == null || bitmap.getWidth() <= width) {
			return bitmap;
		}
		// Keeps the aspect ratio with integer division, e.g. 375x281 scaled to width 320 gives
		// height 239.
		int height = bitmap.getHeight() * width / bitmap.getWidth();
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
		// createScaledBitmap can return the source itself, which must then stay unrecycled.
		if (scaled != bitmap) {
			bitmap.recycle();
		}
		return scaled;
	}

	/**
	 * 0 photo (.jpg/.jpeg), 1 video (.mp4/.3gp), 2 audio (.amr/.mp3), 3 text note (.txt), -1
	 * otherwise. The extension is matched ignoring case.
	 */
	public static int getMediaType(String strFile) {
		String strName = strFile.toLowerCase();
		if (strName.endsWith(".jpg") || strName.endsWith(".jpeg")) {
			return 0;
		} else if (strName.endsWith(".mp4") || strName.endsWith(".3gp")) {
			return 1;
		} else if (strName.endsWith(".amr") || strName.endsWith(".mp3")) {
			return 2;
		} else if (strName.endsWith(".txt")) {
			return 3;
		}
		return -1;
	}

	/**
	 * Places a media file at the tracker whose fix time is nearest to the file's last-modified
	 * time. Null with fewer than 2 trackers or an unknown media type.
	 */
	public static SpotPlace getSpotPlace(List<TrackManager.Tracker> tracks, File file) {
		SpotPlace sp = new SpotPlace();

		TrackManager.Tracker trackSelected = null;
		// -1 means no tracker has been seen yet, so the first tracker sets the minimum. On a tie
		// the earlier tracker stays, since only a strictly smaller gap replaces it.
		long lDiffMin = -1;
		Log.v(TAG, "file.lastModified() = " + file.lastModified());
		if (tracks != null && tracks.size() >= 2) {
			Log.v(TAG, "tracks.size() = " + tracks.size());
			Log.v(TAG, "tracks.get(0).location.getTime()bevro = "
					+ tracks.get(0).location.getTime());
			Log.v(TAG, "tracks.get(tracks.size()-1).location.getTime() = "
					+ tracks.get(tracks.size() - 1).location.getTime());
		

			for (TrackManager.Tracker tracker : tracks) {
				long lDiff = Math.abs(file.lastModified()
						- tracker.location.getTime());
				if (lDiffMin == -1) {
					lDiffMin = lDiff;
					trackSelected = tracker;
				} else {
					if (lDiff < lDiffMin) {
						lDiffMin = lDiff;
						trackSelected = tracker;
					}
				}
				Log.v(TAG, lDiff + " " + file.lastModified() + " "
						+ tracker.location.getTime() + " "
						+ tracker.location.getLatitude() + " "
						+ tracker.location.getLongitude());
			}

			Log.v(TAG, "got the closest location time  = "
					+ trackSelected.location.getTime());

			String strFileName = file.getAbsolutePath().toUpperCase();
			sp.setLat(trackSelected.location.getLatitude());
			sp.setLon(trackSelected.location.getLongitude());
			sp.setFoldername(file.getAbsolutePath());
			switch (OtherUtil.getMediaType(strFileName)) {
			case 0:
				sp.setType(100);
				break;
			case 1:
				sp.setType(101);
				break;
			case 2:
				sp.setType(102);
				break;
			case 3:
				sp.setType(103);
				break;
			default:
				return null;
			}

			// Joins the type and the next shared sequence number, e.g. 100_7; the counter only
			// advances for a known media type.
			sp.setName(sp.getType() + "_" + (MapControl.iMediaSeq++));

		} else {
			sp = null;
		}
		return sp;
	}

	// e.g. "850m", "1.2km"
	public static String FormatDistance(float meters) {
		if (meters < 1000) {
			// Truncates below 1000 m, so 999.9 gives 999m.
			return (int) meters + "m";
		}
		return String.format("%.1fkm", meters / 1000);
	}

	// "mm:ss"
	public static String FormatDuration(int ms) {
		int sec = ms / 1000;
		// Minutes do not wrap at the hour: 3723000 ms gives 62:03.
		return String.format("%02d:%02d", sec / 60, sec % 60);
	}

	// e.g. "320KB", "1.5MB"
	public static String FormatFileSize(long bytes) {
		if (bytes < 1024) {
			return bytes + "B";
		} else if (bytes < 1024 * 1024) {
			// Integer division, so 1536000 bytes give 1500KB.
			return bytes / 1024 + "KB";
		} else if (bytes < 1024 * 1024 * 1024) {
			return String.format("%.1fMB", bytes / (1024.0 * 1024));
		}
		return String.format("%.1fGB", bytes / (1024.0 * 1024 * 1024));
	}

	public static String FormatSpeed(long bytesPerSec) {
		// Truncates to whole kilobytes, so 1023 bytes per second shows 0KB/s.
		return bytesPerSec / 1024 + "KB/s";
	}
}
