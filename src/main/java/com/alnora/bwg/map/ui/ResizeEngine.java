package com.alnora.bwg.map.ui;

import android.os.Handler;
import android.os.Looper;

import com.alnora.bwg.map.AbstractCommand;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Animates zoom steps on a worker thread. Each queued step sends the update command the scale
 * 0.5 -> 1 (zoom in) or 2 -> 1 (zoom out), then sends the reload command the last scale on the
 * UI thread: below 1 means zoom in, above 1 zoom out.
 */
public class ResizeEngine {

	private static final int STEPS = 10;
	private static final long STEP_TIME = 30;

	/**
	 * Set on quit; it ends the worker. The next getInstance starts a new engine.
	 */
	public static volatile boolean stop = false;

	private static volatile ResizeEngine instance;

	private volatile AbstractCommand reloadMapCommand;
	private volatile AbstractCommand updateScreenCommand;
	private LinkedBlockingQueue<Integer> scaleQ = new LinkedBlockingQueue<Integer>();
	private Handler uiHandler = new Handler(Looper.getMainLooper());
	private Thread worker;

	private ResizeEngine() {
		// an engine replaced after a stop lets its worker end
		worker = new Thread(new Runnable() {
			public void run() {
				while (!stop && instance == ResizeEngine.this) {
					try {
						Integer direction = scaleQ.poll(100, TimeUnit.MILLISECONDS);
						if (direction != null)
							resize(direction);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}, "ResizeEngine");
		worker.setDaemon(true);
	}

	public static synchronized ResizeEngine getInstance() {
		if (instance == null || stop) {
			stop = false;
			instance = new ResizeEngine();
			instance.worker.start();
		}
		return instance;
	}

	public void setReloadMapCommand(AbstractCommand command) {
		reloadMapCommand = command;
	}

	public void setUpdateScreenCommand(AbstractCommand command) {
		updateScreenCommand = command;
	}

	/**
	 * +1 zooms in, -1 zooms out.
	 */
	public void addToScaleQ(int direction) {
		scaleQ.offer(direction);
	}

	/**
	 * Drops the steps still waiting.
	 */
	public void createQueue() {
		scaleQ.clear();
	}

	private void resize(int direction) throws InterruptedException {
		float start = direction > 0 ? 0.5f : 2f;
		float scale = start;
		for (int i = 0; i < STEPS; i++) {
			scale = start + (1f - start) * i / STEPS;
			updateScreenCommand.execute(Float.valueOf(scale));
			Thread.sleep(STEP_TIME);
		}
		final Float finalScale = Float.valueOf(scale);
		uiHandler.post(new Runnable() {
			public void run() {
				reloadMapCommand.execute(finalScale);
			}
		});
	}

}
