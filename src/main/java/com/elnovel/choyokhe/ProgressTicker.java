package com.elnovel.choyokhe;

import android.os.Handler;

/**
 * Runs its callback every delayMillis while running; Audio62994 posts and removes the runnable.
 */
final class ProgressTicker {
	final Handler handler = new Handler();
	final Runnable runnable;
	boolean running;
	long delayMillis = 500L;

	ProgressTicker(final ProgressCallback callback) {
		runnable = new Runnable() {
			@Override
			public void run() {
				callback.run();
				handler.postDelayed(this, delayMillis);
			}
		};
	}
}
