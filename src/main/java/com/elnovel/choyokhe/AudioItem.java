package com.elnovel.choyokhe;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is an asset name inside the playlist's folder, a file path or
 * a web address, as its source says.
 */
public final class AudioItem implements Parcelable {
	private final String title;
	private final String displayTitle;
	private final String album;
	private final String artist;
	private final String genre;
	private final String uri;
	private final String description;
	private final AudioSource source;

	public AudioItem(String title, String displayTitle, String album, String artist,
			String genre, String uri, String description, AudioSource source) {
		this.title = title;
		this.displayTitle = displayTitle;
		this.album = album;
		this.artist = artist;
		this.genre = genre;
		this.uri = uri;
		this.description = description;
		this.source = source;
	}

	public String getTitle() {
		return title;
	}

	public String getDisplayTitle() {
		return displayTitle;
	}

	public String getAlbum() {
		return album;
	}

	public String getArtist() {
		return artist;
	}

	public String getGenre() {
		return genre;
	}

	public String getUri() {
		return uri;
	}

	public String getDescription() {
		return description;
	}

	public AudioSource getSource() {
		return source;
	}

	/**
	 * Web addresses are shown beside the title; bundled assets and files are not.
	 */
	public boolean isUriShown() {
		return source == AudioSource.URL || source == AudioSource.STREAM;
	}

	/**
	 * Only a web file can be downloaded into the cache; a live stream never ends.
	 */
	public boolean isDownloadable() {
		return source == AudioSource.URL;
	}

	public boolean isAsset() {
		return source == AudioSource.ASSET;
	}

	/**
	 * Same source and uri; two nulls are the same, a null and an item are not.
	 */
	public static boolean isSame(AudioItem a, AudioItem b) {
		if (a == null || b == null) {
			return a == b;
		}
		return a.source == b.source && String.valueOf(a.uri).equals(String.valueOf(b.uri));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeString(displayTitle);
		out.writeString(album);
		out.writeString(artist);
		out.writeString(genre);
		out.writeString(uri);
		out.writeString(description);
		out.writeString(source.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in.readString(), in.readString(), in.readString(),
				in.readString(), in.readString(), in.readString(), in.readString(),
				AudioSource.valueOf(in.readString()));
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
