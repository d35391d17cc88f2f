package com.elnovel.choyokhe;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one bundled playlist, its current track and its modes. The play order is kept
 * apart from the items, so shuffling changes what next and previous pick but not the list's rows.
 */
public final class Playlist {
	private final String folder;
	private final String owner;
	private final UpdateMode updateMode;
	private final List<AudioItem> items;
	private final List<Integer> order = new ArrayList<Integer>();
	private PlaylistMode playlistMode;
	private RepeatMode repeatMode;
	private PlayerState playerState = PlayerState.Stopped;
	private int currentIndex = -1;

	Playlist(String folder, String owner, UpdateMode updateMode, PlaylistMode playlistMode,
			RepeatMode repeatMode, List<AudioItem> items) {
		this.folder = folder;
		this.owner = owner;
		this.updateMode = updateMode;
		this.playlistMode = playlistMode;
		this.repeatMode = repeatMode;
		this.items = items;
		for (int i = 0; i < items.size(); i++) {
			order.add(Integer.valueOf(i));
		}
		if (playlistMode == PlaylistMode.SHUFFLE) {
			shuffle();
		}
	}

	/**
	 * matches() compares the items one by one when this is true.
	 */
	static boolean compareIds() {
		return true;
	}

	/**
	 * True when a bundled track is a remote playlist, which the playlist manager expands.
	 */
	static boolean isExpandable(Context context) {
		for (String type : context.getResources().getStringArray(R.array.Audio62994_track_types)) {
			if (AudioSource.parse(type) == AudioSource.PLAYLIST) {
				return true;
			}
		}
		return false;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/**
	 * Null for an index outside the list.
	 */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isCurrent(int index) {
		return index != -1 && index == currentIndex;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (AudioItem.isSame(items.get(i), item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).getUri().equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The audio cache keeps its entries by the track's URI.
	 */
	public String getCacheKey(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.getUri() : "";
	}

	public String getFolder() {
		return folder;
	}

	String getOwner() {
		return owner;
	}

	UpdateMode getUpdateMode() {
		return updateMode;
	}

	public PlayerState getPlayerState() {
		return playerState;
	}

	public void setPlayerState(PlayerState playerState) {
		this.playerState = playerState;
	}

	public PlaylistMode getPlaylistMode() {
		return playlistMode;
	}

	public void setPlaylistMode(PlaylistMode playlistMode) {
		this.playlistMode = playlistMode;
	}

	public RepeatMode getRepeatMode() {
		return repeatMode;
	}

	public void setRepeatMode(RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
	}

	/**
	 * A new random play order; the current track, if any, comes first.
	 */
	public void shuffle() {
		Collections.shuffle(order);
		if (isValidIndex(currentIndex)) {
			order.remove(Integer.valueOf(currentIndex));
			order.add(0, Integer.valueOf(currentIndex));
		}
	}

	public boolean hasSameOrder(Playlist other) {
		return other != null && order.equals(other.order);
	}

	/**
	 * The same playlist: same owner and folder, whatever its tracks.
	 */
	public boolean isSameAs(Playlist other) {
		return other != null && String.valueOf(owner).equals(String.valueOf(other.owner))
			&& String.valueOf(folder).equals(String.valueOf(other.folder));
	}

	/**
	 * The same playlist with the same tracks in the same rows.
	 */
	public boolean matches(Object object) {
		if (!(object instanceof Playlist) || !isSameAs((Playlist)object)) {
			return false;
		}
		Playlist other = (Playlist)object;
		if (other.size() != size()) {
			return false;
		}
		if (compareIds()) {
			for (int i = 0; i < items.size(); i++) {
				if (!AudioItem.isSame(items.get(i), other.items.get(i))) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Steps in play order: in shuffle mode the shuffled order, else the rows' order. At a track's
	 * end, repeating one track stays on it. Past the last track only ALL_TRACKS wraps round;
	 * otherwise the playlist stays where it is and false is returned.
	 */
	public boolean next(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		if (reason == AdvanceReason.TRACK_END && repeatMode == RepeatMode.ONE_TRACK
				&& isValidIndex(currentIndex)) {
			return true;
		}
		int position = positionOf(currentIndex) + 1;
		if (position >= items.size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			position = 0;
		}
		currentIndex = indexAt(position);
		return true;
	}

	/**
	 * Steps back in play order. Before the first track only ALL_TRACKS wraps round to the last;
	 * with no current track the first one is taken.
	 */
	public boolean previous() {
		if (items.isEmpty()) {
			return false;
		}
		int position = positionOf(currentIndex);
		if (position == -1) {
			position = 0;
		}
		else if (position == 0) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			position = items.size() - 1;
		}
		else {
			position--;
		}
		currentIndex = indexAt(position);
		return true;
	}

	private int positionOf(int index) {
		return playlistMode == PlaylistMode.SHUFFLE ? order.indexOf(Integer.valueOf(index)) :
			(isValidIndex(index) ? index : -1);
	}

	private int indexAt(int position) {
		return playlistMode == PlaylistMode.SHUFFLE ? order.get(position).intValue() : position;
	}

	List<AudioItem> getItems() {
		return items;
	}
}
