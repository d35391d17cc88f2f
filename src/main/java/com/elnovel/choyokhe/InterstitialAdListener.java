/*
 * Relays interstitial ad events to the owning controller. Load success only cancels the load
 * timeout. Failure also drops the ad and reports the failure.
 */
package com.elnovel.choyokhe;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.ads.AdListener;

final class InterstitialAdListener extends AdListener {
	final InterstitialAdController owner;

	InterstitialAdListener(InterstitialAdController owner) {
		this.owner = owner;
	}

	/**
	 * The ad and the shared adContext are cleared on every close; the audio steps run only when a
	 * context exists and pauseAudioDuringAds is set.
	 */
	@Override
	public final void onAdClosed() {
		owner.interstitialAd = null;
		Context context = InterstitialHelperBase.adContext;
		if (context != null && InterstitialHelperBase.pauseAudioDuringAds) {
			InterstitialHelperBase.onAdDismissed(context);
			// A paused item is replayed through AudioService and then cleared, so a later close
			// cannot send it again; with no item, audioPausedByAd is simply reset.
			if (InterstitialHelperBase.pausedAudioItem != null) {
				Intent intent = new Intent("com.elnovel.choyokhe.audio.action.PLAY_IF_PAUSED",
						null, context, AudioService.class);
				intent.putExtra("com.elnovel.choyokhe.extra.AUDIO_ITEM", 
					InterstitialHelperBase.pausedAudioItem);
				context.startService(intent);
				InterstitialHelperBase.pausedAudioItem = null;
			} else {
				InterstitialHelperBase.audioPausedByAd = false;
			}
		}
		InterstitialHelperBase.adContext = null;
		owner.notifyAdClosed();
	}

	@Override
	public final void onAdFailedToLoad(int errorCode) {
		owner.cancelLoadTimeout();
		owner.interstitialAd = null;
		owner.notifyAdFailed();
	}

	@Override
	public final void onAdLoaded() {
		owner.cancelLoadTimeout();
	}
}
