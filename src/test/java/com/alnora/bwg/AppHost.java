package com.alnora.bwg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.Menu;
import android.view.MenuItem;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alnora.bwg.map.MapLayer;
import com.alnora.bwg.utils.DefinitionAdv;
import com.alnora.bwg.utils.ZipUtil_data;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Test host: points the app's /sdcard data root at a folder, releases the shipped pack there, drives the
 * paused main looper, follows started activities and reads what a screen shows.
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

	/** Builds the activity that from started last, as the system would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity from) throws ClassNotFoundException
	{
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null)
		{
			return null;
		}
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		idle();
		return activity;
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
}
