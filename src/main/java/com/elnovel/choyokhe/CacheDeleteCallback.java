package com.elnovel.choyokhe;

/**
 * Finishes AudioCacheService.deleteCache once FileDeleteTask has deleted the file: the entry goes
 * back to not downloaded and READY, and DELETED is broadcast.
 */
final class CacheDeleteCallback {
	final AudioCacheService service;
	final String fromUri;
	final String path;

	CacheDeleteCallback(AudioCacheService service, String fromUri, String path) {
		this.service = service;
		this.fromUri = fromUri;
		this.path = path;
	}

	/**
	 * A file that could not be deleted leaves the entry as it was.
	 */
	final void onResult(boolean deleted) {
		if (deleted) {
			service.setDownloaded(fromUri, false);
			service.setStatus(fromUri, CacheStatus.READY);
			service.broadcastDeleted(fromUri, path);
		}
	}
}
