package com.elnovel.choyokhe;

import android.app.Activity;
import android.view.View;

/**
 * Told when an ad fails, so the next fallback network can load, and when an ad closes, so the
 * fallback order starts over.
 */
public interface AdFallbackListener {
	void resetFallbackIndex();

	void loadNextFallback(Activity activity, View adLayout);
}
