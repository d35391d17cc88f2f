package com.elnovel.choyokhe;

/**
 * Why a playlist moves to another track; only TRACK_END follows the repeat mode for one track.
 */
public enum AdvanceReason {
	MANUAL, TRACK_END
}
