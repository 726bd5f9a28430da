/*
 * Drives the compass page of a single spot in two ways. The first test reaches it from the guide
 * map's nearby-spots popup and walks through heading, photos, text, clip playback, menu and the
 * go-to-map broadcast. The second builds the page directly from a bundle holding the first parsed
 * spot. UserSpotTest supplies the guide-map setup and the shared reset that runs before each test.
 * UserSpotTest also supplies the azimuth injection and the menu checks.
 */
package com.alnora.bwg;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Gallery;
import android.widget.ListView;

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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

/** The compass page of one spot, opened from the nearby-spots list of the guide map. */
@RunWith(RobolectricTestRunner.class)
public class CompassPageTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Shared guide-map state is reset before every test, so a previous test's map or readings
	 * cannot leak into this one.
	 */
	@Before
	public void reset()
	{
		UserSpotTest.resetGuideMap();
	}

	/**
	 * True only for VISIBLE; GONE and INVISIBLE both count as not shown.
	 */
	private static boolean shown(Activity a, int id)
	{
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * Nearest spot's icon: name, needle at bearing minus azimuth, distance, photos "i/n" (a tap opens the
	 * one shown large), the text, the clip played, paused, resumed and ended, the menu, go to map.
	 */
	@Test
	public void compassPage() throws Exception
	{
		GuideMapActivity map = UserSpotTest.guideMap(tmp.getRoot());
		map.findViewById(R.id.btn_spot).performClick();
		AppHost.idle();
		PopSpotMapActivity pop = AppHost.next(map);
		ListView lv = (ListView) pop.findViewById(R.id.lv_pop_spots);
		lv.getChildAt(0).findViewById(R.id.iv_ico).performClick();
		AppHost.idle();
		assertTrue(pop.isFinishing());
		CompassActPage page = AppHost.next(pop);
		// Two readings are fed in turn; the angle checked below uses the later one, 90, not the
		// first.
		UserSpotTest.azimuth(0);
		UserSpotTest.azimuth(90);
		assertTrue(AppHost.screen(page), AppHost.screen(page).endsWith("East Gate\n674m\n1/2\nText\n"));
		View needle = page.findViewById(R.id.v_view);
		// Worked number: the spot's bearing of 331 minus the latest azimuth of 90 gives 241
		// degrees, read straight from the needle view's field.
		assertEquals(331 - 90, (float) ReflectionHelpers.getField(needle, "mAngle"), 0);

		Gallery gallery = (Gallery) page.findViewById(R.id.gallery);
		// Selecting index 1 of the two photos turns the counter to 2/2 and raises the last-image
		// toast.
		gallery.setSelection(1);
		AppHost.idle();
		assertTrue(AppHost.screen(page).endsWith("674m\n2/2\nText\n"));
		assertEquals(page.getString(R.string.txt_lastimage_reached), ShadowToast.getTextOfLatestToast());
		// Tapping the selected item at position 1 must open the large view on the second photo's
		// path.
		gallery.performItemClick(gallery.getSelectedView(), 1, 1);
		Intent large = shadowOf(page).getNextStartedActivity();
		assertEquals(ImageLgView.class.getName(), large.getComponent().getClassName());
		assertEquals(DefinitionAdv.SUMMERPALACE_SPOT_PATH + "image/s01_2.jpg", large.getStringExtra("cur_image"));

		// The switch toggles between the photo gallery and the descriptive text; a second press
		// restores the gallery.
		page.findViewById(R.id.btn_switch).performClick();
		assertTrue(AppHost.screen(page).contains("674m\nPhotos\nThe East Gate is the main entrance of the park."));
		page.findViewById(R.id.btn_switch).performClick();
		assertTrue(shown(page, R.id.gallery));

		// The clip is registered as 60000 ms long before play is pressed, so the looper advance
		// below can run past its end.
		AppHost.clip(DefinitionAdv.SUMMERPALACE_SPOT_PATH + "s01/brief.amr", 60000);
		page.findViewById(R.id.ib_play).performClick();
		// The player field may still be null just after the tap, so it is checked before isPlaying
		// is called.
		assertTrue(AppHost.waitFor(() -> ReflectionHelpers.getField(page, "player") != null && ((MediaPlayer) ReflectionHelpers.getField(page, "player")).isPlaying(), 5000));
		page.findViewById(R.id.ib_pauses).performClick();
		MediaPlayer player = ReflectionHelpers.getField(page, "player");
		assertFalse(player.isPlaying());
		assertTrue(shown(page, R.id.ib_play));
		page.findViewById(R.id.ib_play).performClick();
		assertTrue(player.isPlaying());
		// Advancing the main looper 61 seconds passes the 60-second clip, so completion fires and
		// the buttons revert; the needle must not move meanwhile.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertTrue(shown(page, R.id.ib_play));
		assertFalse(shown(page, R.id.ib_pauses));
		assertEquals(331 - 90, (float) ReflectionHelpers.getField(needle, "mAngle"), 0);

		UserSpotTest.spotMenu(page);

		page.findViewById(R.id.ib_gotomap).performClick();
		AppHost.idle();
		// Go-to-map broadcasts a search carrying the spot's latitude and then finishes the page.
		Intent go = AppHost.lastMapBroadcast();
		assertEquals(GuideMapActivity.SearchAction, go.getAction());
		assertEquals(45.008312, go.getDoubleExtra("lat", 0), 1e-9);
		assertTrue(page.isFinishing());
	}

	/** With a photo of the index missing, the gallery holds the others and a tap opens the one tapped. */
	@Test
	public void missingPhoto() throws Exception
	{
		// The pack is installed straight into the temporary root, without the guide map, and then
		// the first photo is removed.
		AppHost.installPack(tmp.getRoot());
		new File(DefinitionAdv.SUMMERPALACE_SPOT_PATH + "image/s01_1.jpg").delete();
		Bundle bundle = new Bundle();
		bundle.putSerializable("cur_spot", (SpotPlace) FileHandler.parseSpotsInfo(DefinitionAdv.SUMMERPALACE_SPOT_PATH + DefinitionAdv.SUMMERPALACE_SPOT_FILE).get(0));
		CompassActPage page = Robolectric.buildActivity(CompassActPage.class,
				new Intent(RuntimeEnvironment.getApplication(), CompassActPage.class).putExtras(bundle)).setup().get();
		Gallery gallery = (Gallery) page.findViewById(R.id.gallery);
		// Only the remaining photo is in the gallery, so position 0 must resolve to s01_2.jpg
		// rather than to the deleted first index.
		assertEquals(1, gallery.getCount());
		gallery.performItemClick(gallery.getSelectedView(), 0, 0);
		assertEquals(DefinitionAdv.SUMMERPALACE_SPOT_PATH + "image/s01_2.jpg", shadowOf(page).getNextStartedActivity().getStringExtra("cur_image"));
	}
}
