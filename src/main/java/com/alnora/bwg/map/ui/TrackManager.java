package com.alnora.bwg.map.ui;

import android.location.Location;
import android.util.Log;

import com.alnora.bwg.map.RawTile;
import com.alnora.bwg.map.utils.GeoUtils;
import com.alnora.bwg.map.utils.Point;
import com.alnora.bwg.utils.DefinitionAdv;

import java.util.ArrayList;
import java.util.List;

/*
 * To manage the list of location recorders. We use this to keep the tracks prepared
 * for getting the drawing information for displaying the tracks on the map.
 */
public class TrackManager {
	private static final String TAG = "TrackManager";
	public static Tracker trackLast = null; // The last track added
	public static Tracker trackBegin = null; // The first track added
	/**
	 * All state is static, so every TrackManager instance shares one list. Each method locks on
	 * it.
	 */
	public static List<Tracker> tracks = new ArrayList<Tracker>(); // the list to keep recorders 
    public TrackManager() {
    	
    }
    /**
     * trackBegin is set only when an add makes the list size 1, so after a clear the next track
     * becomes the new beginning. clearTracks leaves trackBegin and trackLast unchanged.
     */
    public void  addTrack( Location loc){
    	synchronized (tracks)
		{
    		Log.i(TAG, "start addtrack=" + tracks.size());
    		Tracker tracker = new Tracker(loc);
    		tracks.add(tracker);
    		Log.i(TAG, "end addtrack=" + tracks.size());
    		if (tracks.size() == 1) {
    			Log.i(TAG, "trackBegin being set");
    			trackBegin = tracker;
    		}
    		trackLast = tracker;
		}
    }
    
    public void clearTracks( ){
    	synchronized (tracks)
    	{
    		tracks.clear();
    	}
    }
    
    /*
     * We get the coordinate information of geography in the tiles. In this function, we are trying to
     * update all the coordinates. It updates the coordinates for the given zoom level.
     */
    public void updateCoordinates(int z){
    	synchronized (tracks){
    		for (Tracker tracker : tracks) {
    			// The global offset is added to latitude (y) and longitude (x) before projecting
    			// to a tile.
    			Point p = GeoUtils.toTileXY(tracker.location.getLatitude() + 
    					DefinitionAdv.GLOBAL_OFFSET.y, 
    					tracker.location.getLongitude() + 
    					DefinitionAdv.GLOBAL_OFFSET.x, 
    					z);
    			tracker.offset = GeoUtils.getPixelOffsetInTile(tracker.location.getLatitude() + 
    					DefinitionAdv.GLOBAL_OFFSET.y, tracker.location.getLongitude() + 
    					DefinitionAdv.GLOBAL_OFFSET.x, 
    					z);
    			// Tile fields are changed in place, so every tracker must already have a tile from
    			// updateAll or getTrackers.
    			tracker.tile.x = (int)p.x;
    			tracker.tile.y = (int)p.y;
    			tracker.tile.z = z;
			}
    		
    	}
    }
    
    /**
     * <b>update</b>  Recomputes the tile and pixel offset of every track<br>
     * @param zoom
     */
    public void updateAll(int zoom){
    	synchronized (tracks)
		{
    		for (Tracker tracker : tracks) {
    			Point p = GeoUtils.toTileXY(tracker.location.getLatitude() + 
    					DefinitionAdv.GLOBAL_OFFSET.y, tracker.location.getLongitude() + 
    					DefinitionAdv.GLOBAL_OFFSET.x, zoom);
    			// A fresh tile replaces the old one, so this works even before any tile exists.
    			tracker.tile = new RawTile((int)p.x, (int)p.y, zoom, -1);
    			tracker.offset = GeoUtils.getPixelOffsetInTile(tracker.location.getLatitude() + 
    					DefinitionAdv.GLOBAL_OFFSET.y, tracker.location.getLongitude() + 
    					DefinitionAdv.GLOBAL_OFFSET.x, zoom);
			}
		}
    }
    
    
    
    /**
     * Recomputes the tile and offset of every tracker for zoom z, not only the matches. It then
     * returns those lying in tile (x, y, z).
     */
    public synchronized List<Tracker> getTrackers(int x, int y, int z) {
    	synchronized (tracks)
    	{
    		List<Tracker> tmpList = new ArrayList<Tracker>();
			for (Tracker tracker : tracks) {
	    			Point p = GeoUtils.toTileXY(tracker.location.getLatitude() + 
	    					DefinitionAdv.GLOBAL_OFFSET.y, 
	    					tracker.location.getLongitude() + 
	    					DefinitionAdv.GLOBAL_OFFSET.x, 
	    					z);
	    			tracker.tile = new RawTile((int)p.x, (int)p.y, z, -1);
	    			tracker.offset = GeoUtils.getPixelOffsetInTile(tracker.location.getLatitude() +
	    					DefinitionAdv.GLOBAL_OFFSET.y, 
	    					tracker.location.getLongitude() + 
	    					DefinitionAdv.GLOBAL_OFFSET.x, z);
	    			if (tracker.tile != null &&  tracker.tile.x == x && tracker.tile.y == y && tracker.tile.z == z) {
	    				tmpList.add(tracker);
	    			}
			}
			return tmpList;
    	}
	
    }
    
    
 
    public class Tracker{
    	public Point offset;
    	public RawTile tile;
    	public Location location;
    	public Tracker(Location loc) {
			this.location = loc;
		}
    	public Point getOffset() {
			return offset;
		}
    	/**
    	 * This overloads equals rather than overriding equals(Object), so collections still
    	 * compare by identity. Any null field gives false, even against itself.
    	 */
    	public boolean equals(Tracker track) {
    		return track.tile!=null && track.offset!=null && track.location!=null && 
    				tile!=null && offset!= null && location!=null && 
    				track.tile.equals(tile) && track.offset.equals(offset) && track.location.equals(location);
    	}
    }
    
    
}
