package com.elnovel.choyokhe;

/**
 * Callback handed to AdNetwork.showInGroup. No member is called yet, so it declares none.
 */
public interface AdCallback {
}
