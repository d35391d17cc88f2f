/*
 * Robolectric tests of ActivityLauncher, of InterstitialAdListener resuming audio after an ad
 * closes, and of DelayedAnimationStarter. The launcher test reads started intents from the
 * activity's shadow, and the ad test sets InterstitialHelperBase's static fields directly before
 * each onAdClosed. The ad test uses the real launcher activity and AudioService through Device, so
 * playback state comes from the service itself.
 */
package com.elnovel.choyokhe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.animation.AlphaAnimation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AdsAndLauncherTest {
	/**
	 * launchActivityByName runs a named class that has a public runIntent(Activity) instead of
	 * starting it. The static field records the activity it was handed, so the test can check it.
	 */
	public static class Runner {
		static Activity ran;

		public void runIntent(Activity activity) {
			ran = activity;
		}
	}

	/**
	 * Counts resetFallbackIndex calls, so each onAdClosed is expected to reset once: 1 after the
	 * first close, 2 after the second.
	 */
	static class Fallbacks implements AdFallbackListener {
		int resets;

		public void resetFallbackIndex() {
			resets++;
		}

		public void loadNextFallback(Activity activity, View adLayout) {
			// No ad fails in these tests.
		}
	}

	@Test
	public void launcherStartsActivitiesRunsRunIntentAndSkipsUnknownNames() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ShadowActivity shadow = shadowOf(activity);
		Intent intent = new Intent("some.ACTION");
		ActivityLauncher.launchIntent(activity, intent);
		assertSame(intent, shadow.getNextStartedActivity());
		// A bare class name resolves in the app's package and starts with FLAG_ACTIVITY_CLEAR_TOP
		// set.
		ActivityLauncher.launchActivityByName(activity, "Audio62994", "audio");
		Intent named = shadow.getNextStartedActivity();
		assertEquals(Audio62994.class.getName(), named.getComponent().getClassName());
		assertTrue((named.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		ActivityLauncher.launchActivityByName(activity, "AdsAndLauncherTest$Runner", "runner");
		assertSame(activity, Runner.ran);
		// An unknown name starts nothing and throws nothing.
		ActivityLauncher.launchActivityByName(activity, "NoSuchScreen", "none");
		assertNull(shadow.getNextStartedActivity());
	}

	@Test
	public void closedAdResumesOnlyTheAudioItPaused() throws Exception {
		Device device = new Device();
		Audio62994 audio = device.launch();
		AudioService service = device.service(AudioService.class);
		// The first row can only be clicked once the list has an adapter and the playlist manager
		// has finished its work.
		device.await(() -> audio.getListAdapter() != null && !Audio62994_PlaylistManager.isBusy(audio));
		audio.getListView().performItemClick(null, 0, 0);
		device.settle();
		audio.findViewById(R.id.pause).performClick();
		device.settle();
		assertTrue(service.isPaused());
		Fallbacks fallbacks = new Fallbacks();
		InterstitialAdController controller = new InterstitialAdController(audio, null, fallbacks);
		InterstitialHelperBase.adContext = audio;
		// With pauseAudioDuringAds false, closing the ad must leave the user's pause alone while
		// still clearing adContext and resetting the fallbacks.
		InterstitialHelperBase.pauseAudioDuringAds = false;
		InterstitialHelperBase.pausedAudioItem = service.getCurrentItem();
		new InterstitialAdListener(controller).onAdClosed();
		device.settle();
		assertTrue(service.isPaused());
		assertNull(InterstitialHelperBase.adContext);
		assertEquals(1, fallbacks.resets);
		InterstitialHelperBase.adContext = audio;
		// Now the ad itself paused the audio, so closing it resumes the same item, "Alarm", and
		// clears pausedAudioItem, audioPausedByAd and interstitialAd.
		InterstitialHelperBase.pauseAudioDuringAds = true;
		InterstitialHelperBase.audioPausedByAd = true;
		// A non-null placeholder lets the test see onAdClosed clear it.
		controller.interstitialAd = new Object();
		new InterstitialAdListener(controller).onAdClosed();
		device.settle();
		assertTrue(service.isPlaying());
		assertEquals("Alarm", service.getCurrentItem().getDisplayTitle());
		assertNull(InterstitialHelperBase.pausedAudioItem);
		assertFalse(InterstitialHelperBase.audioPausedByAd);
		assertNull(controller.interstitialAd);
		assertEquals(2, fallbacks.resets);
	}

	@Test
	public void delayedAnimationStartsOnlyOnAViewThatIsNotGone() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		View view = new View(activity);
		AlphaAnimation animation = new AlphaAnimation(0f, 1f);
		new DelayedAnimationStarter(view, animation).run();
		assertSame(animation, view.getAnimation());
		view.clearAnimation();
		// A view that is GONE is left without the animation.
		view.setVisibility(View.GONE);
		new DelayedAnimationStarter(view, animation).run();
		assertNull(view.getAnimation());
	}
}
