/*
 * Robolectric tests that open the around list the way the app reaches it, tap its POI search and
 * route plan rows, and check the data warning dialog and the two screens those rows start.
 * openAround clears the two static row flags and installs a fresh pack before each test. It then
 * gets the around list from the browser tabs, and each test reads that activity's list rows and
 * started activities. tapRow finds a row by its description text. open turns wifi on before
 * tapping. click clears toasts so the next toast read belongs to that click.
 */
package com.alnora.bwg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import com.alnora.bwg.utils.SpotType;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The around list's POI search and route plan rows, their data warning, and the two map screens. */
@RunWith(RobolectricTestRunner.class)
public class AroundMapSearchTest
{
	/**
	 * Each test gets a fresh root for the installed pack, and JUnit deletes the folder afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private SpotAroundActivity around;

	/** Home -> browser -> tab 3, as the app reaches the around list. */
	@Before
	public void openAround() throws Exception
	{
		// These flags are static and outlive a test, so clearing them here means the first tap of
		// each row in the first test meets the warning.
		SpotAroundActivity.bSearch = false;
		SpotAroundActivity.bRoute = false;
		AppHost.installPack(tmp.getRoot());
		around = AppHost.tab(AppHost.browseTabs(), R.string.tab_around);
	}

	/**
	 * Rows are matched by comparing each SpotType description with the string resource, so the
	 * test does not rely on row order; if no row matches, an AssertionError names the missing
	 * text.
	 */
	private void tapRow(int label)
	{
		ListView lv = (ListView) around.findViewById(R.id.lv_around);
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
		{
			if (((SpotType) lv.getAdapter().getItem(i)).getDesc().equals(around.getString(label)))
			{
				// getView(i, null, lv) builds a fresh view for the row to serve as the click
				// target, since the list may not have laid out any children.
				lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
				AppHost.idle();
				return;
			}
		}
		throw new AssertionError("no row " + around.getString(label));
	}

	private Activity open(int label) throws Exception
	{
		// With wifi on, the row is expected to open its screen directly, without the data warning.
		AppHost.wifiOn();
		tapRow(label);
		return AppHost.next(around);
	}

	private static void click(Activity a, int id)
	{
		// Resetting first makes getTextOfLatestToast afterwards report only a toast raised by this
		// click.
		ShadowToast.reset();
		a.findViewById(id).performClick();
		AppHost.idle();
	}

	@Test
	public void rowsWarnOffWifiOnceThenOpenDirectlyOnWifi() throws Exception
	{
		int[] rows = {R.string.txt_type_spot_search, R.string.txt_type_public_transport};
		Class<?>[] screens = {PoiSearch.class, RoutePlan.class};
		// For i=0 the search row must lead to PoiSearch, and for i=1 the route row to RoutePlan.
		// The first tap shows the warning and starts nothing; the positive answer starts the
		// screen; the second tap starts it with no new dialog, so the warning shows once.
		for (int i = 0; i < 2; i++)
		{
			tapRow(rows[i]);
			assertTrue(AppHost.screen(around).contains(around.getString(R.string.txt_data_warning_msg)));
			assertNull(shadowOf(around).getNextStartedActivity());
			AppHost.answer(DialogInterface.BUTTON_POSITIVE);
			assertEquals(screens[i], AppHost.next(around).getClass());
			int shown = ShadowDialog.getShownDialogs().size();
			tapRow(rows[i]);
			assertEquals(shown, ShadowDialog.getShownDialogs().size());
			assertEquals(screens[i], AppHost.next(around).getClass());
		}

		// With the flags cleared again but wifi on, an unchanged dialog count shows that wifi
		// alone skips the warning.
		SpotAroundActivity.bSearch = false;
		SpotAroundActivity.bRoute = false;
		int shown = ShadowDialog.getShownDialogs().size();
		assertEquals(PoiSearch.class, open(rows[0]).getClass());
		assertEquals(RoutePlan.class, open(rows[1]).getClass());
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void poiSearchRefusesEmptyKeywordAndShowsTheSdkAnswer() throws Exception
	{
		Activity poi = open(R.string.txt_type_spot_search);
		((EditText) poi.findViewById(R.id.city)).setText("Beijing");
		// Only the city is filled, so the empty keyword is refused with a toast.
		click(poi, R.id.search);
		assertEquals("Please enter a keyword", ShadowToast.getTextOfLatestToast());

		((EditText) poi.findViewById(R.id.searchkey)).setText("hotel");
		// With a keyword the search runs, and in this environment it reports no result.
		click(poi, R.id.search);
		assertEquals("No result found", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void routePlanRefusesEmptyEndsAndPlansEachWay() throws Exception
	{
		Activity plan = open(R.string.txt_type_public_transport);
		EditText start = (EditText) plan.findViewById(R.id.start);
		EditText end = (EditText) plan.findViewById(R.id.end);
		// The end is filled and the start is empty here; the next step flips this. Using drive and
		// then walk checks the same refusal from two buttons.
		end.setText("Summer Palace");
		click(plan, R.id.drive);
		assertEquals("Please enter a start and an end", ShadowToast.getTextOfLatestToast());
		start.setText("Xizhimen");
		end.setText("");
		click(plan, R.id.walk);
		assertEquals("Please enter a start and an end", ShadowToast.getTextOfLatestToast());

		end.setText("Summer Palace");
		// With both ends set, each of the three modes reports that the route does not exist.
		for (int id : new int[] {R.id.drive, R.id.transit, R.id.walk})
		{
			click(plan, id);
			assertEquals(plan.getString(R.string.txt_route_not_exist), ShadowToast.getTextOfLatestToast());
		}
	}
}
