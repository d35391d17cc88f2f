package com.elnovel.choyokhe;

/**
 * What a playlist does at a track's end.
 */
public enum RepeatMode {
	OFF, ONE_TRACK, ALL_TRACKS
}
