/*
 * Applies the results of the background cache loader to the shared AudioCacheService state. A
 * result is acted on only when its filename equals service.pendingLoadFile, so replies for a
 * superseded or unknown load are dropped. Each accepted result re-broadcasts an AudioCache event
 * and clears loading and pendingLoadFile so another load can start.
 */
package com.elnovel.choyokhe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheLoaderReceiver extends BroadcastReceiver {
   final AudioCacheService service;

   public AudioCacheLoaderReceiver(AudioCacheService service) {
      this.service = service;
   }

   @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        if ("com.elnovel.choyokhe.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            String filename = intent.getStringExtra("com.elnovel.choyokhe.extra.FILENAME");
            // On success the loaded map replaces the service's cache outright and its file becomes
            // currentFile; e.g. with pendingLoadFile "b.dat", a LOADED for "b.dat" makes "b.dat"
            // current, while a LOADED for "a.dat" is ignored.
            if (filename != null && filename.equals(service.pendingLoadFile)) {
                service.currentFile = filename;
                service.cache = (AudioCacheMap) intent.getParcelableExtra("com.elnovel.choyokhe.extra.AUDIO_CACHE");
                // Clearing pendingFile here stops a later save completion from loading the same
                // file a second time.
                if (filename.equals(service.pendingFile)) service.pendingFile = "";
                // New cache loaded, attach a fresh listener
                service.cache.setListener(new LoadedCacheListener(this));
                service.broadcastLoaded(filename);
                service.loading = false;
                service.pendingLoadFile = "";
            }
        } else if ("com.elnovel.choyokhe.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            String filename = intent.getStringExtra("com.elnovel.choyokhe.extra.FILENAME");
            if (filename != null && filename.equals(service.pendingLoadFile)) {
                service.broadcastCancelled(filename);
                service.loading = false;
                service.pendingLoadFile = "";
            }
        } else if ("com.elnovel.choyokhe.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            String filename = intent.getStringExtra("com.elnovel.choyokhe.extra.FILENAME");
            if (filename != null && filename.equals(service.pendingLoadFile)) {
                service.broadcastError();
                service.loading = false;
                service.pendingLoadFile = "";
            }
        }
    }

}
