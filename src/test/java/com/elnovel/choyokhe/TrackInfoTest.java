/*
 * Covers the track info dialog opened by the list's group 6 context item. A background task reads
 * the row's tags through MediaMetadataRetriever, or a station's status, and fills the title,
 * artist, album, year, station and description rows. Tests plant tags through
 * ShadowMediaMetadataRetriever before asking. ask() selects the item and waits until no task is
 * current and trackInfoView is shown, and row() reads one labelled row or gives null when it is
 * hidden. Other tests cancel, rotate or hold the task to see what survives, and statusPageParsing
 * calls StreamStatus.parse directly.
 */
package com.elnovel.choyokhe;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_GENRE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.BindException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	private Device device;
	private ActivityController<Audio62994> controller;
	private Audio62994 audio;
	private StationServer server;

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	private void launch() throws Exception {
		device = new Device();
		// Built through Robolectric so the controller can recreate the activity.
		controller = Robolectric.buildActivity(Audio62994.class).setup();
		audio = controller.get();
		device.await(() -> audio.getListAdapter() != null && !Audio62994_PlaylistManager.isBusy(audio));
	}

	private void tag(String file, int key, String value) throws Exception {
		// An asset's metadata is registered under a data source named "asset@" plus its
		// descriptor's start offset.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@"
			+ device.app.getAssets().openFd(Device.FOLDER + "/" + file).getStartOffset()), key, value);
	}

	/** A new last row (a station may have joined the list). */
	private int add(String uri, String description, AudioSource source) {
		// Appends straight to the playlist's own list, so the row is available without any
		// expansion.
		audio.playlist.getItems().add(new AudioItem("T", "T", "", "", "", uri, description, source));
		return audio.playlist.size() - 1;
	}

	private void select(int row) {
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(6);
		// True means the activity handled the item.
		assertTrue(audio.onContextItemSelected(item));
	}

	private void ask(int row) throws Exception {
		select(row);
		shown();
	}

	private void shown() throws Exception {
		// currentTask becomes null once the fetch has finished.
		device.await(() -> audio.currentTask == null && audio.trackInfoView != null && audio.trackInfoView.isShown());
	}

	private View view(String id) {
		return audio.trackInfoView.findViewById(audio.getResources().getIdentifier(id, "id", audio.getPackageName()));
	}

	private String text(String id) {
		return ((TextView)view(id)).getText().toString();
	}

	/** A row's text, or null when its heading, line and text are all hidden. */
	private String row(String name) {
		int gone = 0;
		for (String part : new String[] { "_heading", "_line", "_text" }) {
			gone += view(name + part).getVisibility() == View.GONE ? 1 : 0;
		}
		// The heading, line and text hide together; a partial count fails, naming the row.
		assertTrue(name, gone % 3 == 0);
		return gone > 0 ? null : text(name + "_text");
	}

	private void ok() {
		((AlertDialog)ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		device.settle();
	}

	@Test
	public void assetRowMenuShowsTheTrackTags() throws Exception {
		launch();
		tag("alarm.ogg", METADATA_KEY_TITLE, "Red Alert");
		tag("alarm.ogg", METADATA_KEY_ARTIST, "Klaxon");
		tag("alarm.ogg", METADATA_KEY_ALBUMARTIST, "Various");
		tag("alarm.ogg", METADATA_KEY_ALBUM, "Drills");
		tag("alarm.ogg", METADATA_KEY_YEAR, "1999");
		tag("alarm.ogg", METADATA_KEY_GENRE, "Warning");
		ListView list = audio.getListView();
		// A long press on row 0 opens the context menu as an alert dialog whose first entry is
		// Track info.
		list.showContextMenuForChild(list.getChildAt(0));
		ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Track info", menu.getAdapter().getItem(0).toString());
		menu.clickOnItem(0);
		shown();
		assertEquals("Red Alert", text("title_text"));
		// With both the artist and album artist tags set, the artist row shows the artist, Klaxon.
		assertEquals("Klaxon", row("artist"));
		assertEquals("Drills", row("album"));
		assertEquals("1999", row("year"));
		assertNull(row("shoutcast"));
		// The description row joins a genre line, a blank line and the item's own description.
		assertEquals("Genre: Warning\n\nA short two-tone alarm.", row("description"));
	}

	@Test
	public void fileItemIsReadByItsPath() throws Exception {
		launch();
		int row = add("/sdcard/drill.ogg", "Practice.", AudioSource.FILE);
		ShadowMediaMetadataRetriever.addMetadata("/sdcard/drill.ogg", METADATA_KEY_TITLE, "Fire drill");
		ShadowMediaMetadataRetriever.addMetadata("/sdcard/drill.ogg", METADATA_KEY_GENRE, "Safety");
		ask(row);
		assertEquals("Fire drill", text("title_text"));
		assertEquals("Genre: Safety\n\nPractice.", row("description"));
	}

	@Test
	public void emptyValuesHideTheirRowsAndTheTitle() throws Exception {
		launch();
		int row = add("http://localhost:1/feed.ogg", "", AudioSource.URL);
		// With only the album artist tagged, the artist row falls back to it.
		ShadowMediaMetadataRetriever.addMetadata("http://localhost:1/feed.ogg", METADATA_KEY_ALBUMARTIST, "Anchor");
		ask(row);
		// With no title tag, placeholder text shows; with an empty description and no genre, the
		// description row is hidden.
		assertEquals("This track has no title", text("title_text"));
		assertEquals("Anchor", row("artist"));
		for (String name : new String[] { "album", "year", "shoutcast", "description" }) {
			assertNull(name, row(name));
		}
	}

	@Test
	public void stationShowsItsStatusAndASilentOneOnlyItsTitle() throws Exception {
		// Other builds here may hold the port a while.
		for (long end = System.currentTimeMillis() + 60000; server == null; Thread.sleep(200)) {
			try {
				StationServer station = new StationServer(StationServer.PORT,
					new File("src/main/assets/" + Device.FOLDER + "/alarm.ogg"));
				station.start();
				server = station;
			}
			catch (BindException exception) {
				assertTrue(System.currentTimeMillis() < end);
			}
		}
		launch();
		ask(3);
		// The title shows the row's title and, after a blank line, "alarm"; the station row lists
		// the status page fields.
		assertEquals("Security Radio\n\nalarm", text("title_text"));
		assertEquals("Station online\nListeners: 0 (0 unique)\nPeak listeners: 0\nMax listeners: 32\n"
			+ "Bitrate: 64 kbps", row("shoutcast"));
		assertNull(row("artist"));
		ok();
		// A stream at an unreachable address shows only its own title and no station row.
		ask(add("http://localhost:1/stream", "", AudioSource.STREAM));
		assertEquals("T", text("title_text"));
		assertNull(row("shoutcast"));
	}

	@Test
	public void okAndCancelCloseTheDialogAndCancellingTheFetchShowsNothing() throws Exception {
		launch();
		ask(0);
		// OK clears showingTrackInfo and trackInfoTitle and hides the view; cancel below clears
		// the flag and the description.
		ok();
		assertFalse(audio.showingTrackInfo);
		assertFalse(audio.trackInfoView.isShown());
		assertNull(audio.trackInfoTitle);
		ask(1);
		ShadowDialog.getLatestDialog().cancel();
		device.settle();
		assertFalse(audio.showingTrackInfo);
		assertNull(audio.trackInfoDescription);
		List<Runnable> held = new ArrayList<Runnable>();
		// Holding the executor keeps the fetch from running, so its dialog can be cancelled first.
		// Running the task afterwards must create no dialog with id 3 and show no new dialog.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		select(2);
		Dialog getting = ShadowDialog.getLatestDialog();
		getting.cancel();
		device.settle();
		held.forEach(Runnable::run);
		device.settle();
		assertNull(shadowOf(audio).getDialogById(3));
		assertSame(getting, ShadowDialog.getLatestDialog());
		assertNull(audio.currentTask);
	}

	@Test
	public void unopenableAssetShowsTheErrorAndNoItemAToast() throws Exception {
		launch();
		// A missing asset shows an error alert and leaves no item selected, so a later
		// showDialog(3) only shows a toast.
		select(add("gone.ogg", "", AudioSource.ASSET));
		device.settle();
		assertNull(shadowOf(audio).getDialogById(3));
		assertEquals("Could not read this track's info",
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(audio.trackInfoItem);
		audio.showDialog(3);
		device.settle();
		assertNull(shadowOf(audio).getDialogById(3));
		assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rotationKeepsTheDialogAndItsScroll() throws Exception {
		launch();
		// Eighty extra lines make the description long enough to scroll to 120.
		tag("siren.ogg", METADATA_KEY_GENRE, "Warning" + "\nmore".repeat(80));
		tag("siren.ogg", METADATA_KEY_YEAR, "2001");
		ask(2);
		((ScrollView)view("scrollview")).scrollTo(0, 120);
		String description = row("description");
		controller.recreate();
		audio = controller.get();
		device.await(() -> !Audio62994_PlaylistManager.isBusy(audio));
		// ShadowActivity saves no managed dialogs: show it as the restore would.
		audio.showDialog(2);
		device.settle();
		assertEquals("2001", row("year"));
		assertEquals(description, row("description"));
		assertEquals("This track has no title", text("title_text"));
		assertEquals(120, view("scrollview").getScrollY());
	}

	@Test
	public void rotationWhileTheInfoLoadsFetchesItAgain() throws Exception {
		launch();
		tag("chime.ogg", METADATA_KEY_YEAR, "2002");
		// The held task is never run, so recreating happens mid-fetch; afterwards tasks run
		// inline.
		ShadowPausedAsyncTask.overrideExecutor(new ArrayList<Runnable>()::add);
		select(1);
		controller.recreate();
		audio = controller.get();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The restore shows the loading dialog again before the playlist has loaded.
		assertNull(audio.playlist);
		// Showing the dialog again before the playlist has loaded must start a new fetch, which
		// finds the planted year.
		audio.showDialog(3);
		shown();
		assertEquals("2002", row("year"));
	}

	@Test
	public void statusPageParsing() {
		// The station's page is one line of seven fields; these take the other branches of parse.
		// More than one line: only the first counts, and the title keeps its commas.
		StreamStatus status = StreamStatus.parse("<html><body>3,1,7,32,2,128,Song, with comma</body></html>\n<p>x</p>");
		assertEquals("Song, with comma", status.getSongTitle());
		// Fields in page order: current listeners, stream status, peak, max, unique listeners and
		// bitrate.
		assertArrayEquals(new int[] { 3, 1, 7, 32, 2, 128 }, new int[] { status.getCurrentListeners(),
			status.getStreamStatus(), status.getPeakListeners(), status.getMaxListeners(),
			status.getUniqueListeners(), status.getBitrate() });
		// Six fields: no title.
		status = StreamStatus.parse("<body>0,0,5,32,0,64</body>");
		assertNotSame(StreamStatus.empty(), status);
		assertEquals("", status.getSongTitle());
		// Too few fields.
		assertSame(StreamStatus.empty(), StreamStatus.parse("<body>0,1,0,32,0</body>"));
		// Not a number.
		assertSame(StreamStatus.empty(), StreamStatus.parse("<body>x,1,0,32,0,64,Song</body>"));
	}
}
