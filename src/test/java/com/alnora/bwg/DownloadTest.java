/*
 * Checks the offline pack and map pack downloads against a local PackServer that serves a copy of
 * the pack embedded in the app's assets. holdLastPart installs a default ResponseCache that blocks
 * the request for the pack's final byte range until the gate latch opens, so a test can observe or
 * cancel a download that is mid-way. The tests cover the splash and home-menu flows, cancel and
 * teardown of worker threads, and the low-level Download classes with intercepted, chunked,
 * unwritable and failing transfers. They also cover map-pack unpacking. Each test gets its own
 * server, and size is set in @Before. In @After the gate opens before the cache hook is cleared
 * and the server closes.
 */
package com.alnora.bwg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alnora.bwg.download.Download;
import com.alnora.bwg.download.FileUtil;
import com.alnora.bwg.download.MultiDownloadNew;
import com.alnora.bwg.map.MapLayer;
import com.alnora.bwg.utils.DefinitionAdv;
import com.alnora.bwg.utils.OtherUtil;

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

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The offline pack and the map pack, fetched in five ranged parts from the local content server. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A fresh server per test; requests records each path it is asked for, and several tests count
	 * or clear it.
	 */
	private PackServer server;
	private final CountDownLatch gate = new CountDownLatch(1);
	/**
	 * Byte length of the served pack; part boundaries are derived from it as multiples of size /
	 * 5, with the last part ending at size - 1.
	 */
	private long size;

	@Before
	public void serve() throws Exception
	{
		server = new PackServer(tmp.newFolder("server"));
		// The server's full pack is the shipped one: same layout.
		try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(DefinitionAdv.DATA_EMBED_PACK))
		{
			// The whole asset is read into memory so its exact length becomes size and the same
			// bytes are served.
			byte[] pack = in.readAllBytes();
			size = pack.length;
			Files.write(server.file(DefinitionAdv.DOWNLOAD_PACK).toPath(), pack);
		}
	}

	@After
	public void close()
	{
		// Releases any request still waiting in the cache hook before the server goes away.
		gate.countDown();
		// Clears the process-wide cache hook so later connections are not held.
		ResponseCache.setDefault(null);
		server.close();
	}

	/** Stands in for a slow line: the request for the last part of the pack waits until the gate opens. */
	private void holdLastPart()
	{
		// Suffix of the last part's Range header. With size 1000, the fifth part starting at 4 *
		// 200 = 800 sends bytes=800-999, which ends with "-999".
		String last = "-" + (size - 1);
		// HttpURLConnection consults the default ResponseCache before sending a request, which
		// makes this a hook on every outgoing request.
		ResponseCache.setDefault(new ResponseCache()
		{
			@Override
			public CacheResponse get(URI uri, String method, Map<String, List<String>> headers)
			{
				List<String> range = headers.get("Range");
				if (range != null && range.get(0).endsWith(last))
				{
					try
					{
						// Waits at most 20 seconds, so a forgotten gate cannot hang the run
						// forever.
						gate.await(20, TimeUnit.SECONDS);
					}
					catch (InterruptedException e)
					{
						// Restores the interrupt flag so the download thread can still see it.
						Thread.currentThread().interrupt();
					}
				}
				// No cached response, so the connection then goes to the server as normal.
				return null;
			}

			@Override
			public CacheRequest put(URI uri, URLConnection conn)
			{
				// Nothing is ever stored, so every request reaches the server.
				return null;
			}
		});
	}

	/** The card holds the pack but no map folder; the splash finds it missing on Wi-Fi and opens the download. */
	private DownloadActivity fromSplash() throws Exception
	{
		AppHost.installPack(new File(tmp.getRoot(), "card"));
		// The installed marker makes the splash treat the pack as present; removing the map folder
		// and releasing the map singleton leaves the map index missing.
		new File(DefinitionAdv.INSTALLED_FILE).createNewFile();
		FileUtil.delFolder(DefinitionAdv.SUMMERPALACE_MAP_PATH);
		MapLayer.releaseSingleton();
		AppHost.wifiOn();
		Activity splash = AppHost.launch();
		AppHost.idle();
		return AppHost.next(splash);
	}

	/** A running thread of the given class (or of a class nested in it) that is not among those before, or null. */
	private static Thread alive(Class<?> type, Set<Thread> before)
	{
		// The set of threads is a snapshot. Matching by name prefix also catches nested classes,
		// whose binary names carry a "$" suffix after the outer name. Threads in before are
		// excluded, so only threads started by the click are found. The first match is returned.
		for (Thread t : Thread.getAllStackTraces().keySet())
		{
			if (t.getClass().getName().startsWith(type.getName()) && t.isAlive() && !before.contains(t))
			{
				return t;
			}
		}
		return null;
	}

	private static String label(Activity a)
	{
		return ((Button) a.findViewById(R.id.btn_download)).getText().toString();
	}

	@Test
	public void packFromSplashShowsProgressUnpacksAndGoesHome() throws Exception
	{
		DownloadActivity dl = fromSplash();
		assertEquals("N", dl.getIntent().getStringExtra("AudioTourStarted"));
		holdLastPart();
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		dl.findViewById(R.id.btn_download).performClick();
		// Four parts in, the fifth held: the screen shows how far, of how much, and offers to cancel.
		String part = MessageFormat.format(dl.getString(R.string.DOWNLOAD_MESSAGE_PATTERN),
				(int) (4 * (size / 5) * 100 / size), OtherUtil.FormatFileSize(size));
		TextView desc = dl.findViewById(R.id.txt_download_desc);
		assertTrue(desc.getText().toString(), AppHost.waitFor(() -> desc.getText().toString().equals(part), 10000));
		assertEquals(dl.getString(R.string.txt_btn_cancel), label(dl));
		// Captured while the fifth part is still held, before the reporter can finish.
		Thread progress = alive(DownloadActivity.DownloadTask.class, before);
		gate.countDown();
		assertTrue(AppHost.waitFor(dl::isFinishing, 30000));
		assertTrue(AppHost.next(dl) instanceof AudioTourActivity);
		// The progress thread's last report comes after the end: it unpacks nothing again and opens no second home.
		progress.join(3000);
		AppHost.idle();
		CountDownLatch drained = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
		drained.await(30, TimeUnit.SECONDS);
		AppHost.idle();
		assertNull(shadowOf(dl).getNextStartedActivity());

		// Only requests whose path ends with the pack name are counted, so other files fetched
		// from the server do not affect the number.
		assertEquals(6, server.requests.stream().filter(p -> p.endsWith("/" + DefinitionAdv.DOWNLOAD_PACK)).count());
		assertTrue(new File(DefinitionAdv.INSTALLED_FILE_OFFLINE).exists());
		assertTrue(new File(DefinitionAdv.SUMMERPALACE_MAP_PATH + "18").list().length > 0);
		// The map index the splash found missing is read anew from the unpacked pack.
		assertEquals(5, MapLayer.getSingleton().map_Layers.size());
		assertEquals(18, MapLayer.MAX_ZOOM);
	}

	@Test
	public void returnFromSplashGoesHomeAndKeepsTheChoice() throws Exception
	{
		DownloadActivity dl = fromSplash();
		// Ticking the box reveals the warning; Return then records the offline choice without a
		// single request to the server.
		dl.findViewById(R.id.ckb_download).performClick();
		assertEquals(View.VISIBLE, dl.findViewById(R.id.txt_menu_warning).getVisibility());
		dl.findViewById(R.id.btn_cancel).performClick();
		assertTrue(dl.isFinishing());
		assertTrue(AppHost.next(dl) instanceof AudioTourActivity);
		assertTrue(new File(DefinitionAdv.INSTALLED_FILE_OFFLINE).exists());
		assertTrue(server.requests.isEmpty());
	}

	@Test
	public void fromTheHomeMenuDoneOrDownloadWithoutASecondHome() throws Exception
	{
		AppHost.installPack(new File(tmp.getRoot(), "card"));
		AudioTourActivity home = AppHost.home();
		// With a complete pack on the card the screen reports done and hides the download button.
		assertTrue(AppHost.menu(home, AudioTourActivity.CMD_DOWNLOAD));
		DownloadActivity done = AppHost.next(home);
		assertTrue(AppHost.screen(done).contains(done.getString(R.string.txt_download_is_done)));
		assertEquals(View.GONE, done.findViewById(R.id.btn_download).getVisibility());

		// Removing zoom folder 18 is enough for the same menu entry to offer a download again.
		FileUtil.delFolder(DefinitionAdv.SUMMERPALACE_MAP_PATH + "18");
		AppHost.menu(home, AudioTourActivity.CMD_DOWNLOAD);
		DownloadActivity dl = AppHost.next(home);
		assertEquals(dl.getString(R.string.txt_btn_download), label(dl));
		dl.findViewById(R.id.btn_download).performClick();
		assertTrue(AppHost.waitFor(dl::isFinishing, 30000));
		assertTrue(new File(DefinitionAdv.SUMMERPALACE_MAP_PATH + "18").isDirectory());
		// Home runs underneath already: it is not opened a second time.
		assertNull(shadowOf(dl).getNextStartedActivity());
	}

	@Test
	public void cancelStopsTheDownloadAndLeaves() throws Exception
	{
		AppHost.installPack(new File(tmp.getRoot(), "card"));
		FileUtil.delFolder(DefinitionAdv.SUMMERPALACE_MAP_PATH + "18");
		AudioTourActivity home = AppHost.home();
		AppHost.menu(home, AudioTourActivity.CMD_DOWNLOAD);
		DownloadActivity dl = AppHost.next(home);
		// The hook is installed before the click so the fifth part is held and the button has time
		// to read Cancel.
		holdLastPart();
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		dl.findViewById(R.id.btn_download).performClick();
		assertTrue(AppHost.waitFor(() -> label(dl).equals(dl.getString(R.string.txt_btn_cancel)), 10000));
		Thread download = alive(MultiDownloadNew.class, before);
		Thread progress = alive(DownloadActivity.DownloadTask.class, before);

		// The same button now cancels; the activity finishes at once, and the threads are joined
		// afterwards.
		dl.findViewById(R.id.btn_download).performClick();
		assertTrue(dl.isFinishing());
		// The downloader and the progress reports stop, with the last part still on its way.
		download.join(3000);
		progress.join(3000);
		assertFalse(download.isAlive() || progress.isAlive());
		gate.countDown();
		AppHost.idle();
		// Cancelling leaves neither the temporary pack nor an unpacked zoom folder behind.
		assertFalse(new File(DefinitionAdv.SUMMERPALACE_TEMP_PATH + DefinitionAdv.DOWNLOAD_PACK).exists());
		assertFalse(new File(DefinitionAdv.SUMMERPALACE_MAP_PATH + "18").exists());
		assertNull(shadowOf(dl).getNextStartedActivity());

		// The last part kept all but its final byte: Download again fetches that one byte and completes.
		assertTrue(AppHost.waitFor(() -> alive(Download.class, before) == null, 10000));
		byte[] pack = Files.readAllBytes(server.file(DefinitionAdv.DOWNLOAD_PACK).toPath());
		// copyOfRange's end is exclusive. With size 1000 this writes bytes 800 to 998, 199 bytes,
		// as the fifth part file.
		Files.write(new File(DefinitionAdv.SUMMERPALACE_TEMP_PATH + "yyyxxx5.x").toPath(),
				Arrays.copyOfRange(pack, (int) (4 * (size / 5)), (int) size - 1));
		// Cleared so the count below covers only the resumed download.
		server.requests.clear();
		AppHost.menu(home, AudioTourActivity.CMD_DOWNLOAD);
		DownloadActivity again = AppHost.next(home);
		again.findViewById(R.id.btn_download).performClick();
		assertTrue(AppHost.waitFor(again::isFinishing, 30000));
		assertTrue(new File(DefinitionAdv.SUMMERPALACE_MAP_PATH + "18").isDirectory());
		assertEquals(2, server.requests.size());
	}

	/** Leaving either download screen (Back or Return, then its destroy) ends its downloader and progress reports. */
	@Test
	public void leavingEitherDownloadScreenStopsItsDownload() throws Exception
	{
		AppHost.installPack(new File(tmp.getRoot(), "card"));
		FileUtil.delFolder(DefinitionAdv.SUMMERPALACE_MAP_PATH + "18");
		// The same pack bytes are also served as the map zip, so DownloadMapActivity has something
		// to fetch and can be held the same way.
		Files.copy(server.file(DefinitionAdv.DOWNLOAD_PACK).toPath(), server.file("yhy_map/" + DefinitionAdv.MAPS_ZIP_NAME).toPath());
		holdLastPart();
		AudioTourActivity home = AppHost.home();
		AppHost.menu(home, AudioTourActivity.CMD_DOWNLOAD);
		// One screen is opened from the home menu and the other built directly; both go through
		// the same teardown check.
		List<ActivityController<? extends Activity>> screens = Arrays.asList(AppHost.<DownloadActivity>nextController(home),
				Robolectric.buildActivity(DownloadMapActivity.class).setup());
		for (ActivityController<? extends Activity> c : screens)
		{
			Activity dl = c.get();
			Set<Thread> before = Thread.getAllStackTraces().keySet();
			dl.findViewById(R.id.btn_download).performClick();
			assertTrue(AppHost.waitFor(() -> label(dl).equals(dl.getString(R.string.txt_btn_cancel)), 10000));
			Thread download = alive(MultiDownloadNew.class, before);
			// Each screen's progress thread is of a class nested in that screen's own class.
			Thread progress = alive(dl.getClass(), before);
			// Pause, stop and destroy run in lifecycle order; after the destroy both threads must
			// end within the joins.
			c.pause().stop().destroy();
			download.join(3000);
			progress.join(3000);
			assertFalse(dl.getClass().getName(), download.isAlive() || progress.isAlive());
		}
	}

	/** A part asked to drop its stream retries and completes; a download finds its new folder, and its end without Content-Length. */
	@Test
	public void interceptedNewFolderOrUnsizedDownloadsComplete() throws Exception
	{
		AppHost.useCard(new File(tmp.getRoot(), "card"));
		String url = DefinitionAdv.BASE_URL + DefinitionAdv.SUMMERPALACE_NAME + DefinitionAdv.DOWNLOAD_PACK;
		String dir = DefinitionAdv.SUMMERPALACE_TEMP_PATH + "new/";
		// Each object fetches the whole pack as a single range into a folder that does not exist
		// yet.
		Download part = new Download(1, 0, size - 1, url, dir + "part.x");
		com.alnora.bwg.utils.Download whole = new com.alnora.bwg.utils.Download(1, 0, size - 1, url, dir + "w/whole.zip");
		// Intercept is switched on before start, so each transfer drops its stream once and has to
		// retry to reach the full length.
		part.runIntercept(true);
		whole.runIntercept(true);
		part.start();
		whole.start();
		part.join(10000);
		whole.join(10000);
		assertEquals(size, part.getBytesum());
		assertEquals(size, new File(dir + "part.x").length());
		assertEquals(100, whole.getPercent(), 0);
		assertEquals(size, new File(dir + "w/whole.zip").length());

		// From here the server answers without a Content-Length; the constructor without a byte
		// range must still reach 100 percent.
		server.chunked = true;
		com.alnora.bwg.utils.Download unsized = new com.alnora.bwg.utils.Download(1, url, dir + "unsized.zip");
		unsized.start();
		unsized.join(10000);
		assertEquals(100, unsized.getPercent(), 0);
		assertEquals(size, new File(dir + "unsized.zip").length());
	}

	/** A download that cannot write its file, or whose parts all fail, ends instead of crashing or polling on. */
	@Test
	public void downloadsThatCannotFinishEnd() throws Exception
	{
		AppHost.useCard(new File(tmp.getRoot(), "card"));
		String url = DefinitionAdv.BASE_URL + DefinitionAdv.SUMMERPALACE_NAME + DefinitionAdv.DOWNLOAD_PACK;
		// A regular file with "/" appended, so any file placed under this path has a file as its
		// parent and cannot be created.
		String blocked = tmp.newFile("blocked").getPath() + "/";
		// Handlers run on the worker threads, so a concurrent list collects their exceptions.
		List<Throwable> died = new CopyOnWriteArrayList<Throwable>();
		for (Thread t : Arrays.asList(new Download(1, 0, size - 1, url, blocked + "part.x"),
				new com.alnora.bwg.utils.Download(1, 0, size - 1, url, blocked + "whole.zip")))
		{
			t.setUncaughtExceptionHandler((th, e) -> died.add(e));
			t.start();
			t.join(10000);
		}
		// Neither download let an exception escape its thread.
		assertEquals(Arrays.asList(), died);

		String dest = DefinitionAdv.SUMMERPALACE_TEMP_PATH + DefinitionAdv.DOWNLOAD_PACK;
		MultiDownloadNew multi = new MultiDownloadNew(5, url, dest, DefinitionAdv.SUMMERPALACE_TEMP_PATH);
		// With the pack removed from the server every part fails; the multi-part download must
		// stop within the join and write no output.
		server.file(DefinitionAdv.DOWNLOAD_PACK).delete();
		multi.start();
		multi.join(15000);
		assertFalse(multi.isAlive());
		assertFalse(new File(dest).exists());
	}

	@Test
	public void mapPackUnpacksIntoTheMapFolder() throws Exception
	{
		AppHost.installPack(new File(tmp.getRoot(), "card"));
		// The map pack the server holds: the sample's map folder as "yyymap/...", each folder entry before its files.
		Path map = new File(DefinitionAdv.SUMMERPALACE_MAP_PATH).toPath();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(server.file("yhy_map/" + DefinitionAdv.MAPS_ZIP_NAME)));
				Stream<Path> walk = Files.walk(map))
		{
			for (Path p : (Iterable<Path>) walk::iterator)
			{
				// For the root the relative path is empty, giving "yyymap/", which the regex trims
				// to "yyymap" before the directory entry re-adds the slash.
				String name = ("yyymap/" + map.relativize(p)).replaceAll("/$", "");
				// Files.walk visits a directory before its contents, which keeps each folder entry
				// ahead of its files.
				if (Files.isDirectory(p))
				{
					zip.putNextEntry(new ZipEntry(name + "/"));
				}
				else
				{
					zip.putNextEntry(new ZipEntry(name));
					zip.write(Files.readAllBytes(p));
				}
				zip.closeEntry();
			}
		}
		// The map folder is removed, and the singleton is released and reloaded, so the index
		// reflects the missing maps before the download.
		FileUtil.delFolder(DefinitionAdv.SUMMERPALACE_MAP_PATH);
		MapLayer.releaseSingleton();
		MapLayer.getSingleton();

		DownloadMapActivity dl = Robolectric.buildActivity(DownloadMapActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), DownloadMapActivity.class)).setup().get();
		dl.findViewById(R.id.btn_download).performClick();
		assertTrue(AppHost.waitFor(dl::isFinishing, 30000));
		// Every zoom level from 14 to 18 must be unpacked and non-empty.
		for (int z = 14; z <= 18; z++)
		{
			assertTrue(new File(DefinitionAdv.SUMMERPALACE_MAP_PATH + z).list().length > 0);
		}
		// The reloaded index again lists five layers, one per zoom level checked above.
		assertEquals(5, MapLayer.getSingleton().map_Layers.size());
	}
}
