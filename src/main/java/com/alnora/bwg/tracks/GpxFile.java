package com.alnora.bwg.tracks;

import android.location.Location;
import android.util.Log;

import com.alnora.bwg.map.ui.TrackManager;
import com.alnora.bwg.utils.DefinitionAdv;

import java.io.File;
import java.io.IOException;

public class GpxFile extends FileHandle {

	private static final String TAG = "GpxFile";
	
	/**
	 * Must match the last bytes of every GPX file exactly, because appendXMLNodeFromEnd seeks back
	 * by this string's byte length and overwrites it with a new point.
	 */
	public static  String gpxFooter = "</trkseg>\n" + "</trk>\n" + "</gpx>";
	public GpxFile(String trackName, String trackDescription) throws IOException {
		super(trackName);
		String gpxHeader = 
		"<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n"
	    + "<gpx\n"
	    + " version=\"1.0\"\n"
	    + " creator=\"Audio Walking Tour(http://www.tourguide-app.example)\"\n"	
	    + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"
	    + " xmlns=\"http://www.topografix.com/GPX/1/0\"\n"
	    + " xsi:schemaLocation=\"http://www.topografix.com/GPX/1/0 http://www.topografix.com/GPX/1/0/gpx.xsd\">\n"
	    + "<trk>\n" 
	    + "<name><![CDATA[" + trackName + "]]></name>\n"
	    + "<desc><![CDATA[" + trackDescription + "]]></desc>\n"
	    + "<trkseg>\n";
		// The header goes out at construction, so track points written later always sit inside the
		// open trkseg.
		super.saveToFile(gpxHeader);
	}

	/**
	 * writes the footer and replaces the track file with this one when tracks exist,
	 * otherwise this file is discarded
	 */
	@Override
	public void closeFile () throws IOException {
		
		super.saveToFile(gpxFooter);
		super.closeFile();

		// The fixed track file is removed first so the rename below has a free target.
		String strOld = DefinitionAdv.SUMMERPALACE_TRACK_PATH + DefinitionAdv.SUMMERPALACE_TRACK_FILE;
		
		File fOld = new File(strOld);
		if (fOld.exists()) {
			fOld.delete();
		}

		String strFile = super.getFullFileName();
		Log.i(TAG, "new file = " + strFile + ", old file = " + strOld);
		File fNew = new File(strFile);

		if (!fNew.getParentFile().exists()){
			fNew.getParentFile().mkdirs();
		}

		// The finished export replaces the track file only when there are tracks in memory;
		// otherwise the new file is deleted and no track file is left.
		if (TrackManager.tracks != null && TrackManager.tracks.size() > 0) {
			fNew.renameTo(fOld);
		} else {
			fNew.delete();
		}
		

	}
	
	/**
	 * writes the location info to this file in xml format
	 */
	public void appendLocation(Location loc) throws IOException {
		
		super.saveToFile(getLocXML(loc));
	}
	/**
	 * save every single location to a file. it will be save in xml format
	 */
	@Override
	public void saveLocation(Location loc) throws IOException {
		super.saveToFile(getLocXML(loc));
	}
	
	//save to file name, filter out some characters which can't be used
	public static String fileterOutForFileNameRule(String trackName) {
		
		// Removes / : * ? " < > |. The backslash in the pattern only escapes the slash.
		return trackName.replaceAll("[\\/:*?\"<>|]", "");
	}

	
	public static String getLocXML(Location loc)
	{
		// Point times are written as GMT.
		String strGMTTime = TimeUtils.getGMTTimeString(loc.getTime());
		
		return
			"<trkpt lat=\"" + loc.getLatitude() + "\" lon=\"" + loc.getLongitude() + "\">\n"
			+ "<ele>" + loc.getAltitude() + "</ele>\n"
			+ "<time>" + strGMTTime + "</time>\n"
			+ "</trkpt>\n";
	}
	
}
