package com.alnora.bwg;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.alnora.bwg.map.ui.MarkerManager;
import com.alnora.bwg.map.ui.SpotPanel;
import com.alnora.bwg.utils.DefinitionAdv;
import com.alnora.bwg.utils.FileHandler;
import com.alnora.bwg.utils.SpotPlace;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** User spots from the guide map: nearby spots with arrows, adding a spot, calibrating one. */
@RunWith(RobolectricTestRunner.class)
public class UserSpotTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final double LAT = 45.003, LON = 10.005;

	@Before
	public void reset()
	{
		resetGuideMap();
	}

	/** What the guide map and its spot screens leave in statics: the GPS listener, the last fix, markers, the reminder. */
	static void resetGuideMap()
	{
		GuideMapActivity.gpsLocationListener = null;
		AudioTourActivity.currentLocation = null;
		MarkerManager.markers.clear();
		DefinitionAdv.bDownReminder = false;
	}

	/** The guide map as home's btn_guide opens it, with a GPS fix and an orientation sensor. */
	static GuideMapActivity guideMap(File card) throws Exception
	{
		AppHost.installPack(card);
		AudioTourActivity home = AppHost.home();
		AppHost.fix(LAT, LON);
		home.findViewById(R.id.btn_guide).performClick();
		AppHost.idle();
		GuideMapActivity map = AppHost.next(home);
		AppHost.fix(LAT, LON);
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
		return map;
	}

	static void azimuth(float deg)
	{
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		SensorEvent e = SensorEventBuilder.newBuilder().setSensor(sm.getDefaultSensor(Sensor.TYPE_ORIENTATION))
				.setValues(new float[] { deg, 0, 0 }).build();
		shadowOf(sm).sendSensorEventToListeners(e);
		AppHost.idle();
	}

	/** The menu of the nearby spots and of the compass page: calibrate asks first, item 1 is not ready, item 0 adds a spot. */
	static void spotMenu(Activity screen)
	{
		assertTrue(AppHost.menu(screen, 2));
		assertTrue(AppHost.screen(screen).contains(screen.getString(R.string.txt_dialog_msg_calibration)));
		AppHost.answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(AppHost.menu(screen, 1));
		assertEquals(screen.getString(R.string.txt_release_soon), ShadowToast.getTextOfLatestToast());
		assertTrue(AppHost.menu(screen, 0));
		assertEquals(AddSpotActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	/** The visible child of a row with that id, or null. */
	private static View shown(ListView lv, int row, int id)
	{
		View v = lv.getChildAt(row).findViewById(id);
		return v.getVisibility() == View.VISIBLE ? v : null;
	}

	/**
	 * Guide map btn_spot: type-1 spots nearest first with distance and an arrow at bearing minus azimuth;
	 * the clip plays, pauses, keeps its spot when the list is sorted again, survives a pause of the screen;
	 * another type; the menu; go to map; a new list has one loading row.
	 */
	@Test
	public void nearbySpots() throws Exception
	{
		GuideMapActivity map = guideMap(tmp.getRoot());
		map.findViewById(R.id.btn_spot).performClick();
		ActivityController<PopSpotMapActivity> c = AppHost.nextController(map);
		PopSpotMapActivity pop = c.get();
		assertTrue(AppHost.screen(pop), AppHost.screen(pop).matches("(?s)Sight\\nEast Gate\\n \\(674m  N331\\)\\nLake Pavilion\\n \\(1.0km  N51\\)\\n"));
		ListView lv = (ListView) pop.findViewById(R.id.lv_pop_spots);
		for (int i = 0; i < 4; i++)
		{
			azimuth(90);
		}
		assertEquals(331 - 90, (float) ReflectionHelpers.getField(lv.getChildAt(0).findViewById(R.id.v_view), "mAngle"), 0);
		assertEquals(51 - 90 + 360, (float) ReflectionHelpers.getField(lv.getChildAt(1).findViewById(R.id.v_view), "mAngle"), 0);

		AppHost.clip(DefinitionAdv.SUMMERPALACE_SPOT_PATH + "s01/brief.amr", 60000);
		shown(lv, 0, R.id.ib_plays).performClick();
		MediaPlayer player = ReflectionHelpers.getField(pop, "mediaPlayer");
		assertTrue(AppHost.waitFor(player::isPlaying, 5000));
		shown(lv, 0, R.id.ib_pauses).performClick();
		AppHost.idle();
		assertFalse(player.isPlaying());
		assertNotNull(shown(lv, 0, R.id.ib_plays));
		shown(lv, 0, R.id.ib_plays).performClick();
		AppHost.idle();
		assertTrue(player.isPlaying());
		// at the Lake Pavilion the list is sorted again: the pause button goes with the East Gate
		AppHost.fix(45.0087, 10.015);
		for (int i = 0; i < 3; i++)
		{
			azimuth(90);
		}
		assertTrue(AppHost.texts(lv).startsWith("Lake Pavilion\n"));
		assertNotNull(shown(lv, 1, R.id.ib_pauses));
		assertNotNull(shown(lv, 0, R.id.ib_plays));
		AppHost.fix(LAT, LON);
		c.pause().resume();
		AppHost.idle();
		assertFalse(player.isPlaying());
		assertNotNull(shown(lv, 0, R.id.ib_plays));

		((Spinner) pop.findViewById(R.id.spinner)).setSelection(1);
		AppHost.idle();
		assertTrue(AppHost.screen(pop).startsWith("Hotel\nLakeside Hotel\n (448m  N206)\n"));
		assertNull(shown(lv, 0, R.id.ib_plays));
		assertNotNull(shown(lv, 0, R.id.ib_disable));

		spotMenu(pop);

		shown(lv, 0, R.id.ib_gomap).performClick();
		AppHost.idle();
		Intent go = AppHost.lastMapBroadcast();
		assertEquals(GuideMapActivity.SearchAction, go.getAction());
		assertEquals(44.999379, go.getDoubleExtra("lat", 0), 1e-9);
		assertEquals(10.002502, go.getDoubleExtra("lon", 0), 1e-9);
		assertTrue(pop.isFinishing());

		// a new list starts with one loading row
		map.findViewById(R.id.btn_spot).performClick();
		PopSpotMapActivity again = Robolectric.buildActivity(PopSpotMapActivity.class, shadowOf(map).getNextStartedActivity()).create().get();
		assertEquals(1, ((ListView) again.findViewById(R.id.lv_pop_spots)).getFooterViewsCount());
	}

	private static File copy(String from, File to) throws Exception
	{
		to.getParentFile().mkdirs();
		Files.copy(new File(DefinitionAdv.SUMMERPALACE_SPOT_PATH + from).toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return to;
	}

	/** The visible spot of that name on the guide map, or null. */
	private static SpotPanel onMap(GuideMapActivity map, String name)
	{
		ViewGroup mc = (ViewGroup) map.findViewById(R.id.map);
		for (int i = 0; i < mc.getChildCount(); i++)
		{
			View v = mc.getChildAt(i);
			if (v instanceof SpotPanel && v.getVisibility() == View.VISIBLE && name.equals(((SpotPanel) v).getText()))
			{
				return (SpotPanel) v;
			}
		}
		return null;
	}

	/** Saves at the fixes: first (lat + 0.001, lon + 0.001), then (lat, lon) once the first is counted. */
	private static void measure(Runnable save, Activity a, String first) throws Exception
	{
		AppHost.fix(LAT + 0.001, LON + 0.001);
		save.run();
		assertTrue(AppHost.waitFor(() -> AppHost.screen(a).contains(first), 5000));
		AppHost.fix(LAT, LON + 0.0005);
		assertTrue(AppHost.waitFor(() -> AppHost.screen(a).contains(a.getString(R.string.tip_adjust)), 20000));
	}

	/**
	 * Guide map menu 0: a spot with a photo, a video and a voice note saved with GPS at the mean of ten fixes
	 * without the highest and lowest; its files, spot_user.xml, and its marker after tip_adjust.
	 */
	@Test
	public void addSpotWithGps() throws Exception
	{
		GuideMapActivity map = guideMap(tmp.getRoot());
		assertTrue(AppHost.menu(map, 0));
		AddSpotActivity add = AppHost.next(map);
		((EditText) add.findViewById(R.id.ev_tile)).setText("Old Well");
		((EditText) add.findViewById(R.id.ev_desc)).setText("A stone well.");
		((Spinner) add.findViewById(R.id.spinner)).setSelection(1, false);

		Robolectric.setupContentProvider(AppHost.Media.class, "media");
		add.findViewById(R.id.btn_camera).performClick();
		copy("image/s02_1.jpg", new File(AppHost.Media.scanned));
		shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		add.findViewById(R.id.btn_video).performClick();
		AppHost.Media.video = copy("s01/brief.amr", new File(tmp.getRoot(), "DCIM/v1.mp4")).getPath();
		shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/video/media/1")));
		add.findViewById(R.id.btn_record).performClick();
		File voice = copy("s01/brief.amr", new File(DefinitionAdv.SUMMERPALACE_TEMP_PATH + "recaudio_1.amr"));
		shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivityForResult().intent, AddSpotActivity.RECORD_RETURN,
				new Intent().putExtra("rec_file", voice.getPath()));
		AppHost.idle();
		String rows = AppHost.texts(add.findViewById(R.id.list));
		assertTrue(rows, rows.matches("(?s)B\\d+\\.jpg\\n.*B\\d+\\.mp4\\n.*recaudio_1\\.amr\\n.*"));

		measure(add.findViewById(R.id.btn_save_gps)::performClick, add, "1 / 10");
		String spots = DefinitionAdv.SUMMERPALACE_SPOT_PATH;
		SpotPlace sp = (SpotPlace) FileHandler.parseSpotsInfo(spots + "spot_user.xml").get(0);
		assertEquals("Old Well B1000 2 true", sp.getName() + " " + sp.getFoldername() + " " + sp.getType() + " " + sp.getUserspot());
		assertEquals(LAT, sp.getLat(), 1e-9);
		assertEquals(LON + 0.0005, sp.getLon(), 1e-9);
		assertEquals("A stone well.", FileHandler.getFileContent(spots + "B1000/1.txt"));
		Matcher index = Pattern.compile("<root><name>Old Well</name><images><image seq=\"1\">(B\\d+\\.jpg)</image></images>"
				+ "<audios><audio seq=\"3\">recaudio_1\\.amr</audio></audios><videos><video seq=\"2\">(B\\d+\\.mp4)</video></videos></root>")
				.matcher(FileHandler.getFileContent(spots + "B1000/index.xml").replace("\r", ""));
		assertTrue(index.matches());
		for (String f : new String[] { "B1000/index.jpg", "thumb/" + index.group(1), "image/" + index.group(1), "audio/recaudio_1.amr",
				"video/" + index.group(2) })
		{
			assertTrue(f, new File(spots + f).exists());
		}
		String onsite = DefinitionAdv.SUMMERPALACE_ONSITE_PATH + "Old Well/";
		assertEquals("A stone well.", new String(Files.readAllBytes(new File(onsite + "1.txt").toPath()), "UTF-8"));
		for (String f : new String[] { index.group(1), index.group(2), "recaudio_1.amr" })
		{
			assertTrue(f, new File(onsite + f).exists());
		}
		AppHost.answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(add.isFinishing());
		assertNotNull(onMap(map, "Old Well"));
	}

	/**
	 * Save needs a title, and one no marker has (any case); Save with copy puts the spot at the mean of the
	 * markers, with the description shown (an empty one takes the title).
	 */
	@Test
	public void addSpotRulesAndCopy() throws Exception
	{
		GuideMapActivity map = guideMap(tmp.getRoot());
		assertTrue(AppHost.menu(map, 0));
		AddSpotActivity add = AppHost.next(map);
		EditText title = (EditText) add.findViewById(R.id.ev_tile);
		add.findViewById(R.id.btn_save_copy).performClick();
		assertTrue(AppHost.screen(add).contains(add.getString(R.string.tip_nullFields)));
		AppHost.answer(DialogInterface.BUTTON_POSITIVE);
		title.setText("east GATE");
		add.findViewById(R.id.btn_save_copy).performClick();
		assertTrue(AppHost.screen(add).contains(add.getString(R.string.tip_repeated_fields)));
		assertEquals("", title.getText().toString());
		AppHost.answer(DialogInterface.BUTTON_POSITIVE);
		assertFalse(new File(DefinitionAdv.SUMMERPALACE_SPOT_PATH + "spot_user.xml").exists());

		double lat = 0, lon = 0;
		for (MarkerManager.Marker m : MarkerManager.markers)
		{
			lat += m.place.getLat() / MarkerManager.markers.size();
			lon += m.place.getLon() / MarkerManager.markers.size();
		}
		title.setText("Kiosk");
		add.findViewById(R.id.btn_save_copy).performClick();
		assertTrue(AppHost.waitFor(() -> AppHost.screen(add).contains(add.getString(R.string.tip_adjust)), 5000));
		SpotPlace sp = (SpotPlace) FileHandler.parseSpotsInfo(DefinitionAdv.SUMMERPALACE_SPOT_PATH + "spot_user.xml").get(0);
		assertEquals("Kiosk B1000 1", sp.getName() + " " + sp.getFoldername() + " " + sp.getType());
		assertEquals(lat, sp.getLat(), 1e-9);
		assertEquals(lon, sp.getLon(), 1e-9);
		// the description left empty took the first title tried, as the screen shows it
		assertEquals("east GATE", ((EditText) add.findViewById(R.id.ev_desc)).getText().toString());
		assertEquals("east GATE", FileHandler.getFileContent(DefinitionAdv.SUMMERPALACE_SPOT_PATH + "B1000/1.txt"));
	}

	/**
	 * Save with GPS while location is off ends as a cancelled measurement; AddSpot and AdjustSpot left
	 * while measuring goes on (its dialog dismissed with back) show no result dialog.
	 */
	@Test
	public void measuringWithoutLocationOrAfterLeaving() throws Exception
	{
		GuideMapActivity map = guideMap(tmp.getRoot());
		assertTrue(AppHost.menu(map, 0));
		AddSpotActivity add = AppHost.next(map);
		((EditText) add.findViewById(R.id.ev_tile)).setText("Old Well");
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setLocationEnabled(false);
		add.findViewById(R.id.btn_save_gps).performClick();
		assertTrue(AppHost.waitFor(() -> add.getString(R.string.tip_cancel).equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertFalse(AppHost.screen(add).contains(add.getString(R.string.tip_adjust)));
		assertFalse(add.isFinishing());

		shadowOf(lm).setLocationEnabled(true);
		add.findViewById(R.id.btn_save_gps).performClick();
		assertTrue(AppHost.waitFor(() -> AppHost.screen(add).contains("1 / 10"), 5000));
		ShadowDialog.getLatestDialog().onBackPressed();
		add.onBackPressed();
		assertTrue(AppHost.menu(map, 1));
		AdjustSpotActivity adjust = AppHost.next(map);
		AppHost.clickRow((ListView) adjust.findViewById(R.id.list), 0);
		assertTrue(AppHost.waitFor(() -> AppHost.screen(adjust).contains("\n1\n"), 5000));
		ShadowDialog.getLatestDialog().onBackPressed();
		adjust.onBackPressed();
		Thread addThread = ReflectionHelpers.getField(add, "thread"), adjustThread = ReflectionHelpers.getField(adjust, "thread");
		assertTrue(AppHost.waitFor(() -> !addThread.isAlive() && !adjustThread.isAlive(), 20000));
		Thread.sleep(200);
		AppHost.idle();
		assertFalse(AppHost.screen(adjust).contains(adjust.getString(R.string.tip_adjust)));
	}

	/**
	 * Guide map menu 1: spots of the chosen type nearest first; a tap moves that spot to the mean of ten fixes
	 * without the highest and lowest, saves spot_user.xml and moves its marker after tip_adjust; Cancel stops.
	 */
	@Test
	public void calibrateSpot() throws Exception
	{
		GuideMapActivity map = guideMap(tmp.getRoot());
		assertTrue(AppHost.menu(map, 1));
		AdjustSpotActivity adjust = AppHost.next(map);
		ListView lv = (ListView) adjust.findViewById(R.id.list);
		assertEquals("East Gate (674m)\nLake Pavilion (1.0km)\n", AppHost.texts(lv));
		((Spinner) adjust.findViewById(R.id.spinner)).setSelection(1);
		AppHost.idle();
		assertEquals("Lakeside Hotel (448m)\n", AppHost.texts(lv));
		android.graphics.Point was = new android.graphics.Point(onMap(map, "Lakeside Hotel").getPos());

		measure(() -> AppHost.clickRow(lv, 0), adjust, "\n1\n");
		SpotPlace sp = (SpotPlace) FileHandler.parseSpotsInfo(DefinitionAdv.SUMMERPALACE_SPOT_PATH + "spot_user.xml").get(0);
		assertEquals("Lakeside Hotel s03 2 true", sp.getName() + " " + sp.getFoldername() + " " + sp.getType() + " " + sp.getUserspot());
		assertEquals(LAT, sp.getLat(), 1e-9);
		assertEquals(LON + 0.0005, sp.getLon(), 1e-9);
		AppHost.answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(adjust.isFinishing());
		assertNotEquals(was, onMap(map, "Lakeside Hotel").getPos());
		assertEquals(1, GuideMapTest.markersAt("Lakeside Hotel", LAT));
		AppHost.tab(AppHost.browseTabs(), R.string.tab_track);
		assertEquals(1, GuideMapTest.markersAt("Lakeside Hotel", LAT));

		assertTrue(AppHost.menu(map, 1));
		AdjustSpotActivity again = AppHost.next(map);
		long saved = new File(DefinitionAdv.SUMMERPALACE_SPOT_PATH + "spot_user.xml").lastModified();
		ListView lv2 = (ListView) again.findViewById(R.id.list);
		AppHost.clickRow(lv2, 0);
		assertTrue(AppHost.waitFor(() -> AppHost.screen(again).contains(again.getString(R.string.txt_gps_recording)), 5000));
		AppHost.answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(again.isFinishing());
		assertTrue(AppHost.waitFor(() -> again.getString(R.string.tip_cancel).equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertEquals(saved, new File(DefinitionAdv.SUMMERPALACE_SPOT_PATH + "spot_user.xml").lastModified());
	}
}
