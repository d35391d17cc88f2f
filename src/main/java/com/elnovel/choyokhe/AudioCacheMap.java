/*
 * Tracks downloads per URI: setters create an entry on first use and status changes reach the
 * listener, while getters on an unknown URI read an empty item without creating one. File names
 * come from the URI, so the same URI always maps to the same path. The map is flattened to a
 * parcel, so AudioCacheSaver and AudioCacheLoader can write it to a file and read it back.
 */
package com.elnovel.choyokhe;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * An AudioCacheStore kept in a map from URI to CacheItem, with the files in the "AudioCache"
 * folder of external storage. Setters start tracking an unknown URI. It travels as a Parcelable
 * holding the folder and every entry; the listener stays behind.
 */
public final class AudioCacheMap implements AudioCacheStore, Parcelable {
	/**
	 * One shared instance, using the default cache folder.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	private final String cacheDir;
	private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
	/**
	 * Not parcelled, so a map read back from a parcel has no listener until setListener is called.
	 */
	private CacheListener listener;

	public AudioCacheMap() {
		this(new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath());
	}

	private AudioCacheMap(String cacheDir) {
		this.cacheDir = cacheDir;
	}

	/**
	 * The file a download writes to until it is complete.
	 */
	static String toTempPath(String path) {
		return path + ".part";
	}

	/**
	 * Creates and stores an entry on first use, which is how every setter starts tracking its URI.
	 */
	private CacheItem track(String fromUri) {
		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = new CacheItem(fromUri);
			items.put(fromUri, item);
		}
		return item;
	}

	private void notifyStatus(String fromUri, CacheStatus status) {
		if (listener != null) {
			listener.onStatusChanged(fromUri, status);
		}
	}

	@Override
	public CacheItem getItem(String fromUri) {
		CacheItem item = items.get(fromUri);
		// Unknown URIs get the empty item and stay untracked, so isTracked stays false for them.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public String getCacheFolder() {
		return cacheDir;
	}

	@Override
	public void setListener(CacheListener listener) {
		this.listener = listener;
	}

	/**
	 * Progress alone notifies no one; only setProgressStatus and setStatus tell the listener.
	 */
	@Override
	public void setProgress(String fromUri, int progress) {
		track(fromUri).progress = progress;
	}

	@Override
	public void setProgressStatus(String fromUri, int progress, CacheStatus status) {
		CacheItem item = track(fromUri);
		item.progress = progress;
		item.status = status;
		notifyStatus(fromUri, status);
	}

	@Override
	public void setStatus(String fromUri, CacheStatus status) {
		track(fromUri).status = status;
		notifyStatus(fromUri, status);
	}

	@Override
	public void setFilePath(String fromUri, String path) {
		track(fromUri).filePath = path;
	}

	@Override
	public void setDownloaded(String fromUri, boolean downloaded) {
		track(fromUri).downloaded = downloaded;
	}

	@Override
	public boolean isTracked(String fromUri) {
		return items.containsKey(fromUri);
	}

	@Override
	public boolean isCached(String fromUri) {
		return getItem(fromUri).downloaded;
	}

	@Override
	public CacheStatus getStatus(String fromUri) {
		return getItem(fromUri).status;
	}

	@Override
	public String getFilePath(String fromUri) {
		return getItem(fromUri).filePath;
	}

	@Override
	public String getTempPath(String fromUri) {
		return toTempPath(getFilePath(fromUri));
	}

	/**
	 * A name-based UUID of the URI plus the URI's extension, e.g. ".../AudioCache/<uuid>.mp3", so
	 * the same URI always gets the same file.
	 */
	@Override
	public String createFilePath(String fromUri) {
		String name = UUID.nameUUIDFromBytes(fromUri.getBytes(StandardCharsets.UTF_8)).toString();
		String extension = MimeTypeMap.getFileExtensionFromUrl(fromUri);
		if (extension.length() > 0) {
			name += "." + extension;
		}
		return new File(cacheDir, name).getPath();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The order here must match createFromParcel: folder, count, then per entry uri, path,
		// status name, progress and downloaded.
		out.writeString(cacheDir);
		out.writeInt(items.size());
		for (CacheItem item : items.values()) {
			out.writeString(item.uri);
			out.writeString(item.filePath);
			out.writeString(item.status.name());
			out.writeInt(item.progress);
			out.writeInt(item.downloaded ? 1 : 0);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap(in.readString());
			int count = in.readInt();
			for (int i = 0; i < count; i++) {
				CacheItem item = new CacheItem(in.readString());
				item.filePath = in.readString();
				item.status = CacheStatus.valueOf(in.readString());
				item.progress = in.readInt();
				// Downloaded travels as an int, 1 for true and 0 for false.
				item.downloaded = in.readInt() != 0;
				map.items.put(item.uri, item);
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
