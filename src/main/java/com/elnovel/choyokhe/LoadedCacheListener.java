package com.elnovel.choyokhe;

/**
 * Relays status changes of a freshly loaded store as STATUS_CHANGE broadcasts of the loader
 * receiver's service.
 */
final class LoadedCacheListener implements CacheListener {
	final AudioCacheLoaderReceiver receiver;

	LoadedCacheListener(AudioCacheLoaderReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public final void onStatusChanged(String fromUri, CacheStatus status) {
		receiver.service.broadcastStatusChange(fromUri, status);
	}
}
