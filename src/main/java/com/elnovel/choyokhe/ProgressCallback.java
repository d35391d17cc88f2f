package com.elnovel.choyokhe;

import android.view.View;

/**
 * While playback is paused, each tick shows or hides the current time, so it blinks.
 */
final class ProgressCallback implements Runnable {
	private final Audio62994 audio;

	ProgressCallback(Audio62994 audio) {
		this.audio = audio;
	}

	@Override
	public void run() {
		if (audio.currentTimeView != null) {
			audio.currentTimeView.setVisibility(audio.currentTimeView.getVisibility() == View.VISIBLE ?
				View.INVISIBLE : View.VISIBLE);
		}
	}
}
