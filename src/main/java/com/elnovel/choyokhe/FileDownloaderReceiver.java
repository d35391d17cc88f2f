/*
 * Turns progress reports from the FileDownloader service into cache status changes and AudioCache
 * re-broadcasts. A report is ignored unless it names a non-empty URI that the service's cache
 * already tracks. DOWNLOADING and DOWNLOADED update the entry and are re-broadcast with their
 * paths, CANCELLED only sets the status, and ERROR sets the status and sends an AudioCache ERROR
 * event.
 */
package com.elnovel.choyokhe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FileDownloaderReceiver extends BroadcastReceiver {
   final AudioCacheService service;

   public FileDownloaderReceiver(AudioCacheService service) {
      this.service = service;
   }

   @Override
   public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      String fromUri;

      // This check stands apart from the else-if chain below; since an intent carries one action,
      // at most one branch still runs.
      if ("com.elnovel.choyokhe.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
         fromUri = intent.getStringExtra("com.elnovel.choyokhe.extra.FROM_URI");
         if (fromUri != null && fromUri.length() > 0 && service.cache.isTracked(fromUri)) {
            String toPath = intent.getStringExtra("com.elnovel.choyokhe.extra.TO_PATH");
            service.cache.setStatus(fromUri, CacheStatus.DOWNLOADING);
            service.broadcastDownloading(fromUri, toPath);
         }
      }
      if ("com.elnovel.choyokhe.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
         fromUri = intent.getStringExtra("com.elnovel.choyokhe.extra.FROM_URI");
         if (fromUri != null && fromUri.length() > 0 && service.cache.isTracked(fromUri)) {
            String toPath = intent.getStringExtra("com.elnovel.choyokhe.extra.TO_PATH");
            service.cache.setDownloaded(fromUri, true);
            service.cache.setStatus(fromUri, CacheStatus.DOWNLOADED);
            // autoplay defaults to false when the downloader sent no such extra.
            boolean autoplay = intent.getBooleanExtra("com.elnovel.choyokhe.extra.AUTOPLAY", false);
            service.broadcastDownloaded(fromUri, toPath, autoplay);
         }
      } else if ("com.elnovel.choyokhe.FileDownloader.broadcast.CANCELLED".equals(action)) {
         fromUri = intent.getStringExtra("com.elnovel.choyokhe.extra.FROM_URI");
         if (fromUri != null && fromUri.length() > 0 && service.cache.isTracked(fromUri)) {
            service.cache.setStatus(fromUri, CacheStatus.CANCELLED);
         }
      } else if ("com.elnovel.choyokhe.FileDownloader.broadcast.ERROR".equals(action)) {
         fromUri = intent.getStringExtra("com.elnovel.choyokhe.extra.FROM_URI");
         if (fromUri != null && fromUri.length() > 0 && service.cache.isTracked(fromUri)) {
            service.cache.setStatus(fromUri, CacheStatus.ERROR);
            // A non-empty message goes out through broadcastFileError, which places it in the FILE
            // extra; without one, broadcastError sends an empty FILE.
            String message = intent.getStringExtra("com.elnovel.choyokhe.extra.ERROR_MESSAGE");
            if (message != null && message.length() > 0) {
               service.broadcastFileError(message);
            } else {
               service.broadcastError();
            }
         }
      }
   }
}
