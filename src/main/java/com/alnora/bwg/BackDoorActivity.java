/*
 * A debug screen that records GPS fixes for one spot into a per-spot log file and echoes GPS
 * progress into a text view. The start button turns on the static tracking flag and posts a
 * message to a main-thread Handler, which asks LocationManager for updates through a
 * MyLocationService that receives the same Handler. Status text reaches the view only through that
 * Handler, as appended lines, or by reloading the whole log file. Stopping, by button or by
 * leaving the screen, clears the flag and removes the updates on a separate thread.
 */
package com.alnora.bwg;

import android.app.Activity;
import android.content.Context;
import android.location.Criteria;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alnora.bwg.service.MyLocationService;
import com.alnora.bwg.utils.DefinitionAdv;
import com.alnora.bwg.utils.SpotPlace;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BackDoorActivity extends Activity {
	
	private android.location.GpsStatus.Listener gpsStatusListener;
	/**
	 * Static, so it outlives this activity; non-null means updates are already registered, which
	 * blocks a second registration.
	 */
	public static MyLocationService gpsLocationListener;
	public static LocationManager locationManager;
	public static String locationProvider = null;
	public static boolean isGPSTracking;
	public static Location currentLocation;
	
	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
	
	private TextView tv_info;
	
	private Button btn_start;
	private Button btn_end;
	public static Handler locationHandler;
	
	public static final int MethodStartGPSLocationListener = 0;
	public static final int MethodDisplay = 10;
	public static final int MethodShowInfo = 11;
	
	private SpotPlace curSpotPlace;
	/**
	 * Static because the static WriteLog needs it to name the file; the name is set in onCreate
	 * before any logging.
	 */
	private static String strCurrSpot = "";
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.back_door);
		
		// Expects a Serializable SpotPlace under "cur_spot"; its name picks the log file.
		curSpotPlace = (SpotPlace) getIntent().getSerializableExtra("cur_spot");
		strCurrSpot = curSpotPlace.getName();
		
		btn_start = (Button) findViewById(R.id.btn_start);
		btn_start.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The flag must be set before logging, because WriteLog drops all text while it is
				// false.
				isGPSTracking = true;
				locationHandler.sendEmptyMessage(MethodStartGPSLocationListener);
				WriteLog(DefinitionAdv.LOG_RECORD_FILE, "spot: " + curSpotPlace.getName() + "\r\n");
			}
		});
		
		btn_end = (Button) findViewById(R.id.btn_end);
		btn_end.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				isGPSTracking = false;
				finishGPSLocationListener();
				BackDoorActivity.this.finish();
			}
		});
		tv_info = (TextView) findViewById(R.id.tv_text);
		initBackdoor();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Leaving by back, like the end button, stops the log and the updates.
		isGPSTracking = false;
		finishGPSLocationListener();
	}
	

	
	/**
	 * Reads the whole file into one buffer sized by available(), in chunks of at most 4096 bytes.
	 * For a 10000-byte file it reads 4096, 4096 and then 1808 bytes. A missing file or any
	 * exception returns a message string instead of throwing.
	 */
	public static String getLogTxt(String file) {
		File f = new File(file);
		if(!f.exists()) {
			return "not existed: " + file;
		}
		try {
			FileInputStream fis = new FileInputStream(f);
			byte[] buffer  = new byte[fis.available()];
			
			int iReaded = 0;
			while(iReaded < buffer.length){
				int iCurReaded = fis.read(buffer, iReaded, Math.min(4096, buffer.length - iReaded));
				if(iCurReaded == -1) break;
				iReaded += iCurReaded;
			}
			fis.close();
			return new String(buffer);
		} catch(Exception e) {
			return "error";
		}
	}

	/**
	 * Synchronized so that writes from the UI thread and from the location callbacks do not
	 * interleave within the file. The file is named file + "_" + spot + ".txt", so spot "Lake"
	 * writes to LOG_RECORD_FILE_Lake.txt. Each line gets a "yyyy-MM-dd HH:mm:ss" prefix and is
	 * appended. Write errors are ignored.
	 */
	public synchronized static void WriteLog(String file, String text) {
		String strCurrFile = file + "_" + strCurrSpot + ".txt";
		if(!isGPSTracking) return;
		String strDate = sdf.format(new Date());
		String s = strDate + " " + text;
		File f = new File(strCurrFile);
		if (!f.getParentFile().exists()) {
			f.getParentFile().mkdirs();
		}
		try {
			FileOutputStream fos = new FileOutputStream(f, true);
			fos.write(s.getBytes());
			fos.flush();
			fos.close();
		} catch (Exception e) {

		}
	}
	
	
	private void initBackdoor() {
		// Built in onCreate on the main thread, so handleMessage runs there and may touch tv_info.
		locationHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what) {
				case MethodStartGPSLocationListener:
					startGPSLocationListener();
					break;
				case MethodDisplay:
					// Replaces the view's text with the current spot's log, while MethodShowInfo
					// only appends.
					tv_info.setText(getLogTxt(DefinitionAdv.LOG_RECORD_FILE + "_" + strCurrSpot + ".txt"));
					break;
				case MethodShowInfo:
					tv_info.append((String)msg.obj);
					break;
				}
			}
		};
		
		locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		
	    gpsStatusListener = new android.location.GpsStatus.Listener() {
				@Override
				public void onGpsStatusChanged(int event) {
					Message msg = null;
					switch (event) {
					case GpsStatus.GPS_EVENT_STARTED:
						msg = new Message();
						msg.what = MethodShowInfo;
						msg.obj = "gps started......";
						locationHandler.sendMessage(msg);
						break;

					case GpsStatus.GPS_EVENT_STOPPED:
						msg = new Message();
						msg.what = MethodShowInfo;
						msg.obj = "gps closed......";
						locationHandler.sendMessage(msg);
						break;

					case GpsStatus.GPS_EVENT_FIRST_FIX:
						msg = new Message();
						msg.what = MethodShowInfo;
						msg.obj = "gps first fixed......";
						locationHandler.sendMessage(msg);
						break;
					case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
						// 獲取當前狀態
						msg = new Message();
						msg.what = MethodShowInfo;
						msg.obj = "received gps info......";
						locationHandler.sendMessage(msg);
						break;
					}
				}
		};
	}
	
	private void startGPSLocationListener() {
		Message msg = null;
		msg = new Message();
		msg.what = MethodShowInfo;
		msg.obj = "starting GPS...\r\n";
		locationHandler.sendMessage(msg);
		
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setAltitudeRequired(false);
		criteria.setSpeedRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(false);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		
		// Passing true restricts the choice to enabled providers, so null means none matches.
		String provider = locationManager.getBestProvider(criteria, true);
		if (provider != null) {
			locationProvider = provider;
			
			Location location = locationManager.getLastKnownLocation(provider);
			if(location != null) {
				currentLocation = location;
				// Logged only while tracking is on, but always shown in the view.
				WriteLog(DefinitionAdv.LOG_RECORD_FILE, "getLastKnownLocation: longitude=" + location.getLongitude() + ", latitude=" + location.getLatitude() + "\r\n");
				msg = new Message();
				msg.what = MethodShowInfo;
				msg.obj = "getLastKnownLocation: longitude=" + location.getLongitude() + ", latitude=" + location.getLatitude() + "\r\n";
				locationHandler.sendMessage(msg);
			} else {
				msg = new Message();
				msg.what = MethodShowInfo;
				msg.obj = "cannot get LastKnownLocation, GPS is being searched....\r\n";
				locationHandler.sendMessage(msg);
			}		
		} else {
			locationProvider = null;
			msg = new Message();
			msg.what = MethodShowInfo;
			msg.obj = "best provider is null";
			locationHandler.sendMessage(msg);
		}
		
		// The GPS provider is registered even when getBestProvider chose another one or none. The
		// updates arrive at most once per 1000 ms and only after moving 10 m.
		if(gpsLocationListener == null) {
			gpsLocationListener = new MyLocationService(false, locationHandler);
			provider = LocationManager.GPS_PROVIDER;
			int minTime = 1000;//sample rate
			float minDistance = 10;
			locationManager.requestLocationUpdates(provider, minTime, minDistance, gpsLocationListener);
		}
	}
	
	

	protected static void finishGPSLocationListener() {
		// Removal runs on its own thread, so the caller returns before the updates stop.
		Thread t = new Thread("finishGPS") {
			@Override
			public void run() {
				if(locationManager != null) {
					if (gpsLocationListener != null) {
						locationManager.removeUpdates(gpsLocationListener);
					}
					// Cleared so that the next start registers a fresh listener.
					gpsLocationListener = null;
					locationProvider = null;
				}
			}
		};
		t.start();
		return;
	}
}
