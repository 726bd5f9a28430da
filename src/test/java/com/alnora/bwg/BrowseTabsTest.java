package com.alnora.bwg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.alnora.bwg.utils.DefinitionAdv;
import com.alnora.bwg.utils.SpotType;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.Map;

/** Browse tabs: the tab host, the introduction, the guides and the around list, as home opens them. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTabsTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private PackServer server;

	@Before
	public void card() throws Exception
	{
		AppHost.installPack(tmp.newFolder("card"));
		DefinitionAdv.bDownReminder = false;
	}

	@After
	public void stop()
	{
		if (server != null)
		{
			server.close();
		}
	}

	static int resId(Drawable d)
	{
		return shadowOf(d).getCreatedFromResId();
	}

	@Test
	public void tabsShowFiveIndicatorsAndSetMapSelectsTheMap() throws Exception
	{
		BrowserTabActivity tabs = AppHost.browseTabs();
		int[] titles = { R.string.tab_brief, R.string.tab_spot, R.string.tab_guide, R.string.tab_around, R.string.tab_track };
		int[] icons = { R.drawable.tab_brief, R.drawable.tab_spot, R.drawable.tab_guide, R.drawable.tab_around, R.drawable.tab_track };
		Class<?>[] screens = { BriefActivity.class, SpotActivity.class, TravelGuideActivity.class, SpotAroundActivity.class, SpotMapActivity.class };
		View[] indicators = new View[5];
		for (int i = 0; i < 5; i++)
		{
			TabHost.TabSpec spec = AppHost.tabSpec(tabs, titles[i]);
			indicators[i] = shadowOf(spec).getIndicatorAsView();
			assertEquals(tabs.getString(titles[i]), ((TextView) indicators[i].findViewById(R.id.tv_tabtile)).getText().toString());
			assertEquals(icons[i], resId(((ImageView) indicators[i].findViewById(R.id.iv_tab_icon)).getDrawable()));
			assertEquals(i == 0 ? R.drawable.tabbutton_s : R.drawable.tabbutton, resId(indicators[i].getBackground()));
			assertEquals(screens[i].getName(), shadowOf(spec).getContentAsIntent().getComponent().getClassName());
		}
		Intent spots = shadowOf(AppHost.tabSpec(tabs, R.string.tab_spot)).getContentAsIntent();
		assertEquals("Sight", spots.getStringExtra("titleName"));
		assertEquals("[1]", ((Map<?, ?>) spots.getSerializableExtra("spotFilter")).keySet().toString());

		// A device's TabHost puts each indicator in its TabWidget; Robolectric's adds them to the host itself.
		for (View v : indicators)
		{
			((ViewGroup) v.getParent()).removeView(v);
			((ViewGroup) tabs.findViewById(android.R.id.tabs)).addView(v);
		}
		tabs.sendBroadcast(new Intent(BrowserTabActivity.SetMapAction));
		AppHost.idle();
		assertEquals(4, AppHost.tabHost(tabs).getCurrentTab());
		assertEquals(R.drawable.tabbutton_s, resId(indicators[4].getBackground()));
		assertEquals(R.drawable.tabbutton, resId(indicators[0].getBackground()));
	}

	@Test
	public void tabsLeftWithBackLetTheirViewsGo() throws Exception
	{
		AudioTourActivity home = AppHost.home();
		home.findViewById(R.id.btn_brower).performClick();
		ActivityController<BrowserTabActivity> tabs = AppHost.nextController(home);
		WeakReference<View> widget = new WeakReference<View>(tabs.get().findViewById(android.R.id.tabs));
		tabs.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		tabs.pause().stop().destroy();
		tabs = null;
		for (int i = 0; i < 5 && widget.get() != null; i++)
		{
			System.gc();
		}
		assertNull(widget.get());
	}

	@Test
	public void briefShowsIntroductionGalleryAndPlaysItsClip() throws Exception
	{
		String clip = DefinitionAdv.SUMMERPALACE_BRIEF_PATH + "brief.amr";
		AppHost.clip(clip, 65000);
		BriefActivity brief = AppHost.tab(AppHost.browseTabs(), R.string.tab_brief);
		TextView details = brief.findViewById(R.id.tv_details);
		assertTrue(AppHost.waitFor(() -> details.getText().length() > 0, 5000));
		String screen = AppHost.screen(brief);
		assertTrue(screen, screen.contains("\nSample Park\nAn introduction to the site\nAAAA\nWelcome to Sample Park.\nThe park lies"));
		Gallery gallery = brief.findViewById(R.id.gallary);
		assertEquals(2, gallery.getAdapter().getCount());
		assertNotNull(((ImageView) gallery.getAdapter().getView(1, null, gallery)).getDrawable());

		// Every image is local: the thumbnail opens AlbumViewSmart with the full paths.
		AppHost.clickRow(gallery, 1);
		Intent album = shadowOf(brief).getNextStartedActivity();
		assertEquals(AlbumViewSmart.class.getName(), album.getComponent().getClassName());
		assertEquals(1, album.getIntExtra("cur_index", -1));
		assertEquals("[" + DefinitionAdv.SUMMERPALACE_BRIEF_PATH + "b1.jpg, " + DefinitionAdv.SUMMERPALACE_BRIEF_PATH + "b2.jpg]",
				album.getStringArrayListExtra("cur_list").toString());

		// Preview: the player opens and plays brief.amr; the timer shows "mm:ss/mm:ss".
		View player = brief.findViewById(R.id.preview_layout);
		brief.findViewById(R.id.ib_preview).performClick();
		AppHost.idle();
		assertEquals(View.VISIBLE, player.getVisibility());
		TextView progress = brief.findViewById(R.id.tv_playprogress);
		assertTrue(AppHost.waitFor(() -> progress.getText().toString().endsWith("/01:05"), 5000));
		assertEquals(View.VISIBLE, brief.findViewById(R.id.btn_pause).getVisibility());

		// The seek bar moves the clip: half way is 00:32 of 01:05.
		SeekBar bar = brief.findViewById(R.id.sb_audio);
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 50, true);
		assertTrue(AppHost.waitFor(() -> progress.getText().toString().equals("00:32/01:05"), 5000));
		assertEquals(50, bar.getProgress());

		brief.findViewById(R.id.btn_pause).performClick();
		AppHost.idle();
		assertEquals(View.VISIBLE, brief.findViewById(R.id.btn_play).getVisibility());
		assertEquals(View.GONE, brief.findViewById(R.id.btn_pause).getVisibility());
		brief.findViewById(R.id.btn_play).performClick();
		AppHost.idle();
		assertEquals(View.VISIBLE, brief.findViewById(R.id.btn_pause).getVisibility());
	}

	@Test
	public void briefPauseThenPlayLoadsAClipThatHadNotStarted() throws Exception
	{
		// The player cannot open the clip yet (as a stream that did not come): pause shows, nothing plays.
		BriefActivity brief = AppHost.tab(AppHost.browseTabs(), R.string.tab_brief);
		brief.findViewById(R.id.ib_preview).performClick();
		assertTrue(AppHost.waitFor(() -> ((AsyncTask<?, ?, ?>) ReflectionHelpers.getField(brief, "audioTask")).getStatus() == AsyncTask.Status.FINISHED, 5000));
		AppHost.clip(DefinitionAdv.SUMMERPALACE_BRIEF_PATH + "brief.amr", 65000);
		brief.findViewById(R.id.btn_pause).performClick();
		brief.findViewById(R.id.btn_play).performClick();
		assertTrue(AppHost.waitFor(() -> ((MediaPlayer) ReflectionHelpers.getField(brief, "mediaPlayer")).isPlaying(), 5000));
	}

	@Test
	public void guideListOpensTheGuideWithItsTextAndPicture() throws Exception
	{
		TravelGuideActivity list = AppHost.tab(AppHost.browseTabs(), R.string.tab_guide);
		String screen = AppHost.screen(list);
		assertTrue(screen, screen.endsWith("\nSample Park\nHalf-day walk\n"));
		ListView lv = list.findViewById(R.id.lv_guides);
		AppHost.clickRow(lv, 0);
		DetailGuideActivity guide = AppHost.next(list);
		assertEquals("walk.doc", guide.getIntent().getStringExtra("guide_file"));
		assertGuide(guide);
	}

	/** The guide's name, its three paragraphs and its picture (saved beside the .doc) are shown. */
	private static void assertGuide(DetailGuideActivity guide)
	{
		TextView details = guide.findViewById(R.id.tv_details);
		assertTrue(AppHost.waitFor(() -> details.getText() instanceof Spanned
				&& ((Spanned) details.getText()).getSpans(0, details.length(), ImageSpan.class).length == 1, 10000));
		assertEquals("Half-day walk", ((TextView) guide.findViewById(R.id.guide_title)).getText().toString());
		String text = details.getText().toString();
		assertTrue(text, text.startsWith("Half-day walk through Sample Park. Start at the East Gate"));
		assertTrue(text, text.contains("to the hills.\r\u0001\uFFFC\rGo on along the south shore"));
		assertTrue(new File(DefinitionAdv.SUMMERPALACE_REPORT_PATH + "0.jpg").length() > 0);
	}

	@Test
	public void missingGuideIsDownloadedFromTheServerThenShown() throws Exception
	{
		server = new PackServer(tmp.newFolder("www"));
		File doc = new File(DefinitionAdv.SUMMERPALACE_REPORT_PATH + "walk.doc");
		Files.move(doc.toPath(), server.file("yhy_report/walk.doc").toPath());
		TravelGuideActivity list = AppHost.tab(AppHost.browseTabs(), R.string.tab_guide);
		ListView lv = list.findViewById(R.id.lv_guides);
		// Cancel on the loading dialog while the download is under way stops it: the guide is not written.
		server.hold = new CountDownLatch(1);
		AppHost.clickRow(lv, 0);
		ProgressDialog loading = ReflectionHelpers.getField(AppHost.next(list), "dialog");
		assertTrue(AppHost.waitFor(loading::isShowing, 5000));
		loading.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		server.hold.countDown();
		assertFalse(AppHost.waitFor(doc::exists, 3000));

		AppHost.clickRow(lv, 0);
		DetailGuideActivity guide = AppHost.next(list);
		assertGuide(guide);
		assertTrue(server.requests.contains("/com.alnora.bwg/yhy_report/walk.doc"));
		assertTrue(doc.length() > 0);
	}

	@Test
	public void aroundCouponToastsAndEachSpotTypeOpensItsSpots() throws Exception
	{
		SpotAroundActivity around = AppHost.tab(AppHost.browseTabs(), R.string.tab_around);
		ListView lv = around.findViewById(R.id.lv_around);
		String screen = AppHost.screen(around);
		assertTrue(screen, screen.contains("Coupons\nSearch nearby\nPublic transport\nHotel\nRestaurant\nShop\nWC\nOther\n"));
		AppHost.clickRow(lv, 0);
		assertEquals(around.getString(R.string.txt_release_soon), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(around).getNextStartedActivity());

		String[] spots = { "Lakeside Hotel", "Tea House", "", "", "" };
		for (int row = 3; row < 8; row++)
		{
			AppHost.clickRow(lv, row);
			SpotActivity list = AppHost.next(around);
			SpotType type = (SpotType) lv.getAdapter().getItem(row);
			Map<?, ?> filter = (Map<?, ?>) list.getIntent().getSerializableExtra("spotFilter");
			assertEquals("[" + type.getType() + "]", filter.keySet().toString());
			assertEquals(type.getDesc(), ((TextView) list.findViewById(R.id.spot_title)).getText().toString());
			assertTrue(AppHost.waitFor(() -> ((ListView) list.findViewById(R.id.lv_spots)).getFooterViewsCount() == 0, 5000));
			ListView spotList = list.findViewById(R.id.lv_spots);
			assertEquals(spots[row - 3].isEmpty() ? 0 : 1, spotList.getAdapter().getCount());
			assertTrue(AppHost.screen(list).endsWith("\n" + type.getDesc() + "\n" + spots[row - 3] + (spots[row - 3].isEmpty() ? "" : "\n")));
		}
	}
}
