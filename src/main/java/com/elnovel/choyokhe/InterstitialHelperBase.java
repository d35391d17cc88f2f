package com.elnovel.choyokhe;

import android.content.Context;

/**
 * Shared interstitial state: the context an ad was shown from, and whether the audio was paused
 * for it and which item to resume.
 */
class InterstitialHelperBase {
	static Context adContext;
	static boolean pauseAudioDuringAds;
	static AudioItem pausedAudioItem;
	static boolean audioPausedByAd;

	/**
	 * Records that the ad no longer holds the audio.
	 */
	static void onAdDismissed(Context context) {
		audioPausedByAd = false;
	}
}
