/*
 * Robolectric tests of the browse screens: the spot list in its tab, the spot detail, the image
 * viewers with their large image, and the download reminder. Before each test a pack is installed
 * under a temporary "card" folder, the reminder flag is cleared, and a PackServer serves a "www"
 * folder. toServer moves a pack file there so the app has to fetch it under BASE_URL, and
 * server.requests records the paths asked for. Views are driven through synthetic MotionEvents,
 * and private MediaPlayer fields are read by reflection. Many checks poll with AppHost.waitFor
 * because page loads, image fetches and playback finish after the click that starts them.
 */
package com.alnora.bwg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Browse: the spot list, the spot detail, the image viewers and the download reminder, as the tabs open them. */
@RunWith(RobolectricTestRunner.class)
public class BrowseSpotTest
{
	/**
	 * Both the "card" and "www" folders live under this root, so the card and the server files are
	 * removed together.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * A new server is created for each test and closed in stop, so no server outlives its test.
	 */
	private PackServer server;

	@Before
	public void card() throws Exception
	{
		AppHost.installPack(tmp.newFolder("card"));
		// The flag is static; clearing it stops a reminder raised in one test from hiding the
		// reminder in the next.
		DefinitionAdv.bDownReminder = false;
		server = new PackServer(tmp.newFolder("www"));
	}

	@After
	public void stop()
	{
		server.close();
	}

	/** The spot tab, its first page loaded. */
	private static SpotActivity spots(BrowserTabActivity tabs) throws Exception
	{
		// The list is treated as loaded once its loading footer is gone, waiting at most 5000 ms.
		SpotActivity spots = AppHost.tab(tabs, R.string.tab_spot);
		ListView lv = spots.findViewById(R.id.lv_spots);
		assertTrue(AppHost.waitFor(() -> lv.getFooterViewsCount() == 0, 5000));
		return spots;
	}

	private static View row(SpotActivity spots, int i, int id)
	{
		// getChildAt indexes visible children, not adapter positions, so row numbers match the
		// data only while the list shows its top; callers scroll to position 0 before using it.
		return ((ListView) spots.findViewById(R.id.lv_spots)).getChildAt(i).findViewById(id);
	}

	/** Lays the list out again at once without measuring it, as a layout pass begun elsewhere in the window does. */
	private static void layOut(ListView lv)
	{
		// The bottom grows by one pixel on each call, so the changed frame makes the list lay out
		// its children instead of skipping the pass.
		lv.layout(lv.getLeft(), lv.getTop(), lv.getRight(), lv.getBottom() + 1);
	}

	/** n user spots of type 1 without a clip, "Bench 1" to "Bench n". */
	private static ArrayList<SpotPlace> benches(int n)
	{
		// Names run from "Bench 1" to "Bench n". Withaudio "0" gives a row without a clip, which
		// the list shows with its play button invisible.
		ArrayList<SpotPlace> mine = new ArrayList<SpotPlace>();
		for (int i = 1; i <= n; i++)
		{
			SpotPlace p = new SpotPlace();
			p.setName("Bench " + i);
			p.setType(1);
			p.setWithaudio("0");
			mine.add(p);
		}
		return mine;
	}

	private static MediaPlayer player(Activity a, String field)
	{
		// Reads a private field by name; the result can be null before a player exists, which some
		// tests check for.
		return ReflectionHelpers.getField(a, field);
	}

	private static String text(Activity a, int id)
	{
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Moves a pack file to the content server, so the app must fetch it. */
	private File toServer(String path) throws Exception
	{
		File f = new File(DefinitionAdv.SUMMERPALACE_PATH + path);
		Files.move(f.toPath(), server.file(path).toPath());
		return f;
	}

	private static void touch(View v, long down, long at, int action, float x)
	{
		// Every event uses y = 100 and no meta state; only the x coordinate and the times vary.
		v.dispatchTouchEvent(MotionEvent.obtain(down, at, action, x, 100, 0));
	}

	/** A finger swipe across the image from x to x2. */
	private static void swipe(View v, float x, float x2)
	{
		// Sends DOWN, a MOVE at the midpoint and UP, 10 ms apart; swipe(v, 50, 250) passes x = 50,
		// 150 and 250. Left to right steps back a picture, and right to left steps forward.
		long t = SystemClock.uptimeMillis();
		touch(v, t, t, MotionEvent.ACTION_DOWN, x);
		touch(v, t, t + 10, MotionEvent.ACTION_MOVE, (x + x2) / 2);
		touch(v, t, t + 20, MotionEvent.ACTION_UP, x2);
		AppHost.idle();
	}

	private static void doubleTap(View v)
	{
		// Two 10 ms taps at one point start 100 ms apart, inside the platform's double-tap
		// timeout.
		long t = SystemClock.uptimeMillis();
		touch(v, t, t, MotionEvent.ACTION_DOWN, 100);
		touch(v, t, t + 10, MotionEvent.ACTION_UP, 100);
		touch(v, t + 100, t + 100, MotionEvent.ACTION_DOWN, 100);
		touch(v, t + 100, t + 110, MotionEvent.ACTION_UP, 100);
		AppHost.idle();
	}

	/** Double-taps the viewer's image and builds the ImageLgView it starts; returns its image once shown. */
	private static ImageLgView large(Activity viewer, int imageId, String expected) throws Exception
	{
		// The large view must receive the image's path or URL as "cur_image", and its image may
		// load after it is created.
		doubleTap(viewer.findViewById(imageId));
		ImageLgView large = AppHost.next(viewer);
		assertEquals(expected, large.getIntent().getStringExtra("cur_image"));
		ImageView iv = large.findViewById(R.id.imgv_single_large);
		assertTrue(AppHost.waitFor(() -> iv.getDrawable() != null, 5000));
		return large;
	}

	private static int shownWidth(Activity viewer)
	{
		// Bitmap width tells the shown file apart: 120 for the copied thumbnail and 320 for the
		// large photo.
		return ((BitmapDrawable) ((ImageView) viewer.findViewById(R.id.iv_brief_image)).getDrawable()).getBitmap().getWidth();
	}

	@Test
	public void localViewersStepByButtonsAndSwipesAndOpenTheLargeImage() throws Exception
	{
		// Both brief images are on the card, so the first gallery row opens AlbumViewSmart. Prev
		// is hidden on the first image and Next on the last.
		BriefActivity brief = AppHost.tab(AppHost.browseTabs(), R.string.tab_brief);
		AppHost.clickRow((Gallery) brief.findViewById(R.id.gallary), 0);
		AlbumViewSmart album = AppHost.next(brief);
		assertEquals("1/2", text(album, R.id.tv_countinfo));
		assertEquals("Sample Park Photos", text(album, R.id.brief_title));
		assertEquals(View.GONE, album.findViewById(R.id.btn_prev).getVisibility());
		album.findViewById(R.id.btn_next).performClick();
		assertEquals("2/2", text(album, R.id.tv_countinfo));
		assertEquals(View.GONE, album.findViewById(R.id.btn_next).getVisibility());
		swipe(album.findViewById(R.id.iv_brief_image), 50, 250);
		assertEquals("1/2", text(album, R.id.tv_countinfo));
		swipe(album.findViewById(R.id.iv_brief_image), 250, 50);
		assertEquals("2/2", text(album, R.id.tv_countinfo));
		large(album, R.id.iv_brief_image, DefinitionAdv.SUMMERPALACE_BRIEF_PATH + "b2.jpg");

		// AlbumViewSmartUsed, which nothing starts, with the same list.
		ArrayList<String> list = album.getIntent().getStringArrayListExtra("cur_list");
		// The intent carries only cur_list, copied from the album just opened.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlbumViewSmartUsed.class).putStringArrayListExtra("cur_list", list);
		AlbumViewSmartUsed used = Robolectric.buildActivity(AlbumViewSmartUsed.class, intent).setup().get();
		AppHost.idle();
		assertEquals("1/2", text(used, R.id.tv_countinfo));
		assertEquals(View.GONE, used.findViewById(R.id.btn_delete).getVisibility());
		Gallery gallery = used.findViewById(R.id.gallery);
		// Selecting the last item updates the counter to 2/2 and raises the last-image toast.
		gallery.setSelection(1);
		AppHost.idle();
		assertEquals("2/2", text(used, R.id.tv_countinfo));
		assertEquals(used.getString(R.string.txt_lastimage_reached), ShadowToast.getTextOfLatestToast());
		// Clicking the selected item opens it large.
		AppHost.clickRow(gallery, 1);
		ImageLgView large = AppHost.next(used);
		assertEquals(list.get(1), large.getIntent().getStringExtra("cur_image"));
		// A tap on the neighbour opens that image, not the selected one.
		AppHost.clickRow(gallery, 0);
		assertEquals(list.get(0), AppHost.<ImageLgView>next(used).getIntent().getStringExtra("cur_image"));
	}

	@Test
	public void briefImageMissingOpensAlbumViewThatLoadsItFromTheServer() throws Exception
	{
		// With b2.jpg off the card, the brief opens AlbumView and passes the server root plus bare
		// file names instead of local paths.
		toServer("yhy_brief/b2.jpg");
		BriefActivity brief = AppHost.tab(AppHost.browseTabs(), R.string.tab_brief);
		AppHost.clickRow((Gallery) brief.findViewById(R.id.gallary), 0);
		AlbumView album = AppHost.next(brief);
		String root = DefinitionAdv.BASE_URL + "com.alnora.bwg/yhy_brief/";
		assertEquals(root, album.getIntent().getStringExtra("cur_imgroot"));
		assertEquals("[b1.jpg, b2.jpg]", album.getIntent().getStringArrayListExtra("cur_list").toString());
		assertEquals("1/2", text(album, R.id.tv_countinfo));
		ImageView iv = album.findViewById(R.id.iv_brief_image);
		// The first image still comes from the card; after Next, the drawable must change once the
		// fetch ends.
		Object local = iv.getDrawable();
		album.findViewById(R.id.btn_next).performClick();
		assertEquals("2/2", text(album, R.id.tv_countinfo));
		assertTrue(AppHost.waitFor(() -> iv.getDrawable() != local && iv.getDrawable() != null, 5000));
		assertTrue(server.requests.contains("/com.alnora.bwg/yhy_brief/b2.jpg"));
		// The large view gets the full URL, root plus name.
		large(album, R.id.iv_brief_image, root + "b2.jpg");
	}

	@Test
	public void viewersLeftWhileAnImageLoadsCloseTheLoadingDialog() throws Exception
	{
		// Both viewers are built directly with names, a local image directory and a server root.
		// Next then lands on the missing b2.jpg.
		toServer("yhy_brief/b2.jpg");
		ArrayList<String> names = new ArrayList<String>(Arrays.asList("b1.jpg", "b2.jpg"));
		for (Class<? extends Activity> viewer : Arrays.asList(AlbumView.class, DetailAlbumView.class))
		{
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), viewer).putStringArrayListExtra("cur_list", names)
					.putExtra("cur_imgdir", DefinitionAdv.SUMMERPALACE_BRIEF_PATH)
					.putExtra("cur_imgroot", DefinitionAdv.BASE_URL + "com.alnora.bwg/yhy_brief/");
			ActivityController<? extends Activity> c = Robolectric.buildActivity(viewer, intent).setup();
			c.get().findViewById(R.id.btn_next).performClick();
			// progressDialog is read by reflection; it is showing while b2.jpg is fetched.
			Dialog loading = ReflectionHelpers.getField(c.get(), "progressDialog");
			assertTrue(loading.isShowing());
			// Tearing the viewer down mid-load must dismiss the dialog; the failure message names
			// the viewer class.
			c.pause().stop().destroy();
			assertFalse(viewer.getName(), loading.isShowing());
		}
	}

	@Test
	public void deletableAlbumDeletesTheShownImageAfterConfirming() throws Exception
	{
		// As AttachActivity starts it for a track's photos (here a large and a small one).
		String dir = DefinitionAdv.SUMMERPALACE_TRACK_PATH + "demo/";
		// The small photo is a copy of the brief thumbnail, and the big photo is taken from the
		// installed pack's track demo folder.
		File small = new File(dir + "44P998213A10P014038.jpg");
		Files.copy(new File(DefinitionAdv.SUMMERPALACE_BRIEF_PATH + "thumb/b1.jpg").toPath(), small.toPath());
		File big = new File(dir + "45P008312A10P000854.jpg");
		ArrayList<String> list = new ArrayList<String>(Arrays.asList(big.getPath(), small.getPath()));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlbumViewSmart.class)
				.putExtra("cur_index", 1).putExtra("deletable", true).putStringArrayListExtra("cur_list", list);
		AlbumViewSmart album = Robolectric.buildActivity(AlbumViewSmart.class, intent).setup().get();
		assertEquals("2/2", text(album, R.id.tv_countinfo));
		assertEquals(120, shownWidth(album));
		// The first confirmed delete removes the small file; one picture remains, and the shown
		// width switches from 120 to 320.
		album.findViewById(R.id.btn_delete).performClick();
		AppHost.idle();
		AppHost.answer(DialogInterface.BUTTON_POSITIVE);
		assertFalse(small.exists());
		assertEquals("1/1", text(album, R.id.tv_countinfo));
		assertEquals(320, shownWidth(album));
		// Deleting the last picture closes the viewer.
		album.findViewById(R.id.btn_delete).performClick();
		AppHost.idle();
		AppHost.answer(DialogInterface.BUTTON_POSITIVE);
		assertFalse(big.exists());
		assertTrue(album.isFinishing());
		// Started without its list, it just closes.
		intent.removeExtra("cur_list");
		// Built without cur_list, the viewer finishes during setup.
		assertTrue(Robolectric.buildActivity(AlbumViewSmart.class, intent).setup().get().isFinishing());
	}

	@Test
	public void spotListPagesPlaysGoesToMapAndOpensTheDetail() throws Exception
	{
		// Twenty user spots of type 1 join the pack's two.
		FileHandler.SaveSpotsInfo(benches(20), DefinitionAdv.SUMMERPALACE_SPOT_PATH + "spot_user.xml", 14, 15);
		String local = DefinitionAdv.SUMMERPALACE_SPOT_PATH + "s01/brief.amr";
		String remote = DefinitionAdv.BASE_URL + "com.alnora.bwg/yhy_spots/s02/brief.amr";
		// Registered durations mark each clip: 30000 ms for the local one and 40000 ms for the
		// server one, so getDuration tells which one plays.
		AppHost.clip(local, 30000);
		AppHost.clip(remote, 40000);
		BrowserTabActivity tabs = AppHost.browseTabs();
		// Created, the list has one loading row.
		Intent tab = shadowOf(AppHost.tabSpec(tabs, R.string.tab_spot)).getContentAsIntent();
		ListView fresh = Robolectric.buildActivity(SpotActivity.class, tab).create().get().findViewById(R.id.lv_spots);
		assertEquals(1, fresh.getFooterViewsCount());
		SpotActivity spots = spots(tabs);
		ListView lv = spots.findViewById(R.id.lv_spots);
		assertEquals("Sight", text(spots, R.id.spot_title));
		assertEquals(16, lv.getCount());
		assertEquals("East Gate", ((TextView) row(spots, 0, R.id.tv_spot_tile)).getText().toString());
		assertEquals("Lake Pavilion", ((TextView) row(spots, 1, R.id.tv_spot_tile)).getText().toString());
		assertEquals("Bench 1", ((TextView) row(spots, 2, R.id.tv_spot_tile)).getText().toString());
		assertNotNull(((ImageView) row(spots, 0, R.id.iv_ico)).getDrawable());
		// Bench 1 has no clip, so its play button is invisible.
		assertEquals(View.INVISIBLE, row(spots, 2, R.id.ib_plays).getVisibility());
		// At the end of the page the next one loads; a layout before it is handed over finds the adapter as notified.
		lv.setSelection(15);
		// Laying out twice around a 200 ms wait covers a layout both while the next page loads and
		// after it arrives.
		layOut(lv);
		Thread.sleep(200);
		layOut(lv);
		// After 16 plus 6 rows the count reaches 22 and the footer is gone.
		assertTrue(AppHost.waitFor(() -> lv.getCount() == 22 && lv.getFooterViewsCount() == 0, 5000));

		lv.setSelection(0);
		AppHost.idle();
		// East Gate's clip is on the card: Pause replaces Play while it sounds and Play returns
		// after pausing; no reminder dialog appears.
		row(spots, 0, R.id.ib_plays).performClick();
		assertTrue(AppHost.waitFor(() -> player(spots, "mediaPlayer").isPlaying(), 5000));
		assertEquals(View.VISIBLE, row(spots, 0, R.id.ib_pauses).getVisibility());
		row(spots, 0, R.id.ib_pauses).performClick();
		AppHost.idle();
		assertFalse(player(spots, "mediaPlayer").isPlaying());
		assertEquals(View.VISIBLE, row(spots, 0, R.id.ib_plays).getVisibility());
		assertNull(ShadowDialog.getLatestDialog());

		// Lake Pavilion's clip is on the server only: it streams, and the download reminder shows.
		row(spots, 1, R.id.ib_plays).performClick();
		assertTrue(AppHost.waitFor(() -> player(spots, "mediaPlayer").isPlaying(), 5000));
		assertEquals(40000, player(spots, "mediaPlayer").getDuration());
		assertTrue(ShadowDialog.getLatestDialog() instanceof DownloadUIMain);

		// Go to map: SETMAP selects the map tab, GOTO follows 200 ms later with the spot's place.
		row(spots, 0, R.id.ib_go).performClick();
		AppHost.idle();
		assertEquals(4, AppHost.tabHost(tabs).getCurrentTab());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		Intent go = sent.get(sent.size() - 1);
		assertEquals(BrowserTabActivity.SetMapAction, sent.get(sent.size() - 2).getAction());
		assertEquals(GuideMapActivity.SearchAction, go.getAction());
		// These are East Gate's coordinates, the spot in row 0.
		assertEquals(45.008312, go.getDoubleExtra("lat", 0), 1e-9);
		assertEquals(10.000854, go.getDoubleExtra("lon", 0), 1e-9);
		// The list stays open after going to the map; the detail screen, by contrast, finishes.
		assertFalse(spots.isFinishing());

		// Row 1 is Lake Pavilion, passed to the detail screen as "cur_spot".
		AppHost.clickRow(lv, 1);
		DetailSpotActivity detail = AppHost.next(spots);
		assertEquals("Lake Pavilion", ((SpotPlace) detail.getIntent().getSerializableExtra("cur_spot")).getName());
	}

	/**
	 * The track tab's btn_spot, with sixteen benches after the pack's four spots: the second page leaves no
	 * loading row; at the end of it a tap on the loading row opens nothing, and the third page reaches the
	 * adapter on the main thread; after a paused clip another row's clip plays.
	 */
	@Test
	public void popularSpotsPageIgnoreTheLoadingRowAndPlayTheTappedClip() throws Exception
	{
		// These location fields are static; nulling them clears state another test may have left,
		// so the track tab starts without a location.
		GuideMapActivity.locationManager = null;
		AudioTourActivity.currentLocation = null;
		String file = DefinitionAdv.SUMMERPALACE_SPOT_PATH + "spot.xml";
		ArrayList<SpotPlace> all = FileHandler.parseSpotsInfo(file);
		// The pack's four spots and sixteen benches make 20 spots: a first page of 16, then a
		// loading row at position 16, then 4 more.
		all.addAll(benches(16));
		FileHandler.SaveSpotsInfo(all, file, 14, 15);
		SpotMapActivity map = AppHost.tab(AppHost.browseTabs(), R.string.tab_track);
		map.findViewById(R.id.btn_spot).performClick();
		PopSpotActivity pop = AppHost.next(map);
		ListView lv = pop.findViewById(R.id.lv_pop_spots);
		assertTrue(AppHost.waitFor(() -> lv.getCount() >= 16, 3000));
		assertEquals(0, lv.getFooterViewsCount());

		// Scrolled to the end, the list loads the next page; laid out with its loading row, scrolled there again.
		lv.scrollListBy(400);
		lv.scrollListBy(400);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		lv.scrollListBy(400);
		lv.scrollListBy(400);
		View loading = lv.getChildAt(lv.getChildCount() - 1);
		assertEquals(16, lv.getPositionForView(loading));
		long t = SystemClock.uptimeMillis();
		// A tap, DOWN then UP 50 ms later, lands 10 px inside the loading row; it must start
		// nothing and leave the screen open.
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, loading.getTop() + 10, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, loading.getTop() + 10, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertNull(shadowOf(pop).getNextStartedActivity());
		assertFalse(pop.isFinishing());
		Thread.sleep(1500); // the loader has the third page, not yet handed over
		layOut(lv);
		// 16 plus 4 gives the full 20 once a layout hands the page over.
		assertTrue(AppHost.waitFor(() -> lv.getCount() == 20, 3000));

		AppHost.clip(DefinitionAdv.SUMMERPALACE_SPOT_PATH + "s01/brief.amr", 30000);
		AppHost.clip(DefinitionAdv.BASE_URL + "com.alnora.bwg/yhy_spots/s02/brief.amr", 40000);
		lv.setSelection(0);
		AppHost.idle();
		// AppHost.texts lists the rows' text one per line; the two pack spots with clips must come
		// first.
		assertTrue(AppHost.texts(lv).startsWith("East Gate\nLake Pavilion\n"));
		lv.getChildAt(0).findViewById(R.id.ib_plays).performClick();
		assertTrue(AppHost.waitFor(() -> player(pop, "mediaPlayer").isPlaying(), 5000));
		lv.getChildAt(0).findViewById(R.id.ib_pauses).performClick();
		AppHost.idle();
		// After pausing row 0, tapping row 1 must play the server clip; the 40000 ms duration
		// proves it is not the first clip resuming.
		lv.getChildAt(1).findViewById(R.id.ib_plays).performClick();
		assertTrue(AppHost.waitFor(() -> player(pop, "mediaPlayer").isPlaying(), 5000));
		assertEquals(40000, player(pop, "mediaPlayer").getDuration());
	}

	@Test
	public void spotDetailShowsTheSpotPlaysItsClipAndGoesToMap() throws Exception
	{
		// Only East Gate's local clip is registered; this test needs no server clip.
		AppHost.clip(DefinitionAdv.SUMMERPALACE_SPOT_PATH + "s01/brief.amr", 30000);
		BrowserTabActivity tabs = AppHost.browseTabs();
		SpotActivity spots = spots(tabs);
		AppHost.clickRow((ListView) spots.findViewById(R.id.lv_spots), 0);
		DetailSpotActivity detail = AppHost.next(spots);
		TextView details = detail.findViewById(R.id.tv_details);
		assertTrue(AppHost.waitFor(() -> details.length() > 0, 5000));
		String screen = AppHost.screen(detail);
		// The screen holds the pack title, the name, the level text and the description, with the
		// name followed by a space.
		assertTrue(screen, screen.contains("\nSample Park Spots\nEast Gate \nAAA\nThe East Gate is the main entrance of the park."));
		// Pack spots cannot be deleted; only user spots show this button.
		assertEquals(View.GONE, detail.findViewById(R.id.btn_delete).getVisibility());
		Gallery gallery = detail.findViewById(R.id.gallary);
		assertEquals(2, gallery.getAdapter().getCount());
		// Tapping the second image passes the whole list of full local paths to AlbumViewSmart,
		// not only the tapped image.
		AppHost.clickRow(gallery, 1);
		Intent album = shadowOf(detail).getNextStartedActivity();
		assertEquals(AlbumViewSmart.class.getName(), album.getComponent().getClassName());
		assertEquals("[" + DefinitionAdv.SUMMERPALACE_SPOT_PATH + "image/s01_1.jpg, " + DefinitionAdv.SUMMERPALACE_SPOT_PATH + "image/s01_2.jpg]",
				album.getStringArrayListExtra("cur_list").toString());

		detail.findViewById(R.id.ib_preview).performClick();
		// The progress text reads 00:00 of the 30000 ms clip, shown as 00:30.
		assertTrue(AppHost.waitFor(() -> text(detail, R.id.tv_playprogress).equals("00:00/00:30"), 5000));
		assertTrue(player(detail, "player").isPlaying());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.preview_layout).getVisibility());
		detail.findViewById(R.id.btn_pause).performClick();
		AppHost.idle();
		assertFalse(player(detail, "player").isPlaying());

		// Unlike the list's go button, no 200 ms wait is needed before SearchAction is the last
		// broadcast, and the detail screen finishes.
		detail.findViewById(R.id.ib_gotomap).performClick();
		AppHost.idle();
		assertEquals(4, AppHost.tabHost(tabs).getCurrentTab());
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		assertEquals(GuideMapActivity.SearchAction, sent.get(sent.size() - 1).getAction());
		assertEquals(45.008312, sent.get(sent.size() - 1).getDoubleExtra("lat", 0), 1e-9);
		assertTrue(detail.isFinishing());
	}

	/**
	 * A spot without a name shows "error" and can be left; a clip that cannot be opened closes the player,
	 * and preview then plays it once it can; the screen closes while a progress tick is queued.
	 */
	@Test
	public void spotDetailOfANamelessSpotAFailedClipAndAClose() throws Exception
	{
		// A SpotPlace with no name shows "error", and tearing the screen down must not fail.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailSpotActivity.class);
		ActivityController<DetailSpotActivity> c = Robolectric.buildActivity(DetailSpotActivity.class,
				intent.putExtra("cur_spot", new SpotPlace())).setup();
		assertEquals("error", text(c.get(), R.id.tv_spot_name));
		c.pause().stop().destroy();

		SpotPlace east = (SpotPlace) FileHandler.parseSpotsInfo(DefinitionAdv.SUMMERPALACE_SPOT_PATH + "spot.xml").get(0);
		c = Robolectric.buildActivity(DetailSpotActivity.class, intent.putExtra("cur_spot", east)).setup();
		DetailSpotActivity detail = c.get();
		// No clip is registered yet, so preview fails: its button returns and the player area
		// hides.
		detail.findViewById(R.id.ib_preview).performClick();
		assertTrue(AppHost.waitFor(() -> detail.findViewById(R.id.ib_preview).getVisibility() == View.VISIBLE, 5000));
		assertEquals(View.GONE, detail.findViewById(R.id.preview_layout).getVisibility());
		// Once the clip is registered, a second preview plays it.
		AppHost.clip(DefinitionAdv.SUMMERPALACE_SPOT_PATH + "s01/brief.amr", 30000);
		detail.findViewById(R.id.ib_preview).performClick();
		assertTrue(AppHost.waitFor(() -> player(detail, "player") != null && player(detail, "player").isPlaying(), 5000));
		// The screen is stopped while playing; after 1100 ms a progress tick is queued, and
		// destroying then idling must run that tick without failing.
		c.pause().stop();
		Thread.sleep(1100); // a progress tick is queued
		c.destroy();
		AppHost.idle();
	}

	@Test
	public void detailImageMissingOpensDetailAlbumViewNamedForTheSpot() throws Exception
	{
		// With s01_2.jpg off the card, the first detail image opens DetailAlbumView, titled
		// "Photos--" plus the spot name.
		toServer("yhy_spots/image/s01_2.jpg");
		SpotActivity spots = spots(AppHost.browseTabs());
		AppHost.clickRow((ListView) spots.findViewById(R.id.lv_spots), 0);
		DetailSpotActivity detail = AppHost.next(spots);
		AppHost.clickRow((Gallery) detail.findViewById(R.id.gallary), 0);
		DetailAlbumView album = AppHost.next(detail);
		assertEquals("Photos--East Gate", text(album, R.id.brief_title));
		assertEquals("1/2", text(album, R.id.tv_countinfo));
		ImageView iv = album.findViewById(R.id.iv_brief_image);
		Object local = iv.getDrawable();
		assertNotNull(local);
		// A right-to-left swipe moves to the second image, which must arrive from the server and
		// replace the local drawable.
		swipe(iv, 250, 50);
		assertEquals("2/2", text(album, R.id.tv_countinfo));
		assertTrue(AppHost.waitFor(() -> iv.getDrawable() != local && iv.getDrawable() != null, 5000));
		large(album, R.id.iv_brief_image, DefinitionAdv.BASE_URL + "com.alnora.bwg/yhy_spots/image/s01_2.jpg");
	}

	@Test
	public void userSpotDeleteRemovesItFromSpotUserXml() throws Exception
	{
		// One bench in spot_user.xml gives three rows, two from the pack and the bench at position
		// 2.
		SpotPlace bench = new SpotPlace();
		bench.setName("Bench");
		bench.setType(1);
		bench.setWithaudio("0");
		String user = DefinitionAdv.SUMMERPALACE_SPOT_PATH + "spot_user.xml";
		FileHandler.SaveSpotsInfo(new ArrayList<SpotPlace>(Arrays.asList(bench)), user, 14, 15);
		BrowserTabActivity tabs = AppHost.browseTabs();
		SpotActivity spots = spots(tabs);
		ListView lv = spots.findViewById(R.id.lv_spots);
		assertEquals(3, lv.getCount());
		AppHost.clickRow(lv, 2);
		DetailSpotActivity detail = AppHost.next(spots);
		// User spots show the delete button.
		assertEquals(View.VISIBLE, detail.findViewById(R.id.btn_delete).getVisibility());
		detail.findViewById(R.id.btn_delete).performClick();
		AppHost.idle();
		assertTrue(AppHost.screen(detail).contains(detail.getString(R.string.del_item)));
		// Confirming closes the detail, empties spot_user.xml and leaves the list with the pack's
		// two spots when reopened.
		AppHost.answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(detail.isFinishing());
		assertEquals(0, FileHandler.parseSpotsInfo(user).size());
		assertEquals(2, ((ListView) spots(tabs).findViewById(R.id.lv_spots)).getCount());
	}

	@Test
	public void downloadReminderShowsOnceAndOffersThePack() throws Exception
	{
		// Only the server copy of Lake Pavilion's clip is registered, so its preview streams.
		String remote = DefinitionAdv.BASE_URL + "com.alnora.bwg/yhy_spots/s02/brief.amr";
		AppHost.clip(remote, 40000);
		SpotActivity spots = spots(AppHost.browseTabs());
		AppHost.clickRow((ListView) spots.findViewById(R.id.lv_spots), 1);
		DetailSpotActivity detail = AppHost.next(spots);
		detail.findViewById(R.id.ib_preview).performClick();
		assertTrue(AppHost.waitFor(() -> player(detail, "player") != null && player(detail, "player").isPlaying(), 5000));
		Dialog reminder = ShadowDialog.getLatestDialog();
		assertTrue(reminder instanceof DownloadUIMain);
		String screen = AppHost.screen(detail);
		// The reminder's text is the last part of the screen dump, after its "[dialog]" marker.
		assertTrue(screen, screen.endsWith("[dialog]\nOffline pack\n" + detail.getString(R.string.download_offline_body) + "\nDownload\nCancel\n"));
		// Download closes the reminder and starts DownloadActivity with AudioTourStarted set to
		// "Y".
		reminder.findViewById(R.id.btn_download).performClick();
		AppHost.idle();
		assertFalse(reminder.isShowing());
		Intent download = shadowOf(detail).getNextStartedActivity();
		assertEquals(DownloadActivity.class.getName(), download.getComponent().getClassName());
		assertEquals("Y", download.getStringExtra("AudioTourStarted"));

		// Once per process: the list's stream of the same clip shows no second reminder.
		ShadowDialog.reset();
		row(spots, 1, R.id.ib_plays).performClick();
		assertTrue(AppHost.waitFor(() -> player(spots, "mediaPlayer").isPlaying(), 5000));
		assertNull(ShadowDialog.getLatestDialog());
	}
}
