package com.elnovel.choyokhe;

import android.content.DialogInterface;

/**
 * OK closes the track-info dialog and clears what it showed; the dialog dismisses itself.
 */
final class TrackInfoOkListener implements DialogInterface.OnClickListener {
	private final Audio62994 audio;

	TrackInfoOkListener(Audio62994 audio) {
		this.audio = audio;
	}

	static void close(Audio62994 audio) {
		audio.showingTrackInfo = false;
		audio.trackInfoTitle = null;
		audio.trackInfoArtist = null;
		audio.trackInfoAlbum = null;
		audio.trackInfoYear = null;
		audio.trackInfoGenre = null;
		audio.trackInfoShoutcast = null;
		audio.trackInfoDescription = null;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		close(audio);
	}
}
