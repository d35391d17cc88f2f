/*
 * Reads tags from an audio file descriptor on a background thread and hands the result to a
 * listener on completion. The result is never null: failures give AudioMetadata.empty().
 * Cancelling drops the listener, so a cancelled task delivers nothing.
 */
package com.elnovel.choyokhe;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * MetadataRetrieverTask.java is an asynchronous task that receives an audio
 * file descriptor and passes the extracted metadata to a callback when the
 * processing is complete.
 */
public final class MetadataRetrieverTask extends AsyncTask implements BackgroundTask {
	/**
	 * Set to null by onCancelled; onPostExecute checks for that.
	 */
	private MetadataListener listener;

	public MetadataRetrieverTask(MetadataListener listener) {
		this.listener = listener;
	}

	private static AudioMetadata parseMetadata(AssetFileDescriptor... descriptors) {
		// Only the first descriptor is read; if it is null, the empty metadata is returned.
		if (descriptors[0] != null) {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				AssetFileDescriptor descriptor = descriptors[0];

				retriever.setDataSource(descriptor.getFileDescriptor(),
					descriptor.getStartOffset(), descriptor.getLength());
				// The artist falls back to the album-artist tag when the artist tag is null.
				return (new AudioMetadataBuilder()).setTitle(retriever.
					extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)).
					setArtist(retriever.extractMetadata(
					MediaMetadataRetriever.METADATA_KEY_ARTIST) != null ?
					retriever.extractMetadata(
					MediaMetadataRetriever.METADATA_KEY_ARTIST) :
					retriever.extractMetadata(
					MediaMetadataRetriever.
					METADATA_KEY_ALBUMARTIST)).
					setAlbum(retriever.extractMetadata(
					MediaMetadataRetriever.METADATA_KEY_ALBUM)).
					setYear(retriever.extractMetadata(
					MediaMetadataRetriever.METADATA_KEY_YEAR)).
					setDuration(retriever.extractMetadata(
					MediaMetadataRetriever.METADATA_KEY_DURATION)).
					setGenre(retriever.extractMetadata(
					MediaMetadataRetriever.METADATA_KEY_GENRE)).build();
			} catch (IllegalArgumentException exception) {
				// Extraction errors are logged and fall through to the empty metadata.
				exception.printStackTrace();
			} catch (RuntimeException exception) {
				exception.printStackTrace();
			} finally {
				// The finally block runs on every path, including the successful return, so the
				// retriever is always released.
				try {
					retriever.release();
				} catch (java.io.IOException exception) {
					exception.printStackTrace();
				}
			}
		}
		return AudioMetadata.empty();
	}

	@Override
	protected final Object doInBackground(Object[] params) {
		// params[0] must be an AssetFileDescriptor, or this cast throws.
		return parseMetadata((AssetFileDescriptor)params[0]);
	}

	@Override
	protected final void onCancelled() {
		listener = null;
	}

	@Override
	protected final void onPostExecute(Object result) {
		AudioMetadata metadata = (AudioMetadata)result;

		// Both checks are needed: the task may be cancelled, or the listener may already be gone.
		if (!isCancelled() && listener != null) {
			listener.onMetadataLoaded(metadata);
		}
	}
}
