package com.elnovel.choyokhe;

/**
 * Relays status changes of the service's store as STATUS_CHANGE broadcasts.
 */
final class CacheChangeListener implements CacheListener {
	final AudioCacheService service;

	CacheChangeListener(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public final void onStatusChanged(String fromUri, CacheStatus status) {
		service.broadcastStatusChange(fromUri, status);
	}
}
