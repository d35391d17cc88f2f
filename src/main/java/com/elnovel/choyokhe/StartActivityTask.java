package com.elnovel.choyokhe;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an activity with the given intent when run.
 */
final class StartActivityTask implements Runnable {
	private final Activity activity;
	private final Intent intent;

	StartActivityTask(Activity activity, Intent intent) {
		this.activity = activity;
		this.intent = intent;
	}

	@Override
	public final void run() {
		activity.startActivity(intent);
	}
}
