package com.elnovel.choyokhe;

/**
 * Shows the tags read from a track's file in the track-info dialog, with the track's description.
 */
final class FileMetadataCallback implements MetadataListener {
	final Audio62994 outerAudio;
	final AudioItem item;

	FileMetadataCallback(Audio62994 audio, AudioItem item) {
		this.outerAudio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(AudioMetadata metadata) {
		outerAudio.removeDialog(Audio62994.DIALOG_GETTING_TRACK_INFO);
		Audio62994.clearTrackInfoLoading(outerAudio);
		// An empty title is left empty, so the dialog shows its no-title text.
		outerAudio.trackInfoTitle = metadata.getTitle();
		outerAudio.trackInfoArtist = metadata.getArtist();
		outerAudio.trackInfoAlbum = metadata.getAlbum();
		outerAudio.trackInfoYear = metadata.getYear();
		outerAudio.trackInfoGenre = metadata.getGenre();
		outerAudio.trackInfoShoutcast = "";
		outerAudio.trackInfoDescription = item.getDescription();
		Audio62994.updateTrackInfoText(outerAudio);
		outerAudio.showingTrackInfo = true;
		Audio62994.refreshTrackInfoState(outerAudio);
		outerAudio.showDialog(Audio62994.DIALOG_TRACK_INFO);
	}
}
