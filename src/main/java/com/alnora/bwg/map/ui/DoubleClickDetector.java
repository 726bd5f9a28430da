package com.alnora.bwg.map.ui;

import android.view.MotionEvent;

/**
 * Detects double clicks. <br>
 * Callers pass only action up events. A double click is an up event that comes within
 * DOUBLE_CLICK_INTERVAL of the previous up event.
 */
public class DoubleClickDetector
{

	/**
	 * The maximum time span between the two up events of a double click.
	 */
	private static final int	DOUBLE_CLICK_INTERVAL	= 500;

	/**
	 * Event time of the previous up event, or -1 before the first one and after a double click.
	 */
	private long				lastUpTime				= -1;

	public DoubleClickDetector()
	{
	}

	/**
	 * @param currentEvent an up event, expected not to be null
	 * @return true if it follows the previous up event by less than DOUBLE_CLICK_INTERVAL
	 */
	public boolean process(MotionEvent currentEvent)
	{
		long now = currentEvent.getEventTime();
		if (lastUpTime >= 0 && now - lastUpTime < DOUBLE_CLICK_INTERVAL)
		{
			// a third up starts a new pair
			lastUpTime = -1;
			return true;
		}
		lastUpTime = now;
		return false;
	}
}
