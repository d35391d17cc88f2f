/*
 * Reads a track's tags on a background thread with MediaMetadataRetriever and delivers them on the
 * main thread. An http or https URI is opened as a web source with an empty header map, and any
 * other URI is opened by its path. The retriever is released in a finally block whatever the
 * outcome. onCancelled drops the listener, so a cancelled task delivers nothing.
 */
package com.elnovel.choyokhe;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;

import java.util.HashMap;

/**
 * Reads the tags of a track given by URI, a web address or a file, in the background, and hands
 * them to the listener unless cancelled. A failure gives AudioMetadata.empty().
 */
final class UriMetadataTask extends AsyncTask<String, Void, AudioMetadata> implements BackgroundTask {
	private MetadataListener listener;

	UriMetadataTask(MetadataListener listener) {
		this.listener = listener;
	}

	@Override
	protected AudioMetadata doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			Uri uri = Uri.parse(uris[0]);
			// startsWith("http") accepts both http and https. A bare path such as "/music/a.ogg"
			// has a null scheme and takes the path branch, where getPath() returns it unchanged.
			if (uri.getScheme() != null && uri.getScheme().startsWith("http")) {
				retriever.setDataSource(uris[0], new HashMap<String, String>());
			}
			else {
				retriever.setDataSource(uri.getPath());
			}
			// Artist is read on its own so that a track with no artist tag falls back to its
			// album-artist tag.
			String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			return new AudioMetadataBuilder()
				.setTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
				.setArtist(artist != null ? artist :
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
				.setAlbum(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
				.setYear(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
				.setDuration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
				.setGenre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
				.build();
		}
		catch (RuntimeException e) {
			// A source that cannot be opened or read ends here, so the listener still gets
			// AudioMetadata.empty() rather than no call at all.
			e.printStackTrace();
			return AudioMetadata.empty();
		}
		finally {
			try {
				// Release runs on success and on failure alike. Its checked IOException is only
				// printed, so it cannot replace the value already being returned.
				retriever.release();
			}
			catch (java.io.IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onCancelled() {
		// Dropping the listener stops delivery even when a result has already been computed.
		listener = null;
	}

	@Override
	protected void onPostExecute(AudioMetadata metadata) {
		// Both checks keep a cancelled task silent, whichever of the cancel flag or the cleared
		// listener is seen first.
		if (!isCancelled() && listener != null) {
			listener.onMetadataLoaded(metadata);
		}
	}
}
