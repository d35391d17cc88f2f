package com.elnovel.choyokhe;

/**
 * The audio cache: one entry per URI with its local file, status, progress and downloaded flag.
 */
public interface AudioCacheStore {
	CacheItem getItem(String fromUri);

	String getCacheFolder();

	void setListener(CacheListener listener);

	void setProgress(String fromUri, int progress);

	void setProgressStatus(String fromUri, int progress, CacheStatus status);

	void setStatus(String fromUri, CacheStatus status);

	void setFilePath(String fromUri, String path);

	void setDownloaded(String fromUri, boolean downloaded);

	boolean isTracked(String fromUri);

	boolean isCached(String fromUri);

	CacheStatus getStatus(String fromUri);

	String getFilePath(String fromUri);

	String getTempPath(String fromUri);

	String createFilePath(String fromUri);
}
