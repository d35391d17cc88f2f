package com.elnovel.choyokhe;

/**
 * Receives the status a StreamInfoTask read from a station server.
 */
interface StreamStatusListener {
	void onStreamStatus(StreamStatus status);
}
