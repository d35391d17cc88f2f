package com.elnovel.choyokhe;

import android.content.DialogInterface;

/**
 * Cancelling the track-info dialog closes it like OK does.
 */
final class TrackInfoCancelListener implements DialogInterface.OnCancelListener {
	private final Audio62994 audio;

	TrackInfoCancelListener(Audio62994 audio) {
		this.audio = audio;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		TrackInfoOkListener.close(audio);
	}
}
