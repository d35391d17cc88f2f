package com.elnovel.choyokhe;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * AudioServiceConnection class handles the connection of the {@link Audio62994}
 * activity with the audio service {@link AudioService}.
 */
final class AudioServiceConnection implements ServiceConnection {
	final Audio62994 audioActivity;

	AudioServiceConnection(Audio62994 audio) {
		this.audioActivity = audio;
	}

	@Override
	public final void onServiceConnected(ComponentName name,
			IBinder service) {
		PlaylistAdapter listAdapter;

		/* This is called when the connection with the service has been
		 * established, giving us the service object we can use to interact with
		 * the service. */
		audioActivity.audioService =
			(AudioService)((ServiceBinder)service).getService();
		audioActivity.serviceConnected = true;
		audioActivity.updateSeekBar();
		Audio62994.refreshPlaybackState();
		if (audioActivity.audioService.getPlayerState() == PlayerState.Paused) {
			Audio62994.onPausedOnConnect(audioActivity);
		}
		if (audioActivity.playlist != null && audioActivity.audioService != null) {
			Playlist playlist = audioActivity.audioService.getPlaylist();
			// When the service has no playlist, or an empty one, it takes the activity's playlist
			// and reloads.
			if (playlist == null || playlist.size() == 0) {
				audioActivity.audioService.setPlaylist(audioActivity.playlist);
				audioActivity.audioService.reload();
				audioActivity.audioService.setPlaybackSource(Audio62994.
					getPlaybackSource());
			} else {
				// When the playlists match, the activity and its adapter switch to the service's
				// instance so both work on one list. When they don't match, neither side is
				// changed.
				if (audioActivity.playlist.matches(playlist)) {
					audioActivity.playlist = playlist;

					audioActivity.audioService.reload();
					audioActivity.audioService.setPlaybackSource(Audio62994
						.getPlaybackSource());
					listAdapter = (PlaylistAdapter)audioActivity.getListAdapter();
					if (listAdapter != null) {
						listAdapter.setPlaylist(playlist);
					}
				}
			}
			// Selection and scroll are restored only when restoreSelection is set.
			if (audioActivity.restoreSelection) {
				Audio62994.restoreListSelection(audioActivity);
				Audio62994.restoreListScroll(audioActivity);
			}
		}
		Audio62994.updatePlaybackControls(audioActivity);
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		/* This is called when the connection with the service has been
		 * unexpectedly disconnected. */
		audioActivity.serviceConnected = false;
	}

}
