package com.elnovel.choyokhe;

import android.widget.ScrollView;

/**
 * Scrolls the track-info dialog back to where it was before the activity was recreated.
 */
final class ScrollRestoreRunnable implements Runnable {
	private final Audio62994 audio;
	private final ScrollView scrollView;

	ScrollRestoreRunnable(Audio62994 audio, ScrollView scrollView) {
		this.audio = audio;
		this.scrollView = scrollView;
	}

	@Override
	public void run() {
		scrollView.scrollTo(0, audio.trackInfoScrollY);
	}
}
