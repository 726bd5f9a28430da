/*
 * Drives the browse screen's track tab through AppHost as a user would and checks its spot list,
 * opened GPX tracks, recommended routes and a track's media. Before each test the setup clears the
 * static managers and paths that the tab reads and writes, installs the pack on a fresh card
 * folder and keeps the tab's activity and its map view in fields shared by every helper. The
 * popup, myTracks and openTrack helpers repeat the user's taps and idle the main looper between
 * them so posted work runs in order. The render and onScreen helpers turn map state into pixels,
 * so tests can check centring and drawn stop numbers.
 */
package com.alnora.bwg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ListView;

import com.alnora.bwg.map.ui.MapControl;
import com.alnora.bwg.map.ui.MarkerManager;
import com.alnora.bwg.map.ui.PhysicMap;
import com.alnora.bwg.map.ui.RouterManager;
import com.alnora.bwg.map.ui.SpotPanel;
import com.alnora.bwg.map.ui.TrackManager;
import com.alnora.bwg.map.utils.GeoUtils;
import com.alnora.bwg.map.utils.Point;
import com.alnora.bwg.utils.DefinitionAdv;
import com.alnora.bwg.utils.SpotPlace;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** The browse screen's track tab (spot map), its spot list, tracks, routes, and a track's media. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w512dp-h768dp")
public class TrackMapTest
{
	/**
	 * A new folder for each test, given to AppHost.installPack as the card.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set in openTrackTab before every test; mapControl is this activity's R.id.map view.
	 */
	private SpotMapActivity map;
	private MapControl mapControl;

	/** Home -> browser -> tab 4, as the app reaches the track tab. */
	@Before
	public void openTrackTab() throws Exception
	{
		// These are statics, so they keep whatever an earlier test left unless cleared before the
		// tab opens.
		MarkerManager.markers.clear();
		TrackManager.tracks.clear();
		RouterManager.routers.clear();
		SpotMapActivity.strCurrGPXPath = "";
		// The first spot-list test points this at the real location service, so it is cleared both
		// before and after each test.
		GuideMapActivity.locationManager = null;
		AudioTourActivity.currentLocation = null;
		AppHost.installPack(tmp.getRoot());
		map = AppHost.tab(AppHost.browseTabs(), R.string.tab_track);
		mapControl = (MapControl) map.findViewById(R.id.map);
	}

	@After
	public void dropLocationManager()
	{
		GuideMapActivity.locationManager = null;
	}

	/** Picks one of btn_map's popup buttons. */
	private void popup(int id)
	{
		// btn_map opens the popup window; idling first lets it show before one of its buttons is
		// clicked, and idling again runs what that click posts.
		map.findViewById(R.id.btn_map).performClick();
		AppHost.idle();
		map.popupWindow.getContentView().findViewById(id).performClick();
		AppHost.idle();
	}

	/** Draws the map as the screen would; route lines and stop numbers are placed while drawing. */
	private void render()
	{
		// The bitmap takes the map view's laid-out size; a zero width or height would make
		// createBitmap throw.
		Bitmap b = Bitmap.createBitmap(mapControl.getWidth(), mapControl.getHeight(), Bitmap.Config.ARGB_8888);
		mapControl.draw(new Canvas(b));
	}

	/** Where the map shows a point, in map pixels. */
	private int[] onScreen(double lat, double lon)
	{
		// Tile difference times 256 pixels, plus the offset inside the tile, plus the map's global
		// offset: a point one tile right of the default tile, 10 pixels in, with a global x offset
		// of -100, lands at 256 + 10 - 100 = 166.
		PhysicMap pm = mapControl.getPhysicMap();
		int z = PhysicMap.getZoomLevel();
		Point tile = GeoUtils.toTileXY(lat, lon, z);
		Point off = GeoUtils.getPixelOffsetInTile(lat, lon, z);
		return new int[] {(int) ((tile.x - pm.getDefaultTile().x) * 256 + off.x + pm.getGlobalOffset().x),
				(int) ((tile.y - pm.getDefaultTile().y) * 256 + off.y + pm.getGlobalOffset().y)};
	}

	private void assertCentredOn(double lat, double lon)
	{
		int[] p = onScreen(lat, lon);
		// A delta of 1 pixel allows for the int truncation in onScreen.
		assertEquals(mapControl.getPhysicMap().getWidth() / 2, p[0], 1);
		assertEquals(mapControl.getPhysicMap().getHeight() / 2, p[1], 1);
	}

	private SpotPanel panel(String name)
	{
		// Throws instead of returning null, so a missing panel fails with its name.
		for (int i = 0; i < mapControl.getChildCount(); i++)
		{
			View v = mapControl.getChildAt(i);
			if (v instanceof SpotPanel && name.equals(((SpotPanel) v).getText()))
			{
				return (SpotPanel) v;
			}
		}
		throw new AssertionError("no panel " + name);
	}

	private static List<String> markerNames(boolean media)
	{
		List<String> names = new ArrayList<String>();
		for (MarkerManager.Marker m : MarkerManager.markers)
		{
			// Type 100 and above counts as media here; media markers are listed by folder name,
			// which the tests compare to file paths, and markers with empty names are skipped.
			if ((m.place.getType() >= 100) == media && m.place.getName().length() > 0)
			{
				names.add(media ? m.place.getFoldername() : m.place.getName());
			}
		}
		return names;
	}

	private PopTrackManagerActivity myTracks() throws Exception
	{
		popup(R.id.btn_mytrack);
		PopTrackManagerActivity tm = AppHost.next(map);
		// The track list fills in the background, so this waits up to 5 seconds for demo.gpx to
		// appear.
		assertTrue(AppHost.waitFor(() -> AppHost.screen(tm).contains("/demo.gpx"), 5000));
		return tm;
	}

	private void openTrack(PopTrackManagerActivity tm, int row)
	{
		AppHost.clickRow((ListView) tm.findViewById(R.id.lv_tracks), row);
		// Choosing a row finishes the track manager; the idle after it lets the map apply the
		// track.
		assertTrue(AppHost.waitFor(tm::isFinishing, 5000));
		AppHost.idle();
	}

	@Test
	public void trackTabShowsSpotsAndListsThemNearestFirstWithClips() throws Exception
	{
		assertEquals(List.of("East Gate", "Lake Pavilion", "Lakeside Hotel", "Tea House"), markerNames(false));

		// the guide map's location manager has a fix at the Tea House
		GuideMapActivity.locationManager = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		// The fix sits at the Tea House, so the list below starts with it and ends with the
		// farthest spot, East Gate.
		AppHost.fix(44.998213, 10.014038);
		map.findViewById(R.id.btn_spot).performClick();
		PopSpotActivity pop = AppHost.next(map);
		ListView lv = (ListView) pop.findViewById(R.id.lv_pop_spots);
		// The list keeps a footer row while loading; waiting for it to go means the rows are
		// final.
		assertTrue(AppHost.waitFor(() -> lv.getFooterViewsCount() == 0, 3000));
		assertEquals("Tea House\nLakeside Hotel\nLake Pavilion\nEast Gate\n", AppHost.texts(lv));

		AppHost.clip(DefinitionAdv.SUMMERPALACE_SPOT_PATH + "s01/brief.amr", 3000);
		lv.getChildAt(3).findViewById(R.id.ib_plays).performClick();
		MediaPlayer player = ReflectionHelpers.getField(pop, "mediaPlayer");
		assertTrue(AppHost.waitFor(player::isPlaying, 3000));
		// While one row plays, its pause button shows and the other rows lose their play button.
		assertEquals(View.VISIBLE, lv.getChildAt(3).findViewById(R.id.ib_pauses).getVisibility());
		assertEquals(View.GONE, lv.getChildAt(0).findViewById(R.id.ib_plays).getVisibility());

		// Tapping a row opens that spot's details with the spot as cur_spot and closes the list.
		AppHost.clickRow(lv, 1);
		Intent detail = shadowOf(pop).getNextStartedActivity();
		assertEquals(DetailSpotActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("Lakeside Hotel", ((SpotPlace) detail.getSerializableExtra("cur_spot")).getName());
		assertTrue(pop.isFinishing());
	}

	@Test
	public void myTracksOpenDrawsTrackAndMediaAndCurrentTrackActionsUseIt() throws Exception
	{
		String track = DefinitionAdv.SUMMERPALACE_TRACK_PATH;
		// no track opened yet: manage and delete say so
		for (int id : new int[] {R.id.btn_track_manage_curr, R.id.btn_track_delete_curr})
		{
			// With no track open, both current-track actions show the no-track message and start
			// no activity.
			popup(id);
			assertTrue(AppHost.screen(map).contains(map.getString(R.string.txt_dialog_msg_notrack)));
			AppHost.answer(DialogInterface.BUTTON_POSITIVE);
			assertNull(shadowOf(map).getNextStartedActivity());
		}

		PopTrackManagerActivity tm = myTracks();
		// A row shows the media counts, the file name, the start time, then duration and distance.
		assertTrue(AppHost.screen(tm).contains(" Photos(1) Notes(1)\n/demo.gpx\nStart: 2024-05-01"));
		assertTrue(AppHost.screen(tm).contains("Duration: 00:04:00 Distance: 1.5km"));
		openTrack(tm, 0);
		assertEquals(new File(track + "demo.gpx").getAbsolutePath(), SpotMapActivity.strCurrGPXPath);
		assertEquals(3, TrackManager.tracks.size());
		// The map centres on the coordinates that also name the track's photo file.
		assertCentredOn(45.008312, 10.000854);
		assertEquals(List.of(new File(track + "demo/44P998213A10P014038.txt").getAbsolutePath(),
				new File(track + "demo/45P008312A10P000854.jpg").getAbsolutePath()),
				markerNames(true).stream().sorted().toList());
		// A sixth point puts the last index on a group end: the track still ends on the recorded last point.
		Path gpx = new File(track + "demo.gpx").toPath();
		// This adds the sixth trkpt; the loaded track still has three points, and the last is the
		// new one at 44.997, 10.016.
		Files.writeString(gpx, Files.readString(gpx).replace("</trkseg>",
				"<trkpt lat=\"44.997\" lon=\"10.016\"><time>2024-05-01T08:05:00Z</time></trkpt></trkseg>"));
		openTrack(myTracks(), 0);
		Location end = TrackManager.tracks.get(TrackManager.tracks.size() - 1).location;
		assertEquals("3 44.997 10.016", TrackManager.tracks.size() + " " + end.getLatitude() + " " + end.getLongitude());

		// Manage opens AttachActivity on the folder named after the open GPX file without its
		// extension.
		popup(R.id.btn_track_manage_curr);
		Intent attach = shadowOf(map).getNextStartedActivity();
		assertEquals(AttachActivity.class.getName(), attach.getComponent().getClassName());
		assertEquals(new File(track + "demo").getAbsolutePath(), attach.getStringExtra("root_dir"));

		// After confirming, delete removes the GPX file and its folder, the track points, the
		// media markers and the current path.
		popup(R.id.btn_track_delete_curr);
		assertTrue(AppHost.screen(map).contains(map.getString(R.string.txt_del_tip)));
		AppHost.answer(DialogInterface.BUTTON_POSITIVE);
		assertFalse(new File(track + "demo.gpx").exists());
		assertFalse(new File(track + "demo").exists());
		assertEquals(0, TrackManager.tracks.size());
		assertEquals(List.of(), markerNames(true));
		assertEquals("", SpotMapActivity.strCurrGPXPath);
	}

	@Test
	public void unreadableTrackLeavesTheOpenTrackAndCanBeDeletedFromTheList() throws Exception
	{
		String track = DefinitionAdv.SUMMERPALACE_TRACK_PATH;
		openTrack(myTracks(), 0);
		// A cut-off GPX file; zbad lists after demo, as row 1.
		Files.writeString(new File(track + "zbad.gpx").toPath(), "<gpx><trk><trkseg><trkpt lat=");
		new File(track + "zbad").mkdir();
		PopTrackManagerActivity tm = myTracks();
		openTrack(tm, 1);
		// Opening the unreadable track leaves demo open with its three points.
		assertEquals(new File(track + "demo.gpx").getAbsolutePath(), SpotMapActivity.strCurrGPXPath);
		assertEquals(3, TrackManager.tracks.size());

		tm = myTracks();
		ListView lv = (ListView) tm.findViewById(R.id.lv_tracks);
		// The row's own delete button, once confirmed, removes both the file and its folder and
		// leaves demo as the only row.
		lv.getChildAt(1).findViewById(R.id.btn_delete).performClick();
		AppHost.idle();
		AppHost.answer(DialogInterface.BUTTON_POSITIVE);
		assertFalse(new File(track + "zbad.gpx").exists());
		assertFalse(new File(track + "zbad").exists());
		assertEquals(1, lv.getAdapter().getCount());
		assertTrue(new File(track + "demo.gpx").exists());
	}

	@Test
	public void routeIsDrawnWithNumberedStopsFromItsStartAndTheEmptyRouteClearsIt() throws Exception
	{
		popup(R.id.btn_myrecommend);
		Activity routes = AppHost.next(map);
		// Row 2 is the route with no spots.
		assertEquals("Routes\nEast Gate-Lake Pavilion-Tea House\nTea House-Lakeside Hotel\nThis route has no spots.\n",
				AppHost.screen(routes));
		AppHost.clickRow((ListView) routes.findViewById(R.id.list), 0);
		// Picking a route closes the list and loads its stops in route order.
		assertTrue(routes.isFinishing());
		List<String> stops = new ArrayList<String>();
		RouterManager.routers.forEach(r -> stops.add(r.name));
		assertEquals(List.of("East Gate", "Lake Pavilion", "Tea House"), stops);
		assertCentredOn(45.008312, 10.000854);
		render();
		// Stop numbers are placed only while drawing, so render runs before the panel text is
		// read.
		assertEquals("1\n", AppHost.texts(panel("East Gate")));

		popup(R.id.btn_myrecommend);
		AppHost.clickRow((ListView) AppHost.next(map).findViewById(R.id.list), 2);
		// The empty route clears all stops, and the next draw drops the number from East Gate's
		// panel.
		assertEquals(0, RouterManager.routers.size());
		render();
		assertEquals("", AppHost.texts(panel("East Gate")));
	}

	@Test
	public void attachListsTrackMediaWithIconsOpensEachKindAndDeletesAfterConfirming() throws Exception
	{
		String folder = DefinitionAdv.SUMMERPALACE_TRACK_PATH + "demo/";
		// Adds an audio and a video file, so that each of the four media kinds has one file.
		Files.write(new File(folder + "45P003263A10P007446.amr").toPath(), new byte[64]);
		Files.write(new File(folder + "45P000738A10P010742.mp4").toPath(), new byte[64]);
		PopTrackManagerActivity tm = myTracks();
		((ListView) tm.findViewById(R.id.lv_tracks)).getChildAt(0).findViewById(R.id.btn_manage).performClick();
		AttachActivity attach = AppHost.next(tm);
		assertTrue(tm.isFinishing());
		ListView lv = (ListView) attach.findViewById(R.id.list);
		// The expected rows go audio, photo, video, note, each paired with its icon below.
		String[] names = {"45P003263A10P007446.amr", "45P008312A10P000854.jpg", "45P000738A10P010742.mp4", "44P998213A10P014038.txt"};
		int[] icons = {R.drawable.icon_audio, R.drawable.icon_photo, R.drawable.icon_video, R.drawable.icon_note};
		assertEquals(4, lv.getChildCount());
		for (int i = 0; i < 4; i++)
		{
			View row = lv.getChildAt(i);
			assertEquals(names[i] + "\n" + attach.getString(R.string.btn_brower) + "\n" + attach.getString(R.string.btn_delete) + "\n",
					AppHost.texts(row));
			// The icon is checked by the resource its background drawable was created from.
			assertEquals(icons[i], shadowOf(row.findViewById(R.id.iv_ico).getBackground()).getCreatedFromResId());
		}

		// Audio opens with ACTION_VIEW and type audio on the file's path; the photo's browse
		// button opens AlbumViewSmart with a one-entry list at index 0 that may be deleted.
		AppHost.clickRow(lv, 0);
		Intent audio = shadowOf(attach).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, audio.getAction());
		assertEquals("audio", audio.getType());
		assertEquals(new File(folder + names[0]).getAbsolutePath(), audio.getData().getPath());
		lv.getChildAt(1).findViewById(R.id.btn_browser).performClick();
		Intent photo = shadowOf(attach).getNextStartedActivity();
		assertEquals(AlbumViewSmart.class.getName(), photo.getComponent().getClassName());
		assertEquals(List.of(new File(folder + names[1]).getAbsolutePath()), photo.getStringArrayListExtra("cur_list"));
		assertEquals(0, photo.getIntExtra("cur_index", -1));
		assertTrue(photo.getBooleanExtra("deletable", false));
		AppHost.clickRow(lv, 2);
		assertEquals("video/mp4", shadowOf(attach).getNextStartedActivity().getType());
		// The note row shows the note's name and text in a dialog.
		AppHost.clickRow(lv, 3);
		assertTrue(AppHost.screen(attach).contains(names[3] + "\nMemo at the Tea House: try the jasmine tea."));
		AppHost.answer(DialogInterface.BUTTON_POSITIVE);

		lv.getChildAt(2).findViewById(R.id.btn_delete).performClick();
		AppHost.idle();
		assertTrue(AppHost.screen(attach).contains(attach.getString(R.string.del_item)));
		// Answering negative keeps the video; answering positive then deletes it and the list
		// drops from 4 rows to 3.
		AppHost.answer(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(new File(folder + names[2]).exists());
		lv.getChildAt(2).findViewById(R.id.btn_delete).performClick();
		AppHost.idle();
		AppHost.answer(DialogInterface.BUTTON_POSITIVE);
		assertFalse(new File(folder + names[2]).exists());
		assertEquals(3, lv.getAdapter().getCount());
	}
}
