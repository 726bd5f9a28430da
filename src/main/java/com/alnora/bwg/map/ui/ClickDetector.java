package com.alnora.bwg.map.ui;

import android.view.MotionEvent;

/**
 * Detects Click events. <br>
 * A click is defined as an action up event within CLICK_INTERVAL of the
 * previous action down event. The difference between an Action event 0 and an
 * Action event 1 must be less than CLICK_INTERVAL in order to be processed as a
 * Click. <br>
 */
public class ClickDetector
{

	/**
	 * The maximum time span between the down and the up event of a click.
	 */
	private static int			CLICK_INTERVAL	= 500;

	public ClickDetector()
	{
	}

	/**
	 * The interval is static, so a new value applies to every ClickDetector at once.
	 */
	public static void setInterval(int time)
	{
		CLICK_INTERVAL = time;
	}

	/**
	 * Checks to see if the up event occurred within the click interval of the
	 * most recent down event.
	 * 
	 * @param currentEvent current event to process. expected not to be null
	 * @return true if the up event is processed as a click (up event occurred
	 * less than CLICK_INTERVAL milliseconds after the down event)
	 */
	public boolean process(MotionEvent currentEvent)
	{

		// the action was an up event and occurred within the
		// CLICK_INTERVAL - fire the click event
		if (currentEvent.getAction() == MotionEvent.ACTION_UP && currentEvent.getEventTime() - currentEvent.getDownTime() < CLICK_INTERVAL)
		{
			// Uses the event's own down time, so no state is kept between calls. Down at 1000 ms
			// and up at 1400 ms gives 400 < 500, a click; a gap of exactly 500 is not.
			return true;
		}

		return false;
	}
}
