package com.elnovel.choyokhe;

import android.widget.SeekBar;

/**
 * A drag by the user seeks the service's player; changes made by the code do nothing.
 */
final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
	private final Audio62994 audio;

	SeekBarListener(Audio62994 audio) {
		this.audio = audio;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser && audio.audioService != null && audio.isPlayingPlaylist()) {
			audio.audioService.seekTo(progress);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
