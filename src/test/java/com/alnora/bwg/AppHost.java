package com.alnora.bwg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TabHost;
import android.widget.TextView;

import com.alnora.bwg.map.MapLayer;
import com.alnora.bwg.utils.DefinitionAdv;
import com.alnora.bwg.utils.ZipUtil_data;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Test host: points the app's /sdcard data root at a folder, releases the shipped pack there, drives the
 * paused main looper, follows started activities and browse tabs, stands in for Wi-Fi and the media store, and reads
 * what a screen shows.
 */
public class AppHost
{
	/** Points the app's card at dir (as a device's /sdcard) and sets the data root as SplashActivity does. */
	public static void useCard(File dir)
	{
		dir.mkdirs();
		DefinitionAdv.AUDIOTOUR_PATH = dir.getAbsolutePath() + "/AudioTour/";
		DefinitionAdv.AUDIOTOUR_PATH_TEMP = DefinitionAdv.AUDIOTOUR_PATH + "temp/";
		DefinitionAdv.setRoot("com.alnora.bwg");
		DefinitionAdv.setScreen(320, 480);
		MapLayer.releaseSingleton();
	}

	/** Releases assets/data.zip under the data root with the app's own unzipper, as a first run does. */
	public static void installPack(File dir) throws Exception
	{
		useCard(dir);
		File zip = new File(dir, "data.zip");
		try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(DefinitionAdv.DATA_EMBED_PACK);
				FileOutputStream out = new FileOutputStream(zip))
		{
			in.transferTo(out);
		}
		ZipUtil_data.unZipFile(DefinitionAdv.AUDIOTOUR_PATH, zip.getAbsolutePath(), "yyyxxx");
		MapLayer.releaseSingleton();
	}

	/** The home screen, built as the splash screen starts it: it fills the spot-type statics most screens read. */
	public static AudioTourActivity home()
	{
		AudioTourActivity home = Robolectric.buildActivity(AudioTourActivity.class).setup().get();
		idle();
		return home;
	}

	/** The launcher activity, built from the manifest's launch intent as a launcher starts the app. */
	public static Activity launch()
	{
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		return Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
	}

	/** A finger's tap on the screen of a (the splash screen goes on with one). */
	public static void tapScreen(Activity a)
	{
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
	}

	/** Connects Wi-Fi (an address on this machine), as the app checks for it before it downloads. */
	public static void wifiOn()
	{
		WifiManager wm = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
		shadowOf(wm).setConnectionInfo(info);
	}

	/** Home's Browse button, as a user taps it: the browse tabs. */
	public static BrowserTabActivity browseTabs() throws ClassNotFoundException
	{
		AudioTourActivity home = home();
		home.findViewById(R.id.btn_brower).performClick();
		return next(home);
	}

	/** A tab's screen, built from the intent its TabSpec holds (Robolectric's TabHost starts none). */
	public static <T extends Activity> T tab(BrowserTabActivity tabs, int title) throws ClassNotFoundException
	{
		return AppHost.<T>build(shadowOf(tabSpec(tabs, title)).getContentAsIntent()).get();
	}

	public static TabHost.TabSpec tabSpec(BrowserTabActivity tabs, int title)
	{
		return shadowOf(tabHost(tabs)).getSpecByTag(tabs.getString(title));
	}

	/** The layout's TabHost (Robolectric's TabActivity.getTabHost() answers a new, empty one). */
	public static TabHost tabHost(BrowserTabActivity tabs)
	{
		return tabs.findViewById(android.R.id.tabhost);
	}

	/** Clicks row i of a list (or gallery) as a tap on it does. */
	public static void clickRow(AdapterView<?> list, int i)
	{
		list.performItemClick(list.getChildAt(i), i, i);
		idle();
	}

	/** The last "go to map" broadcast: SETMAP (select the map tab) or GOTO (show a place), or null. */
	public static Intent lastMapBroadcast()
	{
		Intent go = null;
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
		{
			if (BrowserTabActivity.SetMapAction.equals(i.getAction()) || GuideMapActivity.SearchAction.equals(i.getAction()))
			{
				go = i;
			}
		}
		return go;
	}

	/** Registers a clip (a path or a URL) with the host's media player, as a device's decoder would know it. */
	public static void clip(String pathOrUrl, int ms)
	{
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(pathOrUrl), new ShadowMediaPlayer.MediaInfo(ms, 0));
	}

	/**
	 * A GPS fix a second after the last one (listeners asked for a minimum time get each): the last known one and
	 * one sent to the registered listeners.
	 */
	public static Location fix(double lat, double lon)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lon);
		loc.setTime(System.currentTimeMillis());
		loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, loc);
		shadowOf(lm).simulateLocation(loc);
		idle();
		return loc;
	}

	/** Picks an options-menu item as a user would: the menu is created, then the item with that id is selected. */
	public static boolean menu(Activity a, int itemId)
	{
		Menu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		MenuItem item = menu.findItem(itemId);
		if (item == null)
		{
			return false;
		}
		a.onOptionsItemSelected(item);
		idle();
		return true;
	}

	/** Presses a button (DialogInterface.BUTTON_*) of the alert dialog on top. */
	public static void answer(int which)
	{
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		idle();
	}

	public static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds (worker threads are real). */
	public static boolean waitFor(BooleanSupplier done, long ms)
	{
		long end = System.currentTimeMillis() + ms;
		while (true)
		{
			idle();
			if (done.getAsBoolean())
			{
				return true;
			}
			if (System.currentTimeMillis() > end)
			{
				return false;
			}
			try
			{
				Thread.sleep(50);
			}
			catch (InterruptedException e)
			{
				return false;
			}
		}
	}

	/** Builds the activity that from started last, as the system would, or null. */
	public static <T extends Activity> T next(Activity from) throws ClassNotFoundException
	{
		ActivityController<T> c = nextController(from);
		return c == null ? null : c.get();
	}

	/** The same as next, for a test that pauses or resumes that activity. */
	public static <T extends Activity> ActivityController<T> nextController(Activity from) throws ClassNotFoundException
	{
		Intent intent = shadowOf(from).getNextStartedActivity();
		return intent == null ? null : build(intent);
	}

	/** Builds the activity an intent names, as the system would. */
	@SuppressWarnings("unchecked")
	private static <T extends Activity> ActivityController<T> build(Intent intent) throws ClassNotFoundException
	{
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		idle();
		return c;
	}

	/** The texts of the visible views under v, one per line. */
	public static String texts(View v)
	{
		StringBuilder sb = new StringBuilder();
		collect(v, sb);
		return sb.toString();
	}

	public static String screen(Activity a)
	{
		StringBuilder sb = new StringBuilder(texts(a.getWindow().getDecorView()));
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing())
		{
			sb.append("[dialog]\n").append(texts(d.getWindow().getDecorView()));
		}
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb)
	{
		if (v.getVisibility() != View.VISIBLE)
		{
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
		{
			sb.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup)
		{
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++)
			{
				collect(g.getChildAt(i), sb);
			}
		}
	}

	/**
	 * The device's media store: it scans the file the camera is to write (a target SDK below 30 has that done) and
	 * answers the video app's entry with one row whose _data names the recorded file.
	 */
	public static class Media extends ContentProvider
	{
		static String scanned, video;

		public boolean onCreate()
		{
			return true;
		}

		public Bundle call(String method, String arg, Bundle extras)
		{
			scanned = arg;
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
			return out;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
		{
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Video.Media.DATA });
			cursor.addRow(new Object[] { video });
			return cursor;
		}

		public String getType(Uri uri)
		{
			return null;
		}

		public Uri insert(Uri uri, ContentValues values)
		{
			return null;
		}

		public int delete(Uri uri, String selection, String[] args)
		{
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args)
		{
			return 0;
		}
	}
}
