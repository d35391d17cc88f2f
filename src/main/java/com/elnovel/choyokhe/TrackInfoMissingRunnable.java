package com.elnovel.choyokhe;

import android.widget.Toast;

/**
 * There was no track to ask about: the "getting" dialog closes with a toast.
 */
final class TrackInfoMissingRunnable implements Runnable {
	private final Audio62994 audio;

	TrackInfoMissingRunnable(Audio62994 audio) {
		this.audio = audio;
	}

	@Override
	public void run() {
		audio.removeDialog(Audio62994.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(audio, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	}
}
