// Stand-in for com.google.android.gms.ads.AdListener of the Google Mobile Ads SDK.
package com.google.android.gms.ads;

/**
 * Receives ad events. Every callback does nothing unless overridden.
 */
public abstract class AdListener {
	public void onAdClosed() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdLoaded() {
	}
}
