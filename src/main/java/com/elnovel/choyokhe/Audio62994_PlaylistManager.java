/*
 * Runs playlist jobs named by the intent's action: LOAD reads the saved JSON file, SAVE writes the
 * handed-over playlist, and EXPAND replaces remote playlist entries with the streams they list,
 * saving the result if asked. Each job does its file or network work in an AsyncTask and finishes
 * in onPostExecute, which updates the shared static playlist, status and job counters, sends a
 * broadcast and stops the service for that startId. Callers hand the playlist in with setPlaylist
 * before SAVE or EXPAND, and read the result with getPlaylist after a LOADED or EXPANDED
 * broadcast.
 */
package com.elnovel.choyokhe;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads, saves and expands the Audio62994 playlist one job at a time in the background. The
 * playlist itself changes hands through the static getPlaylist and setPlaylist; each result goes
 * out as a broadcast that PlaylistManagerReceiver reads. The saved playlist is a JSON
 * file in the app's files folder.
 */
public class Audio62994_PlaylistManager extends Service {
	/**
	 * ACTION plus LOAD, SAVE or EXPAND is an incoming action, BROADCAST plus a result name is an
	 * outgoing action, and EXTRA prefixes every extra key in both directions.
	 */
	private static final String ACTION = "com.elnovel.choyokhe.Audio62994.PlaylistManager.action.";
	private static final String BROADCAST = "com.elnovel.choyokhe.Audio62994.PlaylistManager.broadcast.";
	private static final String EXTRA = "com.elnovel.choyokhe.PlaylistManager.extra.";

	/**
	 * A finished LOAD or EXPAND replaces this value, so callers see the new playlist through
	 * getPlaylist.
	 */
	private static Playlist handedOver;
	private static PlaylistStatus status = PlaylistStatus.NONE;
	/**
	 * One count per kind of job, so overlapping jobs are tracked; each is raised in onStartCommand
	 * and lowered in onPostExecute, both on the main thread, while status only shows the latest
	 * change.
	 */
	private static int loading;
	private static int expanding;
	private static int saving;

	public static Playlist getPlaylist() {
		return handedOver;
	}

	public static void setPlaylist(Playlist playlist) {
		handedOver = playlist;
	}

	/**
	 * True while a load or an expansion is under way: its result will reach the activity.
	 */
	public static boolean isInitialized(Context context) {
		return loading + expanding > 0;
	}

	public static boolean isExpanding(Context context) {
		return expanding > 0;
	}

	public static boolean isBusy(Context context) {
		return loading + expanding + saving > 0;
	}

	public static PlaylistStatus getStatus(Context context) {
		return status;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		final String action = intent.getAction();
		final File file = new File(getFilesDir(), String.valueOf(intent.getStringExtra(EXTRA + "FILENAME")));
		// The playlist is read once here, so a later setPlaylist does not change a job that has
		// already started.
		final Playlist playlist = handedOver;
		if ((ACTION + "LOAD").equals(action)) {
			loading++;
			status = PlaylistStatus.LOADING;
			// A missing MAX_AGE extra gives 0, which load treats as no age limit.
			final long maxAge = intent.getLongExtra(EXTRA + "MAX_AGE_MILLISECS", 0L);
			new AsyncTask<Void, Void, Playlist>() {
				@Override
				protected Playlist doInBackground(Void... params) {
					return load(file, maxAge);
				}

				@Override
				protected void onPostExecute(Playlist result) {
					loading--;
					if (result != null) {
						handedOver = result;
						status = PlaylistStatus.LOADED;
						broadcast("PLAYLIST_LOADED", null);
					}
					else {
						status = PlaylistStatus.ERROR_LOADING;
						broadcast("PLAYLIST_NOT_LOADED", null);
					}
					// stopSelf with this startId stops the service only if no later start has
					// arrived, so overlapping jobs keep it running.
					stopSelf(startId);
				}
			}.execute();
		}
		else if ((ACTION + "SAVE").equals(action) && playlist != null) {
			saving++;
			status = PlaylistStatus.SAVING;
			new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(Void... params) {
					return Boolean.valueOf(save(playlist, file));
				}

				@Override
				protected void onPostExecute(Boolean saved) {
					saving--;
					finishSave(saved.booleanValue());
					stopSelf(startId);
				}
			}.execute();
		}
		else if ((ACTION + "EXPAND").equals(action) && playlist != null) {
			expanding++;
			status = PlaylistStatus.EXPANDING;
			// Track resources are read here, before the task starts, with 0 for any missing
			// resource id.
			final List<AudioItem> tracks = PlaylistBuilder.readTracks(getResources(),
				intent.getIntExtra(EXTRA + "FILES_RES_ID", 0), intent.getIntExtra(EXTRA + "TITLES_RES_ID", 0),
				intent.getIntExtra(EXTRA + "DESCRIPTIONS_RES_ID", 0), intent.getIntExtra(EXTRA + "TRACK_TYPES_RES_ID", 0));
			final boolean saveAfter = intent.getBooleanExtra(EXTRA + "SAVE_AFTER_EXPANDING", false);
			new AsyncTask<Void, Void, Playlist>() {
				// Written in doInBackground and read in onPostExecute, which runs after it.
				private boolean saved;

				@Override
				protected Playlist doInBackground(Void... params) {
					List<AudioItem> items = expand(tracks);
					// If no track survives, e.g. the only entry is a remote playlist that fails to
					// download, the job ends as ERROR_EXPANDING and nothing is saved.
					if (items.isEmpty()) {
						return null;
					}
					// The expanded playlist keeps the folder, owner and modes of the handed-over
					// one; only its items change.
					Playlist expanded = new Playlist(playlist.getFolder(), playlist.getOwner(),
						playlist.getUpdateMode(), playlist.getPlaylistMode(), playlist.getRepeatMode(), items);
					if (saveAfter) {
						saved = save(expanded, file);
					}
					return expanded;
				}

				@Override
				protected void onPostExecute(Playlist result) {
					expanding--;
					if (result == null) {
						status = PlaylistStatus.ERROR_EXPANDING;
						broadcast("ERROR", status);
					}
					else {
						handedOver = result;
						status = PlaylistStatus.EXPANDED;
						broadcast("PLAYLIST_EXPANDED", null);
						// EXPANDED goes out first, then SAVED or ERROR for the save already done
						// in the background.
						if (saveAfter) {
							finishSave(saved);
						}
					}
					stopSelf(startId);
				}
			}.execute();
		}
		else {
			// Unknown actions, and SAVE or EXPAND without a playlist, stop at once with no
			// broadcast.
			stopSelf(startId);
		}
		// With START_NOT_STICKY the system does not restart the service after killing it, so a job
		// cut off that way sends no broadcast.
		return START_NOT_STICKY;
	}

	private void finishSave(boolean saved) {
		if (saved) {
			status = PlaylistStatus.SAVED;
			broadcast("PLAYLIST_SAVED", null);
		}
		else {
			status = PlaylistStatus.ERROR_SAVING;
			broadcast("ERROR", status);
		}
	}

	/**
	 * Error broadcasts carry the status name in the STATUS extra; the others, PLAYLIST_NOT_LOADED
	 * included, carry no extras.
	 */
	private void broadcast(String name, PlaylistStatus errorStatus) {
		Intent intent = new Intent(BROADCAST + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (errorStatus != null) {
			intent.putExtra(EXTRA + "STATUS", errorStatus.name());
		}
		sendBroadcast(intent);
	}

	/**
	 * Each remote playlist entry gives way to the streams it names; one that can't be fetched is
	 * left out, and the other tracks stay.
	 */
	static List<AudioItem> expand(List<AudioItem> tracks) {
		List<AudioItem> items = new ArrayList<AudioItem>();
		if (tracks == null) {
			return items;
		}
		for (AudioItem track : tracks) {
			// Only PLAYLIST entries are fetched; tracks from every other source are kept as they
			// are, in order.
			if (track.getSource() != AudioSource.PLAYLIST) {
				items.add(track);
				continue;
			}
			// A failed fetch drops just this entry, so the result can be shorter than the input or
			// empty.
			try {
				items.addAll(readPls(track));
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		return items;
	}

	/**
	 * Reads a PLS playlist: each FileN becomes a live stream titled by its TitleN, or by the
	 * entry's own title.
	 */
	private static List<AudioItem> readPls(AudioItem track) throws IOException {
		HttpURLConnection connection = (HttpURLConnection)new URL(track.getUri()).openConnection();
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(5000);
		List<String> files = new ArrayList<String>();
		List<String> titles = new ArrayList<String>();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				// Lines without '=', such as the [playlist] header, are skipped.
				int equals = line.indexOf('=');
				if (equals == -1) {
					continue;
				}
				String key = line.substring(0, equals).trim().toLowerCase();
				String value = line.substring(equals + 1).trim();
				if (key.matches("file\\d+")) {
					files.add(key.substring(4) + "=" + value);
				}
				else if (key.matches("title\\d+")) {
					titles.add(key.substring(5) + "=" + value);
				}
			}
		}
		finally {
			connection.disconnect();
		}
		List<AudioItem> streams = new ArrayList<AudioItem>();
		for (String file : files) {
			String number = file.substring(0, file.indexOf('=') + 1);
			String title = track.getTitle();
			for (String entry : titles) {
				// An empty TitleN never matches, and with duplicate numbers the last title wins;
				// e.g. 2=News gives the stream from File2 the title News.
				if (entry.startsWith(number) && entry.length() > number.length()) {
					title = entry.substring(number.length());
				}
			}
			// The title serves as both title and display title; album and artist are empty, and
			// genre and description come from the playlist entry.
			streams.add(new AudioItem(title, title, "", "", track.getGenre(),
				file.substring(number.length()), track.getDescription(), AudioSource.STREAM));
		}
		return streams;
	}

	/**
	 * Null when the file is missing, unreadable or older than maxAge; a maxAge of 0 or less
	 * takes the file whatever its age.
	 */
	static Playlist load(File file, long maxAge) {
		// E.g. with maxAge 3600000, one hour, a file last changed two hours ago is refused.
		if (!file.exists() || maxAge > 0 && System.currentTimeMillis() - file.lastModified() > maxAge) {
			return null;
		}
		try {
			InputStream in = new FileInputStream(file);
			// The whole file is read at once; read is called again because one call may return
			// fewer bytes than asked.
			byte[] data = new byte[(int)file.length()];
			try {
				int read = 0;
				while (read < data.length) {
					read += in.read(data, read, data.length - read);
				}
			}
			finally {
				in.close();
			}
			JSONObject json = new JSONObject(new String(data, "UTF-8"));
			JSONArray array = json.getJSONArray("items");
			List<AudioItem> items = new ArrayList<AudioItem>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				items.add(new AudioItem(item.getString("title"), item.getString("displayTitle"),
					item.getString("album"), item.getString("artist"), item.getString("genre"),
					item.getString("uri"), item.getString("description"),
					AudioSource.valueOf(item.getString("source"))));
			}
			Playlist playlist = new Playlist(json.getString("folder"), json.getString("owner"),
				UpdateMode.valueOf(json.getString("updateMode")),
				PlaylistMode.valueOf(json.getString("playlistMode")),
				RepeatMode.valueOf(json.getString("repeatMode")), items);
			// The saved index is restored after the playlist is built, since the constructor takes
			// none.
			playlist.setCurrentIndex(json.getInt("currentIndex"));
			return playlist;
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		catch (IllegalArgumentException e) {
			// valueOf throws this for a source or mode name it does not know, so such a file
			// counts as unreadable.
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Writes the same keys load reads, so a key renamed here must be renamed there too; returns
	 * false on an IO or JSON failure.
	 */
	static boolean save(Playlist playlist, File file) {
		try {
			JSONArray items = new JSONArray();
			for (AudioItem item : playlist.getItems()) {
				items.put(new JSONObject()
					.put("title", item.getTitle())
					.put("displayTitle", item.getDisplayTitle())
					.put("album", item.getAlbum())
					.put("artist", item.getArtist())
					.put("genre", item.getGenre())
					.put("uri", item.getUri())
					.put("description", item.getDescription())
					.put("source", item.getSource().name()));
			}
			JSONObject json = new JSONObject()
				.put("folder", playlist.getFolder())
				.put("owner", playlist.getOwner())
				.put("updateMode", playlist.getUpdateMode().name())
				.put("playlistMode", playlist.getPlaylistMode().name())
				.put("repeatMode", playlist.getRepeatMode().name())
				.put("currentIndex", playlist.getCurrentIndex())
				.put("items", items);
			// FileOutputStream replaces any earlier contents of the file.
			OutputStream out = new FileOutputStream(file);
			try {
				out.write(json.toString().getBytes("UTF-8"));
			}
			finally {
				out.close();
			}
			return true;
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
}
