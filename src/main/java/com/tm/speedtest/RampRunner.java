/*
 * Runs on a worker thread and sends the Handler a series of integers as message 11. The values
 * climb geometrically from 100 toward a peak, fall back down and then go to zero twice, and
 * message 10 follows at the end. Calling cancel before the loop check skips the sweep.
 */
package com.tm.speedtest;

import android.os.Handler;

final class RampRunner extends SpeedTestTask {

	private final Handler handler;
	private int peak;
	private boolean running = true;

	public RampRunner(final Handler handler, final int speed) {
		this.handler = handler;
		peak = speed;
	}

	@Override
	public final void run() {
		final Thread currentThread = Thread.currentThread();

		// Sweep the value up to the peak and back down, then settle at zero
		while (!currentThread.isInterrupted() && running) {
			try {
				// Each step multiplies by 1.5 with integer division, e.g. 100, 150, 225, 337; the
				// peak itself is sent only by the next loop.
				for (int target = 100; target < peak; target = target * 3 / 2) {
					Thread.sleep(20);
					handler.obtainMessage(11, Integer.valueOf(target))
							.sendToTarget();
				}
				// Starts at the peak and keeps two thirds each step while above 50, e.g. peak 300
				// gives 300, 200, 133, 88, 58.
				for (int target = peak; target > 50; target = target * 2 / 3) {
					Thread.sleep(20);
					handler.obtainMessage(11, Integer.valueOf(target))
							.sendToTarget();
				}
				Thread.sleep(200);
				handler.obtainMessage(11, Integer.valueOf(0)).sendToTarget();
				Thread.sleep(200);
				handler.obtainMessage(11, Integer.valueOf(0)).sendToTarget();
			} catch (final InterruptedException e) {
			}
			// Set after one pass whether the pass finished or was interrupted, so the body runs at
			// most once.
			running = false;
		}

		// Signal ramp completion
		handler.sendEmptyMessage(10);
	}

	@Override
	public final void cancel() {
		running = false;
	}
}
