/*
 * Drives playback through the activity's list rows, buttons, options menu, seek bar and mode
 * indicators, then checks the AudioService state and the views. Before launching, every test saves
 * a playlist file of Alarm, Chime and Siren, plus any extra rows, owned by the activity's class
 * name, and the activity starts from that list. Each interaction helper calls device.settle
 * afterwards, so the asserts read service state and view text only after queued work has run. The
 * tracks here last 2000 ms, as the seek bar maximum shows, so idling 2100 ms carries a track past
 * its end.
 */
package com.elnovel.choyokhe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	private Device device;
	private Audio62994 audio;
	/**
	 * Fetched from the device before launch; playing() and the asserts read its state directly
	 * rather than through the views.
	 */
	private AudioService service;

	/**
	 * The title doubles as the display title and the other text fields stay empty, so rows differ
	 * only in title, uri and source.
	 */
	static AudioItem item(String title, String uri, AudioSource source) {
		return new AudioItem(title, title, "", "", "", uri, "", source);
	}

	/**
	 * The owner matters: a list owned by "other" is left in the service by syncServicePlaylist, as
	 * the last test shows.
	 */
	static Playlist playlist(String owner, List<AudioItem> items) {
		return new Playlist(Device.FOLDER, owner, UpdateMode.AUTOMATIC, PlaylistMode.SEQUENTIAL, RepeatMode.OFF, items);
	}

	// On a saved playlist of the tracks and extra rows: no station asked
	private void launch(AudioItem... extra) throws Exception {
		device = new Device();
		service = device.service(AudioService.class);
		List<AudioItem> items = new ArrayList<AudioItem>();
		// Lowercasing each title gives the asset names alarm.ogg, chime.ogg and siren.ogg.
		for (String title : List.of("Alarm", "Chime", "Siren")) {
			items.add(item(title, title.toLowerCase() + ".ogg", AudioSource.ASSET));
		}
		items.addAll(List.of(extra));
		// Written under the file name the activity reads, before it starts.
		Audio62994_PlaylistManager.save(playlist(Audio62994.class.getName(), items),
			new File(device.app.getFilesDir(), "Audio62994_playlist.json"));
		audio = device.launch();
		device.await(() -> audio.playlist != null && !Audio62994_PlaylistManager.isBusy(audio));
	}

	private String text(int id) {
		return ((TextView)audio.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		return audio.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * Returns null when nothing plays, so comparing playing() to a title also checks that the
	 * service is playing.
	 */
	private String playing() {
		return service.isPlaying() ? service.getCurrentItem().getDisplayTitle() : null;
	}

	private void tap(int row) {
		// The row serves as both position and id; no child view is passed.
		audio.getListView().performItemClick(null, row, row);
		device.settle();
	}

	private void click(int id) {
		audio.findViewById(id).performClick();
		device.settle();
	}

	private void menu(int id) {
		shadowOf(audio).clickMenuItem(id);
		device.settle();
	}

	/**
	 * Sends the action straight to the service, with the row's item as the extra, without going
	 * through the activity's views.
	 */
	private void playIfPaused(int row) {
		device.app.startService(new Intent("com.elnovel.choyokhe.audio.action.PLAY_IF_PAUSED", null, device.app,
			AudioService.class).putExtra("com.elnovel.choyokhe.extra.AUDIO_ITEM", audio.playlist.getItem(row)));
		device.settle();
	}

	@Test
	public void tappingARowPlaysThatTrack() throws Exception {
		launch();
		// Row 1 is Chime; its 2000 ms length shows as 0:02, becomes the seek bar maximum, and
		// pause replaces play.
		tap(1);
		assertEquals("Chime", playing());
		assertEquals("Chime", text(R.id.track_title));
		assertEquals("0:02", text(R.id.time_total));
		assertEquals(2000, ((SeekBar)audio.findViewById(R.id.seekbar)).getMax());
		assertTrue(shown(R.id.pause) && !shown(R.id.play));
	}

	@Test
	public void goToCurrentTrackScrollsToThePlayingRow() throws Exception {
		List<AudioItem> extra = new ArrayList<AudioItem>();
		// Rows 3 to 13 are URL items; only row 12's address is given media info with a 2000 ms
		// duration.
		for (int row = 3; row < 14; row++) {
			extra.add(item("Web " + row, "http://localhost:1/" + row + ".ogg", AudioSource.URL));
		}
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:1/12.ogg"),
			new ShadowMediaPlayer.MediaInfo(2000, 0));
		launch(extra.toArray(new AudioItem[0]));
		// With nothing playing, the menu item only shows a toast.
		menu(R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
		tap(12);
		ListView list = audio.getListView();
		// Scrolling back to the top means the later menu use must move the list to reach row 12;
		// resetting the toasts lets the final assert catch any new one.
		list.setSelection(0);
		device.settle();
		assertEquals(0, list.getFirstVisiblePosition());
		ShadowToast.reset();
		menu(R.id.goto_current_track);
		assertEquals("Web 12", playing());
		assertTrue(list.getFirstVisiblePosition() <= 12 && 12 <= list.getLastVisiblePosition());
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void aStationPlaysByItsUriAndAnErrorShowsInTheTitle() throws Exception {
		launch(item("Security Radio", Device.STREAM, AudioSource.STREAM));
		tap(3);
		assertEquals("Security Radio", playing());
		// The second tap hits the registered IOException: its message replaces the track title and
		// the service stops.
		ShadowMediaPlayer.addException(DataSource.toDataSource(Device.STREAM), new IOException("station down"));
		tap(3);
		assertEquals("station down", text(R.id.track_title));
		assertTrue(service.isStopped() && shown(R.id.play));
	}

	@Test
	public void buttonsMenuAndSeekBarDriveTheService() throws Exception {
		launch();
		tap(0);
		device.idleFor(1000);
		assertEquals("0:01", text(R.id.time_current));
		SeekBar bar = (SeekBar)audio.findViewById(R.id.seekbar);
		// Calls the listener as a user drag to 1500 ms.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
		device.settle();
		assertEquals(1500, bar.getProgress());
		click(R.id.pause);
		assertTrue(service.isPaused() && shown(R.id.play));
		// While paused, the current time view is hidden after 500 ms of idling.
		device.idleFor(500);
		assertFalse(shown(R.id.time_current));
		click(R.id.play);
		// Play resumes from the 1500 ms seek point, not from the start.
		assertTrue(service.getPosition() >= 1500 && shown(R.id.pause) && shown(R.id.time_current));
		click(R.id.next);
		assertEquals("Chime", playing());
		click(R.id.prev);
		assertEquals("Alarm", playing());
		menu(R.id.stop);
		assertTrue(service.isStopped() && shown(R.id.play));
		assertEquals("", text(R.id.track_title));
		// With another owner's list in the service, next and prev still move the activity's own
		// index from 0 to 1 and back. The service stays stopped and keeps that other list.
		Playlist other = playlist("other", new ArrayList<AudioItem>());
		service.setPlaylist(other);
		click(R.id.next);
		assertEquals(1, audio.playlist.getCurrentIndex());
		click(R.id.prev);
		assertEquals(0, audio.playlist.getCurrentIndex());
		assertTrue(service.isStopped() && service.getPlaylist() == other);
	}

	@Test
	public void atATracksEndTheServiceFollowsRepeatAndShuffle() throws Exception {
		launch();
		// Row 2 is the last track, so with repeat off its end stops the service.
		tap(2);
		device.idleFor(2100);
		assertTrue(service.isStopped());
		tap(0);
		device.idleFor(2100);
		assertEquals("Chime", playing());
		// The repeat box cycles off, one track, all tracks, off. One click replays Chime from its
		// start, a second wraps Siren's end to Alarm, and a third turns repeat off for the shuffle
		// part.
		click(R.id.indicator_repeat_box);
		device.idleFor(2100);
		assertEquals("Chime", playing());
		assertTrue(service.getPosition() < 1000);
		click(R.id.indicator_repeat_box);
		tap(2);
		device.idleFor(2100);
		assertEquals("Alarm", playing());
		click(R.id.indicator_repeat_box);
		click(R.id.indicator_shuffle_box);
		// Starting from Alarm, shuffle must bring each of the other two tracks once, then stop at
		// the end of the shuffled order.
		Set<String> heard = new HashSet<String>(Set.of("Alarm"));
		for (int i = 0; i < 2; i++) {
			device.idleFor(2100);
			assertTrue(service.isPlaying() && heard.add(playing()));
		}
		device.idleFor(2100);
		assertTrue(service.isStopped());
	}

	@Test
	public void indicatorsAndSubmenusSetAndShowTheModes() throws Exception {
		launch();
		// One click on each box gives SHUFFLE and ONE_TRACK; the submenu items then set SEQUENTIAL
		// and ALL_TRACKS.
		click(R.id.indicator_shuffle_box);
		click(R.id.indicator_repeat_box);
		assertModes("SHUFFLE", "ONE_TRACK", R.drawable.ic_indicator_shuffle_on, R.drawable.ic_indicator_repeat_one,
			R.id.shuffle_mode_on, R.id.repeat_mode_single);
		menu(R.id.shuffle_mode_off);
		menu(R.id.repeat_mode_all);
		assertModes("SEQUENTIAL", "ALL_TRACKS", R.drawable.ic_indicator_shuffle_off, R.drawable.ic_indicator_repeat_all,
			R.id.shuffle_mode_off, R.id.repeat_mode_all);
	}

	private void assertModes(String shuffle, String repeat, int shuffleIcon, int repeatIcon, int... checked) {
		SharedPreferences prefs = device.app.getSharedPreferences("com.elnovel.choyokhe.AudioActivity", 0);
		// Each pair of values is concatenated so one assert covers both, for the stored
		// preferences and then for the service.
		assertEquals(shuffle + repeat, prefs.getString("PLAYLIST_MODE", "") + prefs.getString("REPEAT_MODE", ""));
		assertEquals(shuffle + repeat, service.getPlaylistMode().name() + service.getRepeatMode());
		for (int[] icon : new int[][] {{R.id.indicator_shuffle, shuffleIcon}, {R.id.indicator_repeat, repeatIcon}}) {
			assertEquals(icon[1], shadowOf(((ImageView)audio.findViewById(icon[0])).getDrawable()).getCreatedFromResId());
		}
		// The PopupMenu only supplies an empty Menu for the activity's panel callbacks to fill and
		// mark checked.
		Menu menu = new PopupMenu(audio, audio.getListView()).getMenu();
		audio.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		audio.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		for (int id : checked) {
			assertTrue(menu.findItem(id).isChecked());
		}
	}

	@Test
	public void playIfPausedResumesOnlyThePausedItem() throws Exception {
		launch();
		tap(0);
		click(R.id.pause);
		// Row 1's item is not the paused one, so the service stays paused.
		playIfPaused(1);
		assertTrue(service.isPaused());
		playIfPaused(0);
		assertEquals("Alarm", playing());
		assertTrue(shown(R.id.pause));
		device.idleFor(500);
		// Sent while already playing, the action does not restart the track, so the 500 ms already
		// played remain.
		playIfPaused(0);
		assertTrue(service.getPosition() >= 500);
	}

	@Test
	public void syncServicePlaylistCarriesTheCurrentTrackAcross() throws Exception {
		launch();
		tap(1);
		List<AudioItem> items = new ArrayList<AudioItem>(audio.playlist.getItems());
		Playlist same = playlist(Audio62994.class.getName(), items);
		audio.playlist = same;
		// A new list with the same items and owner: the service adopts it, and it takes over index
		// 1 and the Playing state.
		audio.syncServicePlaylist(same);
		assertSame(same, service.getPlaylist());
		assertEquals(1, same.getCurrentIndex());
		assertEquals(PlayerState.Playing, same.getPlayerState());
		List<AudioItem> more = new ArrayList<AudioItem>(items);
		more.add(item("Security Radio", Device.STREAM, AudioSource.STREAM));
		// The old list's index is set to 0, yet the longer list gets 1, Chime's row, so the index
		// does not come from the old list's current index.
		same.setCurrentIndex(0);
		Playlist longer = playlist(Audio62994.class.getName(), more);
		audio.playlist = longer;
		audio.syncServicePlaylist(longer);
		assertSame(longer, service.getPlaylist());
		assertEquals(1, longer.getCurrentIndex());
		Playlist other = playlist("other", more);
		service.setPlaylist(other);
		// A service list from another owner is not replaced.
		audio.syncServicePlaylist(same);
		assertSame(other, service.getPlaylist());
	}
}
