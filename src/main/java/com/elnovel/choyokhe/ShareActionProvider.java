package com.elnovel.choyokhe;

import android.content.Context;
import android.content.Intent;

/**
 * The Share menu item's provider: ActionBarSherlock's, under the names the screen calls.
 */
public class ShareActionProvider extends com.actionbarsherlock.widget.ShareActionProvider {
	public ShareActionProvider(Context context) {
		super(context);
	}

	/**
	 * The file that keeps the share targets' history.
	 */
	public void a(String historyFileName) {
		setShareHistoryFileName(historyFileName);
	}

	/**
	 * The intent that a share target receives.
	 */
	public void a(Intent shareIntent) {
		setShareIntent(shareIntent);
	}
}
