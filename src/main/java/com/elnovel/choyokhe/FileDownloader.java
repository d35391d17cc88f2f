package com.elnovel.choyokhe;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one background thread per URI, through the temp file
 * AudioCacheMap.toTempPath gives. It broadcasts DOWNLOADING, DOWNLOADED, ERROR and CANCELLED
 * with FROM_URI, and stops itself once no download is left. The CANCEL action stops the download
 * of FROM_URI.
 */
public class FileDownloader extends Service {
	private final Map<String, DownloadThread> downloads = new HashMap<String, DownloadThread>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private int lastStartId;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		lastStartId = startId;
		String fromUri = intent.getStringExtra("com.elnovel.choyokhe.extra.FROM_URI");

		if ("com.elnovel.choyokhe.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			DownloadThread download = downloads.get(fromUri);
			if (download != null) {
				download.cancelled = true;
			}
		} else if (intent.getAction() == null && !downloads.containsKey(fromUri)) {
			// A second request for a URI that is still downloading is dropped.
			String toPath = intent.getStringExtra("com.elnovel.choyokhe.extra.TO_PATH");
			boolean autoplay = intent.getBooleanExtra("com.elnovel.choyokhe.extra.AUTOPLAY", false);
			boolean overwrite = intent.getBooleanExtra("com.elnovel.choyokhe.extra.OVERWRITE", false);
			if (!overwrite && new File(toPath).exists()) {
				broadcastDownloaded(fromUri, toPath, autoplay);
			} else {
				DownloadThread download = new DownloadThread(fromUri, toPath,
					intent.getStringExtra("com.elnovel.choyokhe.extra.ACCEPT_HEADER"), autoplay,
					intent.getStringArrayListExtra("com.elnovel.choyokhe.extra.UNACCEPTABLE_MIME_TYPES"));
				downloads.put(fromUri, download);
				download.start();
			}
		}

		if (downloads.isEmpty()) {
			stopSelf(startId);
		}
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private Intent newBroadcast(String action, String fromUri) {
		Intent intent = new Intent();
		intent.setAction(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.elnovel.choyokhe.extra.FROM_URI", fromUri);
		return intent;
	}

	final void broadcastDownloading(String fromUri, String toPath) {
		Intent intent = newBroadcast("com.elnovel.choyokhe.FileDownloader.broadcast.DOWNLOADING", fromUri);
		intent.putExtra("com.elnovel.choyokhe.extra.TO_PATH", toPath);
		sendBroadcast(intent);
	}

	final void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
		Intent intent = newBroadcast("com.elnovel.choyokhe.FileDownloader.broadcast.DOWNLOADED", fromUri);
		intent.putExtra("com.elnovel.choyokhe.extra.TO_PATH", toPath);
		intent.putExtra("com.elnovel.choyokhe.extra.AUTOPLAY", autoplay);
		sendBroadcast(intent);
	}

	final void broadcastError(String fromUri, String message) {
		Intent intent = newBroadcast("com.elnovel.choyokhe.FileDownloader.broadcast.ERROR", fromUri);
		intent.putExtra("com.elnovel.choyokhe.extra.ERROR_MESSAGE", message);
		sendBroadcast(intent);
	}

	final void broadcastCancelled(String fromUri) {
		sendBroadcast(newBroadcast("com.elnovel.choyokhe.FileDownloader.broadcast.CANCELLED", fromUri));
	}

	/**
	 * Runs on the main thread once a download thread is done, so the map is only touched there.
	 * The latest start id keeps the service alive when a newer request is on its way.
	 */
	final void finished(String fromUri) {
		downloads.remove(fromUri);
		if (downloads.isEmpty()) {
			stopSelf(lastStartId);
		}
	}

	/**
	 * Posted by a download thread to hand its end over to the main thread.
	 */
	private final class FinishedRunnable implements Runnable {
		private final String fromUri;

		FinishedRunnable(String fromUri) {
			this.fromUri = fromUri;
		}

		@Override
		public void run() {
			finished(fromUri);
		}
	}

	/**
	 * One download. The cancelled flag is checked between reads; a cancelled or failed download
	 * leaves no temp file behind.
	 */
	private final class DownloadThread extends Thread {
		private final String fromUri;
		private final String toPath;
		private final String accept;
		private final boolean autoplay;
		private final ArrayList<String> unacceptable;
		volatile boolean cancelled;

		DownloadThread(String fromUri, String toPath, String accept, boolean autoplay,
				ArrayList<String> unacceptable) {
			this.fromUri = fromUri;
			this.toPath = toPath;
			this.accept = accept;
			this.autoplay = autoplay;
			this.unacceptable = unacceptable;
		}

		@Override
		public void run() {
			File temp = new File(AudioCacheMap.toTempPath(toPath));
			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection) new URL(fromUri).openConnection();
				connection.setRequestProperty("Accept", accept);
				int code = connection.getResponseCode();
				if (code != HttpURLConnection.HTTP_OK) {
					broadcastError(fromUri, "HTTP " + code);
					return;
				}
				String type = connection.getContentType();
				if (type != null) {
					type = type.split(";")[0].trim().toLowerCase(Locale.US);
					if (unacceptable.contains(type)) {
						broadcastError(fromUri, "Unacceptable type " + type);
						return;
					}
				}
				broadcastDownloading(fromUri, toPath);

				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(temp);
				try {
					byte[] buffer = new byte[8192];
					int count;
					while (!cancelled && (count = in.read(buffer)) != -1) {
						out.write(buffer, 0, count);
					}
				} finally {
					out.close();
					in.close();
				}

				if (cancelled) {
					temp.delete();
					broadcastCancelled(fromUri);
				} else if (temp.renameTo(new File(toPath))) {
					broadcastDownloaded(fromUri, toPath, autoplay);
				} else {
					temp.delete();
					broadcastError(fromUri, "Cannot write " + toPath);
				}
			} catch (IOException e) {
				temp.delete();
				if (cancelled) {
					broadcastCancelled(fromUri);
				} else {
					broadcastError(fromUri, e.toString());
				}
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
				handler.post(new FinishedRunnable(fromUri));
			}
		}
	}
}
