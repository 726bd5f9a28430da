package com.alnora.bwg;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;

import com.alnora.bwg.utils.DefinitionAdv;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric as a user would: the launcher activity through the manifest's launch intent,
 * with the app's /sdcard in target/sdcard (-Dbwg.card=dir). It prints what each screen shows, answers the splash
 * screen (a tap, or Continue on its warning) and stops at the home screen. -Dbwg.png=dir also saves each screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
	public static void main(String[] args)
	{
		Result result = new JUnitCore().run(Request.method(Start.class, "start"));
		for (Failure failure : result.getFailures())
		{
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception
	{
		AppHost.useCard(new File(System.getProperty("bwg.card", "target/sdcard")));
		boolean firstRun = !new File(DefinitionAdv.INSTALLED_FILE).exists();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
		show("Launcher: " + launch.getComponent().getShortClassName(), splash);
		if (firstRun)
		{
			AppHost.waitFor(() -> dialogShowing() != null, 5000);
			show("Releasing the pack", splash);
			AppHost.waitFor(() -> new File(DefinitionAdv.INSTALLED_FILE).exists() && dialogShowing() == null, 120000);
		}
		AppHost.idle();
		Dialog warning = dialogShowing();
		Activity home = AppHost.next(splash);
		if (home == null && warning instanceof AlertDialog)
		{
			show("Splash asks", splash);
			((AlertDialog) warning).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			AppHost.idle();
			home = AppHost.next(splash);
		}
		else if (home == null)
		{
			show("Splash (tap to go on)", splash);
			long t = SystemClock.uptimeMillis();
			splash.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
			splash.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
			home = AppHost.next(splash);
		}
		if (home == null)
		{
			throw new AssertionError("the splash screen went nowhere");
		}
		show(home.getClass().getSimpleName(), home);
		Menu menu = new RoboMenu(home);
		home.onCreateOptionsMenu(menu);
		StringBuilder items = new StringBuilder();
		for (int i = 0; i < menu.size(); i++)
		{
			items.append("  [").append(menu.getItem(i).getTitle()).append("]");
		}
		System.out.println("Menu:" + items);
		if (!(home instanceof AudioTourActivity) || !AppHost.screen(home).contains(home.getString(R.string.btn_brower))
				|| menu.size() != 2)
		{
			throw new AssertionError("reached " + home.getClass().getSimpleName() + ", not the home screen with its menu");
		}
	}

	private static Dialog dialogShowing()
	{
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	private static int shots = 0;

	private static void show(String title, Activity a) throws Exception
	{
		System.out.println("== " + title + " ==");
		System.out.print(AppHost.screen(a));
		String dir = System.getProperty("bwg.png");
		if (dir != null)
		{
			View v = a.getWindow().getDecorView();
			Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
			v.draw(new Canvas(b));
			new File(dir).mkdirs();
			try (FileOutputStream out = new FileOutputStream(new File(dir, (++shots) + "-" + a.getClass().getSimpleName() + ".png")))
			{
				b.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
	}
}
