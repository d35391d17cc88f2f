/*
 * Turns AudioService broadcasts into updates of an Audio62994 screen: title, seek bar, current
 * time, play and pause buttons, progress ticker and options menu. The activity registers it in
 * onStart for state, text, position, track and error actions and unregisters it in onStop. Every
 * broadcast is dropped unless the service is playing the activity's own playlist, so another
 * list's playback never changes this screen. It reads and writes the activity's fields directly,
 * such as seekBar and statusText.
 */
package com.elnovel.choyokhe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class AudioServiceReceiver extends BroadcastReceiver {
    final Audio62994 audio;
    
    public AudioServiceReceiver(Audio62994 audio) {
        this.audio = audio;
    }
    
    /**
     * Missing or unknown names give null, so onReceive ignores such a state broadcast rather than
     * throwing.
     */
    private static PlayerState parseState(String name) {
        if (name == null) {
            return null;
        }
        try {
            return PlayerState.valueOf(name);
        }
        catch (IllegalArgumentException e) {
            return null;
        }
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Broadcasts arriving before the service is bound, or for another playlist, are dropped
        // here.
        if (audio.isPlayingPlaylist()) {
            if ("com.elnovel.choyokhe.broadcast.STATE_CHANGED".equals(action)) {
                String extra = intent.getStringExtra("com.elnovel.choyokhe.extra.STATE");
                int playerType = intent.getIntExtra("com.elnovel.choyokhe.extra.PLAYER_TYPE", 0);
                PlayerState state = parseState(extra);
                if (state == null) {
                    return;
                }
                switch (state) {
                // A new track is loading: its title is shown, the pause button appears, the ticker
                // stops and the seek bar and time go back to 0:00.
                case Preparing:
                    if (audio.audioService != null) {
                        audio.setTrackTitle(audio.audioService.getNowPlayingText());
                    }
                    
                    audio.updatePlayPauseButtons(true);
                    
                    audio.stopProgressTicker();
                    if (audio.seekBar != null) {
                        audio.seekBar.setProgress(0);
                    }
                    audio.setCurrentTime("0:00");
                    break;
                case Stopped:
                    // The bar may have been cleared by onStop, so it is looked up again.
                    if (audio.seekBar == null) {
                        audio.seekBar = (SeekBar)audio.findViewById(R.id.seekbar);
                    }
                    if (audio.seekBar != null) {
                        audio.seekBar.setProgress(0);
                    }
                    audio.setCurrentTime("0:00");
                    
                    audio.updatePlayPauseButtons(false);
                    
                    audio.stopProgressTicker();
                    
                    // A real title is cleared, while the no_track placeholder stays.
                    if (audio.statusText != null &&
                        !audio.statusText.equals(audio.getString(R.string.no_track))) {
                        audio.setTrackTitle("");
                    }
                    break;
                case Paused:            
                    audio.updatePlayPauseButtons(false);
                    // While paused the ticker runs; the next Preparing, Playing or Stopped state
                    // stops it.
                    audio.startProgressTicker();
                    break;
                case Playing:
                    // updateSeekBar resets max, position and times and reposts the seek updater.
                    audio.updateSeekBar();
                    
                    audio.updatePlayPauseButtons(true);
                    
                    audio.stopProgressTicker();
                    
                    break;
                default:
                    break;
                }
                // Refresh the list so it reflects the new player state
                BaseAdapter adapter = (BaseAdapter)audio.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.elnovel.choyokhe.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are ignored while no seek bar was found.
                if (audio.seekBar != null) {
                    int pos = intent.getIntExtra("com.elnovel.choyokhe.extra.SEEK_POSITION", 0);
                    audio.seekBar.setProgress(pos);
                    audio.setCurrentTime(TimeFormat.format(pos));
                }
            }
            else if ("com.elnovel.choyokhe.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String extra = intent.getStringExtra("com.elnovel.choyokhe.extra.NOW_PLAYING_TEXT");
                
                // An empty text shows the no_track placeholder, and a stopped player clears any
                // other shown title. For example, "Song" arriving after a stop while statusText is
                // "Song" sets the title to "".
                if (extra == null || extra.length() == 0) {    
                    extra = audio.getString(R.string.no_track);
                }
                else if (audio.audioService != null && audio.audioService.getPlayerState() == PlayerState.Stopped &&
                    audio.statusText != null && !audio.statusText.equals(audio.getString(R.string.no_track))) {
                    extra = "";
                }
                audio.setTrackTitle(extra);
            }
            else if ("com.elnovel.choyokhe.broadcast.TRACK_CHANGED".equals(action)) {
                // The menu is made again, so the share button's intent names the new track.
                audio.supportInvalidateOptionsMenu();
            }
            else if ("com.elnovel.choyokhe.broadcast.ERROR".equals(action)) {
                // A null message leaves the title as it is.
                String extra = intent.getStringExtra("com.elnovel.choyokhe.extra.ERROR_MESSAGE");
                if (extra != null) {
                    audio.setTrackTitle(extra);
                }
            }
        }
    }
}
