/*
 * Immutable holder of a track's six tag strings. Since no value changes after construction, the
 * one instance from empty() can be shared by every caller.
 */
package com.elnovel.choyokhe;

/**
 * A track's tags as read from its file; a missing tag is "".
 */
final class AudioMetadata {
	private static final AudioMetadata EMPTY = new AudioMetadata("", "", "", "", "", "");

	private final String title;
	private final String artist;
	private final String album;
	private final String year;
	private final String duration;
	private final String genre;

	AudioMetadata(String title, String artist, String album, String year, String duration,
			String genre) {
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.year = year;
		this.duration = duration;
		this.genre = genre;
	}

	static AudioMetadata empty() {
		return EMPTY;
	}

	String getTitle() {
		return title;
	}

	String getArtist() {
		return artist;
	}

	String getAlbum() {
		return album;
	}

	String getYear() {
		return year;
	}

	String getGenre() {
		return genre;
	}
}
