package com.elnovel.choyokhe;

/**
 * Where an item's audio comes from, named in the Audio62994_track_types array by lower-case name.
 * A remote playlist (PLS) is expanded into the STREAM items it names.
 */
public enum AudioSource {
	ASSET, FILE, URL, STREAM, PLAYLIST;

	public boolean isLiveStream() {
		return this == STREAM;
	}

	/**
	 * Unknown or missing names give ASSET, the bundled tracks' type.
	 */
	static AudioSource parse(String name) {
		for (AudioSource source : values()) {
			if (source.name().equalsIgnoreCase(name)) {
				return source;
			}
		}
		return ASSET;
	}
}
