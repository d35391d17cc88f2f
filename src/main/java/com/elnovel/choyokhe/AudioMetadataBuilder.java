/*
 * Starts every tag at "" and lets a caller set any of them in a chain, since each setter returns
 * the builder. build copies the current values into a new AudioMetadata, so the builder can be
 * changed or reused later without touching results already built.
 */
package com.elnovel.choyokhe;

/**
 * Collects the tags read by a metadata task; null tags become "".
 */
final class AudioMetadataBuilder {
	private String title = "";
	private String artist = "";
	private String album = "";
	private String year = "";
	private String duration = "";
	private String genre = "";

	/**
	 * Turning null into "" here means a built AudioMetadata never holds null.
	 */
	private static String orEmpty(String value) {
		return value != null ? value : "";
	}

	AudioMetadataBuilder setTitle(String title) {
		this.title = orEmpty(title);
		return this;
	}

	AudioMetadataBuilder setArtist(String artist) {
		this.artist = orEmpty(artist);
		return this;
	}

	AudioMetadataBuilder setAlbum(String album) {
		this.album = orEmpty(album);
		return this;
	}

	AudioMetadataBuilder setYear(String year) {
		this.year = orEmpty(year);
		return this;
	}

	AudioMetadataBuilder setDuration(String duration) {
		this.duration = orEmpty(duration);
		return this;
	}

	AudioMetadataBuilder setGenre(String genre) {
		this.genre = orEmpty(genre);
		return this;
	}

	AudioMetadata build() {
		return new AudioMetadata(title, artist, album, year, duration, genre);
	}
}
