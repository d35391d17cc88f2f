/*
 * Handles each start request on its own. It reads the track, the sound type and the playlist
 * folder from the intent extras, copies the track's audio into the public directory for that type,
 * inserts a media-store row for the copy and points the system default of that type at the new
 * row. The result intent starts as RINGTONE_SET, and any IOException or RuntimeException switches
 * it to ERROR. It is then sent with the type so the receiver can name it, and the service stops
 * for that request.
 */
package com.elnovel.choyokhe;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the phone's ringtone, notification or alarm sound: copies it into the shared
 * folder for that kind of sound, registers the copy with the media store and sets it as the
 * default of its type. Broadcasts RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends Service {
	private static final String PREFIX = "com.elnovel.choyokhe.SetRingtoneService.";

	@Override
	public IBinder onBind(Intent intent) {
		// Clients only start this service; binding is refused.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		// When the extra is missing the type is ringtone; the same value then picks the folder,
		// the media-store flags and which default is set.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		Intent result = new Intent(PREFIX + "RINGTONE_SET");
		try {
			File target = copy(item, intent.getStringExtra(PREFIX + "AUDIO_FOLDER"), type);
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, target.getName());
			// Only the parent directory's own name is stored here, not its full path.
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, target.getParentFile().getName());
			values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
			values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
				.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(target.getName())));
			// Each flag is true only for its own type, so for the three known types exactly one is
			// set.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			Uri uri = getContentResolver().insert(
				MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		}
		catch (IOException e) {
			result.setAction(PREFIX + "ERROR");
		}
		catch (RuntimeException e) {
			result.setAction(PREFIX + "ERROR");
		}
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(PREFIX + "RINGTONE_TYPE", type);
		sendBroadcast(result);
		// With this startId the service keeps running if a newer start request has arrived in the
		// meantime.
		stopSelf(startId);
		// After being killed the service is not restarted for this request.
		return START_NOT_STICKY;
	}

	/**
	 * An asset comes from the playlist's folder, anything else is read as a file path.
	 */
	private File copy(AudioItem item, String folder, int type) throws IOException {
		// Alarm and notification sounds go to their own public folders; any other type, ringtone
		// included, goes to the ringtones folder.
		File dir = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_ALARM ?
			Environment.DIRECTORY_ALARMS : type == RingtoneManager.TYPE_NOTIFICATION ?
			Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
		dir.mkdirs();
		// The copy keeps the track's file name, so setting the same track again writes over the
		// earlier copy.
		File target = new File(dir, new File(item.getUri()).getName());
		// For an asset, folder "book" and uri "one.mp3" open "book/one.mp3"; a null or empty
		// folder opens the uri alone.
		InputStream in = item.isAsset() ? getAssets().open(folder != null && folder.length() > 0 ?
			folder + "/" + item.getUri() : item.getUri()) : new FileInputStream(item.getUri());
		try {
			OutputStream out = new FileOutputStream(target);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			}
			finally {
				// The nested finally blocks close the output and then the input, even when a read
				// or write throws.
				out.close();
			}
		}
		finally {
			in.close();
		}
		return target;
	}
}
