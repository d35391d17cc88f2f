// Stand-in for an analytics SDK wrapper; nothing is counted or tracked.
package com.elnovel.choyokhe;

import android.app.Activity;

/**
 * Analytics calls made by the activities. All of them do nothing, except that trackAndRun runs
 * its task.
 */
final class Analytics {
	static void countAction() {
	}

	static void onCreate(Activity activity) {
	}

	static void onStart(Activity activity) {
	}

	static void onResume(Activity activity) {
	}

	static void onPause(Activity activity) {
	}

	static void onStop(Activity activity) {
	}

	static void onDestroy(Activity activity) {
	}

	static void onBackPressed(Activity activity) {
	}

	static void onRestart() {
	}

	/**
	 * Runs the task at once.
	 */
	static void trackAndRun(Activity activity, Runnable task) {
		task.run();
	}
}
