package com.elnovel.choyokhe;

/**
 * Told by a store whenever an entry's status is set.
 */
public interface CacheListener {
	void onStatusChanged(String fromUri, CacheStatus status);
}
