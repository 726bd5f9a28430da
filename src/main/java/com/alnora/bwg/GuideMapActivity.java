/*
 * Runs the guide map screen: it builds the map view with spot markers, tracks and routes, follows
 * the device's GPS position, appends each fix to a GPX track file, and attaches photos, videos,
 * voice recordings and text notes to the newest track point. Location work goes through
 * locationHandler: the GPS listener is started there, and fixes are handled as MethodAddLocation
 * messages, where the first one closes the wait dialog and starts the track process. Track
 * reloading runs on a ParseTrackThread that reports back to locationProcHandler, which marks the
 * start point and reloads media markers from the track's folder. Broadcast receivers let other
 * screens recenter the map or add a searched spot, and child activities return captured media
 * through onActivityResult. Several flags and handlers are static, so tracking state carries over
 * when the activity is recreated in the same process.
 */
package com.alnora.bwg;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore.Video;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.alnora.bwg.download.FileUtil;
import com.alnora.bwg.map.Preferences;
import com.alnora.bwg.map.RawTile;
import com.alnora.bwg.map.ui.MapControl;
import com.alnora.bwg.map.ui.MarkerManager;
import com.alnora.bwg.map.ui.PhysicMap;
import com.alnora.bwg.map.ui.RouterManager;
import com.alnora.bwg.map.ui.TrackManager;
import com.alnora.bwg.map.utils.GeoUtils;
import com.alnora.bwg.map.utils.Point;
import com.alnora.bwg.service.MyLocationService;
import com.alnora.bwg.tracks.GpxHandler;
import com.alnora.bwg.tracks.GpxTrackWriter;
import com.alnora.bwg.tracks.ParseTrackThread;
import com.alnora.bwg.tracks.TrackedDataSet;
import com.alnora.bwg.utils.DefinitionAdv;
import com.alnora.bwg.utils.FileHandler;
import com.alnora.bwg.utils.OtherUtil;
import com.alnora.bwg.utils.SpotPlace;
import com.alnora.bwg.utils.SpotType;

import dalvik.system.VMRuntime;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class GuideMapActivity extends Activity {
	/**
	 * Intent action strings that the two receivers registered in onCreate listen for; senders must
	 * use exactly these values.
	 */
	public static String UpdateScreenAction = "com.alnora.bwg.INTENTS.UpdateScreen";
	public static String SearchAction = "com.alnora.bwg.INTENTS.GOTO";

	private static final String TAG = "GuideMapActivity";
	/**
	 * Cleared when no provider is available and when the listener is shut down.
	 */
	protected static String locationProvider = null;

	/**
	 * Static and set in onCreate; finishGPSLocationListener nulls it, so code running after
	 * onDestroy cannot rely on it.
	 */
	public static LocationManager locationManager;
	/**
	 * Static, so once a track has started it stays true for the life of the process; onCreate then
	 * skips the wait dialog and reloads the track at once.
	 */
	private static boolean bStartTrack = false;
	/**
	 * Guards the one-time "my position" marker in goToMyLocation; also set once the track parse
	 * reports back.
	 */
	private static boolean bStartLocation = false;
	/**
	 * When true, the message view is shown, the wait dialog is skipped and tracking starts
	 * immediately without a location.
	 */
	public static boolean bDebug = false;
	private Button btnSpot;
	private Button btnChoice;
	private ImageView ivScale;

	/**
	 * Non-null while GPS updates are registered; startGPSLocationListener checks it to avoid
	 * registering a second listener.
	 */
	protected static MyLocationService gpsLocationListener;
	protected static Handler locationHandler;
	protected static Handler locationProcHandler;

	/**
	 * Values used as Message.what for locationHandler; its switch acts on 0, 1, 5, 6 and 7 and
	 * does nothing for the others.
	 */
	public static final int MethodStartGPSLocationListener = 0;
	public static final int MethodGoToMyLocation = 1;
	public static final int MethodTrackMyLocation = 2;
	public static final int MethodSetActivityTitle = 4;

	public static final int MethodAddMarker = 3;
	public static final int MethodUpdateScreen = 5;
	public static final int MethodAddLocation = 6;
	public static final int MethodSetMsg = 7;

	private MySearchIntentReceiver searchIntentReceiver;
	private MyUpdateScreenIntentReceiver updateScreenIntentReceiver;
	/**
	 * Request code for the spot type filter screen; its result is handled in onActivityResult with
	 * result code 3.
	 */
	public static final int TYPE_FILTER_REQUEST = 5890;

	private MapControl mapControl;
	private TrackManager trackManager;
	private MarkerManager markerManager;
	private RouterManager routerManager;

	PopupWindow popupWindow;

	/**
	 * Counts location messages since this activity was created; a count of exactly 1 with no
	 * active track triggers startTrackProcess.
	 */
	private int iTrackCount = 0;
	private GpxTrackWriter gpxWriter = new GpxTrackWriter();
	private ProgressDialog waitDialog = null;
	/**
	 * Full path of the current GPX track file; the folder for attached media is this path with its
	 * extension removed.
	 */
	private String strGpxFilePath = DefinitionAdv.SUMMERPALACE_TRACK_PATH
			+ DefinitionAdv.SUMMERPALACE_TRACK_FILE;
	private TextView tvMsg;
	
	/**
	 * Path handed to the camera as its output file, so it is known when the camera result comes
	 * back.
	 */
	private String strCurCameraFile;
	private String strCurCameraFileDest; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide_map);

		// Asks the VM to let the heap fill to 75% before growing it, which matters for the many
		// map tiles kept in memory.
		VMRuntime.getRuntime().setTargetHeapUtilization(0.75f);
 
		waitDialog = new ProgressDialog(this);
		waitDialog.setTitle(getResources().getText(R.string.txt_wait_for_gps));
		waitDialog.setMessage(getResources().getText(
				R.string.txt_wait_for_gps_msg));
		waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Not cancelable by back; the only way out is the cancel button, which closes the whole
		// activity.
		waitDialog.setCancelable(false);
		waitDialog.setButton(getResources().getText(R.string.btn_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						GuideMapActivity.this.finish();
					}
				});
		// The dialog waits for the first GPS fix; it is skipped in debug mode or when a track is
		// already running from an earlier instance.
		if (!bDebug && !bStartTrack) {
			waitDialog.show();
		}
		Log.v("ming", "waitDialog.show() iTrackCount = " + iTrackCount
				+ " bStartTrack = " + bStartTrack);

		Preferences.init(getApplication());

		mapControl = (MapControl) findViewById(R.id.map);
		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		Log.i(TAG, "width=" + width + ", hieght=" + height);

		// get the markzoom level
		int[] arr = FileHandler
				.getMarkedZoom(DefinitionAdv.SUMMERPALACE_SPOT_PATH
						+ DefinitionAdv.SUMMERPALACE_SPOT_FILE);
		this.markZoom = arr[0];
		this.textZoom = arr[1];
		Log.i(TAG, "markzoom=" + this.markZoom);

		mapControl.setMarkzoom(markZoom);
		mapControl.setTextZoom(textZoom);
		mapControl.setTrackMethod(true);

		markerManager = new MarkerManager(this.getResources());

		trackManager = new TrackManager();

		routerManager = new RouterManager();

		// The three managers must exist before initializeMap, because the map control draws
		// through them.
		mapControl.initializeMap(width, height, null, markerManager, trackManager,
				routerManager);
		mapControl.updateZoomControls();
		mapControl.setMapType(MapControl.GUIDEMAP);

		// Clears routes, tracks and media markers left in the static managers, so spot markers
		// load onto an empty map.
		cleanScreen();
		
		loadSpotMarker();

		btnSpot = (Button) findViewById(R.id.btn_spot);
		btnSpot.setTextSize(DefinitionAdv.iFontButton);

		btnSpot.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent localIntent = new Intent(getApplicationContext(),
						PopSpotMapActivity.class);
				startActivity(localIntent);
			}
		});

		btnChoice = (Button) findViewById(R.id.btn_choice);
		btnChoice.setTextSize(DefinitionAdv.iFontButton);

		btnChoice.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The popup holds six buttons, so its height is six button heights; for example a
				// 60 px button gives a 360 px popup.
				int iBtnNum = 6;
				int iPopBtnWidth = btnChoice.getWidth();
				int iPopBtnHeight = btnChoice.getHeight();
				int iHeight = iPopBtnHeight * iBtnNum;
				// A second tap on the choice button closes an open popup instead of opening it
				// again.
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
				} else {
					// The popup is inflated once and reused; the button listeners below are set
					// again each time it is shown.
					if (popupWindow == null) {
						LayoutInflater inflater = getLayoutInflater();
						View layout = inflater.inflate(
								R.layout.popup_menu_guidemap, null);
						popupWindow = new PopupWindow(layout,
								btnChoice.getWidth(), iHeight);
					}
					popupWindow.showAsDropDown(btnChoice, 0, 0);

					Button btnText = (Button) popupWindow.getContentView()
							.findViewById(R.id.btn_text);
					Button btnCamera = (Button) popupWindow.getContentView()
							.findViewById(R.id.btn_camera);
					Button btnVideo = (Button) popupWindow.getContentView()
							.findViewById(R.id.btn_video);
					Button btnRecord = (Button) popupWindow.getContentView()
							.findViewById(R.id.btn_record);
					Button btnFriend = (Button) popupWindow.getContentView()
							.findViewById(R.id.btn_friend);
					Button btnSpotType = (Button) popupWindow.getContentView()
							.findViewById(R.id.btn_spottype);

					btnText.setTextSize(DefinitionAdv.iFontSmallButton);
					btnCamera.setTextSize(DefinitionAdv.iFontSmallButton);
					btnVideo.setTextSize(DefinitionAdv.iFontSmallButton);
					btnRecord.setTextSize(DefinitionAdv.iFontSmallButton);
					btnFriend.setTextSize(DefinitionAdv.iFontSmallButton);
					btnSpotType.setTextSize(DefinitionAdv.iFontSmallButton);
					popupWindow.setHeight(iHeight);
					popupWindow.showAsDropDown(btnChoice, 0, 0);

					btnText.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							popupWindow.dismiss();
							Intent localIntent = new Intent(
									getApplicationContext(),
									AddMemoActivity.class);
							startActivityForResult(localIntent, AddSpotActivity.TEXT_REQUEST);
						}
					});
					btnCamera.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							popupWindow.dismiss();

							// Media for the current track lives in a folder named after the track
							// file up to its first dot; the name must contain a dot or substring
							// throws.
							String strFoldName = DefinitionAdv.SUMMERPALACE_TRACK_FILE;
							strFoldName = strFoldName.substring(0, strFoldName
									.indexOf("."));

							String strFoldPath = DefinitionAdv.SUMMERPALACE_TRACK_PATH
									+ strFoldName + "/";
							FileUtil.folderExistOrCreate(strFoldPath);
							// The photo is named after the last track point, so it can be placed
							// on the map from its file name; with no track points the name is just
							// ".jpg".
							strCurCameraFileDest = strFoldPath + getLastPointFileName( TrackManager.tracks) + ".jpg" ;
							// Both fields hold the same path; the result handler reads
							// strCurCameraFile.
							strCurCameraFile = strCurCameraFileDest;
							Log.v(TAG, "strCurCameraFile = " + strCurCameraFile);
							File file = new File(strCurCameraFile);
							if (!file.getParentFile().exists()) {
								file.getParentFile().mkdirs();
							}
							Uri outUri = Uri.fromFile(file);
							 Intent intent = new Intent(
													"android.media.action.IMAGE_CAPTURE");
								// The "output" extra tells the camera app to write the full-size
								// image to this file instead of returning a thumbnail.
								intent.putExtra("output", outUri);
								startActivityForResult(intent, AddSpotActivity.CAMERA_REQUEST);
							
							Log.v(TAG, "strCurCameraFile = " + strCurCameraFile);
						}
					});
					btnVideo.setOnClickListener(new View.OnClickListener() {
						
						public void onClick(View v) {
							popupWindow.dismiss();

							Intent intent = new Intent(
									"android.media.action.VIDEO_CAPTURE");
							// No output path is given here; the saved video is located through the
							// returned content URI in onActivityResult.
							startActivityForResult(intent, AddSpotActivity.VIDEO_REQUEST);
						}
					});
					btnRecord.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							popupWindow.dismiss();

							Intent localIntent = new Intent(
									GuideMapActivity.this, RecordActPage.class);

							startActivityForResult(localIntent, AddSpotActivity.RECORD_REQUEST);
						}
					});
					btnFriend.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							popupWindow.dismiss();

							String string = getResources().getString(
									R.string.txt_release_soon);
							Toast.makeText(GuideMapActivity.this, string,
									Toast.LENGTH_LONG).show();
						}
					});
					btnSpotType.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent localIntent = new Intent(
									GuideMapActivity.this,
									TypeSelecterActivity.class);
							startActivityForResult(localIntent,
									TYPE_FILTER_REQUEST);
							popupWindow.dismiss();
						}
					});

				}
			}
		});

		ivScale = (ImageView) findViewById(R.id.scale);
		setScale();
		tvMsg = (TextView) findViewById(R.id.tv_Msg);
		if (bDebug) {
			tvMsg.setVisibility(View.VISIBLE);
		} else {
			tvMsg.setVisibility(View.GONE);
		}
		Log.v("ming", "tvMsg created!");

		// Runs on the main thread; the GPS listener and the broadcast receivers post to it so all
		// map and view updates happen here.
		locationHandler = new Handler() {
			public void handleMessage(Message msg) {
				Log.v("ming", msg.what + "");
				// MethodSetMsg carries a String, so obj is cast to Location only for the other
				// message types.
				if (msg.what == MethodSetMsg) {
					tvMsg.setFocusable(true);
					tvMsg.setText("MethodSetMsg = " + (String) msg.obj);
				} else {
					Location tmploc = (Location) msg.obj;
					switch (msg.what) {
					case MethodStartGPSLocationListener:
						startGPSLocationListener();
						break;
					case MethodGoToMyLocation:
						goToMyLocation(tmploc, PhysicMap.getZoomLevel());
						break;
					case MethodUpdateScreen:
						mapControl.updateScreen();
						break;
					// While a track is running, each fix is added to the track and file and the
					// map is redrawn once it is ready; otherwise only the first fix starts the
					// track.
					case MethodAddLocation: // log the track into gpx file
						iTrackCount += 1;
						if (tmploc != null) {
							tvMsg.setText(iTrackCount + " "
									+ tmploc.getLatitude() + " "
									+ tmploc.getLongitude());
						} else {
							tvMsg.setText(iTrackCount + " location is null ");
						}
						if (bStartTrack) {
							addTracker(tmploc);
							if (MapControl.bMapReady) {
								mapControl.updateScreen();
							}
						} else {
							// Later fixes before the track starts are ignored; iTrackCount keeps
							// growing, so startTrackProcess runs only once per activity instance.
							if (iTrackCount == 1) {
								waitDialog.dismiss();
								startTrackProcess(tmploc);
							}
						}
						break;
					}
				}
			}
		};

		// Receives the signal that the track file has been parsed; it drops a marker at the first
		// tracked point and marks both location and tracking as started.
		locationProcHandler = new Handler() {
			public void handleMessage(Message msg) {
				Log.v("ming", "locationProcHandler = " + msg.what);
				if (TrackManager.tracks.size() >= 1) {
					TrackManager.Tracker tracker = TrackManager.tracks.get(0);
					double lat = tracker.location.getLatitude();
					double lon = tracker.location.getLongitude();
					SpotPlace sp = new SpotPlace();
					sp.setLat(lat);
					sp.setLon(lon);
					markerManager.addMarker(sp, mapControl.getPhysicMap().getZoomLevel(),
							MarkerManager.DrawMarkerOrTrack,
							0, true);
				}
				bStartLocation = true;
				bStartTrack = true;
				
				// Uses the last dot, so "a/b/track.gpx" gives the folder "a/b/track", where the
				// attached media files are stored.
				String strgpxFolder = strGpxFilePath.substring(0, strGpxFilePath.lastIndexOf("."));
				Log.v(TAG, "strgpxFolder = " + strgpxFolder);
				addMediaPlace(strgpxFolder);
			}
		};

		searchIntentReceiver = new MySearchIntentReceiver();
		registerReceiver(searchIntentReceiver, new IntentFilter(SearchAction));

		updateScreenIntentReceiver = new MyUpdateScreenIntentReceiver();
		registerReceiver(updateScreenIntentReceiver, new IntentFilter(
				UpdateScreenAction));

		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// If GPS is off, the system location settings open with request code 0; when they close,
		// onActivityResult restarts the listener.
		if (!locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			startActivityForResult(new Intent(
					Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
		}
		// Posted rather than called so the listener starts after onCreate returns, on the main
		// looper.
		locationHandler.sendEmptyMessage(MethodStartGPSLocationListener);

		// A track carried over from a previous instance is drawn again from the GPX file.
		if (bStartTrack) {
			refreshTrack();
		}

		if (bDebug) {
			startTrackProcess(null);
		}
	}

	/**
	 * Starts a background parse of the GPX file; it reports to locationProcHandler, which then
	 * redraws markers and media.
	 */
	private void refreshTrack() {
		ParseTrackThread locationRefreshThread = new ParseTrackThread(
				"import gpx");
		locationRefreshThread.setMainThreadHandler(locationProcHandler);
		locationRefreshThread.setTrackSourceString(strGpxFilePath);
		locationRefreshThread.start();
	}

	/**
	 * Each manager is checked for null, so this can run before or after the managers are created.
	 */
	private void cleanScreen() {
		if (this.routerManager != null) {
			this.routerManager.clearRouters();
		}
		if (this.trackManager != null) {
			this.trackManager.clearTracks();
		}
		if (this.markerManager != null) {
			this.markerManager.removeMediaMarkPlace();
		}
		if (mapControl != null) {
			mapControl.updateScreen();
		}
	}

	/**
	 * Keeps one GPX file per day: if the current file was last changed on another calendar day it
	 * is renamed and a new empty file is made; if there is no file, an empty one is created.
	 */
	private void startTrackProcess(Location loc) {
		Log.v("ming", "startTrackProcess");
		String strFileGPS = DefinitionAdv.SUMMERPALACE_TRACK_PATH
				+ DefinitionAdv.SUMMERPALACE_TRACK_FILE;
		File fileGPS = new File(strFileGPS);
		if (fileGPS.exists()) {
			long lLast = fileGPS.lastModified();
			Log.v(TAG, "lLast = " + lLast);

			Date mDate = new Date(lLast);
			Date nowDate = new Date();
			Log.v(TAG, "mDate.getYear() = " + mDate.getYear());
			Log.v(TAG, "mDate.getMonth() = " + mDate.getMonth());
			Log.v(TAG, "mDate.getDate() = " + mDate.getDate());
			Log.v(TAG, "nowDate.getYear() = " + nowDate.getYear());
			Log.v(TAG, "nowDate.getMonth() = " + nowDate.getMonth());
			Log.v(TAG, "mDate.getDate() = " + nowDate.getDate());
			Log.v(TAG, "lLastdiff = " + (nowDate.getTime() - lLast));

			// The deprecated Date getters compare local year, month and day; the year counts from
			// 1900 and the month starts at 0, so the rename suffix is made of those raw values.
			if (mDate.getYear() != nowDate.getYear()
					|| mDate.getMonth() != nowDate.getMonth()
					|| mDate.getDate() != nowDate.getDate()) {
				String str = mDate.getYear() + "-" + mDate.getMonth() + "-"
						+ mDate.getDate();
				gpxWriter.renameGpxFile(str);
				gpxWriter.createEmptyFile();
			}
		} else {
			gpxWriter.createEmptyFile();
		}

		// The first fix, which may be null in debug mode, is recorded before the file is parsed
		// again.
		addTracker(loc);
		refreshTrack();
	}

	/**
	 * Loads two spot lists, the built-in file and the user's file, and adds a marker for each spot
	 * at the current zoom; a null list is skipped.
	 */
	private void loadSpotMarker() {
		ArrayList<SpotPlace> places = FileHandler
				.parseSpotsInfo(DefinitionAdv.SUMMERPALACE_SPOT_PATH
						+ DefinitionAdv.SUMMERPALACE_SPOT_FILE);
		if (places != null) {
			for (int i = 0; i < places.size(); i++) {
				SpotPlace sp = places.get(i);
				markerManager.addMarkerSpot(sp, mapControl.getPhysicMap().getZoomLevel(),
						MarkerManager.DrawMarkerOrTrack, 1);
			}
			// The lists are cleared after use because the markers have already been copied into
			// the manager.
			places.clear();
		}
		
		places = FileHandler
		.parseSpotsInfo(DefinitionAdv.SUMMERPALACE_SPOT_PATH
				+ DefinitionAdv.SUMMERPALACE_SPOT_FILE_USER);
		if (places != null) {
			for (int i = 0; i < places.size(); i++) {
				SpotPlace sp = places.get(i);
				markerManager.addMarkerSpot(sp, mapControl.getPhysicMap().getZoomLevel(),
						MarkerManager.DrawMarkerOrTrack, 1);
			}
			places.clear();
		}
	}

	/**
	 * Replaces all spot markers with those matching the filter; the caller must redraw the screen
	 * afterwards.
	 */
	private void loadSpotMarker(Map<String, SpotType> filter) {
		this.markerManager.clearSpotMarker();
		ArrayList<SpotPlace> places = FileHandler.parseSpotsInfoByFilter(filter);
		if (places != null) {
			for (int i = 0; i < places.size(); i++) {
				SpotPlace sp = places.get(i);
				markerManager.addMarkerSpot(sp, mapControl.getPhysicMap().getZoomLevel(),
						MarkerManager.DrawMarkerOrTrack, 1);
			}
			places.clear();
		}
		Log.i(TAG, "loadSpotMarker with filter: " + MarkerManager.markers.size());
	}
	
	/**
	 * The location must be non-null; its coordinates are passed to the overload below.
	 */
	private void goToMyLocation(Location location, int zoomLevel) {
		Log.v("ming", "goToMyLocation called!");
		double latitude = location.getLatitude();
		double longitude = location.getLongitude();
		goToMyLocation(latitude, longitude, zoomLevel);
	}

	/**
	 * Centers the map on a coordinate and, the first time only, drops a position marker there.
	 */
	private void goToMyLocation(double lat, double lon, int zoom) {
		Log.w(TAG, "start: lat=" + lat + ", lon=" + lon + ", z=" + zoom);
		this.markerManager.resetMarkImg();
		
		// GLOBAL_OFFSET is added to both coordinates before converting to tile and pixel offset,
		// which shifts GPS positions onto the map tiles; y goes with latitude and x with
		// longitude.
		Point p = GeoUtils.toTileXY(
				DefinitionAdv.GLOBAL_OFFSET.y + lat,
				DefinitionAdv.GLOBAL_OFFSET.x
						+ lon, zoom);
		Point off = GeoUtils.getPixelOffsetInTile(
				DefinitionAdv.GLOBAL_OFFSET.y + lat,
				DefinitionAdv.GLOBAL_OFFSET.x
						+ lon, zoom);
		Log.w(TAG, "goto: x=" + p.x + ", y=" + p.y + ", offx=" + off.x + ", offy=" + off.y);
		mapControl.goTo((int) p.x, (int) p.y, zoom, (int) off.x, (int) off.y);

		SpotPlace sp = new SpotPlace();
		sp.setLat(lat);
		sp.setLon(lon);
		// Because bStartLocation is static, this marker is added once per process, not once per
		// call.
		if (!bStartLocation) {
			markerManager.addMarker(sp, zoom, MarkerManager.DrawMarkerOrTrack,
					0, true);
			bStartLocation = true;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Stops GPS updates before saving state, so no fix reaches the handler while the activity
		// is being torn down.
		finishGPSLocationListener();

		// Remember tile and screen position
		Preferences.putTile(mapControl.getPhysicMap().getDefaultTile());
		Preferences.putOffset(new Point(
				mapControl.getPhysicMap().getGlobalOffset().x, mapControl
						.getPhysicMap().getGlobalOffset().y));
		
		if (searchIntentReceiver != null) {
			unregisterReceiver(searchIntentReceiver);
		}

		if (updateScreenIntentReceiver != null) {
			unregisterReceiver(updateScreenIntentReceiver);
		}
	}

	public int textZoom;
	public int markZoom;

	/**
	 * Chooses a scale-bar drawable named "scale" plus the zoom level, for example "scale15" at
	 * zoom 15; if no such drawable exists the image is cleared.
	 */
	private void setScale() {

		int imageID = getResources().getIdentifier(
				"scale" + PhysicMap.getZoomLevel(), "drawable", getPackageName());
		if (imageID != 0) {
			ivScale.setImageResource(imageID);
		} else {
			ivScale.setImageBitmap(null);
		}

	}

	private void redrawMap() {
		System.out.println("invalidate...");
		mapControl.invalidate();
	}

	/**
	 * Moves the map to the last known fix of the best fine, low-power, free provider, reports it
	 * as a message, then subscribes to GPS updates.
	 */
	private void startGPSLocationListener() {
		String provider;
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setAltitudeRequired(false);
		criteria.setSpeedRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(false);
		criteria.setPowerRequirement(Criteria.POWER_LOW);

		// Passing true limits the choice to enabled providers, so a null result means none is
		// usable.
		provider = locationManager.getBestProvider(criteria, true);
		if (provider != null) {
			Location loc = locationManager.getLastKnownLocation(provider);
			if (loc != null) {
				AudioTourActivity.currentLocation = loc;
				goToMyLocation(loc, PhysicMap.getZoomLevel());
				// This validity tile uses the raw coordinates, without the GLOBAL_OFFSET that
				// goToMyLocation applies.
				Point p = GeoUtils.toTileXY(loc.getLatitude(), loc.getLongitude(),
						PhysicMap.getZoomLevel());
				RawTile tile = new RawTile((int)p.x, (int)p.y, PhysicMap.getZoomLevel(), 0);
				Message msg = new Message();
				msg.what = MethodSetMsg;
				String strMsg = "longitude=" + loc.getLongitude()
						+ ", latitude=" + loc.getLatitude();
				if (GeoUtils.isValid(tile)) {
					msg.obj = strMsg;
				} else {
					msg.obj = strMsg + " " + getString(R.string.txt_outrange_spot);
				}
				locationHandler.sendMessage(msg);
			} else {
				Log.e(TAG, "No current loc found!");
				Message msg = new Message();
				msg.what = MethodSetMsg;
				msg.obj = getString(R.string.txt_no_location);
				locationHandler.sendMessage(msg);
			}
		} else {
			Toast.makeText(this, "Cannot get current GPS provider!", Toast.LENGTH_SHORT).show();
			locationProvider = null;
		}

		// The null check keeps repeated calls from registering extra listeners; the
		// last-known-location steps above still run on each call.
		if (gpsLocationListener == null) {
			gpsLocationListener = new MyLocationService(true, locationHandler);
			provider = LocationManager.GPS_PROVIDER;
			// Updates arrive at most every 1000 ms and only after moving at least 10 m.
			locationManager.requestLocationUpdates(provider,
					1000, 10, gpsLocationListener);
			
		}
	}

	/**
	 * Static so it can release the shared listener; everything is reset to null, so a new onCreate
	 * must fetch the location manager again.
	 */
	protected static void finishGPSLocationListener() {
		if (locationManager != null) {
			if (gpsLocationListener != null) {
				locationManager.removeUpdates(gpsLocationListener);
			}
			gpsLocationListener = null;
			locationProvider = null;
			locationManager = null;
		}
	}

	/**
	 * A null location adds nothing, but the size check still runs.
	 */
	private void addTracker(Location loc) {
		if (loc != null) {
			this.trackManager.addTrack(loc);
			this.gpxWriter.appendLocation(loc);
		}

		// Once the in-memory track holds more than iTrackMax + 1 points, the track is parsed again
		// from the file.
		if (TrackManager.tracks.size() > DefinitionAdv.iTrackMax + 1) {
			refreshTrack();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_ADDSPOT, 0, R.string.menu_add_spot);
		menu.add(0, MENU_ADJUSTSPOT_ONSITE, 0, R.string.menu_adjust_spot);
		menu.add(0, MENU_ADJUSTSPOT_OFFSITE, 0,
				R.string.menu_adjust_spot_offline);
		return super.onCreateOptionsMenu(menu);
	}

	public static final int MENU_ADDSPOT = 0;
	public static final int MENU_ADJUSTSPOT_ONSITE = 1;
	public static final int MENU_ADJUSTSPOT_OFFSITE = 2;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item returns true, so the selection is always treated as handled here.
		super.onOptionsItemSelected(item);
		Intent intent;
		switch (item.getItemId()) {
		case MENU_ADDSPOT:
			intent = new Intent(GuideMapActivity.this, AddSpotActivity.class);
			startActivity(intent);
			break;
		case MENU_ADJUSTSPOT_ONSITE:
			intent = new Intent(GuideMapActivity.this, AdjustSpotActivity.class);
			startActivity(intent);
			break;
		case MENU_ADJUSTSPOT_OFFSITE:
			// Off-site adjustment only shows an informational dialog; no activity is started.
			String strTitle = getResources().getString(R.string.txt_dialog_title);
			String strMsg = getResources().getString(R.string.txt_dialog_msg_calibration);
			dialogMsg(strTitle, strMsg);
			break;
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = false;
		// Back first closes an open popup; only when none is showing does it reach the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && popupWindow != null
				&& popupWindow.isShowing()) {
			popupWindow.dismiss();
			consumed = true;
		} else {
			consumed = super.onKeyDown(keyCode, event);
		}
		return consumed;
	}

	@Override
	protected void onPause() {
		// The popup is closed before the activity pauses so it does not stay attached to a window
		// that is going to the background.
		dissmissPoPWindow();

		super.onPause();
	}

	public void dissmissPoPWindow() {
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i(TAG, "requestcode=" + requestCode + ", resultcode=" + resultCode);
		// Any canceled result, from any request, restarts the GPS listener; for request code 0 it
		// is sent twice, and the null check in startGPSLocationListener keeps that to one
		// listener.
		if (resultCode == Activity.RESULT_CANCELED) {
			locationHandler.sendEmptyMessage(MethodStartGPSLocationListener);
		}
		switch (requestCode) {
		case 0:
			if (resultCode == Activity.RESULT_CANCELED) {
				locationHandler.sendEmptyMessage(MethodStartGPSLocationListener);
			}
			break;
		case AddSpotActivity.RECORD_REQUEST:
			// The recording screen returns its own RECORD_RETURN code and puts the recorded file
			// path in the "rec_file" extra.
			if (AddSpotActivity.RECORD_RETURN == resultCode) {
				String strRecfile = data.getStringExtra("rec_file");
				Log.i(TAG, "recfile=" + strRecfile);
				File fRec = new File(strRecfile);
				if (fRec.exists()) {
					String strFoldName = DefinitionAdv.SUMMERPALACE_TRACK_FILE;
					strFoldName = strFoldName.substring(0, strFoldName
							.indexOf("."));
					String strFoldPath = DefinitionAdv.SUMMERPALACE_TRACK_PATH
							+ strFoldName + "/";

					FileUtil.folderExistOrCreate(strFoldPath);
					String strFileDest = strFoldPath
							+ getLastPointFileName( TrackManager.tracks) + ".amr";
					File destfile = new File(strFileDest);
					if (!destfile.getParentFile().exists()) {
						destfile.getParentFile().mkdirs();
					}
					Log.i(TAG, "rename to " + destfile.getAbsolutePath());
					// The recording is moved into the track's media folder and named after the
					// last track point with an .amr extension, so getSpotPlace can place it.
					fRec.renameTo(destfile);
					SpotPlace sp = getSpotPlace( TrackManager.tracks, destfile);
					if(sp != null){
						this.mapControl.addMarkPlace(sp);
					}
				}

			}
			break;
		case AddSpotActivity.CAMERA_REQUEST:
			 Log.v("GuideMapActivity", "strCurCameraFile 3 = " +
			 strCurCameraFile);
			 Log.v("GuideMapActivity", "strCurCameraFileDest 3 = " +
			 strCurCameraFileDest);
			Log.i(TAG, "camera return: file=null1");

			if (Activity.RESULT_OK == resultCode) {
				Log.i(TAG, "camera return: file=null2");
				try {

					// The camera writes to the path chosen when the button was pressed, so no data
					// comes back in the intent.
					if (strCurCameraFile == null) {
						Log.i(TAG, "camera return: filename is null");
					} else {
						Log.i(TAG, "camera reutn: file=" + strCurCameraFile);
						File fRec = new File(strCurCameraFile);
						
						// The EXIF model and orientation are read and logged only; they do not
						// affect the marker.
						ExifInterface exif = new ExifInterface(strCurCameraFile);
						String sModel = exif.getAttribute(ExifInterface.TAG_MODEL);
						String sOrie = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
						Log.v("GuideMapActivity", "sOrie = " +
								sOrie);
						Log.v("GuideMapActivity", "sModel = " +
								sModel);
						// The marker is added only if the camera really wrote the file.
						if (fRec.exists()) {
							SpotPlace sp = getSpotPlace(TrackManager.tracks, fRec.getAbsoluteFile());
							if(sp != null){
								this.mapControl.addMarkPlace(sp);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				if (resultCode == Activity.RESULT_CANCELED) {
					Log.i(TAG, "camera result cancelled");
					Toast.makeText(this,
							getResources().getString(R.string.txt_user_cancel),
							Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case AddSpotActivity.VIDEO_REQUEST:
			if (Activity.RESULT_OK == resultCode) {
				try {
					Uri uri = data.getData();
					// The returned content URI is resolved to a file path through the media
					// store's data column.
					Cursor cursor = this.getContentResolver().query(uri, null,
							null, null, null);
					// The cursor is closed on both branches; an exception between query and close
					// goes to the catch below.
					if (cursor.moveToNext()) {
						String strVideoPath = cursor.getString(cursor
								.getColumnIndex(Video.Media.DATA));
						Log.i(TAG, "src vedio=" + strVideoPath);
						cursor.close();
						File fRec = new File(strVideoPath);
						if (fRec.exists()) {
							String strFoldName = DefinitionAdv.SUMMERPALACE_TRACK_FILE;
							strFoldName = strFoldName.substring(0, strFoldName
									.indexOf("."));
							String strFoldPath = DefinitionAdv.SUMMERPALACE_TRACK_PATH
									+ strFoldName + "/";
							FileUtil.folderExistOrCreate(strFoldPath);

							String strVideo = strFoldPath
									+ getLastPointFileName( TrackManager.tracks) + ".mp4" ;
							Log.v("GuideMapActivity", "strVideo = " +
									strVideo);
							File destfile = new File(strVideo);
							if (!destfile.getParentFile().exists()) {
								destfile.getParentFile().mkdirs();
							}
							Log.i(TAG, "src=" + strVideoPath + ", dest="
									+ strVideo);
							// The video is moved from the media store location into the track
							// folder and named after the last track point with .mp4.
							fRec.renameTo(destfile);
							Log.i(TAG, "rename");

							SpotPlace sp = getSpotPlace(TrackManager.tracks, destfile);
							if(sp != null){
								this.mapControl.addMarkPlace(sp);
							}
						}
					} else {
						cursor.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else {
				if (resultCode == Activity.RESULT_CANCELED) {
					Log.i(TAG, "camera result cancelled");
					Toast.makeText(this,
							getResources().getString(R.string.txt_user_cancel),
							Toast.LENGTH_SHORT).show();
				}
			}
			break;
			
		case AddSpotActivity.TEXT_REQUEST:
			Log.i(TAG, "TEXT_REQUEST returned ");
			// A null result intent, for example after cancel, skips this step.
			if(data!=null){
			String strFilePathTmp=data.getExtras().getString("FilePath");
			Log.i(TAG, "TEXT_REQUEST strFilePathTmp = " + strFilePathTmp);
			File orgfile=new File(strFilePathTmp);
			if(orgfile.exists()){
				String strDestFile=orgfile.getAbsolutePath();
				// The note is renamed inside its own directory: the path up to and including the
				// last separator is kept and the name becomes the last track point plus .txt.
				int iP=strDestFile.lastIndexOf(File.separator)+1;
								
				strDestFile=strDestFile.substring(0,iP)+getLastPointFileName( TrackManager.tracks)+".txt";
				File destfile= new File(strDestFile);
				orgfile.renameTo(destfile);
				SpotPlace spot=getSpotPlace(TrackManager.tracks,destfile);
				if(spot!=null){
					mapControl.addMarkPlace(spot);
				}
				}
			}
			break;
		case TYPE_FILTER_REQUEST:
			// The filter screen signals a chosen filter with result code 3 and returns it as a
			// serializable map in "type_filter".
			if (3 == resultCode) {
				Log.i(TAG, "type filter return");
				@SuppressWarnings("unchecked")
				Map<String, SpotType> filter = (Map<String, SpotType>) data.getSerializableExtra("type_filter");
				Log.i(TAG, "filter.size="+filter.size());
				this.loadSpotMarker(filter);
				// Posted through the handler so the map redraws after the markers are replaced.
				locationHandler.sendEmptyMessage(MethodUpdateScreen);				
			}
			break;
		}
	}

	/**
	 * Writes the bitmap to the given path as a JPEG at quality 100, creating the file first.
	 */
	public void saveMyBitmap(String strFileDest, Bitmap bitmap)
			throws IOException {
		File f = new File(strFileDest);
		f.createNewFile();
		FileOutputStream fOut = null;
		try {
			fOut = new FileOutputStream(f);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
		try {
			fOut.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			fOut.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a file name from the last tracked point: every "." in the coordinates becomes "P" and
	 * they are joined by "A", so 12.5 and 34.25 give "12P5A34P25"; with no points the name is
	 * empty.
	 */
	private String getLastPointFileName(List<TrackManager.Tracker> tracks) {
		String strName = "";
		if (tracks != null && tracks.size() > 0) {
			Location loc = tracks.get(tracks.size() - 1).location;

			String strLan = loc.getLatitude() + "";
			strLan = strLan.replace(".", "P");
			String strLong = loc.getLongitude() + "";
			strLong = strLong.replace(".", "P");

			strName = strLan + "A" + strLong;

		} else {
			strName = "";
		}
		return strName;
	}
	
	/**
	 * Clears the media markers, then adds one for each file in the track's media folder whose
	 * extension OtherUtil recognizes as media; a missing folder leaves no media markers.
	 */
	private void addMediaPlace(String strgpxFolder){
		Log.v(TAG, "strgpxFolder = " + strgpxFolder);
		File file = new File(strgpxFolder);

		Log.v("MarkerManager", "mapControl.removeMediaMarkPlace calling");
		this.mapControl.removeMediaMarkPlace();
		Log.v("MarkerManager", "mapControl.removeMediaMarkPlace called");
		if (file.exists()) {
			File[] filelist = file.listFiles();
			for (int i = 0; i < filelist.length; i++) {
				Log.v(TAG, "i  = " + i + " " + filelist[i].getName());
				if(OtherUtil.getMediaType(filelist[i].getName()) != -1){
					SpotPlace sp = getSpotPlace( TrackManager.tracks, filelist[i]);
					if (sp != null) {
						this.mapControl.addMarkPlace(sp);
						Log.v("MarkerManager", "mapControl.addMarkPlace(sp)d");
						Log.v(TAG, "sp.getName() = " + sp.getName());
						Log.v(TAG, "sp.getLat() = " + sp.getLat());
						Log.v(TAG, "sp.getName() = " + sp.getLon());
						
					}
				}								
			}
		}
	}
	
	/**
	 * Placing a media file on the map is delegated to OtherUtil, which receives the track points
	 * along with the file.
	 */
	private SpotPlace getSpotPlace(List<TrackManager.Tracker> tracks, File file) {
		return OtherUtil.getSpotPlace( tracks, file);
	}
	
	/**
	 * Shows a plain message dialog; its one button has an empty handler, so clicking it just
	 * closes the dialog.
	 */
	public void dialogMsg(String strTitle, String strMsg){
		AlertDialog alertDialog;
		alertDialog = new AlertDialog.Builder(this).setTitle(strTitle)   
		.setMessage(strMsg)    
		.setIcon(R.drawable.icon_tiny)   
		.setPositiveButton(getResources().getString(R.string.txt_exit), new DialogInterface.OnClickListener() {    
		public void onClick(DialogInterface dialog, int whichButton) {  

		}   
		})  
		.show();    
			
	}
	
	/**
	 * Parses a GPX file with a SAX reader and GpxHandler and returns the handler's TrackedDataSet;
	 * if an exception is thrown before the result is read, null is returned.
	 */
	private TrackedDataSet parsingGPXFile(String gpxFile) {

		TrackedDataSet tds = null;

		boolean isError = false;
		String errorMsg = null;

		try (FileInputStream fis = new FileInputStream(gpxFile)) {
			Reader reader = new InputStreamReader(fis);
			Log.i("Message", "GPXFile=" + gpxFile);
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			try {
				// External general and parameter entities are turned off, so the parser does not
				// load outside content named in the file.
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				// the parser does not support switching these features
			}
			GpxHandler myGpxHandler = new GpxHandler();
			xr.setContentHandler(myGpxHandler);
			InputSource inputSource = new InputSource(reader);
			inputSource.setEncoding("UTF-8");
			xr.parse(inputSource);
			tds = myGpxHandler.getTrackedDataSet();
			reader.close();
			fis.close();
		} catch (FileNotFoundException e) {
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
			// any other failure is swallowed and the partial result returned
			return tds;
		}

	}

	/**
	 * Handles search results: a "new_spot" extra adds that spot as a marker and centers on it;
	 * otherwise the map centers on the "lat" and "lon" extras.
	 */
	public class MySearchIntentReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			SpotPlace sp = (SpotPlace) intent.getSerializableExtra("new_spot");
			if (sp != null) {
				markerManager.addMarkerSpot(sp, PhysicMap.getZoomLevel(),
						MarkerManager.DrawMarkerOrTrack, 1);
				// The spot just added is read back as the last marker in the list so its drawing
				// parameters match the current zoom.
				markerManager.updateParams(MarkerManager.markers.get(MarkerManager.markers.size() - 1),
						PhysicMap.getZoomLevel());
				Point p = GeoUtils.toTileXY(sp.getLat()
						+ DefinitionAdv.GLOBAL_OFFSET.y, sp.getLon()
						+ DefinitionAdv.GLOBAL_OFFSET.x, PhysicMap.getZoomLevel());
				Point off = GeoUtils.getPixelOffsetInTile(sp.getLat()
						+ DefinitionAdv.GLOBAL_OFFSET.y, sp.getLon()
						+ DefinitionAdv.GLOBAL_OFFSET.x, PhysicMap.getZoomLevel());
				mapControl.goTo((int) p.x, (int) p.y, PhysicMap.getZoomLevel(),
						(int) off.x, (int) off.y);

			} else {
				double lat = intent.getDoubleExtra("lat", 0);
				double lon = intent.getDoubleExtra("lon", 0);
				// A zero latitude or longitude is treated as missing and replaced by the last GPS
				// fix; if there is none, the zeros are kept.
				if (lat == 0 || lon == 0) {
					Location currentLoc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					if (currentLoc != null) {
						lat = currentLoc.getLatitude();
						lon = currentLoc.getLongitude();
					}
				}
				Message msg = new Message();
				msg.what = MethodSetMsg;
				msg.obj = "lat=" + lat + ", lon=" + lon;
				locationHandler.sendMessage(msg);

				Point p  = GeoUtils.toTileXY(DefinitionAdv.GLOBAL_OFFSET.y + lat, 
						DefinitionAdv.GLOBAL_OFFSET.x + lon, PhysicMap.getZoomLevel());
				Point off = GeoUtils.getPixelOffsetInTile(DefinitionAdv.GLOBAL_OFFSET.y + lat, 
						DefinitionAdv.GLOBAL_OFFSET.x + lon, PhysicMap.getZoomLevel());
				mapControl.goTo((int)p.x, (int)p.y, PhysicMap.getZoomLevel(), (int)off.x, (int)off.y);
			}

		}

	}
	
	/**
	 * Redraws or moves the map on request: type 3 updates the screen, other positive types move to
	 * the given position, and 0 or less just invalidates the map.
	 */
	public class MyUpdateScreenIntentReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "update onreceive.........");
			// For example, type 2 with lat and lon set moves there at the given zoom, or at the
			// current zoom if none is given.
			int type = intent.getIntExtra("type", 0);
			if (type == 3) {
				mapControl.updateScreen();
			} else if (type >= 1) {
				double lat = intent.getDoubleExtra("lat", 0);
				double lon = intent.getDoubleExtra("lon", 0);
				int zoom = intent.getIntExtra("zoom", PhysicMap.getZoomLevel());
				// With a missing coordinate the map is only redrawn and the method returns early,
				// so the scale image is not updated.
				if (lat == 0 || lon == 0) {
					redrawMap();
					return;
				} else {
					goToMyLocation(lat, lon, zoom);
				}
			} else {
				redrawMap();
			}
			// Refreshes the scale bar, because the zoom may have changed.
			setScale();
		}

	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}


}
