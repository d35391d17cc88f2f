package com.elnovel.choyokhe;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Owns one interstitial ad. A failed ad asks the fallback listener for the next network; a
 * closed ad makes the fallback order start over.
 */
final class InterstitialAdController {
	final Activity activity;
	final View adLayout;
	final AdFallbackListener fallbackListener;
	/** The ad SDK's interstitial object, or null when there is none. */
	Object interstitialAd;
	final Handler handler = new Handler(Looper.getMainLooper());
	/** Gives up on a load that never answers. Post it on handler so cancelLoadTimeout removes it. */
	final Runnable loadTimeout = new Runnable() {
		@Override
		public void run() {
			notifyAdFailed();
		}
	};

	InterstitialAdController(Activity activity, View adLayout,
			AdFallbackListener fallbackListener) {
		this.activity = activity;
		this.adLayout = adLayout;
		this.fallbackListener = fallbackListener;
	}

	void cancelLoadTimeout() {
		handler.removeCallbacks(loadTimeout);
	}

	void notifyAdClosed() {
		fallbackListener.resetFallbackIndex();
	}

	void notifyAdFailed() {
		fallbackListener.loadNextFallback(activity, adLayout);
	}
}
