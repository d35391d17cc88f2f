/*
 * Launches the audio activity on a fresh Device and checks two things: the first three list rows
 * show the bundled tracks Alarm, Chime and Siren, and the seek bar and play button exist.
 */
package com.elnovel.choyokhe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void launchListsTheBundledTracksUnderTheControls() throws Exception {
		Device device = new Device();
		Audio62994 audio = device.launch();
		// The adapter is read only after it exists and the playlist manager reports no busy work
		// for this activity, because the rows are filled in after launch.
		device.await(() -> audio.getListAdapter() != null && !Audio62994_PlaylistManager.isBusy(audio));
		ListAdapter adapter = audio.getListAdapter();
		assertEquals("Alarm", ((AudioItem)adapter.getItem(0)).getDisplayTitle());
		assertEquals("Chime", ((AudioItem)adapter.getItem(1)).getDisplayTitle());
		assertEquals("Siren", ((AudioItem)adapter.getItem(2)).getDisplayTitle());
		assertNotNull(audio.findViewById(R.id.seekbar));
		assertNotNull(audio.findViewById(R.id.play));
	}
}
