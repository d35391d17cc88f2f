package com.elnovel.choyokhe;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * The error dialog: a track's info could not be read.
 */
final class DialogFactory {
	static Dialog create(Activity activity) {
		return new AlertDialog.Builder(activity)
			.setTitle(R.string.error_dialog_title)
			.setMessage(R.string.error_track_info)
			.setPositiveButton(android.R.string.ok, null)
			.create();
	}
}
