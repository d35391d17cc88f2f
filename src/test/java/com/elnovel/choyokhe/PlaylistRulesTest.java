/*
 * Exercises Playlist stepping rules and TimeFormat on plain five-item lists, t0 to t4, built with
 * the PlaybackTest helpers. after() folds a step's boolean result and the resulting current index
 * into one string, such as "true 3", so each assert checks both.
 */
package com.elnovel.choyokhe;

import static com.elnovel.choyokhe.AdvanceReason.MANUAL;
import static com.elnovel.choyokhe.AdvanceReason.TRACK_END;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
	/**
	 * JUnit creates a new instance for each test, so every test starts with a fresh sequential
	 * list with repeat off.
	 */
	private final Playlist playlist = playlist(5);

	private static Playlist playlist(int size) {
		List<AudioItem> items = new ArrayList<AudioItem>();
		for (int index = 0; index < size; index++) {
			items.add(PlaybackTest.item("t" + index, index + ".ogg", AudioSource.ASSET));
		}
		return PlaybackTest.playlist("o", items);
	}

	private String after(boolean moved) {
		return moved + " " + playlist.getCurrentIndex();
	}

	@Test
	public void stepsStopAtTheEndsUnlessRepeatingAll() {
		// From a fresh list, a manual next lands on 0; at the last index, 4, a track end does not
		// move.
		assertEquals("true 0", after(playlist.next(MANUAL)));
		playlist.setCurrentIndex(4);
		assertEquals("false 4", after(playlist.next(TRACK_END)));
		assertEquals("true 3", after(playlist.previous()));
		playlist.setCurrentIndex(0);
		assertEquals("false 0", after(playlist.previous()));
		// From index -1, previous lands on 0.
		playlist.setCurrentIndex(-1);
		assertEquals("true 0", after(playlist.previous()));
		// One-track repeat keeps index 0 at a track end, but a manual next moves on and still
		// stops at 4.
		playlist.setRepeatMode(RepeatMode.ONE_TRACK);
		assertEquals("true 0", after(playlist.next(TRACK_END)));
		assertEquals("true 1", after(playlist.next(MANUAL)));
		playlist.setCurrentIndex(4);
		assertEquals("false 4", after(playlist.next(MANUAL)));
		// All-tracks repeat wraps both ways, 4 to 0 and 0 back to 4; an empty list moves in
		// neither direction.
		playlist.setRepeatMode(RepeatMode.ALL_TRACKS);
		assertEquals("true 0", after(playlist.next(TRACK_END)));
		assertEquals("true 4", after(playlist.previous()));
		Playlist empty = playlist(0);
		assertEquals("false false", empty.next(MANUAL) + " " + empty.previous());
	}

	@Test
	public void shuffleStepsThroughEveryTrackOnceFromTheCurrentOne() {
		playlist.setPlaylistMode(PlaylistMode.SHUFFLE);
		for (int round = 0; round < 10; round++) {
			playlist.setCurrentIndex(round % 5);
			playlist.shuffle();
			// Each shuffle begins its order at the current track, so previous fails and keeps
			// index round % 5.
			assertEquals("false " + round % 5, after(playlist.previous()));
		}
		// After the last round the current index is 4, so heard starts with 4 and gains each index
		// until next stops; five distinct digits in five characters means each track was played
		// once.
		String heard = "4";
		while (playlist.next(TRACK_END)) {
			heard += playlist.getCurrentIndex();
		}
		assertEquals("5 5", heard.chars().distinct().count() + " " + heard.length());
		playlist.setRepeatMode(RepeatMode.ALL_TRACKS);
		// With repeat all, next at the end wraps to the order's first track, 4, and previous from
		// there wraps to its last, heard.charAt(4).
		assertEquals("true 4", after(playlist.next(TRACK_END)));
		assertEquals("true " + heard.charAt(4), after(playlist.previous()));
	}

	@Test
	public void timesShowMinutesAndSecondsAndHoursFromAnHourOn() {
		// 605000 ms is 605 s, or 10:05; 7384000 ms is 7384 s, which is 2 h plus 184 s, or 2:03:04;
		// a negative time gives 0:00.
		assertEquals("0:00", TimeFormat.format(-1));
		assertEquals("10:05", TimeFormat.format(605000));
		assertEquals("2:03:04", TimeFormat.format(7384000));
	}
}
