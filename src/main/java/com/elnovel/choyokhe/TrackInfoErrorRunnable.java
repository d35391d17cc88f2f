package com.elnovel.choyokhe;

/**
 * The track's file could not be opened: the "getting" dialog gives way to the error dialog.
 */
final class TrackInfoErrorRunnable implements Runnable {
	private final Audio62994 audio;

	TrackInfoErrorRunnable(Audio62994 audio, AudioItem item) {
		this.audio = audio;
	}

	@Override
	public void run() {
		audio.removeDialog(Audio62994.DIALOG_GETTING_TRACK_INFO);
		audio.showDialog(Audio62994.DIALOG_ERROR);
	}
}
