package com.elnovel.choyokhe;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a Playlist from its settings and, with loadTracks, the bundled track arrays.
 */
public final class PlaylistBuilder {
	private String path;
	private String owner;
	private UpdateMode updateMode = UpdateMode.AUTOMATIC;
	private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private List<AudioItem> items = new ArrayList<AudioItem>();

	/**
	 * The tracks come from loadTracks' context; this one is not kept.
	 */
	public PlaylistBuilder(Context context) {
	}

	/**
	 * Reads the four parallel arrays of files, titles, descriptions and types; arrays of unequal
	 * length give null.
	 */
	static List<AudioItem> readTracks(Resources resources, int filesId, int titlesId,
			int descriptionsId, int typesId) {
		String[] files = resources.getStringArray(filesId);
		String[] titles = resources.getStringArray(titlesId);
		String[] descriptions = resources.getStringArray(descriptionsId);
		String[] types = resources.getStringArray(typesId);
		if (titles.length != files.length || descriptions.length != files.length
				|| types.length != files.length) {
			return null;
		}
		List<AudioItem> tracks = new ArrayList<AudioItem>();
		for (int i = 0; i < files.length; i++) {
			tracks.add(new AudioItem(titles[i], titles[i], "", "", "", files[i],
				descriptions[i], AudioSource.parse(types[i])));
		}
		return tracks;
	}

	public PlaylistBuilder setPath(String path) {
		this.path = path;
		return this;
	}

	public PlaylistBuilder loadTracks(Context context) {
		items = readTracks(context.getResources(), R.array.Audio62994_track_files,
			R.array.Audio62994_track_titles, R.array.Audio62994_track_descriptions,
			R.array.Audio62994_track_types);
		return this;
	}

	public PlaylistBuilder setUpdateMode(UpdateMode updateMode) {
		this.updateMode = updateMode;
		return this;
	}

	public PlaylistBuilder setPlaylistMode(PlaylistMode playlistMode) {
		this.playlistMode = playlistMode;
		return this;
	}

	public PlaylistBuilder setRepeatMode(RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
		return this;
	}

	public PlaylistBuilder setOwner(String owner) {
		this.owner = owner;
		return this;
	}

	/**
	 * Null without a path or when the track arrays could not be read.
	 */
	public Playlist build() {
		if (path == null || path.length() == 0 || items == null) {
			return null;
		}
		return new Playlist(path, owner, updateMode, playlistMode, repeatMode, items);
	}
}
