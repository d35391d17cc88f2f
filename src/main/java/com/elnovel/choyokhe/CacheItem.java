package com.elnovel.choyokhe;

/**
 * One cache entry: the URI, its local file, status, download progress and whether the file was
 * fully downloaded.
 */
public final class CacheItem {
	private static final CacheItem EMPTY = new CacheItem("");

	final String uri;
	String filePath = "";
	CacheStatus status = CacheStatus.NONE;
	int progress;
	boolean downloaded;

	CacheItem(String uri) {
		this.uri = uri;
	}

	/**
	 * The shared entry returned for URIs that are not tracked; it is never changed.
	 */
	public static CacheItem empty() {
		return EMPTY;
	}
}
