/*
 * Flattens the map from the intent to bytes with Parcel.marshall, writes them to the named file
 * and reports the result by broadcast, then stops for this start. The file holds exactly the bytes
 * AudioCacheLoader unmarshalls.
 */
package com.elnovel.choyokhe;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap in the AUDIO_CACHE extra to the FILENAME file in the app's files
 * folder, then broadcasts SAVED or ERROR with the FILENAME extra.
 */
public class AudioCacheSaver extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AudioCacheMap cache = (AudioCacheMap) intent.getParcelableExtra("com.elnovel.choyokhe.extra.AUDIO_CACHE");
		String filename = intent.getStringExtra("com.elnovel.choyokhe.extra.FILENAME");

		Parcel parcel = Parcel.obtain();
		cache.writeToParcel(parcel, 0);
		byte[] data = parcel.marshall();
		// marshall has already copied the bytes into data, so recycling the parcel does not affect
		// them.
		parcel.recycle();

		String result = "com.elnovel.choyokhe.AudioCacheSaver.broadcast.SAVED";
		try {
			FileOutputStream out = new FileOutputStream(new File(getFilesDir(), filename));
			try {
				out.write(data);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			// Only a failure to open or write the file turns the result into ERROR.
			result = "com.elnovel.choyokhe.AudioCacheSaver.broadcast.ERROR";
		}

		Intent broadcast = new Intent();
		broadcast.setAction(result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// FILENAME lets the receiver ignore results for any file but the one it is saving.
		broadcast.putExtra("com.elnovel.choyokhe.extra.FILENAME", filename);
		sendBroadcast(broadcast);

		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
