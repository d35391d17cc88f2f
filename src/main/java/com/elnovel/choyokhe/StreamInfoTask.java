/*
 * Runs one status lookup per execution. doInBackground takes the stream URI as its first
 * parameter, fetchStatus builds the status page address from it and reads the whole page, and
 * onPostExecute passes the result to the listener. Cancelling clears the listener, and
 * onPostExecute also checks isCancelled, so a cancelled task reports nothing.
 */
package com.elnovel.choyokhe;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a station's status page ("/7.html" on the stream's host and port) in the background and
 * hands the parsed StreamStatus to a listener. Any IOException gives StreamStatus.empty().
 */
final class StreamInfoTask extends AsyncTask implements BackgroundTask {
	private static final int TIMEOUT_MILLIS = 5000;

	private StreamStatusListener listener;

	StreamInfoTask(StreamStatusListener listener) {
		this.listener = listener;
	}

	private static StreamStatus fetchStatus(String streamUri) {
		HttpURLConnection connection = null;

		try {
			URL streamUrl = new URL(streamUri);
			URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(),
				streamUrl.getPort(), "/7.html");

			connection = (HttpURLConnection)statusUrl.openConnection();
			// The connect and each read are limited to five seconds, so a silent server ends in
			// the IOException branch.
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			BufferedReader reader = new BufferedReader(new InputStreamReader(
				connection.getInputStream(), "UTF-8"));
			StringBuilder page = new StringBuilder();

			try {
				String line;

				while ((line = reader.readLine()) != null) {
					// Each line is given back with a '\n' ending, whatever line break the server
					// sent.
					page.append(line).append('\n');
				}
			} finally {
				reader.close();
			}
			return StreamStatus.parse(page.toString());
		} catch (IOException exception) {
			return StreamStatus.empty();
		} finally {
			if (connection != null) {
				// Runs after both a successful read and a failed one.
				connection.disconnect();
			}
		}
	}

	@Override
	protected final Object doInBackground(Object[] params) {
		return fetchStatus((String)params[0]);
	}

	@Override
	protected final void onCancelled() {
		// Drops the listener so a cancelled task delivers nothing.
		listener = null;
	}

	@Override
	protected final void onPostExecute(Object result) {
		if (!isCancelled() && listener != null) {
			listener.onStreamStatus((StreamStatus)result);
		}
	}
}
