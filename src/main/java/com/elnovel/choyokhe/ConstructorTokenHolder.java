/*
 * Holds one shared PrivateConstructorToken, created once at class initialization.
 */
package com.elnovel.choyokhe;

final class ConstructorTokenHolder {
	public static final PrivateConstructorToken MARKER =
		new PrivateConstructorToken((byte) 0);
}
