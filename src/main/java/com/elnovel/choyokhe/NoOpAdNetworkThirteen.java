/*
 * An AdNetwork whose checks and show calls all return false; its priority and timeout both return
 * 0.
 */
package com.elnovel.choyokhe;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NoOpAdNetworkThirteen extends AdNetwork {
	@Override
	protected final boolean isAvailable() {
		return false;
	}

	@Override
	public final boolean canShow(Activity activity) {
		return false;
	}

	@Override
	protected final boolean canShowInView(Activity activity, View view) {
		return false;
	}

	/**
	 * Leaves the group untouched and does not invoke the callback.
	 */
	@Override
	public final boolean showInGroup(Activity activity, ViewGroup group,
			AdCallback callback) {
		return false;
	}

	@Override
	protected final int getPriority() {
		return 0;
	}

	@Override
	protected final int getTimeout() {
		return 0;
	}
}
