/*
 * Robolectric tests that open the guide map through the home screen's Guide button, over a sample
 * pack installed into a fresh temporary folder, and check panning, animated zooming, the download
 * offered when a zoom folder is missing, spot markers and their taps and long presses, the GPS
 * track and its GPX file, media markers made through the choice popup, the spot-type filter and
 * two write failures. Many checks read static state of GuideMapActivity, MarkerManager,
 * TrackManager, MapControl, PhysicMap and LongClickDetector, so reset runs both before and after
 * each test. The private helpers build raw MotionEvents, collect views by class or visibility, and
 * turn tiles and fixes into world pixels so positions can be compared. Zoom animation and GPX
 * threads are waited for by polling or by sleeping the test thread.
 */
package com.alnora.bwg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ZoomButton;
import android.widget.ZoomControls;

import com.alnora.bwg.map.MapLayer;
import com.alnora.bwg.map.Preferences;
import com.alnora.bwg.map.RawTile;
import com.alnora.bwg.map.ui.GenPanel;
import com.alnora.bwg.map.ui.LongClickDetector;
import com.alnora.bwg.map.ui.MapControl;
import com.alnora.bwg.map.ui.MarkPanel;
import com.alnora.bwg.map.ui.MarkerManager;
import com.alnora.bwg.map.ui.PhysicMap;
import com.alnora.bwg.map.ui.SpotPanel;
import com.alnora.bwg.map.ui.TrackManager;
import com.alnora.bwg.map.utils.GeoUtils;
import com.alnora.bwg.tracks.GpxFile;
import com.alnora.bwg.tracks.GpxTrackWriter;
import com.alnora.bwg.utils.DefinitionAdv;
import com.alnora.bwg.utils.FileHandler;
import com.alnora.bwg.utils.SpotPlace;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** The guide map opened from home's Guide button, on the sample pack. */
@RunWith(RobolectricTestRunner.class)
public class GuideMapTest
{
	/** Between the four sample spots: all of them are on screen at zoom 14. */
	private static final double LAT = 45.004, LON = 10.006;

	/**
	 * A new root for each test, handed to AppHost.installPack before home is built.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The home screen that openMap clicks each time a test opens a map.
	 */
	private AudioTourActivity home;

	@Before
	public void setUp() throws Exception
	{
		AppHost.installPack(tmp.getRoot());
		// The @After method is called here too, so static state left by anything run before this
		// class's first test is cleared before home is created.
		reset();
		home = AppHost.home();
	}

	/** Process-wide state of the guide map that a test leaves behind. */
	@After
	public void reset()
	{
		GuideMapActivity.bDebug = false;
		GuideMapActivity.gpsLocationListener = null;
		// Both private static flags bStartTrack and bStartLocation are cleared by reflection, so
		// the next map starts with no track running.
		setTracking(false);
		// Markers and tracks are static lists; without clearing them, markersAt and track counts
		// would also see the previous test's entries.
		MarkerManager.markers.clear();
		TrackManager.tracks.clear();
		TrackManager.trackBegin = null;
		TrackManager.trackLast = null;
		// MapControl's static flags go back to what each test starts with: bMapCalled false and
		// bMapReady true.
		MapControl.bMapCalled = false;
		MapControl.bMapReady = true;
		// One test raises the interval to 3000 ms; this puts back the 1500 ms that the spot
		// long-press test relies on when it holds for 1600 ms.
		LongClickDetector.setInterval(1500);
	}

	/**
	 * With nothing stored, the map opens at zoom 14 on tile (0,0); after a drag and a zoom in and
	 * out, closing and reopening must give back the same default tile and global offset.
	 */
	@Test
	public void offlineMapDrawsPansZoomsAndKeepsPosition() throws Exception
	{
		// Idle threads are counted before this map opens, so the later wait only needs the count
		// to fall back, whatever threads earlier tests left.
		long timers = mapTimers();
		ActivityController<GuideMapActivity> c = openMap();
		MapControl mc = c.get().findViewById(R.id.map);
		PhysicMap pm = mc.getPhysicMap();
		// nothing stored: tile (0,0,14), the layer's first file in cell (0,0)
		assertEquals(14, PhysicMap.getZoomLevel());
		assertEquals(new RawTile(0, 0, 14, 0), pm.getDefaultTile());
		assertNotNull(pm.getCell(0, 0));
		assertScale(c.get(), R.drawable.scale14);

		// A drag from (200,400) to (100,100) moves by (-100,-300); -300 passes one whole 256 px
		// tile, so the default tile steps to y 1 and the offset keeps -300 + 256 = -44, while x
		// -100 stays inside its tile.
		drag(mc, 200, 400, 100, 100);
		assertEquals(new android.graphics.Point(-100, -44), pm.getGlobalOffset());
		assertEquals(new RawTile(0, 1, 14, 0), pm.getDefaultTile());
		assertNotNull(pm.getCell(0, 0));

		// Each zoom step doubles world pixel coordinates, so after zooming in the centre must be
		// twice this one, within 2 px.
		double[] centre = centre(pm);
		zoom(mc, true);
		// animate reads scaleFactor while ResizeEngine is still running; zooming in must show a
		// factor below 1 and zooming out one above 1.
		assertTrue(animate(pm) < 1f);
		// the screen shows the magnified frame (legacy graphics cannot draw the tiles themselves)
		mc.getChildAt(0).draw(new android.graphics.Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.RGB_565)));
		// Once level 15 is reached, scaleFactor must be back at exactly 1.
		assertTrue(AppHost.waitFor(() -> PhysicMap.getZoomLevel() == 15, 3000));
		assertEquals(1f, pm.scaleFactor, 0);
		assertEquals(2 * centre[0], centre(pm)[0], 2);
		assertEquals(2 * centre[1], centre(pm)[1], 2);
		assertNotNull(pm.getCell(0, 0));
		assertScale(c.get(), R.drawable.scale15);

		zoom(mc, false);
		assertTrue(animate(pm) > 1f);
		assertTrue(AppHost.waitFor(() -> PhysicMap.getZoomLevel() == 14, 3000));
		assertScale(c.get(), R.drawable.scale14);
		RawTile tile = pm.getDefaultTile();
		android.graphics.Point offset = new android.graphics.Point(pm.getGlobalOffset());

		// The position captured just above must survive this close; the reopened map is compared
		// with it.
		c.pause().stop().destroy();
		// the closed map's idle thread ends
		assertTrue(AppHost.waitFor(() -> mapTimers() <= timers, 3000));
		MapControl again = openMap().get().findViewById(R.id.map);
		assertEquals(tile, again.getPhysicMap().getDefaultTile());
		assertEquals(offset, again.getPhysicMap().getGlobalOffset());
	}

	@Test
	public void zoomInWithoutTheZoomFolderOpensTheDownloadOnce() throws Exception
	{
		// A folder's files are deleted first because File.delete does not remove a non-empty
		// directory.
		for (File f : new File(DefinitionAdv.SUMMERPALACE_MAP_PATH + "15").listFiles())
		{
			f.delete();
		}
		new File(DefinitionAdv.SUMMERPALACE_MAP_PATH + "15").delete();
		GuideMapActivity map = openMap().get();
		MapControl mc = map.findViewById(R.id.map);
		zoom(mc, true);
		// With no zoom-15 folder, zooming in starts DownloadActivity with AudioTourStarted "Y" and
		// bMAP true, and the level stays at 14.
		Intent download = shadowOf(map).getNextStartedActivity();
		assertEquals(DownloadActivity.class.getName(), download.getComponent().getClassName());
		assertEquals("Y", download.getStringExtra("AudioTourStarted"));
		assertTrue(download.getBooleanExtra("bMAP", false));
		assertEquals(14, PhysicMap.getZoomLevel());
		// once: the next press zooms
		zoom(mc, true);
		assertNull(shadowOf(map).getNextStartedActivity());
		// The second press zooms even though the folder is still missing.
		assertTrue(AppHost.waitFor(() -> PhysicMap.getZoomLevel() == 15, 3000));
	}

	@Test
	public void spotMarkersShowTypeIconsThenNamesOpenDetailAndMoveByLongPress() throws Exception
	{
		// The fix lies between the four spots, so all of their markers are visible at zoom 14.
		AppHost.fix(LAT, LON);
		ActivityController<GuideMapActivity> c = openMap();
		MapControl mc = c.get().findViewById(R.id.map);
		// marklayer 14: the four spots with their type icons, names not yet (textlayer 15)
		Map<String, SpotPanel> shown = panels(mc);
		// A TreeSet sorts the names, so the comparison does not depend on HashMap order.
		assertEquals("[East Gate, Lake Pavilion, Lakeside Hotel, Tea House]", new java.util.TreeSet<>(shown.keySet()).toString());
		assertEquals(AudioTourActivity.bmIcon.get("2"), bitmap(shown.get("Lakeside Hotel")));
		assertEquals(AudioTourActivity.bmIcon.get("3"), bitmap(shown.get("Tea House")));
		// At zoom 14 the names are not drawn yet, only the icons.
		assertFalse(AppHost.texts(mc).contains("East Gate"));

		SpotPanel gate = shown.get("East Gate");
		// Two taps 60 ms apart form a double tap, which starts DetailSpotActivity with the spot as
		// cur_spot.
		tap(gate, 0, 0);
		tap(gate, 0, 0);
		Intent detail = shadowOf(c.get()).getNextStartedActivity();
		assertEquals(DetailSpotActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("East Gate", ((SpotPlace) detail.getSerializableExtra("cur_spot")).getName());

		// hold 1.5 s, then drag; the spot lands 170 px above the finger, here 30 px right and down
		android.graphics.Point pos = new android.graphics.Point(gate.getPos());
		long t = SystemClock.uptimeMillis();
		// The press starts at the panel's own position; the first GenPanel turns visible once the
		// 1500 ms hold has passed, waited for for up to 4 s.
		gate.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pos.x, pos.y, 0));
		assertTrue(AppHost.waitFor(() -> all(mc, GenPanel.class).get(0).getVisibility() == View.VISIBLE, 4000));
		// The move and the lift are stamped 1600 and 1700 ms after the press, both past the
		// interval.
		gate.dispatchTouchEvent(MotionEvent.obtain(t, t + 1600, MotionEvent.ACTION_MOVE, pos.x + 30, pos.y + 200, 0));
		gate.dispatchTouchEvent(MotionEvent.obtain(t, t + 1700, MotionEvent.ACTION_UP, pos.x + 30, pos.y + 200, 0));
		AppHost.idle();
		// A confirmation dialog asks before the move is kept; the positive answer writes
		// spot_user.xml.
		assertTrue(AppHost.screen(c.get()).contains(c.get().getString(R.string.txt_modify_body)));
		AppHost.answer(Dialog.BUTTON_POSITIVE);
		ArrayList<SpotPlace> user = FileHandler.parseSpotsInfo(DefinitionAdv.SUMMERPALACE_SPOT_PATH + "spot_user.xml");
		assertEquals(1, user.size());
		// At zoom 14 the world is 256 << 14 = 4194304 px wide, so 30 px right adds 30 * 360 /
		// 4194304, about 0.002575 degrees, to the spot's longitude.
		assertEquals(10.000854 + 30 * 360.0 / (256 << 14), user.get(0).getLon(), 1e-4);
		// Moving down lowers the latitude; only a bound is checked, so the exact pixel-to-degree
		// mapping does not have to be reproduced here.
		assertTrue(user.get(0).getLat() < 45.008312 - 0.0015);

		// the next start shows the moved spot once, where it was put; zoom 15 (textlayer) adds the names
		c.pause().stop().destroy();
		MapControl next = openMap().get().findViewById(R.id.map);
		zoom(next, true);
		assertTrue(AppHost.waitFor(() -> PhysicMap.getZoomLevel() == 15, 3000));
		// Guards the loop below, which would pass without checking anything if no panel were
		// shown.
		assertFalse(panels(next).isEmpty());
		for (String name : panels(next).keySet())
		{
			assertTrue(name, AppHost.texts(next).contains(name));
		}
		// Exactly one East Gate, at the saved latitude: the moved copy, not both the moved one and
		// the pack's original.
		assertEquals(1, markersAt("East Gate", user.get(0).getLat()));
		// the track map, too, shows it once where it was put
		AppHost.tab(AppHost.browseTabs(), R.string.tab_track);
		assertEquals(1, markersAt("East Gate", user.get(0).getLat()));
	}

	/** Only a press held itself is a long click: not a press taken back (cancel), nor a tap just before a press. */
	@Test
	public void onlyAPressHeldLongEnoughIsALongClick() throws Exception
	{
		AppHost.fix(LAT, LON);
		MapControl mc = openMap().get().findViewById(R.id.map);
		SpotPanel gate = panels(mc).get("East Gate");
		// The first GenPanel serves as the long-click sign, as in the spot marker test.
		View focus = all(mc, GenPanel.class).get(0);
		touch(gate, MotionEvent.ACTION_DOWN);
		touch(gate, MotionEvent.ACTION_CANCEL);
		// 2 s passes the 1500 ms interval, yet a press that was cancelled must not show the sign.
		Thread.sleep(2000);
		AppHost.idle();
		assertNotEquals(View.VISIBLE, focus.getVisibility());

		// With a 3000 ms interval, the tap comes 3.5 s before the check and the press only 1.5 s
		// before it, so a visible sign at that point would mean the tap's own timer fired.
		LongClickDetector.setInterval(3000);
		tap(gate, 0, 0);
		Thread.sleep(2000);
		touch(gate, MotionEvent.ACTION_DOWN);
		Thread.sleep(1500);
		AppHost.idle();
		assertNotEquals(View.VISIBLE, focus.getVisibility());
		// The press itself, still held, shows the sign once its own 3 s have passed.
		assertTrue(AppHost.waitFor(() -> focus.getVisibility() == View.VISIBLE, 4000));
	}

	/** An export that cannot make its file (the track folder is a file here) says it failed. */
	@Test
	public void exportThatCannotMakeItsFileFails() throws Exception
	{
		// newFile makes a regular file, so using it as the track folder makes every file under it
		// impossible to create.
		DefinitionAdv.SUMMERPALACE_TRACK_PATH = tmp.newFile("yhy_track").getPath() + "/";
		// Collects the what of each message the writer sends to the handler.
		java.util.List<Integer> got = new java.util.concurrent.CopyOnWriteArrayList<>();
		GpxTrackWriter writer = new GpxTrackWriter();
		writer.setHandler(new Handler(Looper.getMainLooper())
		{
			public void handleMessage(Message m)
			{
				got.add(m.what);
			}
		});
		writer.createEmptyFile();
		assertTrue(AppHost.waitFor(() -> !got.isEmpty(), 3000));
		// Exactly one message, and it is EXPORT_FAIL.
		assertEquals(java.util.List.of(GpxTrackWriter.EXPORT_FAIL), got);
	}

	/** How many markers bear the name; each must stand at the latitude. */
	static int markersAt(String name, double lat)
	{
		int n = 0;
		for (MarkerManager.Marker m : MarkerManager.markers)
		{
			if (name.equals(m.place.getName()))
			{
				n++;
				// A marker with the name but at another latitude fails the test instead of being
				// skipped.
				assertEquals(lat, m.place.getLat(), 1e-6);
			}
		}
		return n;
	}

	/** AddSpot and AdjustSpot edit a marker's place in place, then send UPDATE type 3: it is drawn where it now is. */
	@Test
	public void updateType3RedrawsAnEditedSpot() throws Exception
	{
		AppHost.fix(LAT, LON);
		GuideMapActivity map = openMap().get();
		MapControl mc = map.findViewById(R.id.map);
		android.graphics.Point before = new android.graphics.Point(panels(mc).get("Tea House").getPos());
		for (MarkerManager.Marker m : MarkerManager.markers)
		{
			if ("Tea House".equals(m.place.getName()))
			{
				// Moves Tea House 64 px west at zoom 14: 64 * 360 / 4194304, about 0.005493
				// degrees of longitude.
				m.place.setLon(m.place.getLon() - 64 * 360.0 / (256 << 14));
			}
		}
		map.sendBroadcast(new Intent(GuideMapActivity.UpdateScreenAction).putExtra("type", 3));
		AppHost.idle();
		// x is allowed 1 px for rounding in the conversion back to pixels; y and the zoom level
		// must not change.
		assertEquals(before.x - 64, panels(mc).get("Tea House").getPos().x, 1);
		assertEquals(before.y, panels(mc).get("Tea House").getPos().y);
		assertEquals(14, PhysicMap.getZoomLevel());
	}

	@Test
	public void gpsTrackStartsOnFirstFixGrowsAndLocateCentres() throws Exception
	{
		GuideMapActivity map = openMap().get();
		MapControl mc = map.findViewById(R.id.map);
		// Until the first fix, the wait-for-GPS message is on screen.
		assertTrue(AppHost.screen(map).contains(map.getString(R.string.txt_wait_for_gps_msg)));

		AppHost.fix(LAT, LON);
		File gpx = new File(DefinitionAdv.SUMMERPALACE_TRACK_PATH + DefinitionAdv.SUMMERPALACE_TRACK_FILE);
		// tracking() is false while an export or import thread still holds the GPX file, so the
		// file is read only after it has been written.
		assertTrue(AppHost.waitFor(() -> gpx.exists() && tracking(), 5000));
		// The first fix closes the waiting dialog.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		AppHost.fix(LAT + 0.0005, LON + 0.0005);
		AppHost.fix(LAT + 0.001, LON + 0.001);
		String text = new String(Files.readAllBytes(gpx.toPath()), StandardCharsets.UTF_8);
		// Expects the point's coordinates in Java's default double-to-string form, as
		// concatenation produces them.
		assertTrue(text, text.contains("<trkpt lat=\"" + (LAT + 0.001) + "\" lon=\"" + (LON + 0.001) + "\">"));
		// The footer must remain at the end after points have been appended.
		assertTrue(text.endsWith(GpxFile.gpxFooter));
		assertTrue(TrackManager.tracks.size() >= 2);
		assertEquals(View.VISIBLE, all(mc, MarkPanel.class).get(0).getVisibility());
		assertEquals(View.VISIBLE, all(mc, MarkPanel.class).get(1).getVisibility());

		// A small drag moves the view off the fix before the buttons are pressed.
		drag(mc, 300, 400, 10, 10);
		// Every ImageButton except the zoom buttons is clicked; afterwards the view centre must
		// sit on the last fix within 1.5 px.
		for (ImageButton b : all(mc, ImageButton.class))
		{
			if (!(b instanceof ZoomButton))
			{
				b.performClick();
			}
		}
		AppHost.idle();
		double[] centre = centre(mc.getPhysicMap());
		// Puts the last fix in the same world pixel frame that centre() uses.
		double[] fix = world(LAT + 0.001, LON + 0.001, 14);
		assertEquals(fix[0], centre[0], 1.5);
		assertEquals(fix[1], centre[1], 1.5);
	}

	@Test
	public void debugSettingShowsFixCounts() throws Exception
	{
		// The setting command on home sets the debug mode that reset later clears.
		AppHost.menu(home, AudioTourActivity.CMD_SETTING);
		GuideMapActivity map = openMap().get();
		// In debug mode no wait-for-GPS dialog is shown.
		assertNull(ShadowDialog.getLatestDialog());
		AppHost.fix(LAT, LON);
		TextView msg = map.findViewById(R.id.tv_Msg);
		assertEquals(View.VISIBLE, msg.getVisibility());
		// The message reads as the fix count, then latitude and longitude as Java prints them.
		assertEquals("1 " + LAT + " " + LON, msg.getText().toString());
		AppHost.fix(LAT, LON + 0.001);
		assertEquals("2 " + LAT + " " + (LON + 0.001), msg.getText().toString());
	}

	@Test
	public void mediaOnTheTrackLandUnderTheLastFixAndOpen() throws Exception
	{
		AppHost.fix(LAT, LON);
		GuideMapActivity map = openMap().get();
		MapControl mc = map.findViewById(R.id.map);
		AppHost.fix(LAT - 0.0005, LON);
		// The track has to be on before media can be placed on it.
		assertTrue(AppHost.waitFor(() -> tracking(), 5000));
		AppHost.fix(LAT + 0.0005, LON);
		AppHost.fix(LAT + 0.001, LON);
		// Media names join the last fix's latitude and the longitude, each with '.' turned to 'P',
		// with an 'A' between them, under myTrack; a latitude printed as 45.5 would become 45P5.
		String base = DefinitionAdv.SUMMERPALACE_TRACK_PATH + "myTrack/" + ("" + (LAT + 0.001)).replace('.', 'P') + "A"
				+ ("" + LON).replace('.', 'P');

		// text memo
		ShadowActivity.IntentForResult req = popup(map, R.id.btn_text);
		assertEquals(5884, req.requestCode);
		AddMemoActivity memo = Robolectric.buildActivity(AddMemoActivity.class, req.intent).setup().get();
		((EditText) memo.findViewById(R.id.ev_desc)).setText("Bench by the lake");
		memo.findViewById(R.id.btn_save).performClick();
		// The memo's result is handed back to the map as its activity result.
		shadowOf(map).receiveResult(req.intent, shadowOf(memo).getResultCode(), shadowOf(memo).getResultIntent());
		AppHost.idle();
		assertTrue(new File(base + ".txt").exists());
		// open finds the marker whose folder name is the file's path, then double-taps it.
		open(mc, base + ".txt");
		assertTrue(AppHost.screen(map).contains("Bench by the lake"));

		// photo: the camera writes where "output" points (a target SDK below 30 has it scanned into the media store)
		Robolectric.setupContentProvider(AppHost.Media.class, "media");
		req = popup(map, R.id.btn_camera);
		assertEquals("android.media.action.IMAGE_CAPTURE", req.intent.getAction());
		// The content provider registered above records the path the capture will be stored at.
		assertEquals(base + ".jpg", AppHost.Media.scanned);
		try (FileOutputStream jpg = new FileOutputStream(AppHost.Media.scanned))
		{
			Bitmap.createBitmap(8, 8, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 90, jpg);
		}
		shadowOf(map).receiveResult(req.intent, Activity.RESULT_OK, null);
		AppHost.idle();
		Intent album = open(mc, base + ".jpg");
		assertEquals(AlbumViewSmart.class.getName(), album.getComponent().getClassName());
		assertEquals("[" + base + ".jpg]", album.getStringArrayListExtra("cur_list").toString());
		// Photos opened from the track are shown with deletion turned off.
		assertFalse(album.getBooleanExtra("deletable", true));

		// video: the video app answers with a media row naming its file
		req = popup(map, R.id.btn_video);
		assertEquals("android.media.action.VIDEO_CAPTURE", req.intent.getAction());
		// The media row names this file; after the result it is gone from here and a marker for
		// base + ".mp4" opens it.
		File clip = tmp.newFile("VID_1.mp4");
		AppHost.Media.video = clip.getAbsolutePath();
		shadowOf(map).receiveResult(req.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/video/media/1")));
		AppHost.idle();
		assertFalse(clip.exists());
		Intent view = open(mc, base + ".mp4");
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("video/mp4", view.getType());

		// voice: RecordActPage records, then returns 5881 with rec_file
		req = popup(map, R.id.btn_record);
		assertEquals(5880, req.requestCode);
		RecordActPage rec = Robolectric.buildActivity(RecordActPage.class, req.intent).setup().get();
		// The first click starts recording and the second stops it, which sets the result.
		rec.findViewById(R.id.btn_start).performClick();
		rec.findViewById(R.id.btn_start).performClick();
		assertEquals(5881, shadowOf(rec).getResultCode());
		shadowOf(map).receiveResult(req.intent, 5881, shadowOf(rec).getResultIntent());
		AppHost.idle();
		view = open(mc, base + ".amr");
		// Voice notes are opened with type "audio" on the file path itself.
		assertEquals("audio", view.getType());
		assertEquals(base + ".amr", view.getData().getPath());
	}

	/** A memo that cannot be written (a file stands where the track's folder goes) is not reported saved. */
	@Test
	public void memoThatCannotBeWrittenIsNotReportedSaved() throws Exception
	{
		// A plain file named myTrack takes the place of the track folder.
		new File(DefinitionAdv.SUMMERPALACE_TRACK_PATH + "myTrack").createNewFile();
		AddMemoActivity memo = Robolectric.buildActivity(AddMemoActivity.class).setup().get();
		((EditText) memo.findViewById(R.id.ev_desc)).setText("Bench by the lake");
		memo.findViewById(R.id.btn_save).performClick();
		// The failure is reported by a toast, the memo stays open and the result stays cancelled.
		assertEquals("File is not saved", ShadowToast.getTextOfLatestToast());
		assertFalse(memo.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(memo).getResultCode());
	}

	@Test
	public void typeFilterIsSavedAndLeavesOnlyThoseTypes() throws Exception
	{
		AppHost.fix(LAT, LON);
		GuideMapActivity map = openMap().get();
		MapControl mc = map.findViewById(R.id.map);
		ShadowActivity.IntentForResult req = popup(map, R.id.btn_spottype);
		assertEquals(GuideMapActivity.TYPE_FILTER_REQUEST, req.requestCode);
		TypeSelecterActivity types = Robolectric.buildActivity(TypeSelecterActivity.class, req.intent).setup().get();
		LinearLayout boxes = types.findViewById(R.id.layout);
		// One check box for each spot type, in the same order as spotTypes.
		assertEquals(AudioTourActivity.spotTypes.length, boxes.getChildCount());
		for (int i = 0; i < boxes.getChildCount(); i++)
		{
			((CheckBox) boxes.getChildAt(i)).setChecked(AudioTourActivity.spotTypes[i].getType() == 1);
		}
		types.findViewById(R.id.btn_confirm).performClick();
		// The selector answers with code 3 and a type_filter map holding only key 1; the choices
		// are also saved per type name.
		assertEquals(3, shadowOf(types).getResultCode());
		HashMap<?, ?> filter = (HashMap<?, ?>) shadowOf(types).getResultIntent().getSerializableExtra("type_filter");
		assertEquals("[1]", filter.keySet().toString());
		assertTrue(Preferences.getTypeChoose("Sight"));
		assertFalse(Preferences.getTypeChoose("Hotel"));

		shadowOf(map).receiveResult(req.intent, 3, shadowOf(types).getResultIntent());
		AppHost.idle();
		// With only type 1, just East Gate and Lake Pavilion remain visible.
		assertEquals("[East Gate, Lake Pavilion]", new java.util.TreeSet<>(panels(mc).keySet()).toString());
		TypeSelecterActivity again = Robolectric.buildActivity(TypeSelecterActivity.class, req.intent).setup().get();
		// A new selector reads the saved choice back, so the second box is unchecked.
		assertFalse(((CheckBox) ((LinearLayout) again.findViewById(R.id.layout)).getChildAt(1)).isChecked());
	}

	/** Home's Guide button, then the screen it starts, built with that intent. */
	private ActivityController<GuideMapActivity> openMap() throws Exception
	{
		home.findViewById(R.id.btn_guide).performClick();
		// Runs the click's posted work so the map's start intent is queued before it is built.
		AppHost.idle();
		return AppHost.nextController(home);
	}

	/** btn_choice's popup, one of its buttons, and the request it started. */
	private static ShadowActivity.IntentForResult popup(GuideMapActivity map, int button)
	{
		map.findViewById(R.id.btn_choice).performClick();
		// Clicks a button inside the popup that btn_choice opened.
		map.popupWindow.getContentView().findViewById(button).performClick();
		AppHost.idle();
		return shadowOf(map).getNextStartedActivityForResult();
	}

	/** Double-taps the marker of a media file; returns what it started (or null for a dialog). */
	private static Intent open(MapControl mc, String path)
	{
		String name = null;
		for (MarkerManager.Marker m : MarkerManager.markers)
		{
			// If several markers share the path, the last one found is used; if none does, panel
			// is null and assertNotNull fails with the path as its message.
			if (path.equals(m.place.getFoldername()))
			{
				name = m.place.getName();
			}
		}
		SpotPanel panel = panels(mc).get(name);
		assertNotNull(path, panel);
		tap(panel, 0, 0);
		tap(panel, 0, 0);
		// Null when the double tap showed a dialog rather than starting an activity.
		return shadowOf((Activity) mc.getContext()).getNextStartedActivity();
	}

	private static Map<String, SpotPanel> panels(MapControl mc)
	{
		Map<String, SpotPanel> shown = new HashMap<>();
		for (int i = 0; i < mc.getChildCount(); i++)
		{
			// Only visible SpotPanels are kept, keyed by their text; a later panel with the same
			// text replaces an earlier one.
			if (mc.getChildAt(i) instanceof SpotPanel && mc.getChildAt(i).getVisibility() == View.VISIBLE)
			{
				shown.put(((SpotPanel) mc.getChildAt(i)).getText(), (SpotPanel) mc.getChildAt(i));
			}
		}
		return shown;
	}

	private static Bitmap bitmap(SpotPanel panel)
	{
		return ((android.graphics.drawable.BitmapDrawable) ((ImageView) panel.findViewById(9998)).getDrawable()).getBitmap();
	}

	/** The views of that class under g, depth first. */
	private static <T extends View> java.util.List<T> all(android.view.ViewGroup g, Class<T> cls)
	{
		java.util.List<T> found = new ArrayList<>();
		for (int i = 0; i < g.getChildCount(); i++)
		{
			View v = g.getChildAt(i);
			if (cls.isInstance(v))
			{
				found.add(cls.cast(v));
			}
			if (v instanceof android.view.ViewGroup)
			{
				// Nested groups are searched as well, each parent ahead of its children.
				found.addAll(all((android.view.ViewGroup) v, cls));
			}
		}
		return found;
	}

	private static void touch(View v, int action)
	{
		long t = SystemClock.uptimeMillis();
		// The event lands at (0,0) of the view, with the press time equal to the event time.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 0, 0, 0));
	}

	/** Threads running a map's idle loop (it hides the zoom panel). */
	private static long mapTimers()
	{
		// Counts threads with a run frame in a nested or anonymous class of MapControl; the "$"
		// marks such classes.
		return Thread.getAllStackTraces().values().stream().filter(stack -> java.util.Arrays.stream(stack).anyMatch(
				f -> f.getClassName().startsWith(MapControl.class.getName() + "$") && f.getMethodName().equals("run"))).count();
	}

	private static void tap(View v, int x, int y)
	{
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		// The sleep keeps the next tap's timestamps apart, and idle runs the work the events
		// posted.
		SystemClock.sleep(60);
		AppHost.idle();
	}

	/** A finger drag on the map from (x0,y0) to (x1,y1). */
	private static void drag(MapControl mc, int x0, int y0, int x1, int y1)
	{
		// The map's drawing panel is the first child of MapControl.
		View panel = mc.getChildAt(0);
		long t = SystemClock.uptimeMillis();
		panel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		panel.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, x1, y1, 0));
		panel.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, x1, y1, 0));
		AppHost.idle();
	}

	private static void zoom(MapControl mc, boolean in)
	{
		ZoomControls zc = mc.findViewById(8080);
		// As used here, child 1 of the ZoomControls zooms in and child 0 zooms out.
		zc.getChildAt(in ? 1 : 0).performClick();
	}

	/** Waits, without running the main looper, until ResizeEngine scales the frame; returns that scale. */
	private static float animate(PhysicMap pm) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 3000;
		// Polls every 2 ms for up to 3 s; returns 1 if no animation started in that time.
		while (pm.scaleFactor == 1f && System.currentTimeMillis() < end)
		{
			Thread.sleep(2);
		}
		return pm.scaleFactor;
	}

	/** World pixel of the view centre at the current zoom. */
	private static double[] centre(PhysicMap pm)
	{
		MapLayer.TileLayer layer = MapLayer.getSingleton().map_Layers.get(PhysicMap.getZoomLevel());
		// The tile's index plus the layer's first row or column, times 256, minus the global
		// offset, plus half the view; with tile x 0, first row 0, offset x -100 and width 320 that
		// gives 0 + 100 + 160 = 260.
		return new double[] {
				(pm.getDefaultTile().x + layer.getFromRow()) * 256.0 - pm.getGlobalOffset().x + pm.getWidth() / 2,
				(pm.getDefaultTile().y + layer.getFromColumn()) * 256.0 - pm.getGlobalOffset().y + pm.getHeight() / 2 };
	}

	private static double[] world(double lat, double lon, int zoom)
	{
		MapLayer.TileLayer layer = MapLayer.getSingleton().map_Layers.get(zoom);
		// The fix's tile plus the layer's first row or column, times 256, plus the pixel inside
		// the tile, in the same frame as centre().
		return new double[] {
				(GeoUtils.toTileXY(lat, lon, zoom).x + layer.getFromRow()) * 256 + GeoUtils.getPixelOffsetInTile(lat, lon, zoom).x,
				(GeoUtils.toTileXY(lat, lon, zoom).y + layer.getFromColumn()) * 256 + GeoUtils.getPixelOffsetInTile(lat, lon, zoom).y };
	}

	private static void assertScale(GuideMapActivity map, int drawable)
	{
		ImageView scale = map.findViewById(R.id.scale);
		// Compares the resource id the scale drawable was created from.
		assertEquals(drawable, shadowOf(scale.getDrawable()).getCreatedFromResId());
	}

	/** The track is on and the app's GPX threads (export, import) are done with the file. */
	private static boolean tracking()
	{
		for (Thread t : Thread.getAllStackTraces().keySet())
		{
			// While a thread named "Export Thread" or "import gpx" is alive, the GPX file may
			// still be written or read.
			if (t.getName().equals("Export Thread") || t.getName().equals("import gpx"))
			{
				return false;
			}
		}
		// bStartTrack is private, so it is read by reflection.
		return ReflectionHelpers.getStaticField(GuideMapActivity.class, "bStartTrack");
	}

	private static void setTracking(boolean on)
	{
		for (String name : new String[] { "bStartTrack", "bStartLocation" })
		{
			ReflectionHelpers.setStaticField(GuideMapActivity.class, name, on);
		}
	}
}
