/*
 * Parses one GPX file on a worker thread, thins its points by averaging, stores the result through
 * TrackManager, then reports to the main thread. run reads the path from trackSourceString, which
 * is static and so shared by every instance. setMainThreadHandler must be called before start so
 * the report can be sent. Any parse or I/O failure adds the file to failedFileList, and run then
 * sends Some_Files_PARSE_FAIL with the failed names instead of ALL_Files_PARSE_SUCCESS.
 */
package com.alnora.bwg.tracks;

import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alnora.bwg.map.ui.TrackManager;
import com.alnora.bwg.utils.DefinitionAdv;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class ParseTrackThread extends Thread {
	private Handler mainThreadHandler = null;
	private String GPXFilePath;
	private static String trackSourceString;
	public static final int Some_Files_PARSE_FAIL = -1;
	public static final int ALL_Files_PARSE_SUCCESS = 1;
	private ArrayList<File> failedFileList = new ArrayList<File>();

	public ParseTrackThread(String name)
	{
		super(name);
	}
	
	public void setTrackSourceString(String _trackSourceString){
		trackSourceString=_trackSourceString;
	}
	
	public void setMainThreadHandler(Handler _mainHandler)
	{
		mainThreadHandler = _mainHandler;
	}
	
	public void setGPXFileDirectory(String _GPXFilePath)
	{
		GPXFilePath = _GPXFilePath;
	}
	public int count=0;

	@Override
	public void run() {
		// A missing or unset path parses nothing and is reported as success, since the failed list
		// stays empty.
		if(trackSourceString!=null &&trackSourceString!=""){
			File file=new File(trackSourceString);
			if(file.exists()){
				parsingGPXFile(file);
				
			}
			
		}
		
		
		try {
			Message m = null;
			if (getFailedFileList().size()>0)
			{
				StringBuffer s = new StringBuffer();
				for (File f : getFailedFileList())
				{
					s.append(f.getName()+" ");
				}
				// arg1 is 0 on failure and 1 on success; obj holds the space-separated file names
				// or the text Success!.
				m = mainThreadHandler.obtainMessage(Some_Files_PARSE_FAIL, 0, 1, s.toString());
			}
			else
			{
				String msg = "Success!";
				m= mainThreadHandler.obtainMessage(ALL_Files_PARSE_SUCCESS, 1, 1, msg);				
			}			
			
			if (mainThreadHandler != null)
			{
				mainThreadHandler.sendMessage(m);
			}
			else
			{
				throw new Error("mainHandler is Null");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void parsingGPXFile(File gpxFile){
		boolean error = false;
		String errorMsg=null;
		try (FileInputStream fis = new FileInputStream(gpxFile)) {
			InputStreamReader inputstreamreader = new InputStreamReader(fis);
			Log.i("Message","GPXFile="+gpxFile.getAbsolutePath());

			SAXParser sxp = SAXParserFactory.newInstance().newSAXParser();
			XMLReader xr = sxp.getXMLReader();
			// do not resolve external entities where the parser allows turning them off
			try {
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException ignored) {
			}

			// Create a new ContentHandler and apply it to the XML-Reader
			GpxHandler myGpxHandler= new GpxHandler();
			xr.setContentHandler(myGpxHandler);

			InputSource inputSource = new InputSource(inputstreamreader);
			inputSource.setEncoding("UTF-8");
					
			// Parse the xml-data from the file
			xr.parse(inputSource);

			inputstreamreader.close();
			fis.close();
			
			TrackedDataSet t = myGpxHandler.getTrackedDataSet();
			
			ArrayList<Location> locationList = t.getLocationList();
			
			Log.i("Message","locationList.size() = " + locationList.size());
			// average groups of iStep points into one track point
			int iStep = ( locationList.size() * 2) / DefinitionAdv.iTrackMax;
			
			if (iStep == 0) iStep = 1;
			
			TrackManager trackManager = new TrackManager();
			// Tracks are cleared before the loop so only this file's points are added.
			trackManager.clearTracks();
			
			int iLocationMax = locationList.size();
			Log.i("Message", "iStep = " + iStep);
			double sLat = 0, sLong = 0; 
			int iCount = 0;
			// With iStep 2 and six points p0 to p5, p0 and p1 are summed, then p2 is moved to
			// their mean and added. p3 and p4 are summed next, and p5 is summed too because it is
			// last. Those last sums are never used, and p5 is added below unchanged.
			for (int i = 0; i < iLocationMax; i++) {
				// Every (iStep+1)-th point is not summed. That Location is changed in place to the
				// mean of the preceding iStep points and keeps its own time and altitude; the last
				// point is never changed, since it is added below as recorded.
				if (iCount == iStep && i < iLocationMax - 1) {
					Location location = locationList.get(i);
					location.setLatitude(sLat/iCount);
					location.setLongitude(sLong/iCount);
					trackManager.addTrack(location);
					sLat = 0;
					sLong = 0;
					iCount = 0;
				} else {
					sLat += locationList.get(i).getLatitude();
					sLong += locationList.get(i).getLongitude();
					iCount ++;
				}
				
			}
			// Guards the empty list: a file with no points adds nothing but still counts as
			// parsed.
			if (locationList.size() > 0)
			trackManager.addTrack(locationList.get(locationList.size() -1));
			
					
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			error = true;
			errorMsg = e.toString();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			error = true;
			errorMsg = e.toString();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			error = true;
			errorMsg = e.toString();
		} catch (SAXException e) {
			e.printStackTrace();
			error = true;
			errorMsg = e.toString();
		} catch (IOException e) {
			e.printStackTrace();
			error = true;
			errorMsg = e.toString();
		}
		finally {
			// Every exception caught above lands here, so each failed file is added once and run
			// reports it by name.
			if (error) {
				Log.i("error", errorMsg);
				Log.i("Message","Add to failedList");
				failedFileList.add(gpxFile);
			}
		}
	}
	
	public ArrayList<File> getFailedFileList()
	{
		return failedFileList;
	}
}
