package com.alnora.bwg.tracks;

import android.location.Location;

import java.util.ArrayList;

/**
 * One track as read from a GPX file by GpxHandler.
 */
public class TrackedDataSet {

	private ArrayList<Location> locationList = new ArrayList<Location>();
	private String trackName;
	private String trackDescription;
	private String trackStartGMTTime;

	public ArrayList<Location> getLocationList() {
		return locationList;
	}

	public String getTrackName() {
		return trackName;
	}

	void setTrackName(String trackName) {
		this.trackName = trackName;
	}

	public String getTrackDescription() {
		return trackDescription;
	}

	void setTrackDescription(String trackDescription) {
		this.trackDescription = trackDescription;
	}

	/**
	 * The time text of the first point, as written in the file.
	 */
	public String getTrackStartGMTTime() {
		return trackStartGMTTime;
	}

	void setTrackStartGMTTime(String trackStartGMTTime) {
		this.trackStartGMTTime = trackStartGMTTime;
	}
}
