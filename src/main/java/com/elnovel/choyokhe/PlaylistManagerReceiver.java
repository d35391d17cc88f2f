/*
 * Handles the playlist manager's broadcasts for Audio62994. A loaded or expanded playlist replaces
 * the activity's, takes the stored repeat and shuffle modes, is synced into the service and shown
 * with fresh indicators; a loaded one is also saved again. A missing saved playlist leads to
 * expansion, and a finished expansion or an expanding error hides the refresh spinner. The
 * activity registers it in onStart and unregisters it in onStop.
 */
package com.elnovel.choyokhe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PlaylistManagerReceiver extends BroadcastReceiver {
    final Audio62994 audio;
    
    public PlaylistManagerReceiver(Audio62994 audio) {
        this.audio = audio;
    }
    
    /**
     * Unknown or missing status names become null, so such ERROR broadcasts are ignored.
     */
    private static PlaylistStatus parseStatus(String name) {
        if (name == null) {
            return null;
        }
        try {
            return PlaylistStatus.valueOf(name);
        }
        catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.elnovel.choyokhe.Audio62994.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Decided before the playlist is replaced: false without a service or when the service
            // holds a playlist other than the current one, true when the service has none or the
            // same one. A service still on the old list therefore gives true, and the new list is
            // handed to it below.
            boolean autoplay;
            if (audio.audioService == null ||
                audio.audioService.getPlaylist() != null &&
                !audio.audioService.getPlaylist().isSameAs(audio.playlist)) {
                autoplay = false;
            }
            else {
                autoplay = true;
            }
            
            RepeatMode repeatMode = audio.getRepeatMode();
            PlaylistMode playlistMode = audio.getShuffleMode();
            Playlist playlist = Audio62994_PlaylistManager.getPlaylist();
            if (playlist != null) {
                audio.playlist = playlist;
                audio.playlist.setRepeatMode(repeatMode);
                audio.playlist.setPlaylistMode(playlistMode);
                // syncServicePlaylist moves the service's current track and player state onto the
                // new playlist before the list is shown.
                audio.syncServicePlaylist(audio.playlist);
                
                audio.applyPlaylistToList(audio.getListView());
                audio.updateShuffleIndicator(audio.getShuffleMode());
                audio.updateRepeatIndicator(audio.getRepeatMode());
                // The loaded playlist, with the stored modes applied, is written back through the
                // manager.
                audio.savePlaylist();
                if (autoplay) {
                    audio.audioService.setPlaylist(audio.playlist);
                    audio.audioService.updatePlaylist();
                }
                audio.updateSeekBar();
                // A paused player restarts the ticker, as AudioServiceReceiver does for the Paused
                // state.
                if (audio.audioService != null && audio.isPlayingPlaylist()) {
                    if (audio.audioService.getPlayerState() == PlayerState.Paused) {
                        audio.startProgressTicker();
                    }
                }
            }
        }
        else if ("com.elnovel.choyokhe.Audio62994.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No usable saved playlist, so it is rebuilt from the bundled resources.
            audio.expandPlaylist();
        }
        else if ("com.elnovel.choyokhe.Audio62994.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same decision as for PLAYLIST_LOADED; an expanded playlist is not saved here, since
            // expandPlaylist already asks the manager to save after expanding.
            boolean autoplay;
            if (audio.audioService == null ||
                audio.audioService.getPlaylist() != null &&
                !audio.audioService.getPlaylist().isSameAs(audio.playlist)) {
                autoplay = false;
            }
            else {
                autoplay = true;
            }
            
            RepeatMode repeatMode = audio.getRepeatMode();
            PlaylistMode playlistMode = audio.getShuffleMode();
            Playlist playlist = Audio62994_PlaylistManager.getPlaylist();
            if (playlist != null) {
                audio.playlist = playlist;
                audio.playlist.setRepeatMode(repeatMode);
                audio.playlist.setPlaylistMode(playlistMode);
                audio.syncServicePlaylist(audio.playlist);
                
                audio.applyPlaylistToList(audio.getListView());
                audio.updateShuffleIndicator(audio.getShuffleMode());
                audio.updateRepeatIndicator(audio.getRepeatMode());
                if (autoplay) {
                    audio.audioService.setPlaylist(audio.playlist);
                    audio.audioService.updatePlaylist();
                }
            }
            // The spinner is hidden even when the manager has no playlist to hand over.
            audio.hideRefreshProgress();
        }
        else if ("com.elnovel.choyokhe.Audio62994.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            
        }
        else if ("com.elnovel.choyokhe.Audio62994.PlaylistManager.broadcast.ERROR".equals(action)) {
            String extra = intent.getStringExtra("com.elnovel.choyokhe.PlaylistManager.extra.STATUS");
            PlaylistStatus status = parseStatus(extra);
            if (status != null) {
                switch (status) {
                // Only an expansion error hides the spinner; other statuses change nothing.
                case ERROR_EXPANDING:
                    audio.hideRefreshProgress();
                break;
                default:
                break;
                }
            }
        }
    }
}
