package com.elnovel.choyokhe;

/**
 * A track-info fetch running in the background; the activity keeps one so it can cancel it.
 */
interface BackgroundTask {
	boolean cancel(boolean mayInterruptIfRunning);
}
