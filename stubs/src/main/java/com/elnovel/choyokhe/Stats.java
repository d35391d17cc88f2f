// Stand-in for a usage statistics SDK wrapper; nothing is recorded.
package com.elnovel.choyokhe;

import android.app.Activity;

/**
 * Usage statistics. Recording does nothing.
 */
final class Stats {
	static void record(Activity activity) {
	}
}
