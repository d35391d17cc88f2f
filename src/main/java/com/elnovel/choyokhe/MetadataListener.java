package com.elnovel.choyokhe;

/**
 * Receives the tags that a metadata task read from a track.
 */
interface MetadataListener {
	void onMetadataLoaded(AudioMetadata metadata);
}
