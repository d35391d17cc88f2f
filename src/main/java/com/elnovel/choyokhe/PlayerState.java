package com.elnovel.choyokhe;

/**
 * The player's state, sent by name in STATE_CHANGED broadcasts.
 */
public enum PlayerState {
	Preparing, Stopped, Paused, Playing
}
