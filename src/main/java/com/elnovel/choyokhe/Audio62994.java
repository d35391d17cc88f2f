/*
 * Shows one bundled playlist as a scrolling list with play, pause, previous, next, seek, shuffle
 * and repeat controls, and drives AudioService for it. The playlist is either built straight from
 * bundled tracks in onCreate or obtained from Audio62994_PlaylistManager, which this activity asks
 * by intent to load, expand or save and which answers through PlaylistManagerReceiver broadcasts.
 * Commands reach the player as startService intents built from the bound service's action getters,
 * while the bound AudioService and AudioCacheService objects are read directly for state.
 * AudioServiceReceiver turns player broadcasts back into seek bar, title and button updates.
 * Lifecycle callbacks save the list scroll and current track to the activity's own preferences so
 * later starts can restore them.
 */
package com.elnovel.choyokhe;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * List activity for one bundled playlist. It shows the tracks, drives AudioService through intents
 * and a binding, and keeps shuffle and repeat modes in the "com.elnovel.choyokhe.AudioActivity"
 * preferences file.
 */
public class Audio62994 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Shared by all instances; onCreate uses it only to resolve the "classic" style handed to the
	 * action bar setup.
	 */
	private static ThemeHelper themeHelper = new ThemeHelper();
	
	private static boolean initialized = true;
	
	/**
	 * Ids handed to showDialog; onCreateDialog builds the matching dialog and onPrepareDialog
	 * fills it each time it is shown.
	 */
	static final int DIALOG_ERROR = 0;
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	/**
	 * -1 means not yet resolved; onCreate looks it up once through UiUtil, and the action bar
	 * styling and the share text fallback use it afterwards.
	 */
	int themeIndex = -1;
	
	/**
	 * Static, so all instances share it; onStart and refreshPlaybackState overwrite it from
	 * PodcastPreferences, and getPlaybackSource hands it out.
	 */
	private static PlaybackSource playbackSource = PlaybackSource.STREAM;
	
	/**
	 * The list's playlist, null until onCreate builds it or PlaylistManagerReceiver installs one
	 * that the manager loaded or expanded. Most methods check it for null before use.
	 */
	Playlist playlist;
	/**
	 * True when tracks come through the playlist manager, which enables loading, expanding on
	 * refresh, saving in onStop and reloading in onRestart. It survives recreation through the
	 * saved instance state.
	 */
	private boolean playlistExpandable;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved and restored with
	 * the instance state.
	 */
	private boolean needRefreshAction;
	/**
	 * List scroll state captured in onSaveInstanceState or read in onRestoreInstanceState, applied
	 * once in onResume and then dropped.
	 */
	private Parcelable listState;
	private boolean retainingInstance;
	/**
	 * Null while the options menu has not been built or the refresh item was removed;
	 * showRefreshProgress puts a spinner into it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * A spinner asked for before refreshMenuItem existed; onCreateOptionsMenu replays it once the
	 * item is found.
	 */
	private boolean progressPending;
	
	SeekBar seekBar;
	TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Views are looked up lazily. trackTitleView is reset to null in playTrack and onStop so the
	 * next lookup happens again, and updateSeekBar takes a null trackTitleView as its cue to set
	 * the title from the service.
	 */
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageView backgroundImage;
	
	/**
	 * Binding state of the cache service: onStart binds only while it is false, and onStop unbinds
	 * and clears it.
	 */
	boolean serviceBound;
	/**
	 * Bound player, read directly for state; commands still go to it as intents built from its
	 * getPlayAction, getPauseAction and similar getters. onDestroy drops the reference.
	 */
	AudioService audioService;
	AudioCacheService audioCacheService;
	/**
	 * Each receiver is null whenever it is not registered, which keeps onStart from registering it
	 * twice and onStop from unregistering it twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * One toast reused by showToast, so a new message replaces the shown text instead of queueing
	 * another toast.
	 */
	private Toast statusToast = null;
	
	/**
	 * serviceBindRequested keeps onStart and playTrack from asking for a second binding while one
	 * is pending; onStop clears both flags after unbinding so the next onStart binds again.
	 */
	boolean serviceConnected = false;
	private boolean serviceBindRequested = false;
	
	/**
	 * Gates for the ringtone, notification, alarm and share context menu entries and for the share
	 * action; nothing in this class changes them.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	
	boolean reserved = false;
	
	/**
	 * A playlist index equals the list position plus this offset. Nothing in this class assigns
	 * it, so it stays 0 and the two numberings match.
	 */
	private int playlistOffset;
	
	/**
	 * Last text passed to setTrackTitle; it is saved with the instance state, and
	 * AudioServiceReceiver compares it with the no_track placeholder.
	 */
	String statusText;
	
	/**
	 * Main-thread handler that onPrepareDialog posts the track info error runnables to, so they
	 * run after that method returns.
	 */
	private final Handler handler = new Handler();

	private CacheStatusTask infoTask;
    /**
     * Metadata fetch started by onPrepareDialog; onDestroy cancels it and clearTrackInfoLoading
     * drops it.
     */
    BackgroundTask currentTask;
    /**
     * Track info dialog state. A non-null trackInfoItem marks a fetch in progress,
     * showingTrackInfo marks the result dialog as shown, and the text fields fill its rows. All
     * but the genre are saved in onSaveInstanceState, so a rotation restores the dialog together
     * with its scroll position.
     */
    int trackInfoScrollY;
    AudioItem trackInfoItem;
    View trackInfoView;
	String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoGenre;
    String trackInfoDescription;
    boolean showingTrackInfo;
    
    AudioCacheStore infoLoader;

	/**
	 * Display rotation read at the end of onCreate; -1 until then.
	 */
	private int lastRotation = -1;
	
	/**
	 * One-shot request consumed by applyPlaylistToList, which may then start track 0 and clears
	 * it.
	 */
	boolean restoreSelection;
	
	/**
	 * Built in the constructor with a callback holding this activity; startProgressTicker and
	 * stopProgressTicker post and remove its runnable on its handler.
	 */
	ProgressTicker progressTicker;
    
	/**
	 * Posted on the seek bar one second later by updateSeekBar while the service plays.
	 */
	Runnable seekUpdater;
	
	public Audio62994() {
		progressTicker = new ProgressTicker(new ProgressCallback(this));
        seekUpdater = new SeekUpdater(this);
	}
	
	/**
	 * Builds the "listening to" text for one item. A non-empty display title is followed by the
	 * non-empty ones among title, album and artist in parentheses, comma separated, and then by
	 * the URI when the item shows it. For display title "Song", title "Intro", an empty album and
	 * artist "Band" the argument is "Song (Intro, Band)". Without a display title only the URI is
	 * used; a null item, or one with neither, gives an empty argument, but the formatted string is
	 * still returned.
	 */
	private String buildTrackLabel(AudioItem item) {
		String statusText = "";
		if (item != null) {
			String label = item.getDisplayTitle();
			
			if (label != null && label.length() > 0) {
				
				String title = item.getTitle();
				String album = item.getAlbum();
				String artist = item.getArtist();
				
				boolean titleSet;
				boolean albumSet;
				boolean artistSet;
				
				if (title != null && title.length() > 0) {
					titleSet = true;
				}
				else {
					titleSet = false;
				}
				
				if (album != null && album.length() > 0) {
					albumSet = true;
				}
				else {
					albumSet = false;
				}
				
				if (artist != null && artist.length() > 0) {
					artistSet = true;
				}
				else {
					artistSet = false;
				}
				
				// Parentheses are added only when at least one of the three parts is set, so
				// "Song" with none of them stays "Song".
				if (titleSet || albumSet || artistSet) {
					label += " (";
					if (titleSet) {
						label += title;
						if (albumSet) {
							label += ", " + album;
						}
						if (artistSet) {
							label += ", " + artist;
						}
					}
					else {
						if (albumSet) {
							label += album;
							if (artistSet) {
								label += ", " + artist;
							}
						}
						else if (artistSet) {
							label += artist;
						}
					}
					label += ")";
				}
				
				// With the URI shown, "Song (Intro, Band)" gets a space and then the URI appended.
				if (item.isUriShown()) {
					if (label.length() > 0) {
						label += " ";
					}
					label += item.getUri();
				}
				statusText = label;
			}
			else {
				String uri = item.getUri();
				if (uri != null && uri.length() > 0) {
					statusText = item.getUri();
				}
			}
		}
		// listening_to takes the built text as its format argument, so an empty text still yields
		// the string's fixed wording.
		return getString(R.string.listening_to, statusText);
	}
	
	/**
	 * Asks SetRingtoneService to install one playlist track as ringtone, notification or alarm
	 * sound; the outcome arrives as a RINGTONE_SET or ERROR broadcast to the SetRingtoneReceiver
	 * registered in onStart. Each failed check shows a long toast instead: external storage not
	 * mounted, no playlist, an index the playlist rejects, a live stream, or a ringtone asked for
	 * on a device without telephony.
	 */
	private void setAsSound(final int index, int ringtoneType) {
		final Intent intent;
		String state = Environment.getExternalStorageState();
	    // Only the mounted state passes; any other storage state, such as read-only, is refused
	    // with the storage toast.
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
            
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                	 item = playlist.getItem(index);
                }
                else {
                	item = null;
                }
                if (item != null) {
                    if (item.getSource().isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    }
                    else {
                        
                        // Notification and alarm sounds are still allowed on devices without
                        // telephony; only the ringtone is refused there.
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        }
                        else {
                            // The item, the playlist's folder and the ringtone type travel as
                            // extras, so the service works from the intent alone.
                            intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.elnovel.choyokhe.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.elnovel.choyokhe.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            intent.putExtra("com.elnovel.choyokhe.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                }
                else {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }
    }
	
	/**
	 * Asks the playlist manager to load the saved playlist file; its answer is a PLAYLIST_LOADED
	 * or PLAYLIST_NOT_LOADED broadcast, and the second one leads to expandPlaylist. Callers pass
	 * one day, 86400000 ms, as the maximum age, while onCreate passes 0 when a track info dialog
	 * is being restored.
	 */
	private void loadPlaylist(long staleTime) {
        Intent intent = new Intent("com.elnovel.choyokhe.Audio62994.PlaylistManager.action.LOAD", null, this, Audio62994_PlaylistManager.class);
        intent.putExtra("com.elnovel.choyokhe.PlaylistManager.extra.FILENAME", "Audio62994_playlist.json");
        intent.putExtra("com.elnovel.choyokhe.PlaylistManager.extra.MAX_AGE_MILLISECS", staleTime);
        startService(intent);
    }
	
	/**
	 * Shows the current playlist: the first call creates the adapter, later calls hand the new
	 * playlist to the existing one. It then scrolls to the row and offset saved by
	 * savePlaybackPosition and, when restoreSelection is set, may start playback. Nothing happens
	 * for a null listView.
	 */
	void applyPlaylistToList(ListView listView) {
        if (listView != null) {
            if (getListAdapter() == null) {
            	setListAdapter(new PlaylistAdapter(this, playlist));
            }
            else {
            	PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
		    	 if (adapter != null) {
		    		 adapter.setPlaylist(playlist);
		    	 }
            }
            
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                int top = prefs.getInt("listTop", 0);
                // The defaults 0 and 0 put the first row at the top when nothing was saved yet.
                getListView().setSelectionFromTop(index, top);
            }
            
            if (restoreSelection && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Track 0 is started when the service is stopped, or paused on a different
                // playlist; a service paused on this playlist, or playing anything, is left alone.
                // The flag is cleared either way, so this runs at most once per request.
                if ((audioService.isStopped()) || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                restoreSelection = false;
            }
        }
    }
	
	/**
	 * Any mode other than SHUFFLE shows the off icon.
	 */
	void updateShuffleIndicator(PlaylistMode playlistMode) {
		ImageView imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			switch (playlistMode) {
			case SEQUENTIAL:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
			break;
			case SHUFFLE:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
			break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
			}
		}
	}
	
	/**
	 * Applies a shuffle mode to both the list's playlist and the service's, updates the indicator,
	 * stores the mode under PLAYLIST_MODE and shows message only when it is non-empty; the options
	 * menu passes null, so it shows no toast.
	 */
	private void setShuffleMode(PlaylistMode playlistMode, String message) {
        if (playlist != null) {
        	playlist.setPlaylistMode(playlistMode);
        	
        	if (playlistMode == PlaylistMode.SHUFFLE) {
        		playlist.shuffle();
        	}
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
        	servicePlaylist.setPlaylistMode(playlistMode);
        	
        	// After the list's playlist was shuffled, the service playlist is shuffled only if its
        	// order differs from it or there is no list playlist, so a service playlist already in
        	// the same order is not shuffled again.
        	if (playlistMode == PlaylistMode.SHUFFLE &&
        		(playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
        		servicePlaylist.shuffle();
        	}
        }
        updateShuffleIndicator(playlistMode);
        SharedPreferences prefs = getSharedPreferences(
            "com.elnovel.choyokhe.AudioActivity",
            Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                // commit writes before returning; getShuffleMode reads the mode back from this
                // same file.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
	
	void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (repeatMode) {
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
			break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
			break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
			break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
			}
		}
	}
	
	/**
	 * The service gets the mode through its own setter, while setShuffleMode reaches the service
	 * only through its playlist.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        /*
         * Always set the current playlist
         */
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
        /*
         * Always set the indicator
         */
        updateRepeatIndicator(repeatMode);
        
        /*
         * And always save preferences
         */
        SharedPreferences prefs = getSharedPreferences(
            "com.elnovel.choyokhe.AudioActivity",
            Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
	
	/**
	 * Null or empty messages are ignored; otherwise the single statusToast is created on first use
	 * and its text replaced on each call.
	 */
	private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }
	
	/**
	 * The pause button shows only when the player is busy and its playlist is this list's; in
	 * every other case, including another playlist playing, the play button shows. Buttons are
	 * looked up lazily and a missing one is skipped.
	 */
	void updatePlayPauseButtons(boolean isPlayerBusy) {
        if (isPlayerBusy && isPlayingPlaylist()) {
            if (playButton == null) {
                playButton = (ImageButton)findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton)findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (playButton == null) {
                playButton = (ImageButton)findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton)findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
	
	// Whether the cache service holds a downloaded copy of the given URI
	boolean isCached(String uri) {
		// The file path comes from the cache service, so the answer is false while the cache
		// service is not bound.
		return audioCacheService != null && uri != null && uri.length() > 0 &&
			new File(audioCacheService.getFilePath(uri)).exists();
	}
	
	/**
	 * Makes position the current track, hands this playlist to the service and sends it a play
	 * intent with that index. With no bound service only the playlist index changes. When the
	 * player binding is not connected yet it binds with the same intent; otherwise updateSeekBar
	 * refreshes the bar at once.
	 */
	private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // The item is read through the adapter, so position must be valid there and not only in
        // the playlist.
        AudioItem item = (AudioItem)getListAdapter().getItem(position);
        if (item != null) {
	        if (audioService != null) {
	        	audioService.setPlaylist(playlist);
	            audioService.updatePlaylist();
	            audioService.setAutoStart(false);
	            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	            intent.putExtra("com.elnovel.choyokhe.extra.TRACK_INDEX", position);
	            startService(intent);
	            // Cleared so that the next updateSeekBar looks the view up again and sets the
	            // title from the service.
	            trackTitleView = null;
	            if (!serviceConnected) {
	            	serviceBindRequested = true;
	            	bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
	            }
	            else {
	            	updateSeekBar();
	            }
	        }
        }
    }
	
	// Hands the new playlist to the service, carrying over its current track and player state
	void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist currentServicePlaylist = audioService.getPlaylist();
			if (currentServicePlaylist != null) {
				Playlist.compareIds();
				// When the service plays a playlist that matches neither the current nor the new
				// one, it is left untouched and nothing is handed over.
				if (!currentServicePlaylist.matches(playlist) &&
					!currentServicePlaylist.isSameAs(newPlaylist)) {
					return;
				}
				// The track index is carried over. The service playlist's index is kept if it
				// points at the service's current item in newPlaylist too. Otherwise the item is
				// looked up in newPlaylist, first as an item, then by URI. -1 (not found) leaves
				// newPlaylist's own index.
				int trackNumber = currentServicePlaylist.getCurrentIndex();
				if (trackNumber == -1 ||
					!AudioItem.isSame(newPlaylist.getItem(trackNumber), audioService.getCurrentItem())) {
					AudioItem item = audioService.getCurrentItem();
					if (item != null) {
						trackNumber = newPlaylist.indexOf(item);
						if (trackNumber == -1) {
							trackNumber = newPlaylist.indexOfUri(item.getUri());
						}
					}
					else {
						trackNumber = -1;
					}
				}
				// Example: a service index of 3 whose item sits at 5 in newPlaylist ends as 5; an
				// item found neither as item nor by URI gives -1.
				if (newPlaylist.isValidIndex(trackNumber)) {
					newPlaylist.setCurrentIndex(trackNumber);
				}
				newPlaylist.setPlayerState(audioService.getPlayerState());
			}
			// With no service playlist at all, the new one is handed over with its own index and
			// state.
			audioService.setPlaylist(newPlaylist);
			audioService.updatePlaylist();
		}
	}
	
	private void setTotalTime(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

	/**
	 * Localized name used in the toasts of setAsSound; any type other than the three
	 * RingtoneManager ones throws IllegalArgumentException.
	 */
	String ringtoneTypeName(int ringtoneType) {
        String s;
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            s = getString(R.string.ringtone);
        break;
        case RingtoneManager.TYPE_NOTIFICATION:
            s = getString(R.string.notification_sound);
        break;
        case RingtoneManager.TYPE_ALARM:
            s = getString(R.string.alarm_sound);
        break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return s;
    }
	
	void setCurrentTime(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }
	
	/**
	 * statusText is kept even when the view is missing, so the text still reaches the saved
	 * instance state.
	 */
	final void setTrackTitle(String s) {
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }
	
	/**
	 * Asks the manager to rebuild the playlist from the bundled resource arrays of files, titles,
	 * descriptions and track types, then save it to the playlist file. The playlist built here,
	 * without loadTracks unlike onCreate, goes to the manager through its static setter, while the
	 * intent carries only resource ids and flags. The refresh spinner stays until
	 * PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING arrives. If the builder returns null, a
	 * toast is shown and the current playlist is shown again.
	 */
	final void expandPlaylist() {
        Intent intent = new Intent("com.elnovel.choyokhe.Audio62994.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio62994_PlaylistManager.class);
        Playlist playlist = new PlaylistBuilder(this)
            .setPath("Audio62994/playlist_469158_503402_62994")
            .setUpdateMode(UpdateMode.AUTOMATIC)
            .setPlaylistMode(getShuffleMode())
            .setRepeatMode(getRepeatMode())
            .setOwner(getClass().getName())
            .build();
        if (playlist != null) {
	        Audio62994_PlaylistManager.setPlaylist(playlist);
	        intent.putExtra("com.elnovel.choyokhe.PlaylistManager.extra.FILES_RES_ID", R.array.Audio62994_track_files);
	        intent.putExtra("com.elnovel.choyokhe.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio62994_track_titles);
	        intent.putExtra("com.elnovel.choyokhe.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio62994_track_descriptions);
	        intent.putExtra("com.elnovel.choyokhe.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio62994_track_types);
	        intent.putExtra("com.elnovel.choyokhe.PlaylistManager.extra.FILENAME", "Audio62994_playlist.json");
	        intent.putExtra("com.elnovel.choyokhe.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	        startService(intent);
	        showRefreshProgress();
        }
        else {
            Toast.makeText(this,
                R.string.unable_to_expand_playlist,
                Toast.LENGTH_LONG).show();
            applyPlaylistToList(getListView());
        }
    }
	
	/**
	 * Reads the repeat mode stored under REPEAT_MODE, with OFF when nothing is stored. The
	 * fallbacks to the playlist, then the service, then OFF apply only when the preferences object
	 * is null, since valueOf either returns a value or throws.
	 */
	final RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.elnovel.choyokhe.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.getRepeatMode();
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    
    /**
     * Same scheme as getRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as the default.
     */
    final PlaylistMode getShuffleMode() {
        PlaylistMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.elnovel.choyokhe.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.getPlaylistMode();
            }
            else if (audioService != null) {
                shuffleMode = audioService.getPlaylistMode();
            }
            else {
                shuffleMode = PlaylistMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    
    /**
     * Stores the first visible row and its pixel offset, plus the player state and current track
     * index. For row 12 scrolled 30 pixels past the top, top is -30, and setSelectionFromTop(12,
     * -30) in applyPlaylistToList or restoreListScroll puts it back at that pixel.
     * restoreListSelection reads currentTrack back.
     */
    private void savePlaybackPosition() {
        /*
         * Save the first visible position in the list
         */
        int index = getListView().getFirstVisiblePosition();
        int top;
        View v = getListView().getChildAt(0);
        // An empty list has no child view, so the offset is stored as 0.
        if (v == null) {
            top = 0;
        }
        else {
            top = v.getTop();
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);
                if (playlist != null) {
                	editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }
    
    /**
     * True only for a bound service whose playlist isSameAs this one; it says nothing about
     * whether the service is playing.
     */
    final boolean isPlayingPlaylist() {
        boolean result;
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
            result = true;
        }
        else {
            result = false;
        }
        return result;
    }
    
    // Stops the progress ticker and makes the current time visible again
    void stopProgressTicker() {
    	// Acts only once currentTimeView has been looked up by setCurrentTime. Clearing running
    	// lets the next startProgressTicker post again.
    	if (progressTicker != null && currentTimeView != null) {
    		ProgressTicker ticker = progressTicker;
    		ticker.handler.removeCallbacks(ticker.runnable);
    		ticker.running = false;
    		currentTimeView.setVisibility(View.VISIBLE);
    	}
    }
	
	/**
	 * A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE reports none, which
	 * hides the ringtone menu entry and refuses ringtones in setAsSound.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony;
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null) {
            hasTelephony = true;
        }
        else {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
            else {
                hasTelephony = true;
            }
        }
		return hasTelephony;
	}
    
    /**
     * Share text priority: the service's now-playing text unless it is the no_track placeholder,
     * with the item's URI added when shown; otherwise the label of this playlist's current item;
     * and, if still empty, "listening to" with the app title. The service branch is taken whenever
     * it has a track, even one from another playlist. The share provider gets this intent while
     * the menu is built, so TRACK_CHANGED invalidates the menu to refresh it.
     */
    private Intent buildShareIntent() {
        Intent intent;
        String text = "";
        if (audioService != null && audioService.hasTrack()) {
            String statusText = audioService.getNowPlayingText();
            if (statusText != null && statusText.length() > 0 && !statusText.equals(getString(R.string.no_track))) {
                text = getString(R.string.listening_to, statusText);
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.isUriShown()) {
                if (text.length() > 0) {
                    text += " ";
                }
                text += item.getUri();
            }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
        	text = buildTrackLabel(playlist.getCurrentItem());
        }
        
        if (text.length() == 0) {
            text = getString(R.string.listening_to, UiUtil.getAppTitle(this, themeIndex));
        }
        
        intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        
        return intent;
    }
    
    /**
     * Kept as fields because unbindService in onStop must receive the same connection objects that
     * were bound.
     */
    private ServiceConnection playerConnection = new AudioServiceConnection(this);
    
    private ServiceConnection cacheConnection = new CacheServiceConnection(this);
    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed() {
        Analytics.onBackPressed(this);
        super.onBackPressed();
    }
    
    /**
     * Play hands this playlist to the service and plays its current index, or 0 without a
     * playlist; pause and stop only send the matching action. Previous and next move the service
     * when it plays this list, otherwise they only move the list's current index and redraw the
     * rows without sound. The shuffle box toggles, and the repeat box cycles OFF, ONE_TRACK,
     * ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            if (view.getId() == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.updatePlaylist();
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    
                    intent.putExtra("com.elnovel.choyokhe.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.elnovel.choyokhe.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            }
            else if (view.getId() == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass()));
                }
            }
            else if (view.getId() == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (view.getId() == R.id.prev) {
                // isPlayingPlaylist also guarantees that audioService is not null here.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null,
                        this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (view.getId() == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.next(AdvanceReason.MANUAL);
                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (view.getId() == R.id.indicator_shuffle_box) {
            	
            	// Any stored mode other than SEQUENTIAL switches back to SEQUENTIAL.
            	if (getShuffleMode() ==  PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (view.getId() == R.id.indicator_repeat_box) {
            	RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
	                case OFF:
	                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
	                case ONE_TRACK:
	                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
	                case ALL_TRACKS:
	                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
                }
            }
        }
    }
    
    /**
     * The menu item id carries the list position and the group id the action, as set by
     * onCreateContextMenu; adding the offset turns the position into a playlist index. Each
     * handled group returns true even when its feature flag blocked the action, and unknown groups
     * go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean result = false;
	    int position = item.getItemId();
	    if (position != -1) {
	    	position += playlistOffset;
	        switch (item.getGroupId()) {
	        	case 1:
		            if (ringtoneEnabled) {
		                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
		            }
	        	break;
	            case 2:
	            if (notificationEnabled) {
	                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
	            }
	            break;
	            case 3:
            	if (alarmEnabled) {
	                setAsSound(position, RingtoneManager.TYPE_ALARM);
	            }
	            break;
	            // Shares one track's label; the app title fallback applies only to an empty label.
	            // A missing item or playlist shows a toast and starts nothing.
	            case 4: {
	            	if (shareEnabled) {
	            		Intent intent = null;
		                if (playlist != null) {
				            AudioItem audioItem = playlist.getItem(position);
				            if (audioItem != null) {
				            	String statusText = buildTrackLabel(audioItem);
			                    
			                    if (statusText.length() == 0) {
			                        statusText = getString(R.string.listening_to, UiUtil.getAppTitle(this, themeIndex));
			                    }
			                    
			                    intent = new Intent(Intent.ACTION_SEND);
			                    intent.setType("text/plain");
			                    intent.putExtra(Intent.EXTRA_TEXT, statusText);
				            }
				            else {
		                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		                    }
		                }
		                else {
		                	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		                }
		                if (intent != null) {
		                    startActivity(intent);
		                }
		            }
	            }
	            break;
	            case 6:
	            	if (playlist != null) {
			            AudioItem audioItem = playlist.getItem(position);
			            if (audioItem != null) {
		                	// The item is remembered before the progress dialog opens, since
		                	// onPrepareDialog starts the fetch for trackInfoItem.
		                	trackInfoItem = audioItem;
			            	showDialog(DIALOG_GETTING_TRACK_INFO);
			            }
	            	}
	            break;
	            case 11:
	            	if (playlist != null) {
			            // Downloads a downloadable, non-live track with AUTOPLAY true; group 12
			            // does the same with false. The bound cache service is called directly,
			            // otherwise a DOWNLOAD intent starts it. Live streams are skipped.
			            AudioItem audioItem = playlist.getItem(position);
			            if (audioItem != null && audioItem.isDownloadable()) {
			            	if (audioItem.getSource().isLiveStream()) {
			            		
			            	}
			            	else {
			            		if (audioCacheService != null) {
			    					audioCacheService.startDownload(audioItem.getUri(), false, true);
			    				}
			            		else {
			            			Intent intent = new Intent("com.elnovel.choyokhe.AudioCache.action.DOWNLOAD", null,
			                        	getApplicationContext(), AudioCacheService.class);
			                        intent.putExtra("com.elnovel.choyokhe.extra.FROM_URI", audioItem.getUri());
			                        intent.putExtra("com.elnovel.choyokhe.extra.AUTOPLAY", true);
			                        startService(intent);
			            		}
			            	}
			            }
	            	}
	            break;
	            case 12:
	            	if (playlist != null) {
			            AudioItem audioItem = playlist.getItem(position);
			            if (audioItem != null && audioItem.isDownloadable()) {
			            	if (audioItem.getSource().isLiveStream()) {
			            		
			            	}
			            	else {
			            		if (audioCacheService != null) {
			    					audioCacheService.startDownload(audioItem.getUri(), false, false);
			    				}
			            		else {
			            			Intent intent = new Intent("com.elnovel.choyokhe.AudioCache.action.DOWNLOAD", null,
			                        	getApplicationContext(), AudioCacheService.class);
			                        intent.putExtra("com.elnovel.choyokhe.extra.FROM_URI", audioItem.getUri());
			                        intent.putExtra("com.elnovel.choyokhe.extra.AUTOPLAY", false);
			                        startService(intent);
			            		}
			            	}
			            }
	            	}
	            break;
	            case 13:
	            	// Cancelling needs the bound cache service; without it nothing happens.
	            	if (playlist != null && audioCacheService != null) {
			            AudioItem audioItem = playlist.getItem(position);
			            if (audioItem != null) {
			                audioCacheService.cancelDownload(audioItem.getUri());
			            }
	            	}
	            break;
	            case 14:
	            	// Groups 14 and 15 both play the row's track through playTrack.
	            	playTrack(position);
	            break;
	            case 15:
	            	playTrack(position);
	            break;
	            case 16:
                    // Pause here and stop in group 17 act only on the row that is the current
                    // track of the playlist the service plays.
                    if (audioService != null && playlist != null &&
                    	playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                        audioService.updatePlaylist();
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                    }
	            break;
	            case 17:
	            	if (audioService != null && playlist != null &&
	                    	playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position)) {
	            		audioService.updatePlaylist();
	                    audioService.setAutoStart(false);
	                    startService(new Intent(audioService.getStopAction(), null,
	                        this, audioService.getClass()));
	            	}
	            break;
	            case 18:
	            	// Restart: on the current track of the playing playlist the service seeks to 0
	            	// and the cached progress under the track's cache key is reset; on any other
	            	// row only the cached progress is reset, which needs the cache service. The
	            	// rows are redrawn only when something changed.
	            	if (audioService != null && playlist != null) {
		            	boolean updateList = false;
	                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position)) {
	                    	audioService.updatePlaylist();
	                        audioService.setAutoStart(false);
	                        audioService.seekTo(0);
	                        if (audioCacheService != null) {
	                            audioCacheService.setProgress(playlist.getCacheKey(position), 0);
	                        }
	                        updateList = true;
	                    }
	                    else {
	                        if (audioCacheService != null) {
	                            audioCacheService.setProgress(playlist.getCacheKey(position), 0);
	                            updateList = true;
	                        }
	                    }
	                    if (updateList) {
	                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
	                        if (adapter != null) {
	                            adapter.notifyDataSetChanged();
	                        }
	                    }
	            	}
	            break;
	            case 19:
	            	if (playlist != null) {
			            AudioItem audioItem = playlist.getItem(position);
			            if (audioItem != null) {
			            	if (audioCacheService != null) {
			    				// Deletes the cached copy directly through the bound service or,
			    				// when unbound, through a DELETE intent to the cache service.
			    				audioCacheService.deleteCache(audioItem.getUri());
			    			}
			        		else {
			        			Intent intent = new Intent("com.elnovel.choyokhe.AudioCache.action.DELETE", null,
			                    	getApplicationContext(), AudioCacheService.class);
			                    intent.putExtra("com.elnovel.choyokhe.extra.FROM_URI", audioItem.getUri());
			                    startService(intent);
			        		}
			            }
	            	}
	            break;
	            default:
	            return super.onContextItemSelected(item);
	        }
	        result = true;
	    }
	    else {
	    	result = super.onContextItemSelected(item);
	    }
	    
	    return result;
    }
    
    /**
     * Builds the screen and picks the playlist source. The controls are inflated first so the
     * listener lookups below find their buttons; then theme, action bar, context menu and
     * background are set up, the saved instance state is read, and the playlist is loaded, built
     * or awaited depending on the manager's state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.audio_list);
        
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    	if (stub != null) {
	    	stub.setLayoutResource(R.layout.music_controls);
	    	// The inflated layout keeps its own id instead of taking the stub's.
	    	stub.setInflatedId(View.NO_ID);
	    	View v = stub.inflate();
	    	// A null inflated view hides the stub, and the title color step is skipped.
	    	if (v == null) {
	    		stub.setVisibility(View.GONE);
	    	}
	    	else {
	    		TextView tv = v.findViewById(R.id.track_title);
	    		if (tv != null) {
		    		try {
		    			// "#bebebe" has seven characters, so the switch leaves it as is; a four-
		    			// or five-character form such as "#abc" would become "#aabbcc". An
		    			// unparsable value makes parseColor throw IllegalArgumentException, which
		    			// is caught and leaves the text color unchanged.
		    			String s = "#bebebe";
		    			if (s.charAt(0) == '#') {
		    				// Expand the short #rgb and #argb forms
		    				switch (s.length()) {
		    				case 4:
		    				case 5:
		    					String n = "#";
		    					for (int i = 1; i<s.length(); i++) {
		    						char c = s.charAt(i);
		    						n += c;
		    						n += c;
		    					}
		    					s = n;
		    				break;
		    				}
		    			}
		    			tv.setTextColor(Color.parseColor(s));
		    		}
		    		catch (IllegalArgumentException e) {
		    		}
				}
	    	}
    	}
        
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
    
        View indicatorShuffleBox = findViewById(R.id.indicator_shuffle_box);
        if (indicatorShuffleBox != null) {
            indicatorShuffleBox.setOnClickListener(this);
        }
        View indicatorRepeatBox = findViewById(R.id.indicator_repeat_box);
        if (indicatorRepeatBox != null) {
            indicatorRepeatBox.setOnClickListener(this);
        }
        
        // Resolved only while it is still -1.
        if (themeIndex == -1) {
        	themeIndex = UiUtil.getThemeIndex(this);
        }
        
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            UiUtil.setupActionBar(actionBar, false, themeHelper.resolve(this, "classic"));
            UiUtil.applyTheme(this, actionBar, themeIndex);
        }
        
        ListView listView = getListView();
        // Long-pressing a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(listView);
        
        backgroundImage = (ImageView)findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.loadInto(backgroundImage, getResources(), R.drawable.audio62994_background_image);
        }
        View backgroundFrosting = findViewById(R.id.background_frosting);
        if (backgroundFrosting != null) {
        	// Alpha 0x7F makes the dark gray layer about half transparent over the background
        	// image.
        	backgroundFrosting.setBackgroundColor(0x7F333333);
        }
        
        // noUi becomes true when the saved state holds a fetch in progress or a shown track info
        // dialog; loadPlaylist then gets 0 instead of one day.
        boolean noUi = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
            	noUi = true;
            }
            else {
            	noUi = showingTrackInfo;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
            	setTrackTitle(statusText);
            }
            
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        restoreSelection = false;
        // When the manager reports it is not initialized, an expandable playlist is loaded in the
        // background and shown when PLAYLIST_LOADED arrives, while a plain one is built from the
        // bundled tracks and shown at once. Otherwise the flags are recomputed only without a
        // saved state, and the spinner is shown if an expansion is running.
        if (!Audio62994_PlaylistManager.isInitialized(this)) {
	        playlistExpandable = Playlist.isExpandable(this);
	        if (playlistExpandable) {
	        	needRefreshAction = true;
	            loadPlaylist(!showingTrackInfo && !noUi ? 86400000L : 0L);
	        }
	        else {
	            playlist = new PlaylistBuilder(this)
	                .setPath("Audio62994/playlist_469158_503402_62994")
	                .loadTracks(this)
	                .setUpdateMode(UpdateMode.AUTOMATIC)
	                .setPlaylistMode(getShuffleMode())
	                .setRepeatMode(getRepeatMode())
	                .setOwner(getClass().getName())
	                .build();
	            applyPlaylistToList(listView);
	        }
        }
        else {
            if (savedInstanceState == null) {
            	playlistExpandable = Playlist.isExpandable(this);
            	needRefreshAction = playlistExpandable;
            }
            if (Audio62994_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        Analytics.onCreate(this);
        Stats.record(this);
        
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }
    
    /**
     * Item ids are list positions, not playlist indices, so onContextItemSelected adds
     * playlistOffset again. Entries appear only for a valid index; the track info entry only for a
     * non-null item, and the ringtone entry only on devices with telephony.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        int position = info.position + playlistOffset;
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.getDisplayTitle());
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    /**
     * The track info view is kept in trackInfoView so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll. The activity caches created dialogs, which is why
     * refreshTrackInfoState removes DIALOG_TRACK_INFO to get a fresh one. The getting-info dialog
     * is an indeterminate spinner with its own cancel listener.
     */
    @Override
    protected Dialog onCreateDialog(int index) {
        Dialog dialog;
        switch (index) {
        case DIALOG_ERROR:
            dialog = DialogFactory.create(this);
        break;
        case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this))
                .setOnCancelListener(new TrackInfoCancelListener(this))
                .create();
        break;
        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new TrackInfoLoadCancelListener(this));
        break;
        default:
            dialog = super.onCreateDialog(index);
        }
        
        return dialog;
    }
    
    /**
     * The share provider gets its intent now, so it keeps the text of the track at menu creation
     * until the menu is rebuilt. The refresh item is kept only when needRefreshAction is set, and
     * a spinner requested earlier is shown on it here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        if (shareMenuEnabled) {
            // Get the menu item.
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                // Get the provider and hand it the share history file and the share intent.
                ShareActionProvider actionProvider = (ShareActionProvider)menuItem.getActionProvider();
                if (actionProvider != null) {
                    actionProvider.setShareHistoryFileName("share_history.xml");
                    actionProvider.setShareIntent(buildShareIntent());
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        
        inflater.inflate(R.menu.default_options_menu, menu);
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        }
        else {
        	refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(menu);
    }
    
    /**
     * Cancels any metadata fetch still running and drops the service, the pending track info item
     * and the background drawable.
     */
    @Override
    protected void onDestroy() {
        Analytics.onDestroy(this);
        
        super.onDestroy();
        
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            // Both the image and the background are cleared so the view keeps no drawable.
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }
    
    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // Index may be invalid
        int index = position + playlistOffset;
        // A negative index is skipped; playTrack reads the item from the adapter at that index.
        if (index >= 0) {
        	playTrack(index);
        }
        super.onListItemClick(list, view, position, id);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Items handled here set handled, so they skip UiUtil.handleOptionsItem and super.
    	// Shuffle items leave it false, so after switching mode they still fall through to those
    	// handlers. The repeat items do the same when there is no playlist.
    	boolean handled = false;
    	boolean result = false;
        switch (item.getItemId()) {
	        case R.id.stop: {
	            if (audioService != null) {
	                startService(new Intent(audioService.getStopAction(), null,
	                    this, audioService.getClass()));
	            }
	            handled = true;
	        }
	        break;
	        case R.id.refresh: {
                // The scroll position is saved first so applyPlaylistToList can restore it when
                // the expanded playlist arrives.
                savePlaybackPosition();
                expandPlaylist();
                handled = true;
            }
	        break;
	        case R.id.share: {
	        	Intent intent = buildShareIntent();
	            startActivity(intent);
	            handled = true;
	        }
	        break;
	        case R.id.shuffle_mode_on: {
	        	setShuffleMode(PlaylistMode.SHUFFLE, null);
	        }
	        break;
	        case R.id.shuffle_mode_off: {
	        	setShuffleMode(PlaylistMode.SEQUENTIAL, null);
	        }
	        break;
	        case R.id.repeat_mode_off: {
	        	if (playlist != null) {
	                setRepeatMode(RepeatMode.OFF, null);
	                handled = true;
	            }
	        }
	        break;
	        case R.id.repeat_mode_single: {
	            if (playlist != null) {
	                setRepeatMode(RepeatMode.ONE_TRACK, null);
	                handled = true;
	            }
	        }
	        break;
	        case R.id.repeat_mode_all: {
	            if (playlist != null) {
	                setRepeatMode(RepeatMode.ALL_TRACKS, null);
	                handled = true;
	            }
	        }
	        break;
	        // Finds the service's current item in this playlist and scrolls to its row; a toast
	        // reports when this playlist is not the playing one or the service has no track.
	        case R.id.goto_current_track: {
	            int index = -1;
	            if (playlist != null) {
	                // isPlayingPlaylist has already checked audioService for null.
	                if (isPlayingPlaylist() && audioService.hasTrack()) {
	                    index = playlist.indexOf(audioService.getCurrentItem());
	                }
	            }
	            if (index != -1) {
	                getListView().setSelection(index - playlistOffset);
	            }
	            else {
    		        Toast.makeText(this,
    		            R.string.no_current_track,
    		            Toast.LENGTH_LONG).show();
	            }
	            handled = true;
	        }
	        break;
        }
        if (handled) {
        	result = true;
        }
        else if (UiUtil.handleOptionsItem(this, item)) {
            result = true;
        }
        else {
        	result = super.onOptionsItemSelected(item);
        }
        return result;
    }
    
    /**
     * Runs each time the activity leaves the foreground, so the scroll position and current track
     * are stored before the process may be killed.
     */
    @Override
    protected void onPause() {
        Analytics.onPause(this);
        super.onPause();
        savePlaybackPosition();
        
        retainingInstance = false;
    }
    
    /**
     * For the result dialog, each field's heading, line and text show only when the field is
     * non-empty, and the title falls back to track_has_no_title. For the progress dialog, the
     * fetch for trackInfoItem starts here, so it starts again each time that dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int index, Dialog dialog) {
        super.onPrepareDialog(index, dialog);
        if (index == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                    	titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                    else {
                    	titleTextView.setText(trackInfoTitle);
                    }
                }
                
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView trackInfoArtistView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoArtistView != null) {
                        trackInfoArtistView.setText(trackInfoArtist);
                        trackInfoArtistView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (trackInfoArtistView != null) {
                        trackInfoArtistView.setVisibility(View.GONE);
                    }
                }
                
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView trackInfoAlbumView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoAlbumView != null) {
                        trackInfoAlbumView.setText(trackInfoAlbum);
                        trackInfoAlbumView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (trackInfoAlbumView != null) {
                        trackInfoAlbumView.setVisibility(View.GONE);
                    }
                }
                
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView trackInfoYearView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoYearView != null) {
                        trackInfoYearView.setText(trackInfoYear);
                        trackInfoYearView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (trackInfoYearView != null) {
                        trackInfoYearView.setVisibility(View.GONE);
                    }
                }
                
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView trackInfoShoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoShoutcastView != null) {
                        trackInfoShoutcastView.setText(trackInfoShoutcast);
                        trackInfoShoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (trackInfoShoutcastView != null) {
                        trackInfoShoutcastView.setVisibility(View.GONE);
                    }
                }
                
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView trackInfoDescriptionView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoDescriptionView != null) {
                        trackInfoDescriptionView.setText(trackInfoDescription);
                        trackInfoDescriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The saved scroll is applied in a posted runnable, after the dialog's
                            // views have been laid out.
                            scrollView.post(new ScrollRestoreRunnable(this, scrollView));
                        }
                    }
                }
                else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (trackInfoDescriptionView != null) {
                        trackInfoDescriptionView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (index == DIALOG_GETTING_TRACK_INFO) {
        	// Live streams go to StreamInfoTask by URI, bundled assets to MetadataRetrieverTask
        	// with an asset file descriptor, and other items to UriMetadataTask by URI.
        	AudioItem indexItem = trackInfoItem;
        	if (indexItem != null) {
	            if (indexItem.getSource().isLiveStream()) {
		            MetadataCallback callback = new MetadataCallback(this, indexItem);
                    StreamInfoTask task = new StreamInfoTask(callback);
                    currentTask = task;
                    task.execute(indexItem.getUri());
	            }
	            else {
	            	FileMetadataCallback cb = new FileMetadataCallback(this, indexItem);
	            	
	            	if (indexItem.isAsset()) {
	            		MetadataRetrieverTask metaRetriever = new MetadataRetrieverTask(cb);
	            		currentTask = metaRetriever;
	            		
	            		try {
	            			String fileName = indexItem.getUri();
	                    	// A dialog restored before the playlist loads takes the folder from the
	                    	// manager's last playlist.
	                    	Playlist folderPlaylist = playlist != null ? playlist : Audio62994_PlaylistManager.getPlaylist();
	                    	String playlistFolder = folderPlaylist != null ? folderPlaylist.getFolder() : null;
	                    	// For folder "music" and URI "a.mp3" the asset opened is
	                    	// "music/a.mp3"; a null or empty folder leaves the URI unchanged.
	                    	if (playlistFolder != null && !"".equals(playlistFolder)) {
	                    		fileName = playlistFolder + "/" + fileName;
	                    	}
	                    	metaRetriever.execute(getAssets().openFd(fileName));
	            		}
	            		catch (IOException e) {
		            		e.printStackTrace();
		            		// On a failed asset open the fetch state is cleared and the error is
		            		// posted to run after this method returns.
		            		currentTask = null;
		            		trackInfoItem = null;
		            		if (handler != null) {
		            			handler.post(new TrackInfoErrorRunnable(this, indexItem));
		            		}
	            		}
	            	}
	            	else {
	            		UriMetadataTask metaRetriever = new UriMetadataTask(cb);
	            		currentTask = metaRetriever;
	            		metaRetriever.execute(indexItem.getUri());
	            	}
	            }
        	}
        	else {
        		// With no item, as after a restore that saved none, a missing-info runnable is
        		// posted instead.
        		if (handler != null) {
        			handler.post(new TrackInfoMissingRunnable(this));
        		}
        	}
        }
    }
    
    /**
     * Checks the submenu entries of the current shuffle and repeat modes, both read from the
     * stored preferences, so the menus match the indicators.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                MenuItem shuffleOffMenu = subMenu.findItem(getShuffleMode() == PlaylistMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleOffMenu != null) {
                    shuffleOffMenu.setChecked(true);
                }
            }
        }
        MenuItem mainRepeatMenu = menu.findItem(R.id.repeat_mode);
        if (mainRepeatMenu != null) {
            SubMenu subMenu = mainRepeatMenu.getSubMenu();
            if (subMenu != null) {
                int menuId;
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                    break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                    break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                    break;
                    default:
                        menuId = R.id.repeat_mode_off;
                    break;
                }
                MenuItem repeatMenu = subMenu.findItem(menuId);
                if (repeatMenu != null) {
                    repeatMenu.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Only expandable playlists are refreshed: an EXPANDED status expands again, SAVED reloads
     * with a one-day maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            Analytics.onRestart();
            PlaylistStatus status = Audio62994_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }    
        }
    }
    
    /**
     * Kept until onResume, where the list applies it after the adapter is in place.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        listState = savedInstanceState.getParcelable("listState");
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Applied once and dropped, so a later resume keeps the current scroll.
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        Analytics.onResume(this);
    }
    
    @Override
    public Object onRetainNonConfigurationInstance() {
        // The mark lasts until onPause clears it.
        retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }
    
    /**
     * The keys match those read in onCreate and onRestoreInstanceState. The dialog scroll is read
     * only while the dialog shows and its view exists; otherwise TrackInfoScrollY is not written
     * and restores as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    
    @Override
    protected void onStart() {
        // Binds the audio and cache services, registers the three broadcast receivers and
        // refreshes the seek bar; onStop undoes each step.
        super.onStart();
        
        Analytics.onStart(this);
        UiUtil.refreshActionBar(getSupportActionBar(), themeIndex);
        
        // Read on every start, so a changed setting takes effect when the activity returns.
        playbackSource = PodcastPreferences.getPlaybackSource(this);
        
        // Binds AudioService with a START intent unless it is connected or a bind is pending,
        // which playTrack may already have asked for.
        if (!serviceConnected && !serviceBindRequested) {
        	serviceBindRequested = true;
            Intent intent = new Intent("com.elnovel.choyokhe.audio.action.START", null,
            	this, AudioService.class);
            intent.putExtra("com.elnovel.choyokhe.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!serviceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Each receiver is created and registered only while null; onStop unregisters and nulls
        // it, so each start registers it once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elnovel.choyokhe.broadcast.STATE_CHANGED");
            filter.addAction("com.elnovel.choyokhe.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.elnovel.choyokhe.broadcast.POSITION_CHANGED");
            filter.addAction("com.elnovel.choyokhe.broadcast.TRACK_CHANGED");
            filter.addAction("com.elnovel.choyokhe.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elnovel.choyokhe.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.elnovel.choyokhe.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elnovel.choyokhe.Audio62994.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.elnovel.choyokhe.Audio62994.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.elnovel.choyokhe.Audio62994.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.elnovel.choyokhe.Audio62994.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.elnovel.choyokhe.Audio62994.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver(this);
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        
        // Brings the seek bar and buttons up to date; with no service yet the bar stays disabled.
        updateSeekBar();
    }
    
    /**
     * Saves an expandable playlist unless the manager is busy, unbinds whatever is bound and
     * clears the flags so onStart binds again, unregisters the receivers, and drops the seek bar
     * and title views, which updateSeekBar and setTrackTitle look up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        
        if (playlistExpandable && !Audio62994_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }
        
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        
        if (serviceConnected) {
            unbindService(playerConnection);
            serviceConnected = false;
            serviceBindRequested = false;
        }
        if (serviceBound) {
            unbindService(cacheConnection);
            serviceBound = false;
        }
        
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        
        // Also clears a pending spinner request.
        hideRefreshProgress();
        Analytics.onStop(this);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    /**
     * The playlist reaches the manager through its static setter before the SAVE intent starts it;
     * PLAYLIST_SAVED needs no handling in PlaylistManagerReceiver.
     */
    final void savePlaylist() {
        Intent intent = new Intent("com.elnovel.choyokhe.Audio62994.PlaylistManager.action.SAVE", null, this, Audio62994_PlaylistManager.class);
        intent.putExtra("com.elnovel.choyokhe.PlaylistManager.extra.FILENAME", "Audio62994_playlist.json");
        Audio62994_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }
    
    // Starts the progress ticker unless it is already running
    void startProgressTicker() {
    	if (progressTicker != null) {
    		ProgressTicker ticker = progressTicker;
    		// The running flag keeps a second call from posting a second runnable; the first tick
    		// comes after delayMillis.
    		if (!ticker.running) {
    			ticker.handler.postDelayed(ticker.runnable, ticker.delayMillis);
    			ticker.running = true;
    		}
    	}
    }
    
    /**
     * Without the refresh item the request is remembered in progressPending, and
     * onCreateOptionsMenu shows it once the item exists.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }
    
    /**
     * Also drops a pending request, so a later menu build shows no spinner.
     */
    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressPending = false;
    }
    
    /**
     * The seek bar is looked up on every call, since onStop clears it. It is enabled only while
     * the service plays this playlist; then max becomes the duration and progress the position,
     * with -1 from the service shown as 0:00. The updater is posted one second later only while
     * playing, and the listener and play or pause buttons are refreshed on each call. With another
     * playlist or no service the bar is disabled.
     */
    final void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                    
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    
                    // A null title view means playTrack or onStop reset it, so the title is filled
                    // from the service.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormat.format(pos));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Reads the playback source setting again, as onStart does.
     */
    static void refreshPlaybackState() {
        // Uses the application context, so it works without an activity instance.
        playbackSource = PodcastPreferences.getPlaybackSource(AudioApplication.context);
    }
    
    // The source read in onStart, handed to the service by the connection
    static PlaybackSource getPlaybackSource() {
        return playbackSource;
    }
    
    // A service that is paused when it connects starts the blinking time, as the receiver does
    static void onPausedOnConnect(Audio62994 audio) {
        audio.startProgressTicker();
    }
    
    /**
     * Makes the track saved by savePlaybackPosition the playlist's current one again.
     */
    static void restoreListSelection(Audio62994 audio) {
        // Nothing changes unless the stored index is valid for the current playlist; the rows are
        // then redrawn to mark it.
        int track = audio.getPreferences(MODE_PRIVATE).getInt("currentTrack", -1);
        if (audio.playlist != null && audio.playlist.isValidIndex(track)) {
            audio.playlist.setCurrentIndex(track);
            ((BaseAdapter)audio.getListAdapter()).notifyDataSetChanged();
        }
    }
    
    // Scrolls the list to the row and offset saved by savePlaybackPosition
    static void restoreListScroll(Audio62994 audio) {
        SharedPreferences prefs = audio.getPreferences(MODE_PRIVATE);
        audio.getListView().setSelectionFromTop(prefs.getInt("listIndex", 0), prefs.getInt("listTop", 0));
    }
    
    // Play or pause button and the two mode indicators, from the service and the stored modes
    static void updatePlaybackControls(Audio62994 audio) {
        // Busy means neither stopped nor paused, so a preparing player also shows the pause
        // button.
        audio.updatePlayPauseButtons(audio.audioService != null && !audio.audioService.isStopped()
            && !audio.audioService.isPaused());
        audio.updateShuffleIndicator(audio.getShuffleMode());
        audio.updateRepeatIndicator(audio.getRepeatMode());
    }
    
    static void onCacheDisconnected(Audio62994 audio) {
        audio.audioCacheService = null;
    }
    
    // The fetch is over: its task and item are dropped
    static void clearTrackInfoLoading(Audio62994 audio) {
        audio.currentTask = null;
        audio.trackInfoItem = null;
    }
    
    /**
     * The dialog has no genre row, so a genre leads the description.
     */
    static void updateTrackInfoText(Audio62994 audio) {
        // For genre "Jazz" and description "Live set" the description becomes the track_info_genre
        // text, two line separators, then "Live set"; with no description only the genre text
        // remains.
        if (audio.trackInfoGenre != null && audio.trackInfoGenre.length() > 0) {
            String genre = audio.getString(R.string.track_info_genre, audio.trackInfoGenre);
            String lineSeparator = System.getProperty("line.separator");
            audio.trackInfoDescription = audio.trackInfoDescription != null && audio.trackInfoDescription.length() > 0 ?
                genre + lineSeparator + lineSeparator + audio.trackInfoDescription : genre;
        }
    }
    
    /**
     * New info gets a new dialog, scrolled to its top.
     */
    static void refreshTrackInfoState(Audio62994 audio) {
        audio.trackInfoScrollY = 0;
        audio.removeDialog(DIALOG_TRACK_INFO);
    }
}
