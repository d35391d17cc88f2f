package com.elnovel.choyokhe;

/**
 * How a built playlist is updated.
 */
public enum UpdateMode {
	AUTOMATIC
}
