/*
 * A token type that only code in this package can construct, through the byte constructor.
 */
package com.elnovel.choyokhe;

public final class PrivateConstructorToken {
	private PrivateConstructorToken() {
	}

	PrivateConstructorToken(byte ignored) {
		this();
	}
}
