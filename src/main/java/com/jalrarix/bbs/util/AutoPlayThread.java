package com.jalrarix.bbs.util;

import android.os.Handler;

/**
 * 焦点图自动轮播:isRun 为 true 时定时发送 SHOW_NEXT(9)
 */
public class AutoPlayThread extends Thread {

	private static final int SHOW_NEXT = 9;
	private static final long INTERVAL = 5000;

	/**
	 * Static and shared by every instance, so clearing it stops them all. It is volatile so the
	 * loop sees a change made from the UI thread.
	 */
	public static volatile boolean isRun;

	private Handler handler;

	public AutoPlayThread(Handler handler) {
		this.handler = handler;
		// A daemon thread does not keep the process from exiting.
		setDaemon(true);
	}

	@Override
	public void run() {
		while (isRun) {
			try {
				sleep(INTERVAL);
			} catch (InterruptedException e) {
				// An interrupt ends the thread at once.
				return;
			}
			// Checked again after the 5 s sleep, so nothing is sent if isRun was cleared during
			// the wait.
			if (isRun)
				handler.sendEmptyMessage(SHOW_NEXT);
		}
	}
}
