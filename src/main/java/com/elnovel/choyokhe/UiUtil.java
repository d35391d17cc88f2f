package com.elnovel.choyokhe;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * The screen's action bar: its colour, its title and the home item.
 */
final class UiUtil {
	/**
	 * The stored THEME_INDEX, 0 when none is stored.
	 */
	static int getThemeIndex(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt("THEME_INDEX", 0);
	}

	static void setupActionBar(ActionBar actionBar, boolean homeAsUp, int color) {
		actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
		actionBar.setBackgroundDrawable(new ColorDrawable(color));
	}

	static void applyTheme(Activity activity, ActionBar actionBar, int themeIndex) {
		actionBar.setTitle(getAppTitle(activity, themeIndex));
	}

	/**
	 * Every theme shows the app's own name.
	 */
	static String getAppTitle(Context context, int themeIndex) {
		return context.getString(R.string.app_name);
	}

	/**
	 * Shows the bar again when the screen comes back.
	 */
	static void refreshActionBar(ActionBar actionBar, int themeIndex) {
		if (actionBar != null) {
			actionBar.show();
		}
	}

	/**
	 * The home item closes the screen; other items are not handled here.
	 */
	static boolean handleOptionsItem(Activity activity, MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			activity.finish();
			return true;
		}
		return false;
	}
}
