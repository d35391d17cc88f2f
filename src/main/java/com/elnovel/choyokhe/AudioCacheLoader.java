package com.elnovel.choyokhe;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the AudioCacheMap saved by AudioCacheSaver from the FILENAME file in the app's files
 * folder and broadcasts LOADED with it, or ERROR. A file that does not exist yet loads as an empty
 * map.
 */
public class AudioCacheLoader extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String filename = intent.getStringExtra("com.elnovel.choyokhe.extra.FILENAME");
		File file = new File(getFilesDir(), filename);

		Intent broadcast = new Intent();
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.elnovel.choyokhe.extra.FILENAME", filename);
		try {
			AudioCacheMap cache = file.exists() ? read(file) : new AudioCacheMap();
			broadcast.setAction("com.elnovel.choyokhe.AudioCacheLoader.broadcast.LOADED");
			broadcast.putExtra("com.elnovel.choyokhe.extra.AUDIO_CACHE", cache);
		} catch (IOException e) {
			broadcast.setAction("com.elnovel.choyokhe.AudioCacheLoader.broadcast.ERROR");
		} catch (RuntimeException e) {
			// A damaged file fails while the parcel is read back.
			broadcast.setAction("com.elnovel.choyokhe.AudioCacheLoader.broadcast.ERROR");
		}
		sendBroadcast(broadcast);

		stopSelf(startId);
		return START_NOT_STICKY;
	}

	private static AudioCacheMap read(File file) throws IOException {
		byte[] data = new byte[(int) file.length()];
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		try {
			in.readFully(data);
		} finally {
			in.close();
		}

		Parcel parcel = Parcel.obtain();
		try {
			parcel.unmarshall(data, 0, data.length);
			parcel.setDataPosition(0);
			return AudioCacheMap.CREATOR.createFromParcel(parcel);
		} finally {
			parcel.recycle();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
