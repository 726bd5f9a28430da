/*
 * Robolectric tests of the splash screen on a temporary card: the first run releases the shipped
 * pack, then a tap goes home; a start that finds a zoom folder missing opens the download on Wi-Fi
 * or warns first without it. The release runs as an AsyncTask whose executor is replaced with a
 * list, so each test runs the worker when it chooses and then drains the main looper.
 * INSTALLED_FILE decides whether a start releases the pack again. Two further tests cover values
 * containing "&" in the spot and route files and the file handles left by config lookups.
 */
package com.alnora.bwg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.alnora.bwg.download.FileUtil;
import com.alnora.bwg.map.MapLayer;
import com.alnora.bwg.utils.Configure;
import com.alnora.bwg.utils.DefinitionAdv;
import com.alnora.bwg.utils.FileHandler;
import com.alnora.bwg.utils.SpotPlace;
import com.alnora.bwg.utils.ZipUtil_data;
import com.sun.management.UnixOperatingSystemMXBean;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** The first run releases the shipped pack; then the splash goes home, offers the download or warns. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest
{
	/**
	 * A new card root for each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void firstRunReleasesThePackThenATapGoesHome() throws Exception
	{
		// Only the card is set up; the pack is not installed, so the splash has to release it.
		AppHost.useCard(tmp.getRoot());
		File installed = new File(DefinitionAdv.INSTALLED_FILE);
		// The release worker is held, then run here, so that its progress messages wait on the main looper.
		List<Runnable> workers = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(workers::add);
		Activity splash = AppHost.launch();
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		// The worker runs on the test thread; its progress updates stay queued on the main looper
		// until it is drained below.
		workers.get(0).run();
		assertTrue(installed.exists());
		Set<String> titles = new LinkedHashSet<String>();
		// Tasks run one at a time so that every progress title is seen; digits become # so titles
		// can be compared with the patterns once {0} is replaced.
		while (!shadowOf(Looper.getMainLooper()).isIdle())
		{
			shadowOf(Looper.getMainLooper()).runOneTask();
			titles.add(String.valueOf(shadowOf(progress).getTitle()).replaceAll("[0-9]+", "#"));
		}
		assertFalse(progress.isShowing());
		String copy = (splash.getString(R.string.APP_INI) + splash.getString(R.string.COPY_MESSAGE_PATTERN)).replace("{0}", "#");
		String unpack = (splash.getString(R.string.APP_INI) + splash.getString(R.string.UNPACK_MESSAGE_PATTERN)).replace("{0}", "#");
		assertTrue(titles.toString(), titles.contains(copy) && titles.contains(unpack));
		assertTrue(new File(DefinitionAdv.SUMMERPALACE_SPOT_PATH + "spot.xml").exists());
		// The splash starts nothing until the screen is tapped.
		assertNull(shadowOf(splash).getNextStartedActivity());

		AppHost.tapScreen(splash);
		AudioTourActivity home = AppHost.next(splash);
		assertNotNull(home);
		assertTrue(splash.isFinishing());
		BitmapDrawable wall = (BitmapDrawable) ((ImageView) home.findViewById(R.id.iv_brief_image)).getDrawable();
		// The home wallpaper is decoded at 320x480.
		assertEquals(320, wall.getBitmap().getWidth());
		assertEquals(480, wall.getBitmap().getHeight());

		// A second start finds Installed.dat: nothing is released again.
		new File(DefinitionAdv.SUMMERPALACE_PATH + "config.txt").delete();
		ShadowDialog.reset();
		Activity again = AppHost.launch();
		AppHost.idle();
		Dialog d = ShadowDialog.getLatestDialog();
		// Passes with no dialog, a dialog of another kind, or a progress dialog that is not
		// showing.
		assertTrue(d == null || !(d instanceof ProgressDialog) || !d.isShowing());
		assertFalse(new File(DefinitionAdv.SUMMERPALACE_PATH + "config.txt").exists());
		AppHost.tapScreen(again);
		assertTrue(AppHost.next(again) instanceof AudioTourActivity);
	}

	@Test
	public void aBadPackIsNotMarkedInstalled() throws Exception
	{
		AppHost.useCard(tmp.getRoot());
		// The card is full of a file where the pack's folder must go: the unpack fails.
		new File(DefinitionAdv.AUDIOTOUR_PATH).mkdirs();
		new File(DefinitionAdv.SUMMERPALACE_PATH).mkdirs();
		// A plain file named yhy_map blocks the folder the pack needs.
		new File(DefinitionAdv.SUMMERPALACE_PATH + "yhy_map").createNewFile();
		List<Runnable> workers = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(workers::add);
		AppHost.launch();
		workers.get(0).run();
		AppHost.idle();
		File temp = new File(DefinitionAdv.SUMMERPALACE_TEMP_PATH + DefinitionAdv.DATA_EMBED_PACK);
		// The copied pack is left in the temp folder, and INSTALLED_FILE is not written.
		assertTrue(temp.exists());
		assertFalse(new File(DefinitionAdv.INSTALLED_FILE).exists());
		// The plain unzipper reports the same failure to its caller.
		assertThrows(IOException.class, () -> ZipUtil_data.unZipFile(DefinitionAdv.AUDIOTOUR_PATH, temp.getPath(), "yyyxxx"));
	}

	/** Cancel during the release closes the splash; when the release ends, nothing is opened from it. */
	@Test
	public void cancelDuringTheReleaseOpensNothingAfter() throws Exception
	{
		AppHost.useCard(tmp.getRoot());
		// With Wi-Fi on, a splash still alive would go to the download.
		AppHost.wifiOn();
		List<Runnable> workers = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(workers::add);
		Activity splash = AppHost.launch();
		((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		assertTrue(splash.isFinishing());
		workers.get(0).run();
		// A zoom folder is missing: a live splash would open the download now.
		FileUtil.delFolder(DefinitionAdv.SUMMERPALACE_MAP_PATH + "18");
		AppHost.idle();
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	/** The spot and route files keep names with "&" whole, and config lookups leave no file open. */
	@Test
	public void dataFilesKeepWholeValues() throws Exception
	{
		AppHost.installPack(tmp.getRoot());
		SpotPlace spot = new SpotPlace();
		spot.setName("Tea & Cake");
		String user = DefinitionAdv.SUMMERPALACE_SPOT_PATH + DefinitionAdv.SUMMERPALACE_SPOT_FILE_USER;
		// The "&" is written into the user spot file and must come back whole.
		assertTrue(FileHandler.SaveSpotsInfo(new ArrayList<SpotPlace>(Arrays.asList(spot)), user, 14, 15));
		assertEquals("Tea & Cake", ((SpotPlace) FileHandler.parseSpotsInfo(user).get(0)).getName());
		File routes = tmp.newFile("route.txt");
		// The route file escapes "&" as &amp;, and the parser must return the plain "Tea & Cake".
		Files.write(routes.toPath(), "<routes><route><spot>Tea &amp; Cake</spot><spot>East Gate</spot></route></routes>".getBytes(StandardCharsets.UTF_8));
		assertEquals(Arrays.asList(Arrays.asList("Tea & Cake", "East Gate")), FileHandler.parseRoutesInfo(routes.getPath()));

		UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		// After 50 lookups fewer than 10 new descriptors may be open; a handle left open by each
		// call would add 50.
		long open = os.getOpenFileDescriptorCount();
		for (int i = 0; i < 50; i++)
		{
			Configure.getValue(DefinitionAdv.SUMMERPALACE_PATH + DefinitionAdv.CONFIGURE_FILE, "all_title");
		}
		assertTrue(os.getOpenFileDescriptorCount() - open < 10);
	}

	private Activity splashWithoutMaps(boolean wifi) throws Exception
	{
		AppHost.installPack(tmp.getRoot());
		// Marked installed, so this start skips the release.
		new File(DefinitionAdv.INSTALLED_FILE).createNewFile();
		File z18 = new File(DefinitionAdv.SUMMERPALACE_MAP_PATH + "18");
		// Folder 18 is emptied before it is deleted, because File.delete does not remove a
		// non-empty directory.
		for (File f : z18.listFiles())
		{
			f.delete();
		}
		z18.delete();
		if (wifi)
		{
			AppHost.wifiOn();
		}
		// Drops the MapLayer singleton, so the splash does not reuse one built while folder 18
		// still existed.
		MapLayer.releaseSingleton();
		Activity splash = AppHost.launch();
		AppHost.idle();
		return splash;
	}

	@Test
	public void missingMapsOnWifiOpenTheDownload() throws Exception
	{
		Activity splash = splashWithoutMaps(true);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(DownloadActivity.class.getName(), next.getComponent().getClassName());
		// A start from the splash passes AudioTourStarted "N"; the map passes "Y".
		assertEquals("N", next.getStringExtra("AudioTourStarted"));
		assertTrue(splash.isFinishing());
	}

	@Test
	public void missingMapsOffWifiWarnThenContinueOrCancel() throws Exception
	{
		Activity splash = splashWithoutMaps(false);
		assertTrue(AppHost.screen(splash).contains(splash.getString(R.string.wifi_disconnect_online_warning)));
		AppHost.answer(DialogInterface.BUTTON_POSITIVE);
		// Continuing from the warning goes home anyway.
		assertEquals(AudioTourActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

		// Folder 18 is still missing and Wi-Fi still off, so this second start shows the same
		// warning; answering negative finishes it without starting anything.
		Activity other = AppHost.launch();
		AppHost.idle();
		AppHost.answer(DialogInterface.BUTTON_NEGATIVE);
		assertNull(shadowOf(other).getNextStartedActivity());
		assertTrue(other.isFinishing());
	}
}
