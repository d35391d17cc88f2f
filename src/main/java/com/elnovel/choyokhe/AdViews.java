package com.elnovel.choyokhe;

import android.view.View;

/**
 * Finds ad containers inside an ad layout.
 */
final class AdViews {
	/**
	 * Returns the view in adLayout (adLayout included) whose tag equals the priority as an
	 * Integer, or null if there is none.
	 */
	static View findAdContainer(View adLayout, int priority) {
		return adLayout.findViewWithTag(Integer.valueOf(priority));
	}
}
