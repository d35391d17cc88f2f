/*
 * Plays the current playlist's tracks through one MediaPlayer, driven by start intents and watched
 * through broadcasts. onStartCommand picks the action and calls play, resume or stop. play builds
 * a new player, broadcasts the track and its text, enters Preparing and prepares asynchronously;
 * onPrepared then starts playback, onCompletion advances or stops, and onError fails. Every state
 * change passes through setState, which marks the playlist and broadcasts STATE_CHANGED. The
 * player field is non-null only from play until releasePlayer.
 */
package com.elnovel.choyokhe;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays a Playlist with one MediaPlayer: bundled assets through openFd of "folder/uri", files,
 * web addresses and live streams by their URI. Every change goes out as a broadcast that
 * AudioServiceReceiver reads.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	/**
	 * Action, broadcast and extra names are these prefixes plus a suffix, e.g. ACTION + "PLAY" or
	 * EXTRA + "STATE".
	 */
	private static final String ACTION = "com.elnovel.choyokhe.audio.action.";
	private static final String BROADCAST = "com.elnovel.choyokhe.broadcast.";
	private static final String EXTRA = "com.elnovel.choyokhe.extra.";

	private Playlist playlist;
	private MediaPlayer player;
	/**
	 * Only setState assigns this, so each change also reaches the playlist and a broadcast.
	 */
	private PlayerState state = PlayerState.Stopped;
	private AudioItem currentItem;
	private String nowPlayingText = "";
	private boolean autoStart;
	private PlaybackSource playbackSource = PlaybackSource.STREAM;

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/**
	 * Marks the playlist with the player's state, so its rows show what is playing.
	 */
	public void updatePlaylist() {
		if (playlist != null) {
			playlist.setPlayerState(state);
		}
	}

	/**
	 * Sends the state and the now-playing text again, for a client that has just bound.
	 */
	public void reload() {
		updatePlaylist();
		broadcastState();
		broadcastNowPlayingText();
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public boolean hasTrack() {
		return currentItem != null && state != PlayerState.Stopped;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	public PlayerState getPlayerState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	public boolean isPaused() {
		return state == PlayerState.Paused;
	}

	public boolean isStopped() {
		return state == PlayerState.Stopped;
	}

	/**
	 * -1 while nothing is playing or paused.
	 */
	public int getPosition() {
		// Preparing and Stopped give -1, so the player is asked for its position only once it is
		// prepared.
		return player != null && (isPlaying() || isPaused()) ? player.getCurrentPosition() : -1;
	}

	/**
	 * -1 when unknown: nothing prepared, or a live stream.
	 */
	public int getDuration() {
		// Playing or Paused is reached only after play set currentItem, so it is non-null here.
		if (player == null || !(isPlaying() || isPaused()) || currentItem.getSource().isLiveStream()) {
			return -1;
		}
		return player.getDuration();
	}

	public void seekTo(int position) {
		// Seeks are ignored while stopped or preparing and on live streams; the broadcast carries
		// the requested position, not one read back from the player.
		if ((isPlaying() || isPaused()) && !currentItem.getSource().isLiveStream()) {
			player.seekTo(position);
			Intent intent = broadcastIntent("POSITION_CHANGED");
			intent.putExtra(EXTRA + "SEEK_POSITION", position);
			sendBroadcast(intent);
		}
	}

	/**
	 * With auto start set, a START intent plays the playlist's current track.
	 */
	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	public void setPlaybackSource(PlaybackSource playbackSource) {
		this.playbackSource = playbackSource;
	}

	public RepeatMode getRepeatMode() {
		return playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
	}

	public void setRepeatMode(RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
	}

	public PlaylistMode getPlaylistMode() {
		return playlist != null ? playlist.getPlaylistMode() : PlaylistMode.SEQUENTIAL;
	}

	public String getPlayAction() {
		return ACTION + "PLAY";
	}

	public String getPauseAction() {
		return ACTION + "PAUSE";
	}

	public String getStopAction() {
		return ACTION + "STOP";
	}

	public String getNextAction() {
		return ACTION + "NEXT";
	}

	public String getPrevAction() {
		return ACTION + "PREV";
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind for later binds.
		return true;
	}

	/**
	 * PLAY with TRACK_INDEX plays that track, or resumes it when it is the paused one; without
	 * the extra it plays the playlist's current track. PLAY_IF_PAUSED resumes only the paused
	 * AUDIO_ITEM.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (getPlayAction().equals(action) && playlist != null) {
			int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist.getCurrentIndex());
			// A paused track that is asked for again resumes from its position; e.g. paused on
			// track 2, PLAY with TRACK_INDEX 2 resumes, while 3 starts track 3 afresh.
			if (isPaused() && AudioItem.isSame(playlist.getItem(index), currentItem)) {
				resume();
			}
			else {
				// An out-of-range index falls back to the first track.
				play(playlist.isValidIndex(index) ? index : 0);
			}
		}
		else if (getPauseAction().equals(action)) {
			if (isPlaying()) {
				// A pause during Preparing is ignored, since only Playing is paused.
				player.pause();
				setState(PlayerState.Paused);
			}
		}
		else if (getStopAction().equals(action)) {
			stop();
		}
		else if (getNextAction().equals(action)) {
			// When next reports no move, nothing changes and the current state stays.
			if (playlist != null && playlist.next(AdvanceReason.MANUAL)) {
				play(playlist.getCurrentIndex());
			}
		}
		else if (getPrevAction().equals(action)) {
			if (playlist != null && playlist.previous()) {
				play(playlist.getCurrentIndex());
			}
		}
		else if ((ACTION + "PLAY_IF_PAUSED").equals(action)) {
			AudioItem item = intent.getParcelableExtra(EXTRA + "AUDIO_ITEM");
			if (isPaused() && AudioItem.isSame(item, currentItem)) {
				resume();
			}
		}
		else if ((ACTION + "START").equals(action)) {
			// Acts only with auto start set and a valid current index.
			if (autoStart && playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
				play(playlist.getCurrentIndex());
			}
		}
		// The service is not restarted after the system kills it.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		super.onDestroy();
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		mediaPlayer.start();
		setState(PlayerState.Playing);
	}

	/**
	 * At a track's end the playlist moves on by its repeat and shuffle modes, or playback stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		if (playlist != null && playlist.next(AdvanceReason.TRACK_END)) {
			play(playlist.getCurrentIndex());
		}
		else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		fail("Playback error " + what + " (" + extra + ")");
		// Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
		return true;
	}

	private void play(int index) {
		// The index is stored first so the playlist's current track matches what plays.
		playlist.setCurrentIndex(index);
		AudioItem item = playlist.getItem(index);
		// The old player is released before a new one is made, so at most one exists.
		releasePlayer();
		currentItem = item;
		// A null or empty title falls back to the URI.
		nowPlayingText = item.getDisplayTitle() != null && item.getDisplayTitle().length() > 0 ?
			item.getDisplayTitle() : item.getUri();
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				String folder = playlist.getFolder();
				// With folder "music" and URI "a.mp3" the asset is "music/a.mp3"; an empty or null
				// folder gives "a.mp3".
				AssetFileDescriptor descriptor = getAssets().openFd(folder != null && folder.length() > 0 ?
					folder + "/" + item.getUri() : item.getUri());
				player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
					descriptor.getLength());
				descriptor.close();
			}
			else {
				player.setDataSource(item.getUri());
			}
		}
		catch (IOException e) {
			// A null message falls back to toString, so ERROR always carries text.
			fail(e.getMessage() != null ? e.getMessage() : e.toString());
			return;
		}
		// nowPlayingText is already set when Preparing goes out, so a client reading it on that
		// state gets the new title.
		sendBroadcast(broadcastIntent("TRACK_CHANGED"));
		broadcastNowPlayingText();
		setState(PlayerState.Preparing);
		// Returns at once; onPrepared or onError carries on later.
		player.prepareAsync();
	}

	private void resume() {
		// Callers reach this only while Paused, when the player is prepared.
		player.start();
		setState(PlayerState.Playing);
	}

	private void stop() {
		releasePlayer();
		setState(PlayerState.Stopped);
	}

	/**
	 * Stopped is broadcast before ERROR, so a receiver that blanks the title on Stopped then shows
	 * the message.
	 */
	private void fail(String message) {
		releasePlayer();
		setState(PlayerState.Stopped);
		Intent intent = broadcastIntent("ERROR");
		intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
		sendBroadcast(intent);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			// Null marks that no player exists; the getters and releasePlayer check it.
			player = null;
		}
	}

	private void setState(PlayerState newState) {
		state = newState;
		updatePlaylist();
		broadcastState();
	}

	private void broadcastState() {
		Intent intent = broadcastIntent("STATE_CHANGED");
		intent.putExtra(EXTRA + "STATE", state.name());
		// PLAYER_TYPE is always sent as 0.
		intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
		sendBroadcast(intent);
	}

	private void broadcastNowPlayingText() {
		Intent intent = broadcastIntent("NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText);
		sendBroadcast(intent);
	}

	private Intent broadcastIntent(String name) {
		Intent intent = new Intent(BROADCAST + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}
}
