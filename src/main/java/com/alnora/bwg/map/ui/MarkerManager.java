package com.alnora.bwg.map.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.alnora.bwg.R;
import com.alnora.bwg.map.RawTile;
import com.alnora.bwg.map.utils.GeoUtils;
import com.alnora.bwg.map.utils.Point;
import com.alnora.bwg.utils.DefinitionAdv;
import com.alnora.bwg.utils.SpotPlace;

import java.util.ArrayList;
import java.util.List;

/*
 * To manage the markers of the map: spots, media places (type 100 and up) and the nameless
 * position marker. Like TrackManager and RouterManager, the lists are static and shared by every
 * instance; each method here but updateParams locks on markers.
 */
public class MarkerManager {

	/**
	 * Passed through by the callers; every marker is drawn the same way.
	 */
	public static final int DrawMarkerOrTrack = 0;

	public static List<Marker> markers = new ArrayList<Marker>();
	/**
	 * [0] the position marker, [1] the spot marker. Decoded once, so a marker's image can be
	 * compared with these by identity.
	 */
	public static List<MarkerImage> images = new ArrayList<MarkerImage>();

	/**
	 * Keeps the markers already added.
	 */
	public MarkerManager(Resources res) {
		synchronized (markers) {
			if (images.size() == 0) {
				images.add(new MarkerImage(BitmapFactory.decodeResource(res, R.drawable.location_marker)));
				images.add(new MarkerImage(BitmapFactory.decodeResource(res, R.drawable.spot_marker)));
			}
		}
	}

	/**
	 * Appends the spot, newest last. An older marker with the same name is dropped first, so
	 * loading the spot files again, or a user-corrected spot after the original, leaves one
	 * marker per name.
	 */
	public void addMarkerSpot(SpotPlace p, int zoom, int draw, int imageIndex) {
		synchronized (markers) {
			String name = p.getName();
			if (name != null && name.length() > 0) {
				for (int i = 0; i < markers.size(); i++) {
					if (name.equals(markers.get(i).place.getName())) {
						markers.remove(i);
						break;
					}
				}
			}
			markers.add(newMarker(p, zoom, imageIndex, false));
		}
	}

	/**
	 * Appends a position marker; resetMarkImg removes it again.
	 */
	public void addMarker(SpotPlace p, int zoom, int draw, int imageIndex) {
		addMarker(p, zoom, draw, imageIndex, false);
	}

	/**
	 * Appends a position marker; with keep set, resetMarkImg leaves it (the start point).
	 */
	public void addMarker(SpotPlace p, int zoom, int draw, int imageIndex, boolean keep) {
		synchronized (markers) {
			markers.add(newMarker(p, zoom, imageIndex, keep));
		}
	}

	/**
	 * Removes the position markers (image 0) not added with keep.
	 */
	public void resetMarkImg() {
		synchronized (markers) {
			for (int i = markers.size() - 1; i >= 0; i--) {
				Marker m = markers.get(i);
				if (m.markerImage == images.get(0) && !m.keep)
					markers.remove(i);
			}
		}
	}

	/**
	 * Removes the media places, type 100 and up.
	 */
	public void removeMediaMarkPlace() {
		synchronized (markers) {
			for (int i = markers.size() - 1; i >= 0; i--) {
				if (markers.get(i).place.getType() >= 100)
					markers.remove(i);
			}
		}
	}

	/**
	 * Removes the spots, type below 100.
	 */
	public void clearSpotMarker() {
		synchronized (markers) {
			for (int i = markers.size() - 1; i >= 0; i--) {
				if (markers.get(i).place.getType() < 100)
					markers.remove(i);
			}
		}
	}

	public void updateAll(int zoom) {
		synchronized (markers) {
			for (Marker m : markers) {
				updateParams(m, zoom);
			}
		}
	}

	/**
	 * Recomputes every marker after a place has moved.
	 */
	public void updateCoordinates(int zoom) {
		updateAll(zoom);
	}

	public void updateParams(MarkerManager.Marker marker, int zoom) {
		
		Point GLOBAL_OFFSET = DefinitionAdv.GLOBAL_OFFSET;
		// The tile and the pixel offset use the same shifted coordinates, GLOBAL_OFFSET.y added to
		// lat and .x to lon, so they stay consistent.
		com.alnora.bwg.map.utils.Point tileXY = GeoUtils.toTileXY(marker.place.getLat() + GLOBAL_OFFSET.y, marker.place.getLon() + GLOBAL_OFFSET.x, zoom);
		marker.tile = new RawTile((int) tileXY.x, (int) tileXY.y, zoom, -1);
		marker.offset = GeoUtils.getPixelOffsetInTile(marker.place.getLat() +GLOBAL_OFFSET.y, marker.place.getLon() +GLOBAL_OFFSET.x, zoom);
	}

	/**
	 * Returns the markers lying in tile (x, y, zoom). Like TrackManager.getTrackers, every marker
	 * is recomputed first, so a place edited in place (AdjustSpotActivity) is drawn where it now is.
	 */
	public List<Marker> getMarkers(int x, int y, int zoom) {
		synchronized (markers) {
			List<Marker> tmpList = new ArrayList<Marker>();
			for (Marker m : markers) {
				updateParams(m, zoom);
				if (m.tile.x == x && m.tile.y == y)
					tmpList.add(m);
			}
			return tmpList;
		}
	}

	private Marker newMarker(SpotPlace p, int zoom, int imageIndex, boolean keep) {
		Marker m = new Marker();
		m.place = p;
		m.markerImage = images.get(imageIndex);
		m.keep = keep;
		updateParams(m, zoom);
		return m;
	}

	public class Marker {
		public SpotPlace place;
		public RawTile tile;
		public Point offset;
		private MarkerImage markerImage;
		private boolean keep;

		public Point getOffset() {
			return offset;
		}

		public MarkerImage getMarkerImage() {
			return markerImage;
		}
	}

	/**
	 * A marker bitmap; the offsets widen its hit box and are 0.
	 */
	public static class MarkerImage {
		private Bitmap image;

		public MarkerImage(Bitmap image) {
			this.image = image;
		}

		public Bitmap getImage() {
			return image;
		}

		public int getOffsetX() {
			return 0;
		}

		public int getOffsetY() {
			return 0;
		}
	}

}
