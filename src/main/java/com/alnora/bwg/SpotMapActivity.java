/*
 * Shows a map of spots with markers and lets the user show, manage or delete a recorded GPX track
 * on it. onCreate reads zoom thresholds from the spot file, connects a MapControl to a marker
 * manager and a router manager, and places markers from a filtered spot file and a user-recorded
 * spot file. A second button toggles a popup menu of track actions that is built once and reused.
 * Two broadcast receivers, registered in onCreate and unregistered in onDestroy, move the map from
 * other screens; one of them also loads a track's media markers and stores its path in
 * strCurrGPXPath, which the delete and manage actions read and cleanScreenGPX resets. onDestroy
 * saves the map tile and offset to Preferences.
 */
package com.alnora.bwg;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.alnora.bwg.download.FileUtil;
import com.alnora.bwg.map.Preferences;
import com.alnora.bwg.map.ui.MapControl;
import com.alnora.bwg.map.ui.MarkerManager;
import com.alnora.bwg.map.ui.PhysicMap;
import com.alnora.bwg.map.ui.RouterManager;
import com.alnora.bwg.map.ui.TrackManager;
import com.alnora.bwg.map.utils.GeoUtils;
import com.alnora.bwg.map.utils.Point;
import com.alnora.bwg.utils.DefinitionAdv;
import com.alnora.bwg.utils.FileHandler;
import com.alnora.bwg.utils.OtherUtil;
import com.alnora.bwg.utils.SpotPlace;
import com.alnora.bwg.utils.SpotType;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpotMapActivity extends Activity {
	private static final String TAG = "SpotMapActivity";

	private MapControl mapControl;

	private RouterManager routerManager;
	private MarkerManager markerManager;
	/**
	 * Path of the GPX file whose track is on screen. An empty string means no track is loaded. It
	 * is static, so every instance of this activity shares it. The update receiver sets it, and
	 * cleanScreenGPX resets it to empty.
	 */
	public static String strCurrGPXPath = "";

	private ImageView ivScale;
	/**
	 * Created the first time the map button is clicked and reused after that. Many handlers check
	 * it for null before they dismiss it.
	 */
	PopupWindow popupWindow;
	private Button btnMap, btnSpot;
	private Animation myFadeInAnimation;

	/**
	 * Read from the spot file in onCreate and passed on to mapControl.
	 */
	public int markZoom, textZoom;
	private MyUpdateScreenIntentReceiver updateScreenIntentReceiver;
	private MySearchIntentReceiver searchIntentReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.spot_map);
		// initialize work
		Preferences.init(this.getApplication());

		mapControl = (MapControl) this.findViewById(R.id.map);

		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		int width, height;

		width = display.getWidth();
		height = display.getHeight();
		Log.i(TAG, "width=" + width + ", hieght=" + height);

		// The returned array holds the marker zoom at index 0 and the text zoom at index 1. The
		// map needs both before initializeMap runs.
		int[] arr = FileHandler
				.getMarkedZoom(DefinitionAdv.SUMMERPALACE_SPOT_PATH + DefinitionAdv.SUMMERPALACE_SPOT_FILE);
		markZoom = arr[0];
		textZoom = arr[1];
		Log.i(TAG, "markzoom=" + markZoom);
		mapControl.setMarkzoom(markZoom);
		mapControl.setTextZoom(textZoom);

		markerManager = new MarkerManager(this.getResources());
		routerManager = new RouterManager();
		// The null arguments leave those managers unset. Only the marker and router managers are
		// wired here.
		mapControl.initializeMap(width, height, null, markerManager, null, routerManager);
		mapControl.updateZoomControls();
		mapControl.setMapType(MapControl.SPOTMAP);

		// The same fade animation is played again in onResume, so the map fades in each time the
		// screen returns.
		myFadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade);
		mapControl.startAnimation(myFadeInAnimation);

		// This must run after markerManager and routerManager are created above, since
		// cleanScreenGPX() uses both.
		cleanScreenGPX();

		// Builds the filter keyed by the type number as a string, using the first
		// spotTypesSpotOnly.length entries of spotTypes. loadSpotMarker passes it to
		// FileHandler.parseSpotsInfoByFilter.
		Map<String, SpotType> spotTypeFilter = new HashMap<String, SpotType>();
		for (int i = 0; i < AudioTourActivity.spotTypesSpotOnly.length; i++) {
			spotTypeFilter.put("" + AudioTourActivity.spotTypes[i].getType(), AudioTourActivity.spotTypes[0]);
		}

		loadSpotMarker(spotTypeFilter);

		btnSpot = (Button) findViewById(R.id.btn_spot);
		btnSpot.setText(getString(R.string.btn_static_spot));
		btnSpot.setTextSize(DefinitionAdv.iFontSmallButton);
		btnSpot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes the track menu first so it does not stay open behind PopSpotActivity.
				if ((null != popupWindow)) {
					if (popupWindow.isShowing()) {
						popupWindow.dismiss();

					}
				}

				Intent localIntent = new Intent(SpotMapActivity.this, PopSpotActivity.class);

				SpotMapActivity.this.startActivity(localIntent);
			}
		});

		btnMap = (Button) findViewById(R.id.btn_map);
		btnMap.setText(getString(R.string.btn_track));
		btnMap.setTextSize(DefinitionAdv.iFontSmallButton);

		btnMap.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				btnMap.getWidth();
				// The popup is as wide as this button and five of its heights tall, one row per
				// menu button. For example, a 60 px button gives a 300 px popup.
				int iPopBtnHeight = btnMap.getHeight();
				int iHeight = iPopBtnHeight * 5;

				Log.v(TAG, "iPopBtnHeight = " + iPopBtnHeight);
				// A second click closes an open menu, so the button acts as a toggle.
				if ((null != popupWindow) && (popupWindow.isShowing())) {
					popupWindow.dismiss();

				} else {
					if (null == popupWindow) {
						LayoutInflater inflater = SpotMapActivity.this.getLayoutInflater();
						View view = inflater.inflate(R.layout.popup_menu, null);
						popupWindow = new PopupWindow(view, btnMap.getWidth(), iHeight);

					}

					// The listeners below are attached again on every opening. The content view is
					// the same inflated layout each time.
					Button btnMyTrack = (Button) popupWindow.getContentView().findViewById(R.id.btn_mytrack);
					btnMyTrack.setHeight(iPopBtnHeight);
					Button btnRecommend = (Button) popupWindow.getContentView().findViewById(R.id.btn_myrecommend);
					btnRecommend.setHeight(iPopBtnHeight);
					Button btnDelete = (Button) popupWindow.getContentView().findViewById(
							R.id.btn_track_delete_curr);
					btnDelete.setHeight(iPopBtnHeight);
					Button btnManage = (Button) popupWindow.getContentView().findViewById(
							R.id.btn_track_manage_curr);
					btnManage.setHeight(iPopBtnHeight);
					Button btnClearAll = (Button) popupWindow.getContentView().findViewById(
							R.id.btn_track_cleanall_curr);
					btnClearAll.setHeight(iPopBtnHeight);
					popupWindow.setHeight(iPopBtnHeight * 5);

					popupWindow.showAsDropDown(btnMap, 0, 0);

					btnMyTrack.setTextSize(DefinitionAdv.iFontSmallButton);

					btnRecommend.setTextSize(DefinitionAdv.iFontSmallButton);
					btnDelete.setTextSize(DefinitionAdv.iFontSmallButton);
					btnManage.setTextSize(DefinitionAdv.iFontSmallButton);
					btnClearAll.setTextSize(DefinitionAdv.iFontSmallButton);

					btnMyTrack.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Log.w(TAG, "my trakck clicked!");
							Intent intent = new Intent(SpotMapActivity.this, PopTrackManagerActivity.class);
							SpotMapActivity.this.startActivity(intent);
							popupWindow.dismiss();

						}
					});

					btnRecommend.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Log.w(TAG, "recommend clicked!");
							Intent localIntent = new Intent(SpotMapActivity.this, PopRouteActivity.class);

							SpotMapActivity.this.startActivity(localIntent);
							popupWindow.dismiss();
						}
					});

					btnDelete.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Log.w(TAG, "btnDelete clicked!");
							// With no track loaded, a dialog explains this. Otherwise
							// deleteCurrTrack asks for confirmation, and the popup stays open
							// until cleanScreenGPX closes it after a Yes.
							if (strCurrGPXPath.equals("")) {
								String strTitle = getResources()
										.getString(R.string.txt_dialog_title);
								String strMsg = getResources().getString(
										R.string.txt_dialog_msg_notrack);
								dialogMsg(strTitle, strMsg);
								popupWindow.dismiss();

							} else {
								deleteCurrTrack();

							}

						}
					});

					btnManage.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Log.w(TAG, "btnManage clicked!");
							if (strCurrGPXPath.equals("")) {
								String strTitle = getResources()
										.getString(R.string.txt_dialog_title);
								String strMsg = getResources().getString(
										R.string.txt_dialog_msg_notrack);
								dialogMsg(strTitle, strMsg);

							} else {
								Intent localIntent = new Intent(SpotMapActivity.this,
										AttachActivity.class);
								File info = new File(strCurrGPXPath);
								if (info.exists()) {
									// The track's media folder is the GPX path minus its
									// extension. For example, "tracks/walk.gpx" gives
									// "tracks/walk". AttachActivity receives that folder as
									// "root_dir".
									String strFolderPath = info.getAbsolutePath();
									strFolderPath = strFolderPath.substring(0, strFolderPath
											.lastIndexOf("."));
									localIntent.putExtra("root_dir",
											strFolderPath);

									SpotMapActivity.this.startActivity(localIntent);
								} else {
									Toast.makeText(SpotMapActivity.this,
											getString(R.string.file_not_exist), Toast.LENGTH_SHORT).show();
								}

							}
							// Reached on every branch, so the menu closes whether or not
							// AttachActivity started.
							popupWindow.dismiss();

						}
					});

					btnClearAll.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// cleanScreenGPX also dismisses the popup, so this handler needs
							// nothing else.
							cleanScreenGPX();

						}
					});

				}
			}

		});

		ivScale = (ImageView) this.findViewById(R.id.scale);
		// Sets the scale image for the zoom level at startup. The update receiver refreshes it
		// later.
		setScale();

		// Both receivers listen for action strings defined in GuideMapActivity. onDestroy
		// unregisters them.
		this.updateScreenIntentReceiver = new MyUpdateScreenIntentReceiver();
		registerAppReceiver(updateScreenIntentReceiver, new IntentFilter(
				GuideMapActivity.UpdateScreenAction));

		this.searchIntentReceiver = new MySearchIntentReceiver();
		registerAppReceiver(searchIntentReceiver, new IntentFilter(GuideMapActivity.SearchAction));

	}

	/**
	 * From API 33, the receiver is registered with the not-exported flag so it only gets
	 * broadcasts from inside the app. Below 33, the two-argument form is used.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * Nothing changes until the user presses Yes. Yes deletes the current track's files and then
	 * clears the screen. Cancel just closes the dialog.
	 */
	private void deleteCurrTrack() {
		new AlertDialog.Builder(SpotMapActivity.this)
				.setTitle(getResources().getString(R.string.txt_dialog_title))
				.setMessage(getResources().getString(R.string.txt_del_tip))
				.setIcon(R.drawable.icon_tiny)
				.setPositiveButton(getResources().getString(R.string.btn_yes),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								deleteGPX(strCurrGPXPath);
								cleanScreenGPX();
							}

						})

				.setNegativeButton(getResources().getString(R.string.btn_cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {

							}
						}).show();
	}

	/**
	 * Does nothing if the file is missing. Otherwise it removes the sibling folder named like the
	 * file without its extension, then the file itself. A failure while deleting the folder is
	 * only printed, and the file is still deleted.
	 */
	private void deleteGPX(String strGpxPath) {
		File info = new File(strGpxPath);
		if (info.exists()) {
			String strFolderPath = info.getAbsolutePath();
			String strFolder = strFolderPath.substring(0, strFolderPath.lastIndexOf("."));
			try {

				FileUtil.delFolder(strFolder);
			} catch (Exception e) {
				e.printStackTrace();
			}
			info.delete();
		}
	}

	/**
	 * Resets all track state: routes, recorded tracks, media markers and strCurrGPXPath. It then
	 * redraws the map and closes the popup if one exists.
	 */
	private void cleanScreenGPX() {
		routerManager.clearRouters();
		TrackManager trackManager = new TrackManager();
		trackManager.clearTracks();

		if (null != popupWindow) {
			popupWindow.dismiss();
		}
		markerManager.removeMediaMarkPlace();
		mapControl.updateScreen();
		strCurrGPXPath = "";
	}

	@Override
	public void onResume() {
		super.onResume();

		mapControl.startAnimation(myFadeInAnimation);
	}

	/**
	 * Markers come from two sources in turn: the filtered official spot file, then the
	 * user-recorded spot file. Both are added at the map's current zoom level. A null result from
	 * either parser skips that source.
	 */
	private void loadSpotMarker(Map<String, SpotType> spotTypeFilter) {
		ArrayList<SpotPlace> places = FileHandler.parseSpotsInfoByFilter(spotTypeFilter);
		if (places != null) {
			Log.v(TAG, "places.size() 1 = " + places.size());
			for (int i = 0; i < places.size(); i++) {
				SpotPlace spot = places.get(i);
				markerManager.addMarkerSpot(spot, mapControl.getPhysicMap().getZoomLevel(),
						MarkerManager.DrawMarkerOrTrack, 1);
			}
			places.clear();

		}

		// load from not formal people recorded data
		places = FileHandler.parseSpotsInfo(DefinitionAdv.SUMMERPALACE_SPOT_PATH
				+ DefinitionAdv.SUMMERPALACE_SPOT_FILE_USER);

		if (places != null) {
			Log.v(TAG, "places.size() 2 = " + places.size());
			for (int i = 0; i < places.size(); i++) {
				SpotPlace spot = places.get(i);
				markerManager.addMarkerSpot(spot, mapControl.getPhysicMap().getZoomLevel(),
						MarkerManager.DrawMarkerOrTrack, 1);
			}

		}

	}

	/**
	 * Picks a drawable named "scale" plus the zoom level, for example "scale15" at zoom 15. If no
	 * such resource exists, getIdentifier returns 0 and the scale image is cleared.
	 */
	private void setScale() {
		int imageID = getResources().getIdentifier("scale" + PhysicMap.getZoomLevel(), "drawable",
				getPackageName());
		if (imageID != 0) {
			ivScale.setImageResource(imageID);
		} else
			ivScale.setImageBitmap(null);
	}

	/**
	 * Find areas will be touched hopping to the media content.
	 * 
	 * @param strgpxFolder
	 */
	private void addMediaPlace(String strgpxFolder) {
		// Media markers from any earlier track are removed first, so only this folder's markers
		// remain. If the folder does not exist, the removal is all that happens.
		Log.v(TAG, "strgpxFolder = " + strgpxFolder);
		File file = new File(strgpxFolder);

		Log.v("MarkerManager", "mapControl.removeMediaMarkPlace calling");
		mapControl.removeMediaMarkPlace();
		Log.v("MarkerManager", "mapControl.removeMediaMarkPlace called");

		if (file.exists()) {
			File[] filelist = file.listFiles();
			SpotPlace sp = null;

			for (int i = 0; i < filelist.length; i++) {
				Log.v(TAG, "i  = " + i + " " + filelist[i].getName());
				// OtherUtil.getSpotPlace places each file using the recorded track points in
				// TrackManager.tracks. Files it returns null for get no marker.
				sp = getSpotPlace(TrackManager.tracks, filelist[i]);
				if (sp != null) {
					mapControl.addMarkPlace(sp);
					Log.v("MarkerManager", "mapControl.addMarkPlace(sp)d");
					Log.v(TAG, "sp.getName() = " + sp.getName());
					Log.v(TAG, "sp.getLat() = " + sp.getLat());
					Log.v(TAG, "sp.getName() = " + sp.getLon());
				}

			}

		}

	}

	private SpotPlace getSpotPlace1(List<TrackManager.Tracker> tracks, File file) {
		SpotPlace sp = new SpotPlace();
		TrackManager.Tracker trackSelected = null;
		long l, lDiffMin = -1;
		long lFileTime = file.lastModified();

		Log.v(TAG, "file.lastModified() = " + file.lastModified());

		if ((tracks != null) && (tracks.size() >= 2)) {
			Log.v(TAG, "file.lastModified() = " + file.lastModified());
			Log.v(TAG, "tracks.size() = " + tracks.size());
			Log.v(TAG, "tracks.get(0).location.getTime()bevro = "
					+ tracks.get(0).location.getTime());
			Log.v(TAG, "tracks.get(tracks.size()-1).location.getTime() = "
					+ tracks.get(tracks.size() - 1).location.getTime());

			for (TrackManager.Tracker tracker : tracks) {
				l = Math.abs(file.lastModified() - tracker.location.getTime());

				if (lDiffMin == -1) {
					lDiffMin = l;
				} else {
					if (l < lDiffMin) {
						lDiffMin = l;
						trackSelected = tracker;
					}
				}
				Log.v(TAG,
						l + " " + file.lastModified() + " " + tracker.location.getTime() + " "
								+ tracker.location.getLatitude() + " "
								+ tracker.location.getLongitude());
			}

			if (trackSelected == null) {
				if (lFileTime <= tracks.get(0).location.getTime()) {
					trackSelected = tracks.get(0);
				} else {
					trackSelected = tracks.get(tracks.size() - 1);
				}
			}

			if (trackSelected != null) {
				Log.v(TAG, "got the closest location time  = " + trackSelected.location.getTime());
				String strFileName = file.getAbsolutePath().toUpperCase();

				new Location(trackSelected.location);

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

				sp.setName(sp.getType() + "_" + MapControl.iMediaSeq++);
			} else {
				sp = null;
			}

		} else {
			sp = null;
		}

		return sp;
	}

	/**
	 * Hands the matching to OtherUtil with the same arguments.
	 */
	private SpotPlace getSpotPlace(List<TrackManager.Tracker> tracks, File file) {

		return OtherUtil.getSpotPlace(tracks, file);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Each receiver is unregistered only if it was created, matching its registration in
		// onCreate.
		if (updateScreenIntentReceiver != null) {
			unregisterReceiver(updateScreenIntentReceiver);
		}
		if (searchIntentReceiver != null) {
			unregisterReceiver(searchIntentReceiver);
		}
		// Saves the default tile and the global offset so the map can reopen at the same view. The
		// offset's x and y are copied into a new Point.
		Preferences.putTile(mapControl.getPhysicMap().getDefaultTile());
		Preferences.putOffset(new com.alnora.bwg.map.utils.Point(mapControl.getPhysicMap()
				.getGlobalOffset().x, mapControl.getPhysicMap().getGlobalOffset().y));

	}

	private void goToMyLocation(Location location, int zoom) {
		double lat, lon;
		lat = location.getLatitude();
		lon = location.getLongitude();

		goToMyLocation(lat, lon, zoom);

	}

	/**
	 * Replaces the marker images and places a marker at the point. The latitude is shifted by
	 * GLOBAL_OFFSET.y and the longitude by GLOBAL_OFFSET.x. The shifted point is converted to tile
	 * coordinates and a pixel offset within that tile, and goTo centres the map there at the given
	 * zoom.
	 */
	private void goToMyLocation(double lat, double lon, int zoom) {
		markerManager.resetMarkImg();
		SpotPlace sp = new SpotPlace();
		sp.setLat(lat);
		sp.setLon(lon);

		markerManager.addMarker(sp, zoom, MarkerManager.DrawMarkerOrTrack, 0);
		Point p = GeoUtils.toTileXY(DefinitionAdv.GLOBAL_OFFSET.y + lat,
				DefinitionAdv.GLOBAL_OFFSET.x + lon, zoom);
		Point off = GeoUtils.getPixelOffsetInTile(DefinitionAdv.GLOBAL_OFFSET.y + lat,
				DefinitionAdv.GLOBAL_OFFSET.x + lon, zoom);

		mapControl.goTo((int) p.x, (int) p.y, zoom, (int) off.x, (int) off.y);

	}

	/**
	 * Back is consumed only to close an open popup. Any other key, or Back with no popup showing,
	 * goes to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (popupWindow != null && popupWindow.isShowing()) {
				popupWindow.dismiss();
				b = true;
			}

		}
		if (!b)
			return super.onKeyDown(keyCode, event);
		else
			return true;
	}

	@Override
	protected void onPause() {
		// Closes the popup before the activity pauses, so it is not left showing while another
		// screen is in front.
		dissmissPoPWindow();
		super.onPause();

	}

	public void dissmissPoPWindow() {
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}

	}

	/**
	 * pop up a dialog msg
	 */
	public void dialogMsg(String strTitle, String strMsg) {
		// Shows a single button that just closes the dialog.
		new AlertDialog.Builder(SpotMapActivity.this)
				.setTitle(strTitle)
				.setMessage(strMsg)
				.setIcon(R.drawable.icon_tiny)
				.setPositiveButton(getResources().getString(R.string.txt_exit),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {

							}

						}).show();

	}

	/**
	 * Moves the map to searched coordinates at the current zoom without adding a marker. A missing
	 * "lat" extra defaults to 0, and a latitude of 0 makes the broadcast do nothing.
	 */
	public class MySearchIntentReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.v("lili","MySearchIntentReceiver called ");
			double lat = intent.getDoubleExtra("lat", 0);
			double lon = intent.getDoubleExtra("lon", 0);
			if(lat != 0){
				Log.v("lili","spot map lat = "+lat);
				Log.v("lili","spot map lon = "+lon);
				Point p = GeoUtils.toTileXY(DefinitionAdv.GLOBAL_OFFSET.y + lat,
						DefinitionAdv.GLOBAL_OFFSET.x + lon, PhysicMap.getZoomLevel());
				Point off = GeoUtils.getPixelOffsetInTile(DefinitionAdv.GLOBAL_OFFSET.y + lat,
						DefinitionAdv.GLOBAL_OFFSET.x + lon, PhysicMap.getZoomLevel());

				mapControl.goTo((int) p.x, (int) p.y, PhysicMap.getZoomLevel(), (int) off.x,
						(int) off.y);
			}
		}
	}
	
	/**
	 * The "type" extra selects the action. A missing extra or 0 only invalidates the view. Types 1
	 * and up update the screen or move to a location. Type 2 first switches the map to track mode
	 * with a new TrackManager.
	 */
	public class MyUpdateScreenIntentReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			int type = intent.getIntExtra("type", 0);
			Log.v("MarkerManager", "MyUpdateScreenIntentReceiver called type = " + type);
			if (type >= 1) {
				Log.v("MarkerManager", "MyUpdateScreenIntentReceiver called");
				if (2 == type) {
					mapControl.setTrackMethod(true);
					TrackManager tm = new TrackManager();
					mapControl.setTrackManager(tm);
				}
				double lat = intent.getDoubleExtra("lat", 0);
				double lon = intent.getDoubleExtra("lon", 0);
				int zoom = intent.getIntExtra("zoom", PhysicMap.getZoomLevel());
				// A zero latitude or longitude counts as no position. The return skips the
				// setScale call at the end of this method.
				if (lat == 0 || lon == 0) {
					// The spots are placed again: a removed route loses its stop numbers and a
					// spot added or moved elsewhere (type 3) shows.
					mapControl.updateScreen();
					return;
				} else {
					goToMyLocation(lat, lon, zoom);

					// When a GPX path comes with the location, it becomes the current track. Its
					// media folder is the path minus its extension, so the path is expected to
					// contain a dot.
					String strGpxFilePath = intent.getStringExtra("gpxfile");
					if (strGpxFilePath != null) {
						strCurrGPXPath = strGpxFilePath;
						String strgpxFolder = strGpxFilePath.substring(0, strGpxFilePath.lastIndexOf("."));
						Log.v(TAG, "strgpxFolder = " + strgpxFolder);
						addMediaPlace(strgpxFolder);
					}

				}
			} else {
				mapControl.invalidate();
			}
			// Refreshes the scale image after any zoom change that goTo or invalidate may have
			// made.
			setScale();

		}
	}

}
