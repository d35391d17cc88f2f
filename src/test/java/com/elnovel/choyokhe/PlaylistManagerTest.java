/*
 * Checks how Audio62994_PlaylistManager loads, expands, saves and announces the activity's
 * playlist. Tests start a local StationServer on StationServer.PORT when the station should
 * answer, start the activity through Robolectric, and wait until the manager reports no busy work.
 * Results are read from four places: the list adapter, the saved JSON file in the app's files
 * directory, the refresh item's action view, and the broadcasts whose actions begin with
 * BROADCAST. tearDown stops any server or socket, then waits again so no work runs into the next
 * test.
 */
package com.elnovel.choyokhe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * broadcasts() strips this prefix and appends any STATUS extra after a colon, giving entries
	 * such as ERROR:ERROR_SAVING.
	 */
	private static final String BROADCAST = "com.elnovel.choyokhe.Audio62994.PlaylistManager.broadcast.";
	/**
	 * One day in milliseconds, used to age the saved file.
	 */
	private static final long DAY = 86400000L;

	private Device device;
	private StationServer station;
	private ServerSocket hanging;

	@Before
	public void setUp() throws Exception {
		device = new Device();
	}

	@After
	public void tearDown() throws Exception {
		if (station != null) {
			station.stop();
		}
		if (hanging != null) {
			hanging.close();
		}
		// Waiting after the server and socket close lets a pending expansion end inside this test.
		idle();
	}

	@Test
	public void firstStartExpandsTheStationIntoTheListAndSavesIt() throws Exception {
		startStation();
		Audio62994 audio = start(null).get();
		// With the station up, the first start appends Security Radio as a STREAM row at the
		// station's address and sends the three broadcasts in order; the saved file then holds all
		// four rows.
		assertEquals("Alarm,Chime,Siren,Security Radio", titles(audio));
		AudioItem stream = (AudioItem)audio.getListAdapter().getItem(3);
		assertEquals(Device.STREAM + " STREAM", stream.getUri() + " " + stream.getSource());
		assertEquals("PLAYLIST_NOT_LOADED,PLAYLIST_EXPANDED,PLAYLIST_SAVED", broadcasts());
		assertEquals(4, Audio62994_PlaylistManager.load(file(), 0).size());
	}

	@Test
	public void unreachableStationFailedSaveAndEmptyExpansion() throws Exception {
		// A directory at the playlist path makes saving fail.
		assertTrue(file().mkdir());
		Audio62994 audio = start(null).get();
		assertEquals("Alarm,Chime,Siren", titles(audio));
		shadowOf(audio).clickMenuItem(R.id.refresh);
		// Refreshing started an expansion service intent; the test runs it by hand with a
		// different titles array resource and start id 99.
		Intent expand = shadowOf(device.app).getNextStartedService();
		expand.putExtra("com.elnovel.choyokhe.PlaylistManager.extra.TITLES_RES_ID", android.R.array.phoneTypes);
		device.service(Audio62994_PlaylistManager.class).onStartCommand(expand, 0, 99);
		idle();
		assertNull(spinner(audio));
		assertEquals("Alarm,Chime,Siren", titles(audio));
		// The failed save from the first start is followed by the expansion error, and the rows
		// stay as they were.
		assertEquals("PLAYLIST_NOT_LOADED,PLAYLIST_EXPANDED,ERROR:ERROR_SAVING,ERROR:ERROR_EXPANDING", broadcasts());
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio62994_PlaylistManager.getStatus(null));
	}

	@Test
	public void laterStartLoadsTheSavedFileWithinItsMaxAge() throws Exception {
		File file = file();
		Audio62994_PlaylistManager.save(one("Saved"), file);
		ActivityController<Audio62994> controller = start(null);
		assertEquals("Saved", titles(controller.get()));
		controller.pause().stop().destroy();
		idle();
		// Before each later start the file's time is moved back two days. The start with a saved
		// ShowingTrackInfo state still loads the file, but the fresh start after the second shift
		// falls back to the three bundled tracks.
		assertTrue(file.setLastModified(file.lastModified() - 2 * DAY));
		Bundle state = new Bundle();
		state.putBoolean("ShowingTrackInfo", true);
		controller = start(state);
		assertEquals("Saved", titles(controller.get()));
		controller.pause().stop().destroy();
		idle();
		assertTrue(file.setLastModified(file.lastModified() - 2 * DAY));
		assertEquals("Alarm,Chime,Siren", titles(start(null).get()));
	}

	@Test
	public void refreshExpandsAgainUnderTheSpinnerAndKeepsThePlayingRow() throws Exception {
		// The saved list lacks Alarm, so row 1 is Siren here, and the expansion moves it to row 2.
		Audio62994_PlaylistManager.save(new Playlist(Device.FOLDER, Audio62994.class.getName(), UpdateMode.AUTOMATIC,
			PlaylistMode.SEQUENTIAL, RepeatMode.OFF, Arrays.asList(PlaybackTest.item("Chime", "chime.ogg", AudioSource.ASSET),
			PlaybackTest.item("Siren", "siren.ogg", AudioSource.ASSET),
			PlaybackTest.item("Security Radio", Device.STREAM, AudioSource.STREAM))), file());
		Audio62994 audio = start(null).get();
		AudioService service = device.service(AudioService.class);
		audio.getListView().performItemClick(null, 1, 1);
		device.settle();
		startStation();
		shadowOf(audio).clickMenuItem(R.id.refresh);
		// The spinner is present while the refresh runs and gone once the manager is idle.
		assertNotNull(spinner(audio));
		idle();
		assertNull(spinner(audio));
		assertEquals("Alarm,Chime,Siren,Security Radio", titles(audio));
		// The current index follows Siren to its new row, and the service holds the new list
		// object while Siren keeps playing.
		assertEquals(2, audio.playlist.getCurrentIndex());
		assertSame(audio.playlist, service.getPlaylist());
		assertEquals("Siren", service.getCurrentItem().getDisplayTitle());
		assertTrue(service.isPlaying());
	}

	@Test
	public void stopSavesTheListAndRestartLoadsTheSavedOne() throws Exception {
		ActivityController<Audio62994> controller = start(null);
		File file = file();
		// With the file deleted, pausing and stopping writes it again with the three rows.
		assertTrue(file.delete());
		controller.pause().stop();
		idle();
		assertEquals(3, Audio62994_PlaylistManager.load(file, 0).size());
		// Overwriting the file shows that restarting reloads the list from disk.
		Audio62994_PlaylistManager.save(one("Saved"), file);
		controller.restart().resume();
		idle();
		assertEquals("Saved", titles(controller.get()));
	}

	@Test
	public void recreatedDuringAnExpansionStartsNoOtherAndGetsItsSpinnerBack() throws Exception {
		ActivityController<Audio62994> controller = start(null);
		// A station that sends header lines until it is closed, so the expansion stays under way.
		hanging = new ServerSocket(StationServer.PORT, 50, InetAddress.getLoopbackAddress());
		// Writes a status line, then a header line every 200 ms until the server socket closes;
		// any exception just ends the thread.
		new Thread(() -> {
			try (Socket socket = hanging.accept()) {
				OutputStream out = socket.getOutputStream();
				out.write("HTTP/1.0 200 OK\r\n".getBytes());
				while (!hanging.isClosed()) {
					out.write("X: x\r\n".getBytes());
					Thread.sleep(200);
				}
			}
			catch (Exception e) {
			}
		}).start();
		shadowOf(controller.get()).clickMenuItem(R.id.refresh);
		device.settle();
		assertTrue(Audio62994_PlaylistManager.isExpanding(null) && Audio62994_PlaylistManager.isInitialized(null));
		assertEquals(PlaylistStatus.EXPANDING, Audio62994_PlaylistManager.getStatus(null));
		// Recreating mid-expansion brings the spinner back. The broadcasts end with only two
		// expanded/saved pairs, one from the first start and one from the refresh, so recreation
		// starts no expansion.
		controller.recreate();
		device.settle();
		assertNotNull(spinner(controller.get()));
		hanging.close();
		idle();
		assertNull(spinner(controller.get()));
		assertEquals("Alarm,Chime,Siren", titles(controller.get()));
		assertEquals("PLAYLIST_NOT_LOADED,PLAYLIST_EXPANDED,PLAYLIST_SAVED,PLAYLIST_EXPANDED,PLAYLIST_SAVED", broadcasts());
	}

	@Test
	public void savedFileKeepsWhatTheLoadedListPlaysAndShows() throws Exception {
		// Round-trips a shuffled, one-track list whose STREAM item's description holds a quote, an
		// accented letter and a newline.
		Playlist saved = new Playlist("f", "o", UpdateMode.AUTOMATIC, PlaylistMode.SHUFFLE, RepeatMode.ONE_TRACK,
			Arrays.asList(one("A").getItem(0), new AudioItem("t", "d", "al", "ar", "g", "u", "\"\u00e9\"\n", AudioSource.STREAM)));
		assertTrue(Audio62994_PlaylistManager.save(saved, file()));
		Playlist loaded = Audio62994_PlaylistManager.load(file(), 0);
		AudioItem item = loaded.getItem(1);
		assertEquals("d,u,\"\u00e9\"\n,STREAM,2", item.getDisplayTitle() + "," + item.getUri() + "," + item.getDescription()
			+ "," + item.getSource() + "," + loaded.size());
		assertTrue(loaded.isSameAs(saved));
	}

	private void startStation() throws Exception {
		// Serves the bundled alarm.ogg file.
		StationServer server = new StationServer(StationServer.PORT, new File("src/main/assets/" + Device.FOLDER + "/alarm.ogg"));
		server.start();
		station = server;
	}

	private ActivityController<Audio62994> start(Bundle state) throws Exception {
		ActivityController<Audio62994> controller = Robolectric.buildActivity(Audio62994.class);
		// A null state uses setup(); otherwise setup(state) restores from that saved instance
		// state.
		if (state == null) {
			controller.setup();
		}
		else {
			controller.setup(state);
		}
		idle();
		return controller;
	}

	private void idle() throws Exception {
		device.await(() -> !Audio62994_PlaylistManager.isBusy(null));
	}

	private File file() {
		return new File(device.app.getFilesDir(), "Audio62994_playlist.json");
	}

	private static Playlist one(String title) {
		return new Playlist(Device.FOLDER, Audio62994.class.getName(), UpdateMode.AUTOMATIC, PlaylistMode.SEQUENTIAL,
			RepeatMode.OFF, Arrays.asList(new AudioItem(title, title, "", "", "", "alarm.ogg", "", AudioSource.ASSET)));
	}

	/**
	 * Joins the display titles with commas and drops the leading comma with substring(1), so the
	 * list needs at least one row.
	 */
	private static String titles(Audio62994 audio) {
		String titles = "";
		for (int i = 0; i < audio.getListAdapter().getCount(); i++) {
			titles += "," + ((AudioItem)audio.getListAdapter().getItem(i)).getDisplayTitle();
		}
		return titles.substring(1);
	}

	/**
	 * Reads the private refreshMenuItem by reflection; its action view is the spinner, which the
	 * tests expect only while a refresh runs.
	 */
	private static Object spinner(Audio62994 audio) throws Exception {
		Field field = Audio62994.class.getDeclaredField("refreshMenuItem");
		field.setAccessible(true);
		return ((com.actionbarsherlock.view.MenuItem)field.get(audio)).getActionView();
	}

	private String broadcasts() {
		String names = "";
		// Keeps the order in which the broadcasts were sent.
		for (Intent intent : shadowOf(device.app).getBroadcastIntents()) {
			String status = intent.getStringExtra("com.elnovel.choyokhe.PlaylistManager.extra.STATUS");
			if (intent.getAction().startsWith(BROADCAST)) {
				names += "," + intent.getAction().substring(BROADCAST.length()) + (status == null ? "" : ":" + status);
			}
		}
		return names.substring(1);
	}
}
