/*
 * Holds one shared GuardedConstructorToken, created once at class initialization.
 */
package com.elnovel.choyokhe;

final class GuardedConstructorTokenHolder {
	public static final GuardedConstructorToken MARKER =
		new GuardedConstructorToken((byte) 0);
}
