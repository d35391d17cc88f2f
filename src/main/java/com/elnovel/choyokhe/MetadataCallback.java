/*
 * Fills the activity's track-info fields from a stream status reply and the item, then shows the
 * track-info dialog. The loading dialog is removed first.
 */
package com.elnovel.choyokhe;

final class MetadataCallback implements StreamStatusListener {
	final Audio62994 outerAudio;
	final AudioItem item;

	MetadataCallback(Audio62994 audio, AudioItem item) {
		this.outerAudio = audio;
		this.item = item;
	}

	@Override
	public final void onStreamStatus(StreamStatus metadata) {
		String value;

		outerAudio.removeDialog(Audio62994.DIALOG_GETTING_TRACK_INFO);
		Audio62994.clearTrackInfoLoading(outerAudio);
		// The check against StreamStatus.empty() uses ==, so it matches only that exact instance;
		// either case shows just the item title with no stream text.
		if (metadata == null || metadata == StreamStatus.empty()) {
			outerAudio.trackInfoTitle = item.getTitle();
			outerAudio.trackInfoShoutcast = "";
		} else {
			String lineSeparator = System.getProperty("line.separator");

			// A non-empty song title follows two line separators, e.g. title "A" and song "B" give
			// "A", a blank line, then "B".
			if (metadata.getSongTitle().length() > 0) {
				outerAudio.trackInfoTitle = item.getTitle()
					+ lineSeparator + lineSeparator
					+ metadata.getSongTitle();
			} else {
				outerAudio.trackInfoTitle = item.getTitle();
			}
			// Any nonzero stream status selects the online string; 0 selects offline.
			value = outerAudio.getString(metadata.getStreamStatus() != 0 ?
				R.string.metadata_status_online :
				R.string.metadata_status_offline) + lineSeparator;
			value += outerAudio.getString(R.string.metadata_current_listeners,
				metadata.getCurrentListeners(),
				metadata.getUniqueListeners());
			value += lineSeparator;
			value += outerAudio.getString(R.string.metadata_peak_listeners,
				metadata.getPeakListeners());
			value += lineSeparator;
			value += outerAudio.getString(R.string.metadata_max_listeners,
				metadata.getMaxListeners());
			value += lineSeparator;
			value += outerAudio.getString(R.string.metadata_bitrate,
				metadata.getBitrate());
			outerAudio.trackInfoShoutcast = value;
		}
		// Artist, album and year are blanked, and genre comes from the item.
		outerAudio.trackInfoArtist = "";
		outerAudio.trackInfoAlbum = "";
		outerAudio.trackInfoYear = "";
		outerAudio.trackInfoGenre = item.getGenre();
		Audio62994.updateTrackInfoText(outerAudio);
		// The flag is set before refreshTrackInfoState runs, so that call sees the new state.
		outerAudio.showingTrackInfo = true;
		Audio62994.refreshTrackInfoState(outerAudio);
		outerAudio.showDialog(Audio62994.DIALOG_TRACK_INFO);
	}
}
