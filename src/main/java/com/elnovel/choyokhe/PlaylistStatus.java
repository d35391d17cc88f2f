package com.elnovel.choyokhe;

/**
 * What the playlist manager last did, sent by name in its STATUS extra.
 */
public enum PlaylistStatus {
	NONE, LOADING, LOADED, EXPANDING, EXPANDED, SAVING, SAVED, ERROR_LOADING, ERROR_EXPANDING, ERROR_SAVING
}
