package com.elnovel.choyokhe;

/**
 * The status of a Shoutcast station: song title, listener counts and bitrate. A page that cannot
 * be read gives the one shared empty() instance.
 */
final class StreamStatus {
	private static final StreamStatus EMPTY = new StreamStatus("", 0, 0, 0, 0, 0, 0);

	private final String songTitle;
	private final int streamStatus;
	private final int currentListeners;
	private final int uniqueListeners;
	private final int peakListeners;
	private final int maxListeners;
	private final int bitrate;

	private StreamStatus(String songTitle, int streamStatus, int currentListeners,
			int uniqueListeners, int peakListeners, int maxListeners, int bitrate) {
		this.songTitle = songTitle;
		this.streamStatus = streamStatus;
		this.currentListeners = currentListeners;
		this.uniqueListeners = uniqueListeners;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.bitrate = bitrate;
	}

	static StreamStatus empty() {
		return EMPTY;
	}

	/**
	 * Reads a Shoutcast v1 "7.html" page, whose text between the tags is
	 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
	 * The song title is the rest of the line and may hold commas or be missing.
	 */
	static StreamStatus parse(String page) {
		String text = page.replaceAll("<[^>]*>", "").trim();
		int lineEnd = text.indexOf('\n');

		if (lineEnd >= 0) {
			text = text.substring(0, lineEnd).trim();
		}
		String[] fields = text.split(",", 7);

		if (fields.length < 6) {
			return EMPTY;
		}
		try {
			int currentListeners = Integer.parseInt(fields[0].trim());
			int streamStatus = Integer.parseInt(fields[1].trim());
			int peakListeners = Integer.parseInt(fields[2].trim());
			int maxListeners = Integer.parseInt(fields[3].trim());
			int uniqueListeners = Integer.parseInt(fields[4].trim());
			int bitrate = Integer.parseInt(fields[5].trim());
			String songTitle = fields.length > 6 ? fields[6].trim() : "";

			return new StreamStatus(songTitle, streamStatus, currentListeners, uniqueListeners,
				peakListeners, maxListeners, bitrate);
		} catch (NumberFormatException exception) {
			return EMPTY;
		}
	}

	String getSongTitle() {
		return songTitle;
	}

	int getStreamStatus() {
		return streamStatus;
	}

	int getCurrentListeners() {
		return currentListeners;
	}

	int getUniqueListeners() {
		return uniqueListeners;
	}

	int getPeakListeners() {
		return peakListeners;
	}

	int getMaxListeners() {
		return maxListeners;
	}

	int getBitrate() {
		return bitrate;
	}
}
