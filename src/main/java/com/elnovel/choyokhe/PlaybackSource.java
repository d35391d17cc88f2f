package com.elnovel.choyokhe;

/**
 * Where playback takes its audio from.
 */
public enum PlaybackSource {
	STREAM
}
