package com.alnora.bwg.map.ui;

import android.graphics.Point;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Detects long clicks. <br>
 * After a down event a timer of CLICK_INTERVAL is started. If, when it fires,
 * the touch has not been released and is still within CLICK_PRECISE of the
 * down position, a long click message with the spot name is sent to the
 * handler. <br>
 */
public class LongClickDetector
{

	/**
	 * The time a touch must be held to count as a long click.
	 */
	private static int		CLICK_INTERVAL		= 1500;
	/**
	 * Largest drift in pixels, per axis, from the down point. It is static and shared by every
	 * detector.
	 */
	public static int		CLICK_PRECISE		= 30;
	/**
	 * The point where the touch went down.
	 */
	private Point			previousPoint;
	private Point			lastPoint;
	private long			eventTime;
	private Timer			timer;
	private MapControl.MyHandler		handler;
	private String			strSpotName			= "";

	public LongClickDetector(MapControl.MyHandler h, String name)
	{
		handler = h;
		strSpotName = name;

	}

	public static void setInterval(int time)
	{
		CLICK_INTERVAL = time;
	}

	public static void setPrecise(int pixels)
	{
		CLICK_PRECISE = pixels;
	}

	/**
	 * Always returns false, so the event is not consumed here. Each down resets both points and
	 * starts a fresh timer.
	 */
	public boolean process(MotionEvent me)
	{

		Log.v("MapContro2", "event type = " + me.getAction());

		switch (me.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				eventTime = System.currentTimeMillis();
				previousPoint = new Point();
				previousPoint.x = (int) me.getX();
				previousPoint.y = (int) me.getY();
				lastPoint = new Point();
				lastPoint.x = (int) me.getX();
				lastPoint.y = (int) me.getY(); 
				startTimer();

				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// The pending timer is cancelled and the down point cleared, so nothing is sent.
				processCancel();
				break;
			case MotionEvent.ACTION_MOVE:
				lastPoint.x = (int) me.getX();
				lastPoint.y = (int) me.getY();

		}

		return false;
	}

	private boolean isNear(int x, int y)
	{
		boolean checkX;
		boolean checkY;

		// Both axes must be within the limit, inclusive. With a down at (100,100), (130,95) counts
		// but (131,100) does not.
		checkX = (Math.abs(previousPoint.x - x) <= CLICK_PRECISE);
		checkY = (Math.abs(previousPoint.y - y) <= CLICK_PRECISE);

		if (checkX == checkY)
		{
			if (checkX)
			{
				return true;
			}
			else
			{
				return false;
			}
		}else
		{
			return false;
		}

	}

	private synchronized void eventTriggered()
	{
		if (previousPoint != null && lastPoint != null)
		{
			Log.i("MapContro2", "previousPoint.x = " + previousPoint.x);
			Log.i("MapContro2", "previousPoint.y = " + previousPoint.y);
			Log.i("MapContro2", "lastPointx = " + lastPoint.x);
			Log.i("MapContro2", "lastPointy = " + lastPoint.y);
			if (previousPoint != null && isNear(lastPoint.x, lastPoint.y))
			{
				Message msg = new Message();
				// long click message
				msg.what = MapControl.Long_Clicked;
				msg.obj = strSpotName;
				handler.sendMessage(msg);
				// Cleared so one down sends at most one message.
				previousPoint = null;
			}

		}
		else
		{
			Log.i("MapContro2", "previousPoint or lastPoint is null");
		}
	}

	private synchronized void processCancel()
	{
		previousPoint = null;
		timer.cancel();
	}

	private void startTimer()
	{
		timer = new Timer();
		timer.schedule(new TimerTask()
		{

			int	i	= 0;

			@Override
			public void run()
			{
				// Runs on the Timer's thread; the handler delivers the message on its own thread.
				Log.i("MapControl5", "timer called" + Thread.currentThread().getName());
				eventTriggered();
				timer.cancel();
			}
		}, CLICK_INTERVAL);
	}
}
