package com.elnovel.choyokhe;

/**
 * Where a cache entry stands, sent by name in AudioCache STATUS_CHANGE broadcasts.
 */
public enum CacheStatus {
	NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY
}
