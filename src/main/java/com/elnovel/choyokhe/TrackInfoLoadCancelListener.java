package com.elnovel.choyokhe;

import android.content.DialogInterface;

/**
 * Cancelling the "getting track info" dialog cancels the running fetch, so nothing shows later.
 */
final class TrackInfoLoadCancelListener implements DialogInterface.OnCancelListener {
	private final Audio62994 audio;

	TrackInfoLoadCancelListener(Audio62994 audio) {
		this.audio = audio;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if (audio.currentTask != null) {
			audio.currentTask.cancel(true);
		}
		Audio62994.clearTrackInfoLoading(audio);
		audio.removeDialog(Audio62994.DIALOG_GETTING_TRACK_INFO);
	}
}
