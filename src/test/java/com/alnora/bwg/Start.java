package com.alnora.bwg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app under Robolectric as a user would: the launcher activity through the manifest's launch intent,
 * with the app's /sdcard in target/sdcard (-Dbwg.card=dir). It prints what each screen shows, answers the splash
 * screen (a tap, or Continue on its warning) and stops at the home screen, or at the download screen that the splash
 * opens on Wi-Fi (-Dbwg.wifi=true) when maps are missing.
 */
@RunWith(RobolectricTestRunner.class)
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
		if (Boolean.getBoolean("bwg.wifi"))
		{
			AppHost.wifiOn();
		}
		// The first run's release worker is held and run here, so that its progress can be shown step by step.
		List<Runnable> workers = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(workers::add);
		Activity splash = AppHost.launch();
		show("Launcher: " + splash.getIntent().getComponent().getShortClassName(), splash);
		if (!workers.isEmpty())
		{
			Dialog progress = dialogShowing();
			show("First run", splash);
			workers.get(0).run();
			// The first and the last progress title of each step (copy, unpack).
			String last = "";
			while (!shadowOf(Looper.getMainLooper()).isIdle())
			{
				shadowOf(Looper.getMainLooper()).runOneTask();
				CharSequence shown = shadowOf(progress).getTitle();
				String title = shown == null ? "" : shown.toString();
				if (!title.replaceAll("[0-9]", "").equals(last.replaceAll("[0-9]", "")))
				{
					System.out.print(last.isEmpty() ? "" : "  " + last + "\n");
					System.out.print(title.isEmpty() ? "" : "  " + title + "\n");
				}
				last = title;
			}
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
			AppHost.tapScreen(splash);
			home = AppHost.next(splash);
		}
		if (home == null)
		{
			throw new AssertionError("the splash screen went nowhere");
		}
		show(home.getClass().getSimpleName() + (home.getIntent().getExtras() != null ? " " + home.getIntent().getExtras() : ""), home);
		if (home instanceof DownloadActivity)
		{
			return;
		}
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

	private static void show(String title, Activity a)
	{
		System.out.println("== " + title + " ==");
		System.out.print(AppHost.screen(a));
	}
}
