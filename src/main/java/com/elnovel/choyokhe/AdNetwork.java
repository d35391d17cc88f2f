package com.elnovel.choyokhe;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of every ad network. AdFallbackManager sets fallbackListener and isFallback when it picks
 * a network as a fallback. The lifecycle calls do nothing unless a network overrides them.
 */
public abstract class AdNetwork {
	AdFallbackListener fallbackListener;
	boolean isFallback;

	protected abstract boolean isAvailable();

	public abstract boolean canShow(Activity activity);

	protected abstract boolean canShowInView(Activity activity, View view);

	public abstract boolean showInGroup(Activity activity, ViewGroup group,
			AdCallback callback);

	protected abstract int getPriority();

	protected abstract int getTimeout();

	public void onResume(Activity activity) {
	}

	public void onPause(Activity activity) {
	}

	public void onDestroy(Activity activity) {
	}
}
