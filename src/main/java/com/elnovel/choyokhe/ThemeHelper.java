package com.elnovel.choyokhe;

import android.content.Context;

/**
 * Looks up a named theme's action bar colour, the colour resource "theme_" + name.
 */
final class ThemeHelper {
	int resolve(Context context, String name) {
		return context.getResources().getColor(context.getResources().getIdentifier("theme_" + name,
			"color", context.getPackageName()), context.getTheme());
	}
}
