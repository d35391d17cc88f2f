/*
 * Covers the list's context items that copy a track into the public Ringtones, Notifications or
 * Alarms directory and make it the default sound, and the share actions. Each test marks external
 * storage mounted, can start the local station so its stream becomes row 3, and launches. select()
 * calls onContextItemSelected with the row as the item id and the given group, then settles. The
 * toasts and intents below show that groups 1 to 3 set the ringtone, notification and alarm sound,
 * and group 4 shares. SetRingtoneService reports each outcome as a broadcast.
 */
package com.elnovel.choyokhe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.widget.AdapterView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneShareTest {
	private StationServer station;
	private Device device;
	private Audio62994 audio;

	// With the station up (live), its stream is row 3
	private void open(boolean live) throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		if (live) {
			StationServer server = new StationServer(StationServer.PORT, asset("alarm.ogg"));
			server.start();
			station = server;
		}
		device = new Device();
		audio = device.launch();
		device.await(() -> audio.getListAdapter() != null && !Audio62994_PlaylistManager.isBusy(audio));
	}

	@After
	public void close() {
		if (station != null) {
			station.stop();
		}
	}

	private static File asset(String name) {
		return new File("src/main/assets/" + Device.FOLDER, name);
	}

	// Gives the service intent that the row's context item in the group started
	private Intent select(int group, int row) {
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(group);
		audio.onContextItemSelected(item);
		// Peeking leaves the intent queued; null means the item started no service.
		Intent started = shadowOf(device.app).peekNextStartedService();
		device.settle();
		return started;
	}

	private String result() {
		List<Intent> sent = shadowOf(device.app).getBroadcastIntents();
		// The last broadcast's action without the SetRingtoneService prefix, such as RINGTONE_SET
		// or ERROR.
		return sent.get(sent.size() - 1).getAction().replace("com.elnovel.choyokhe.SetRingtoneService.", "");
	}

	private void assertSend(String text, Intent intent) {
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertEquals("text/plain", intent.getType());
		assertEquals("Listening to " + text, intent.getStringExtra(Intent.EXTRA_TEXT));
	}

	private Uri sound(int type) {
		return RingtoneManager.getActualDefaultRingtoneUri(device.app, type);
	}

	private void use(AudioItem... items) {
		// Replaces the activity's playlist so the context items act on these rows.
		audio.playlist = new Playlist("", "", UpdateMode.AUTOMATIC, PlaylistMode.SEQUENTIAL, RepeatMode.OFF, Arrays.asList(items));
	}

	@Test
	public void soundItemsCopyTheTrackAndMakeItTheDefault() throws Exception {
		open(false);
		String[] dirs = {"Ringtones", "Notifications", "Alarms"};
		String[] files = {"alarm.ogg", "chime.ogg", "siren.ogg"};
		String[] toasts = {"Ringtone set", "Notification sound set", "Alarm sound set"};
		for (int i = 0; i < 3; i++) {
			// Row i with group i + 1 sets alarm as the ringtone, chime as the notification sound
			// and siren as the alarm sound.
			select(i + 1, i);
			assertEquals("RINGTONE_SET", result());
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertArrayEquals(Files.readAllBytes(asset(files[i]).toPath()),
				Files.readAllBytes(new File(Environment.getExternalStoragePublicDirectory(dirs[i]), files[i]).toPath()));
			// 1 << i gives TYPE_RINGTONE 1, TYPE_NOTIFICATION 2 and TYPE_ALARM 4; the new
			// default's media row has only the matching flag of the three set.
			Cursor row = device.app.getContentResolver().query(sound(1 << i), new String[] {"is_ringtone",
				"is_notification", "is_alarm"}, null, null, null);
			row.moveToFirst();
			for (int j = 0; j < 3; j++) {
				assertEquals(i == j ? 1 : 0, row.getInt(j));
			}
		}
	}

	@Test
	public void refusalsToastAndStartNothing() throws Exception {
		open(true);
		// The stream row is refused as a notification sound, so no service starts.
		assertNull(select(2, 3));
		assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());
		// With no phone, the context menu omits group 1, and selecting it anyway is refused.
		shadowOf(audio.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		ContextMenuBuilder menu = new ContextMenuBuilder(audio);
		audio.onCreateContextMenu(menu, audio.getListView(), new AdapterView.AdapterContextMenuInfo(null, 0, 0));
		assertEquals(-1, menu.findGroupIndex(1));
		assertNull(select(1, 0));
		assertEquals("This device has no phone, so it has no ringtone", ShadowToast.getTextOfLatestToast());
		// The alarm item still starts the service until storage is removed.
		assertNotNull(select(3, 0));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertNull(select(3, 0));
		assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareSendsWhatIsListenedTo() throws Exception {
		open(true);
		shadowOf(audio).clickMenuItem(R.id.share);
		// Before anything plays, the shared text is "Security".
		assertSend("Security", shadowOf(audio).getNextStartedActivity());
		select(4, 1);
		// A row's share item sends the display title followed by the title in parentheses.
		assertSend("Chime (Chime)", shadowOf(audio).getNextStartedActivity());
		audio.getListView().performItemClick(null, 3, 3);
		device.settle();
		shadowOf(audio).clickMenuItem(R.id.share);
		String text = "Security Radio " + Device.STREAM;
		// Once the station plays, the text adds the stream address after its title.
		assertSend(text, shadowOf(audio).getNextStartedActivity());
		// The chooser model for share_history.xml, read by reflection, holds the same intent.
		Object model = ReflectionHelpers.callStaticMethod(Class.forName("com.actionbarsherlock.widget.ActivityChooserModel"),
			"get", from(Context.class, audio), from(String.class, "share_history.xml"));
		assertSend(text, ReflectionHelpers.callInstanceMethod(model, "getIntent"));
	}

	@Test
	public void labelDropsEmptyPartsAndFallsBackToTheUri() throws Exception {
		open(false);
		// Each row is display|title|third|fourth|expected text, split with limit -1 so empty
		// fields are kept. Empty parts are dropped from the parentheses. Without a display title
		// only the uri is sent. URL rows, chosen when the expected text ends in the uri, add the
		// uri after the label.
		String[] rows = {"Song|T|A|R|Song (T, A, R)", "Song|T||R|Song (T, R)", "Song|T|A||Song (T, A)",
			"Song||A|R|Song (A, R)", "Song|||R|Song (R)", "Song||||Song", "|T|A|R|http://h/u", "Web|T|||Web (T) http://h/u"};
		for (String row : rows) {
			String[] part = row.split("\\|", -1);
			use(new AudioItem(part[1], part[0], part[2], part[3], "", "http://h/u", "",
				part[4].endsWith("u") ? AudioSource.URL : AudioSource.ASSET));
			select(4, 0);
			assertSend(part[4], shadowOf(audio).getNextStartedActivity());
		}
	}

	@Test
	public void serviceCopiesAFileAndReportsAMissingOne() throws Exception {
		open(false);
		String path = asset("chime.ogg").getPath();
		// FILE items are read by path; the second path does not exist.
		use(new AudioItem("", "Chime", "", "", "", path, "", AudioSource.FILE),
			new AudioItem("", "Gone", "", "", "", path + ".gone", "", AudioSource.FILE));
		select(2, 0);
		assertEquals("RINGTONE_SET", result());
		assertTrue(new File(Environment.getExternalStoragePublicDirectory("Notifications"), "chime.ogg").isFile());
		Uri set = sound(RingtoneManager.TYPE_NOTIFICATION);
		select(2, 1);
		assertEquals("ERROR", result());
		assertEquals("Could not set the notification sound", ShadowToast.getTextOfLatestToast());
		// A failed copy leaves the notification default unchanged.
		assertEquals(set, sound(RingtoneManager.TYPE_NOTIFICATION));
	}
}
