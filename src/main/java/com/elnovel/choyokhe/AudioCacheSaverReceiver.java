/*
 * Reacts to the results of the background cache saver and drives the save-then-load hand-off
 * started by AudioCacheService.requestCacheFile. A result is accepted only when its filename
 * equals service.pendingSaveFile. Saved, cancelled and failed saves each re-broadcast an
 * AudioCache event, clear saving and pendingSaveFile, and then start loading service.pendingFile
 * if one is waiting.
 */
package com.elnovel.choyokhe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheSaverReceiver extends BroadcastReceiver {
   final AudioCacheService service;

   public AudioCacheSaverReceiver(AudioCacheService service) {
      this.service = service;
   }

   @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        if ("com.elnovel.choyokhe.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            String filename = intent.getStringExtra("com.elnovel.choyokhe.extra.FILENAME");
            if (filename != null && filename.equals(service.pendingSaveFile)) {
                service.broadcastSaved(filename);
                service.saving = false;
                service.pendingSaveFile = "";
                // The waiting file is loaded whatever the save outcome, so a cancelled or failed
                // save still switches files. pendingFile is then emptied even if startLoad turned
                // the name down, e.g. because that same file is already the pending load.
                if (service.pendingFile != null && service.pendingFile.length() > 0) {
                    service.startLoad(service.pendingFile);
                    service.pendingFile = "";
                }

            }
        } else if ("com.elnovel.choyokhe.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            String filename = intent.getStringExtra("com.elnovel.choyokhe.extra.FILENAME");
            if (filename != null && filename.equals(service.pendingSaveFile)) {
                service.broadcastCancelled(filename);
                service.saving = false;
                service.pendingSaveFile = "";
                if (service.pendingFile != null && service.pendingFile.length() > 0) {
                    service.startLoad(service.pendingFile);
                    service.pendingFile = "";
                }
            }
        } else if ("com.elnovel.choyokhe.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            String filename = intent.getStringExtra("com.elnovel.choyokhe.extra.FILENAME");
            if (filename != null && filename.equals(service.pendingSaveFile)) {
                service.broadcastError();
                service.saving = false;
                service.pendingSaveFile = "";
                if (service.pendingFile != null && service.pendingFile.length() > 0) {
                    service.startLoad(service.pendingFile);
                    service.pendingFile = "";
                }
            }
        }
    }

}
