package com.elnovel.choyokhe;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of every ad network. AdFallbackManager sets fallbackListener and isFallback when it picks
 * a network as a fallback. A network is never available, and its lifecycle calls do nothing,
 * unless it overrides them.
 */
public abstract class AdNetwork {
	AdFallbackListener fallbackListener;
	boolean isFallback;

	protected boolean isAvailable() {
		return false;
	}

	public boolean canShow(Activity activity) {
		return false;
	}

	protected boolean canShowInView(Activity activity, View view) {
		return false;
	}

	public boolean showInGroup(Activity activity, ViewGroup group, AdCallback callback) {
		return false;
	}

	protected int getPriority() {
		return 0;
	}

	protected int getTimeout() {
		return 0;
	}

	public void onResume(Activity activity) {
	}

	public void onPause(Activity activity) {
	}

	public void onDestroy(Activity activity) {
	}
}
