package com.elnovel.choyokhe;

/**
 * Order in which a playlist advances.
 */
public enum PlaylistMode {
	SEQUENTIAL, SHUFFLE
}
