/*
 * Lists the .gpx track files found in the track directory and lets the user open, delete or manage
 * each one. Tapping a row hands its path to a ParseTrackThread, whose result arrives at
 * locationProcHandler. Binding a row starts a MyTask that parses the file off the UI thread,
 * builds a summary, caches it in trackMap under parseLock and posts it to handler, which writes
 * the row's TextViews on the UI thread. Deleting goes through a confirmation dialog that removes
 * the gpx file, its same-named media folder and the list entry. Managing opens AttachActivity on
 * that folder.
 */
package com.alnora.bwg;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alnora.bwg.download.FileUtil;
import com.alnora.bwg.map.ui.PhysicMap;
import com.alnora.bwg.map.ui.TrackManager;
import com.alnora.bwg.tracks.GpxHandler;
import com.alnora.bwg.tracks.ParseTrackThread;
import com.alnora.bwg.tracks.TimeUtils;
import com.alnora.bwg.tracks.TrackedDataSet;
import com.alnora.bwg.utils.DefinitionAdv;
import com.alnora.bwg.utils.OtherUtil;
import com.alnora.bwg.utils.SpotPlace;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class PopTrackManagerActivity extends Activity {
	private static String TAG = "TrackManagerActivity";
	
	private	ListView lvTracks;
	private TrackAdapter adapter;
	/**
	 * Set to the row being bound and to the row whose delete button was pressed; nothing shown
	 * here reads it.
	 */
	private static int curPos = -1;
	/**
	 * Holds the row index for the open delete dialog, because the Yes listener runs later and
	 * reads the index from here, not from deleteTrack's argument.
	 */
	private static int iCurrPos = -1;
	
	/**
	 * Static so that the ParseTrackThread started in refreshTrack can post to it; it is reassigned
	 * on every onCreate.
	 */
	protected static Handler locationProcHandler;
	/**
	 * UI-thread handler for three codes: 1001 refreshes the adapter, DELETE opens the confirmation
	 * for a row, and SET_DESC_VIEW fills a row's two TextViews with text built by MyTask.
	 */
	private Handler handler;
	
	private TextView tv_no_track;
	private TextView tv_title;
	
	/**
	 * The File objects shown by the list; row positions index straight into it, so removing an
	 * entry shifts every later position down by one.
	 */
	private List list;
	
	/**
	 * Path of the last tapped track; locationProcHandler puts it into the broadcast as gpxfile
	 * once parsing succeeds.
	 */
	private String strGpxFilePath = "";
	
    private Animation myFadeInAnimation;
    public static final int DELETE = 1200;
    public static final int MANAGE = 1201;
    
    private static final int SET_DESC_VIEW = 3800;
    
    /**
     * Shared by every MyTask so that only one row is parsed at a time and trackMap is read and
     * written by one task at a time.
     */
    Object parseLock = new Object();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.track_manager);
		// If the directory is missing, the result is an empty list rather than null, which the
		// size checks below rely on.
		list = getTrackFiles(DefinitionAdv.SUMMERPALACE_TRACK_PATH);
		
		Log.v(TAG, "ddd list.size() =   " + list.size());
		for (int i = 0; i < list.size();i++)
			Log.v(TAG, "" + dateFormater(((File)list.get(i)).lastModified(), "yyyy-MM-dd HH:mm"));
		
		lvTracks = (ListView) this.findViewById(R.id.lv_tracks);
		lvTracks.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
			@Override
			public void onItemClick(AdapterView adaptView, View view, int iIndex, long lindex){
				// Bounds-checked because a tap can arrive after a delete has shrunk the list.
				if (list != null && iIndex >= 0 && iIndex < list.size()) {
					File gpxFile = (File)list.get(iIndex);
					strGpxFilePath = gpxFile.getAbsolutePath();
					refreshTrack();								
				}
			} 
		});
		lvTracks
		.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(
					AdapterView<?> adapterView, View view,
					int iIndex, long lindex) {
				// A long press goes through the same confirmation dialog as the row's delete
				// button.
				deleteTrack(iIndex);
				return true;
			}
		});
		adapter = new TrackAdapter();
		lvTracks.setAdapter(adapter);
		
		
		tv_no_track = (TextView) findViewById(R.id.tv_no_track);
		tv_no_track.setTextSize(DefinitionAdv.iFontTitle);
		tv_title = (TextView) findViewById(R.id.tv_track_title);
		tv_title.setTextSize(DefinitionAdv.iFontSubTitle);
		
        //Load the fade-in animation
        myFadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade);
		
		// With no tracks, only the fade-in hint is shown; otherwise the hint is hidden and the
		// list fades in.
		if (list.size() == 0) {
			lvTracks.setVisibility(ListView.GONE);
			//Apply the fade-in animation
			tv_no_track.setTextSize(DefinitionAdv.iFontSubTitle);
			tv_no_track.startAnimation(myFadeInAnimation);
		} else {
			tv_no_track.setVisibility(TextView.GONE);
			//Apply the fade-in animation
			lvTracks.startAnimation(myFadeInAnimation);
		}
		
		// Runs when ParseTrackThread posts. After a failed parse nothing is broadcast. lat, lon,
		// zoom and gpxfile go into the broadcast only when TrackManager.tracks has a point;
		// otherwise only type 2 is sent. The activity closes either way.
		locationProcHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {     
				Log.v(TAG, "locationProcHandler = " + msg.what);
				if (msg.what != ParseTrackThread.ALL_Files_PARSE_SUCCESS) {
					finish();
					return;
				}
				Intent i = new Intent(GuideMapActivity.UpdateScreenAction);
				i.putExtra("type", 2);
				new TrackManager();
				
				if (TrackManager.tracks.size() > 0) {
					i.putExtra("lat", TrackManager.tracks.get(0).location.getLatitude());
					i.putExtra("lon", TrackManager.tracks.get(0).location.getLongitude());
					i.putExtra("zoom", PhysicMap.getZoomLevel());
					i.putExtra("gpxfile", strGpxFilePath);
				}
				sendBroadcast(i);
				
				finish();
			}
		};	
		
		// Created after the adapter is set but before any MyTask can post, since tasks start only
		// when the list binds its rows.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {     
				switch (msg.what) {
				case 1001:
					adapter.notifyDataSetChanged();
					break;
				case DELETE:	
					String strTrack = (String)msg.obj;
					// The row position arrives as a decimal string in msg.obj, set by the delete
					// button listener in getView.
					int iTrack = Integer.parseInt(strTrack);
					deleteTrack(iTrack);
					break;
				// Slot 0 is the row's description view and gets the media counts plus file name;
				// slot 2 is the name view and gets the time, duration and distance line.
				case SET_DESC_VIEW:
					Object[] objs = (Object[])msg.obj;
					((TextView)objs[0]).setText((String)objs[1]);
					((TextView)objs[2]).setText((String)objs[3]);
					break;
				}
			}
		};		
	}
	
	/**
	 * Parsing runs on its own thread; the result comes back through locationProcHandler, which
	 * then closes this activity.
	 */
	private void refreshTrack() {
		ParseTrackThread pThread = new ParseTrackThread("import gpx");						
		pThread.setMainThreadHandler(locationProcHandler);
		pThread.setTrackSourceString(strGpxFilePath);							
		pThread.start();		
	}
	
    /**
     * Only stores the index and shows the dialog; nothing is deleted unless Yes is pressed, and
     * Cancel does nothing.
     */
    private void deleteTrack(int iTrack) {
        iCurrPos = iTrack;
        new AlertDialog.Builder(PopTrackManagerActivity.this)   
                       .setTitle(getResources().getString(R.string.txt_dialog_title))
                       .setMessage(getResources().getString(R.string.txt_del_tip))
                       .setIcon(R.drawable.icon_tiny)
                       .setPositiveButton(getResources().getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int whichButton) {
                        	   // Rechecked here because the list may have changed while the dialog
                        	   // was open.
                        	   if (iCurrPos >= 0 && iCurrPos < list.size()) {
                        		   File info = (File) list.get(iCurrPos);
                        		   if (info.exists()) {
                        			   // the track's media folder shares the gpx file's name without extension
                        			   String strFolderPath = info.getAbsolutePath();
                        			   // Files accepted by getTrackFiles end in .gpx, so a dot is
                        			   // found; for a file such as walk.gpx the folder path ends
                        			   // in walk.
                        			   strFolderPath = strFolderPath.substring(0, strFolderPath.lastIndexOf("."));
                        			   try {
										// A failure to remove the folder is only printed, and the
										// gpx file is still deleted below.
										FileUtil.delFolder(strFolderPath);
									} catch (Exception e) {
										e.printStackTrace();
									}
                        			   
                        			   info.delete();
                        			   Log.v(TAG, "iCurrPos = " + iCurrPos);
                        			   Log.v(TAG, "info = " + info.getName());
                        			   // The list entry is removed even if info.delete() returns
                        			   // false, so the row disappears either way.
                        			   list.remove(iCurrPos);
                        			   handler.sendEmptyMessage(1001);
                        		   }
                        	   }
                           }
                       }
                    )
                       .setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int whichButton) {
                           }
                       }
                    )
                       .show();
    }
      
    /**
     * Matches a media file to a track by time and tags it by extension: 100 for JPG/JPEG, 101 for
     * MP4/3GP, 102 for MP3/AMR and 103 for TXT/XML. Any other extension gives null.
     */
    private SpotPlace getSpotPlace(List<TrackManager.Tracker> tracks, File file) {
    	SpotPlace sp = new SpotPlace();
		TrackManager.Tracker trackSelected = null;
    	// file times are shifted by eight hours against the track times
    	long lFileTime = file.lastModified() - 8*60*60*1000; 
    	// With fewer than two points there is no time span to test against, so null is returned.
    	if (tracks == null || tracks.size() < 2)
    		return null;
    	// The shifted file time must lie between the first and last point times. For example, with
    	// points from 10:00 to 11:00 and a file modified at 18:30, the shifted time is 10:30,
    	// which passes.
    	if (lFileTime < tracks.get(0).location.getTime() || lFileTime > tracks.get(tracks.size()-1).location.getTime())
    		return null;

    	// The value -1 marks that no difference has been seen yet; real differences are absolute
    	// values, so they are never negative.
    	long lDiffMin = -1;
    	for (TrackManager.Tracker tracker : tracks) {
    		// Uses the same eight-hour shift as lFileTime, so the difference is measured on the
    		// track's clock.
    		long lDiff = Math.abs(file.lastModified() - tracker.location.getTime() - 8*60*60*1000);

    		
    		if (lDiffMin == -1) {
    			lDiffMin = lDiff;
			} else {
				if (lDiff < lDiffMin) {
					lDiffMin = lDiff;
					trackSelected = tracker;
				}
			}
    		Log.v(TAG, lDiff + " " + file.lastModified() + " " + tracker.location.getTime() + " " + tracker.location.getLatitude() + " " + tracker.location.getLongitude());
    	}
    	if (trackSelected != null) {
    		Log.v(TAG, "got the closest location time  = " + trackSelected.location.getTime());
        	// Upper-cased so that the extension checks below ignore case; the name stored in sp
        	// keeps its original case.
        	String strFileName = file.getAbsolutePath().toUpperCase();
        	sp.setName(file.getAbsolutePath());
        	if (strFileName.endsWith(".JPG") || strFileName.endsWith(".JPEG")) {
        		sp.setType(100);
        	} else if (strFileName.endsWith(".MP4") || strFileName.endsWith(".3GP")) {
        		sp.setType(101);
        	} else if (strFileName.endsWith(".MP3") || strFileName.endsWith(".AMR")) {
        		sp.setType(102);
        	} else if (strFileName.endsWith(".TXT") || strFileName.endsWith(".XML")) {
        		sp.setType(103);
        	} else {
        		sp = null;
        	}
    	} else {
    		sp = null;
    	}
    	return sp;
    }
    
    /**
     * Collects the files directly in strdir whose names end in .gpx and returns them through
     * FileUtil.sortFilesByName.
     */
    private ArrayList<File> getTrackFiles(String strdir) {
    	ArrayList<File> arr = new ArrayList<File>();
    	File rootFile = new File(strdir);
    	File[] fSubFiles = null;
    	if (rootFile.exists()) {
			fSubFiles = rootFile.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					// Case-sensitive, so a file ending in .GPX is not listed.
					return (pathname.getName().endsWith(".gpx"));
				}
			});

			if (fSubFiles != null) {
				for (int i=0;i<fSubFiles.length;i++) {
					arr.add(fSubFiles[i]);
					
				}
			}
		}
    	
		arr = FileUtil.sortFilesByName(arr);
    	
    	return arr;
    }
    
    /**
     * Counts media files in a track's folder by upper-cased extension and returns one label per
     * non-zero kind. The labels are joined in the order audio, photo, video, text, with no
     * separator; for example, 1 audio and 2 photos give the audio label plus "(1)" followed by the
     * photo label plus "(2)".
     */
    private String getMediaCount(String strFolderPath) {
    	File file = new File(strFolderPath);
    	int iPhoto = 0;
    	int iVideo = 0;
    	int iAudio = 0;
    	int iText = 0;
    	// A missing folder or a plain file skips the counting, so all counts stay 0 and the
    	// no-media string is returned.
    	if ((file.isDirectory()) && file.exists()) {
    		File[] filelist = file.listFiles();
    		for (int i = 0;i < filelist.length;i++) {
				String strFileName = filelist[i].getName().toUpperCase();
	    		if (strFileName.endsWith(".JPG") || strFileName.endsWith(".JPEG")) {
	    			iPhoto++;
	    		} else if (strFileName.endsWith(".MP4") || strFileName.endsWith(".3GP")) {
	    			iVideo++;
	    		} else if (strFileName.endsWith(".MP3") || strFileName.endsWith(".AMR")) {
	    			iAudio++;
	    		} else if (strFileName.endsWith(".TXT") || strFileName.endsWith(".XML")) {
	    			iText++;
	    		} 
    		}
    		Log.v(TAG, "filelist.length = " + filelist.length);
       	}
    	Log.v(TAG, "iPhoto = " + iPhoto);
    	Log.v(TAG, "iVideo = " + iVideo);
    	Log.v(TAG, "iAudio = " + iAudio);
    	Log.v(TAG, "iText = " + iText);
    	String strTextName = getResources().getString(R.string.txt_name_text);
    	String strAudioName = getResources().getString(R.string.txt_name_audio);
    	String strVideoName = getResources().getString(R.string.txt_name_video);
    	String strPhotoName = getResources().getString(R.string.txt_name_photo);
    	String strTmp = "";

    	if (iAudio > 0) 
    		strTmp += strAudioName+"("+iAudio+")";
    	if (iPhoto > 0) 
    		strTmp += strPhotoName+"("+iPhoto+")";
    	if (iVideo > 0) 
    		strTmp += strVideoName+"("+iVideo+")";
    	if (iText > 0) 
    		strTmp += strTextName+"("+iText+")";
    	Log.v(TAG, "iText = " + iText);
    	
    	// Used when every count is 0.
    	if (strTmp.equals(""))
    		strTmp = getResources().getString(R.string.txt_track_no_media);
    	
    	return strTmp;
    }
	
	/**
	 * Runs a SAX parse of the file with GpxHandler and returns its TrackedDataSet. It returns null
	 * if the file cannot be opened or parsed.
	 */
	private TrackedDataSet parsingGPXFile(String GPXFile) {
		TrackedDataSet dataSet = null;
		boolean isError = false;
		String errorMsg = null;
		try (FileInputStream fis = new FileInputStream(GPXFile)) {
			Reader isr = new InputStreamReader(fis);
			Log.i("Message", "GPXFile=" + GPXFile);

			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser saxParser = spf.newSAXParser();

			XMLReader xr = saxParser.getXMLReader();

			GpxHandler myGpxHandler = new GpxHandler();
			xr.setContentHandler(myGpxHandler);
			InputSource is = new InputSource(isr);
			is.setEncoding("UTF-8");
			xr.parse(is);
			dataSet = myGpxHandler.getTrackedDataSet();

			isr.close();
			fis.close();

		}

		catch (FileNotFoundException e) {
			e.printStackTrace();
			isError = true;
			errorMsg = e.toString();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			isError = true;
			errorMsg = e.toString();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			isError = true;
			errorMsg = e.toString();
		} catch (SAXException e) {
			e.printStackTrace();
			isError = true;
			errorMsg = e.toString();
		} catch (IOException e) {
			e.printStackTrace();
			isError = true;
			errorMsg = e.toString();
		} finally {
			if (isError) {
				Log.i("error", errorMsg);
				Log.i("Message", "Add to failedList");
			}
			// Because the finally block returns, the method always returns dataSet, which is still
			// null if the parse did not finish, and it never throws.
			return dataSet;
		}
	}

	/**
	 * SimpleDateFormat formats a Long as epoch milliseconds, using the default locale and time
	 * zone.
	 */
	private String dateFormater(long time, String strFormat) {
		SimpleDateFormat sdf = new SimpleDateFormat(strFormat);
		return sdf.format(time);
	}


	/**
	 * Inner class so that it reads the activity's list directly; a delete refreshes it only
	 * through the 1001 message.
	 */
	public class TrackAdapter extends BaseAdapter {
		private LayoutInflater inflater = null;
		ViewHolder holder;
		
		@Override
		public int getCount() {
			// getCount and getItem treat a null list as empty and return null for an out-of-range
			// index.
			return (list != null) ? list.size() : 0;
		}		
		@Override
		public Object getItem(int iIndex) {
			if (list != null && (iIndex >= 0 && iIndex < list.size()))
				return list.get(iIndex);
			else
				return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			// A new row view is inflated only when none is offered for reuse; a reused view
			// carries its ViewHolder in its tag.
			if (convertView == null) {
				if (inflater == null) {
					inflater = (LayoutInflater)PopTrackManagerActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				}

				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.track_manager_item, null);
				holder.tvname = (TextView) convertView.findViewById(R.id.tv_file_name);
				holder.tvname.setTextSize(DefinitionAdv.iFontSmallButton);
				holder.tvDesc = (TextView) convertView.findViewById(R.id.tv_route);
				holder.tvDesc.setTextSize(DefinitionAdv.iFontSmallButton);
				holder.btnDelete = (Button)convertView.findViewById(R.id.btn_delete);
				holder.btnManage = (Button)convertView.findViewById(R.id.btn_manage);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			curPos = position;
			
			// Captured as final for the listeners and the task below; the manage listener looks
			// the file up again by position when it is clicked.
			final File info = (File)getItem(position);
			holder.btnDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.v(TAG, "holder.btnDelete.setOnClickListener clicked position = " + position);
					// The delete goes through handler instead of calling deleteTrack directly;
					// deleteTrack then reads the position back from the message.
					curPos = position;
					Message message = new Message();
					message.what = DELETE;
					message.obj = "" + position;
					handler.sendMessage(message);
				}
			});
			holder.btnManage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent localIntent = new Intent(PopTrackManagerActivity.this, 
							AttachActivity.class);
        		   File info = (File) list.get(position);
        		   if (info.exists()) {
        			   String strFolderPath = info.getAbsolutePath();
        			   // The media folder passed to AttachActivity is the gpx path minus its
        			   // extension, the same folder that a delete removes.
        			   strFolderPath = strFolderPath.substring(0, strFolderPath.lastIndexOf("."));
						localIntent.putExtra("root_dir", strFolderPath);
						startActivity(localIntent);
						finish();        			   	       			   
        		   }else {
   					Toast.makeText(PopTrackManagerActivity.this, 
   							getString(R.string.file_not_exist), 
   							Toast.LENGTH_SHORT).show();    					
				}
				}
			});
			// Clears the description while its task is still pending, so a reused row does not
			// show another track's text in the meantime.
			holder.tvDesc.setText("");
			holder.tvDesc.setText("");
			// A new task starts on every bind; trackMap keeps a track that has already been parsed
			// from being parsed again.
			MyTask myTask = new MyTask();
			Object[] arrObjects = {info.getAbsolutePath(),holder.tvDesc, holder.tvname};
			myTask.execute(arrObjects);
			
			return convertView;
		}
	}

	/**
	 * Caches a row's views so that binding a reused row needs no view lookups.
	 */
	public class ViewHolder {
		private TextView tvname;
		private TextView tvDesc;
		private Button btnDelete;
		private Button btnManage;
	}	
	
	/**
	 * Maps a gpx absolute path to its two row texts: media counts plus file name, then time,
	 * duration and distance. It is read and written only inside parseLock.
	 */
	private Map<String, String[]> trackMap = new HashMap<String, String[]>();
	
	/**
	 * Takes the gpx path, the description view and the name view, and builds or fetches the row
	 * texts in the background. The views are touched only through a SET_DESC_VIEW message to
	 * handler, on the UI thread.
	 */
	class MyTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object... params) {
			synchronized (parseLock) {
				try {
					String strGpxfile = (String)params[0];
					TextView view = (TextView)params[1];
					TextView viewTitle = (TextView)params[2];
					if (view != null) {
						String[] strArray = new String[2];
						Log.v(TAG, "strGpxfile = " + strGpxfile + trackMap.size());
						if (trackMap.containsKey(strGpxfile)) {
							Log.v(TAG, "strGpxfile 1 = " + strGpxfile);
							Log.v(TAG, "direct0 strArray[0] = " + strArray[0]);
							Log.v(TAG, "direct0 strArray[1] = " + strArray[1]);
							// A cache hit replaces the empty array, so the parse and the media
							// count are skipped.
							strArray = trackMap.get(strGpxfile);
							Log.v(TAG, "direct strArray[0] = " + strArray[0]);
							Log.v(TAG, "direct strArray[1] = " + strArray[1]);
						} else {
							// A failed parse returns null; nothing is cached, so the next bind of
							// this row tries again, and the array's entries stay null when posted.
							TrackedDataSet dataSet = parsingGPXFile(strGpxfile);
							if (dataSet != null) {
								ArrayList<Location> locationList = dataSet.getLocationList();
								Log.i("Message", "locationList.size() = " + locationList.size());
								String strTime  = "";
								String strDistance  = "";
								int iSize = locationList.size();
								// With fewer than two points, the time line stays empty but the
								// media counts and file name are still built.
								if (iSize > 1) {
									Location endLoc = locationList.get(iSize-1);
									Location startLoc = locationList.get(0);
									strTime =  getResources().getString(R.string.txt_label_starttime)+ dateFormater(startLoc.getTime(), "yyyy-MM-dd HH:mm") + "\n";
									// The duration is the last point's time minus the first's; for
									// example, points at 10:00 and 11:30 give 90 minutes.
									long lTime = endLoc.getTime() - startLoc.getTime();
									strTime += getResources().getString(R.string.txt_label_duration) + TimeUtils.getDurationString(lTime);
									float results[] = new float[1];
									// Straight-line distance between the first and last points
									// only, not the length of the path between them.
									Location.distanceBetween(endLoc.getLatitude(), endLoc.getLongitude(), 
															 startLoc.getLatitude(), startLoc.getLongitude(),
															 results);
									strDistance = OtherUtil.FormatDistance(results[0]);
									strTime += " " + getResources().getString(R.string.txt_label_distance) +strDistance;
								}	
								// Keeps the last slash, so a path ending in tracks/walk.gpx gives
								// /walk.gpx.
								String str = strGpxfile.substring(strGpxfile.lastIndexOf("/"));								
								strArray[0] = getMediaCount(strGpxfile.substring(0, strGpxfile.lastIndexOf(".")));										
								strArray[0] += "\n" + str;
								strArray[1] = strTime;
								// Cached under the full path, so two files with the same name in
								// different places get separate entries.
								trackMap.put(strGpxfile, strArray);
							}
						}
						Log.v(TAG, "strGpxfile = " + strGpxfile);
						Log.v(TAG, "strArray[0] = " + strArray[0]);
						Log.v(TAG, "strArray[1] = " + strArray[1]);
						Message msg = new Message();
						msg.what = SET_DESC_VIEW;
						// The order must match the SET_DESC_VIEW case in handler: view, its text,
						// title view, its text.
						msg.obj = new Object[] {view,strArray[0],viewTitle,strArray[1]};
						handler.sendMessage(msg);
						
					}

				}catch(Exception e) {
					e.printStackTrace();
				}
				return null;
			}

		}

	}
	
}
