package com.elnovel.choyokhe;

/**
 * Refreshes the seek bar; updateSeekBar posts it again each second while playing.
 */
final class SeekUpdater implements Runnable {
	private final Audio62994 audio;

	SeekUpdater(Audio62994 audio) {
		this.audio = audio;
	}

	@Override
	public void run() {
		audio.updateSeekBar();
	}
}
