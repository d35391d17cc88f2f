/*
 * Feeds a list view from a Playlist held by reference: the count and the items are read from the
 * playlist on each call, so a null playlist shows an empty list. setPlaylist swaps the source and
 * asks the list to redraw. Rows are reused when the list hands one back, and every bound field is
 * rewritten, so a recycled row keeps nothing from its earlier track.
 */
package com.elnovel.choyokhe;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One row a track: its display title, its description, and the playing mark on the current track.
 */
final class PlaylistAdapter extends BaseAdapter {
	private final Audio62994 audio;
	private Playlist playlist;

	PlaylistAdapter(Audio62994 audio, Playlist playlist) {
		this.audio = audio;
		this.playlist = playlist;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Without this the list keeps the old count and rows until something else makes it ask
		// again.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The row's position is its id, so an id names a row, not a track.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView :
			LayoutInflater.from(audio).inflate(R.layout.audio_list_item, parent, false);
		// isCurrent picks the playing mark; on every other row resource 0 clears any mark left on
		// a recycled view.
		AudioItem item = getItem(position);
		((TextView)row.findViewById(R.id.item_title)).setText(item.getDisplayTitle());
		((TextView)row.findViewById(R.id.item_subtitle)).setText(item.getDescription());
		((ImageView)row.findViewById(R.id.item_indicator)).setImageResource(playlist.isCurrent(position) ?
			R.drawable.ic_indicator_playing : 0);
		return row;
	}
}
