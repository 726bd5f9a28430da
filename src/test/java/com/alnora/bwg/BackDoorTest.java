/*
 * Robolectric test of the GPS logger reached from the spot detail's hidden menu item. It parses
 * the first spot from the pack's spot file and passes it to DetailSpotActivity under "cur_spot".
 * Menu item 0 then opens BackDoorActivity. After Start, a simulated fix must be written both to a
 * per-spot log file and to the screen's text view. The test then checks that leaving by End, or by
 * the lifecycle teardown that back causes, removes the location listener and clears the static
 * tracking state.
 */
package com.alnora.bwg;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.TextView;

import com.alnora.bwg.utils.DefinitionAdv;
import com.alnora.bwg.utils.FileHandler;
import com.alnora.bwg.utils.SpotPlace;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Pattern;

/** The spot detail's hidden menu item logs GPS fixes for that spot. */
@RunWith(RobolectricTestRunner.class)
public class BackDoorTest
{
	/**
	 * Holds the installed pack and is deleted after the test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void backDoorLogsEachFixOfTheSpotUntilEnd() throws Exception
	{
		AppHost.installPack(tmp.getRoot());
		AppHost.home();
		// The spot detail as the spot list opens it.
		SpotPlace spot = (SpotPlace) FileHandler.parseSpotsInfo(DefinitionAdv.SUMMERPALACE_SPOT_PATH
				+ DefinitionAdv.SUMMERPALACE_SPOT_FILE).get(0);
		// The spot travels as a Serializable under "cur_spot", the extra the detail screen reads.
		Bundle bundle = new Bundle();
		bundle.putSerializable("cur_spot", spot);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailSpotActivity.class).putExtras(bundle);
		DetailSpotActivity detail = Robolectric.buildActivity(DetailSpotActivity.class, intent).setup().get();
		AppHost.idle();
		// Index 0 is the hidden item; a true result means the menu handled the selection.
		assertTrue(AppHost.menu(detail, 0));
		BackDoorActivity door = AppHost.next(detail);

		door.findViewById(R.id.btn_start).performClick();
		AppHost.idle();
		// The fix is at latitude 45.0083 and longitude 10.0008, and the log line lists longitude
		// first.
		AppHost.fix(45.0083, 10.0008);
		// The log name joins LOG_RECORD_FILE, "_" and the spot name, so each spot gets its own
		// file.
		File log = new File(DefinitionAdv.LOG_RECORD_FILE + "_" + spot.getName() + ".txt");
		String text = new String(Files.readAllBytes(log.toPath()));
		String line = "onLocationChanged: longitude=10.0008, latitude=45.0083";
		// Each line is timed: the spot when started, then the fix.
		String time = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d ";
		// matches must cover the whole text, so the file holds exactly two CRLF-ended lines.
		// Pattern.quote keeps the dots in the numbers and the name literal.
		assertTrue(text, text.matches(time + Pattern.quote("spot: " + spot.getName() + "\r\n")
				+ time + Pattern.quote(line + "\r\n")));
		assertTrue(((TextView) door.findViewById(R.id.tv_text)).getText().toString().contains(line));

		// The listener is captured before End because the static field is expected to become null
		// afterwards.
		LocationListener listener = BackDoorActivity.gpsLocationListener;
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		door.findViewById(R.id.btn_end).performClick();
		assertTrue(door.isFinishing());
		// The removal is polled for up to 5000 ms rather than asserted at once, so it need not
		// complete within the click.
		assertTrue(AppHost.waitFor(() -> !shadowOf(lm).getLocationUpdateListeners().contains(listener)
				&& BackDoorActivity.gpsLocationListener == null, 5000));
		assertFalse(BackDoorActivity.isGPSTracking);

		// Leaving by back instead of End stops the updates, too.
		assertTrue(AppHost.menu(detail, 0));
		// A controller lets the test drive pause, stop and destroy itself, as a back press would.
		ActivityController<BackDoorActivity> back = AppHost.nextController(detail);
		back.get().findViewById(R.id.btn_start).performClick();
		AppHost.idle();
		LocationListener again = BackDoorActivity.gpsLocationListener;
		assertTrue(shadowOf(lm).getLocationUpdateListeners().contains(again));
		// No End click happens here; teardown alone must remove this second listener.
		back.pause().stop().destroy();
		assertTrue(AppHost.waitFor(() -> !shadowOf(lm).getLocationUpdateListeners().contains(again), 5000));
		assertFalse(BackDoorActivity.isGPSTracking);
	}
}
