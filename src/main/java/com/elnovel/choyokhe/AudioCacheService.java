/*
 * Keeps the app's audio download cache in a long-lived Android service and exposes it through the
 * AudioCacheStore methods, which forward to the current cache map with fallback values when the
 * map is null. Saving, loading and downloading are handed to separate background services through
 * startService, and their results return as broadcasts to three receivers registered in onCreate.
 * Those receivers update the fields here and re-broadcast AudioCache events to the rest of the
 * app. pendingSaveFile and pendingLoadFile pair each request with its reply, and pendingFile
 * queues a file to load once the current one has been saved.
 */
package com.elnovel.choyokhe;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore{
    /**
     * Stored by setListener but not passed on to the cache map, which gets its own listener in
     * onCreate and in the loader receiver.
     */
    CacheListener cacheListener;
    /**
     * Filename of the save whose result AudioCacheSaverReceiver will accept; an empty string means
     * no save is outstanding.
     */
    String pendingSaveFile;
    boolean saving;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Filename of the load whose result AudioCacheLoaderReceiver will accept, or empty when none
     * is outstanding.
     */
    String pendingLoadFile;
    boolean loading;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * File the in-memory cache was loaded from, set when a matching load completes; while it is
     * empty, requestCacheFile loads directly instead of saving first.
     */
    String currentFile = "";
    /**
     * File to load once the save of currentFile finishes; empty when nothing is waiting.
     */
    String pendingFile = "";
    /**
     * Replaced wholesale by the loader receiver and set to null in onDestroy, which is why each
     * delegate below checks for null.
     */
    AudioCacheStore cache = new AudioCacheMap();

    /**
     * With no cache map the getters answer as for an unknown entry: an empty item, empty paths,
     * NONE or false; the setters are dropped.
     */
    @Override
    public final CacheItem getItem(String fromUri) {
        return (cache != null)? cache.getItem(fromUri) : CacheItem.empty();
    }

    @Override
    public final String getCacheFolder() {
        return (cache != null)? cache.getCacheFolder()  : "";
    }

    @Override
    public final void setListener(CacheListener listener) {
        cacheListener = listener;
    }

    @Override
    public final void setProgress(String fromUri, int progress) {
        if (cache != null) cache.setProgress(fromUri, progress);
    }

    @Override
    public final void setProgressStatus(String fromUri, int progress, CacheStatus status) {
        if (cache != null) cache.setProgressStatus(fromUri, progress, status);
    }

    @Override
    public final void setStatus(String fromUri, CacheStatus status) {
        if (cache != null) cache.setStatus(fromUri, status);
    }

    @Override
    public final void setFilePath(String fromUri, String path) {
        if (cache != null) cache.setFilePath(fromUri, path);
    }

    @Override
    public final void setDownloaded(String fromUri, boolean downloaded) {
        if (cache != null) cache.setDownloaded(fromUri, downloaded);
    }

    @Override
    public final boolean isTracked(String fromUri) {
        return (cache != null)? cache.isTracked(fromUri) : false;
    }

    @Override
    public final boolean isCached(String fromUri) {
        return (cache != null)? cache.isCached(fromUri) : false;
    }

    @Override
    public final CacheStatus getStatus(String fromUri) {
        return (cache != null)? cache.getStatus(fromUri) : CacheStatus.NONE;
    }

    @Override
    public final String getFilePath(String fromUri) {
        return (cache != null)? cache.getFilePath(fromUri) : "";
    }

    @Override
    public final String getTempPath(String fromUri) {
        return (cache != null)? cache.getTempPath(fromUri) : "";
    }

    @Override
    public final String createFilePath(String fromUri) {
        return (cache != null)? cache.createFilePath(fromUri) : "";
    }


    /**
     * Each helper below builds an AudioCache event with CATEGORY_DEFAULT; saved, loaded and
     * cancelled events name the cache file in the FILENAME extra.
     */
    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.elnovel.choyokhe.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elnovel.choyokhe.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.elnovel.choyokhe.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elnovel.choyokhe.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    /**
     * Three helpers share the ERROR action and differ only in extras: this one sends an empty
     * FILE, broadcastFileError a given FILE, and broadcastErrorMessage both FILE and
     * ERROR_MESSAGE.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.elnovel.choyokhe.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elnovel.choyokhe.extra.FILE", "");
        sendBroadcast(intent);
    }

    final void broadcastFileError(String fileErrored) {
        Intent intent = new Intent();
        intent.setAction("com.elnovel.choyokhe.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elnovel.choyokhe.extra.FILE", fileErrored);
        sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.elnovel.choyokhe.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elnovel.choyokhe.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    /**
     * The status travels as the enum constant's name, so a receiver has to map it back with
     * CacheStatus.valueOf.
     */
    final void broadcastStatusChange(String fromUri, CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.elnovel.choyokhe.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elnovel.choyokhe.extra.STATUS", status.name());
        intent.putExtra("com.elnovel.choyokhe.extra.FILE", fromUri);
        sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.elnovel.choyokhe.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elnovel.choyokhe.extra.FROM_URI", fromUri);
        intent.putExtra("com.elnovel.choyokhe.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }

    /**
     * autoplay is the flag carried through the downloader from the original DOWNLOAD request.
     */
    final void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
        Intent intent = new Intent();
        intent.setAction("com.elnovel.choyokhe.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elnovel.choyokhe.extra.FROM_URI", fromUri);
        intent.putExtra("com.elnovel.choyokhe.extra.TO_PATH", toPath);
        intent.putExtra("com.elnovel.choyokhe.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.elnovel.choyokhe.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elnovel.choyokhe.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.elnovel.choyokhe.extra.FILE", fromUri);
        sendBroadcast(intent);
    }

    final void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.elnovel.choyokhe.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elnovel.choyokhe.extra.FROM_URI", fromUri);
        intent.putExtra("com.elnovel.choyokhe.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }

    private final Handler handler = new Handler();

    /**
     * RECEIVER_NOT_EXPORTED exists only from TIRAMISU on and keeps broadcasts from other apps away
     * from these receivers; older releases use the two-argument overload.
     */
    private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Dispatches on the intent action: SAVE_CACHE and LOAD_CACHE fall back to the default cache
     * filename when none or an empty one is given, DOWNLOAD reads overwrite and autoplay with
     * false as default, and START and SET_ITEM change nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        if (action.equals("com.elnovel.choyokhe.AudioCache.action.START")) {
            // starting the service needs no further work
        } else if (action.equals("com.elnovel.choyokhe.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.elnovel.choyokhe.extra.FILENAME");
            if (filename == null || filename.length() == 0) filename = "com.elnovel.choyokhe_cache.dat";
            startSave(filename);
        } else if (action.equals("com.elnovel.choyokhe.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.elnovel.choyokhe.extra.FILENAME");
            if (filename == null || filename.length() == 0) filename = "com.elnovel.choyokhe_cache.dat";
            startLoad(filename);
        } else if (action.equals("com.elnovel.choyokhe.AudioCache.action.SET_ITEM")) {
            // setting an item is not handled here
        } else if (action.equals("com.elnovel.choyokhe.AudioCache.action.DOWNLOAD")) {
            final String fromUri = intent.getStringExtra("com.elnovel.choyokhe.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.elnovel.choyokhe.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.elnovel.choyokhe.extra.AUTOPLAY", false);
            startDownload(fromUri, overwrite, autoplay);
        } else if (action.equals("com.elnovel.choyokhe.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.elnovel.choyokhe.extra.FROM_URI");
            deleteCache(fromUri);
        }
        // START_NOT_STICKY means the system does not recreate the service on its own after killing
        // it.
        return START_NOT_STICKY;
    }

    /**
     * Each bind gets a new binder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }

    /**
     * Hands the current map to the AudioCacheSaver service inside the intent, which needs cache to
     * be an AudioCacheMap because of the cast. A repeat request for the file already pending is
     * ignored, but a different filename replaces pendingSaveFile, so the earlier save's reply is
     * no longer accepted. pendingSaveFile is set before startService so the reply can be matched.
     */
    private void startSave(final String filename) {
        if (filename != null && filename.length() > 0 && cache!= null && !filename.equals(pendingSaveFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            intent.putExtra("com.elnovel.choyokhe.extra.AUDIO_CACHE", ((AudioCacheMap)cache));
            intent.putExtra("com.elnovel.choyokhe.extra.FILENAME", filename);
            saving = true;
            pendingSaveFile = filename;
            startService(intent);
        }
    }

    /**
     * Records filename in pendingLoadFile so only that reply is applied; loading is not checked,
     * so a different filename supersedes a load in progress. If the file was the one queued in
     * pendingFile, the queue is cleared because its load is now underway.
     */
    final void startLoad(final String filename) {
        if (filename != null && filename.length() > 0 && cache!= null && !filename.equals(pendingLoadFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.elnovel.choyokhe.extra.FILENAME", filename);
            loading = true;
            pendingLoadFile = filename;
            startService(intent);
            if (filename.equals(pendingFile)) pendingFile = "";
        }
    }

    /**
     * Switches the cache to filename. Example: with currentFile "a.dat", requesting "b.dat" queues
     * "b.dat" in pendingFile and saves "a.dat"; when the saver reports back, its receiver loads
     * "b.dat", and the loader receiver then makes "b.dat" current. With no current file the load
     * starts at once, and requesting the current file drops any queued switch.
     */
    public final void requestCacheFile(final String filename)
    {
        if (filename != null && filename.length() > 0) {
            if (currentFile == null || currentFile.length() == 0) {
                startLoad(filename);
            } else {
                if (!filename.equals(currentFile)) {
                    pendingFile = filename; // save pending file
                    startSave(currentFile);
                } else {
                    pendingFile = "";
                }
            }
        }
    }

    /**
     * Returns true when the file is already on disk or a download was queued, false when the cache
     * is null, fromUri is empty or the device is offline. Without overwrite, a cached entry whose
     * file still exists is only marked READY and reported with ALREADY_IN_CACHE; a cached entry
     * whose file has gone falls through to a fresh download.
     */
    public final boolean startDownload(final String fromUri, final boolean overwrite, final boolean autoplay) {
        boolean shouldDownload = false;

        if (cache != null && fromUri != null && fromUri.length() > 0 ) {

            if (!overwrite && cache.isCached(fromUri)) {
                // check existence of file
                String filename = cache.getFilePath(fromUri);
                if ((new File(filename)).exists()) {
                    cache.setStatus(fromUri, CacheStatus.READY);
                    shouldDownload = true;
                    Intent intent = new Intent();
                    intent.setAction("com.elnovel.choyokhe.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.elnovel.choyokhe.extra.FROM_URI", fromUri);
                    intent.putExtra("com.elnovel.choyokhe.extra.TO_PATH", filename);
                    intent.putExtra("com.elnovel.choyokhe.extra.AUTOPLAY", autoplay);
                    sendBroadcast(intent);
                    // file already downloaded!
                    return shouldDownload;
                }
            }
            if (NetworkUtil.isOnline()) {
                // The entry is marked QUEUED and given a fresh path before the downloader starts,
                // so the TO_PATH it receives is the path just stored.
                cache.setStatus(fromUri, CacheStatus.QUEUED);
                // Create the cache directory if needed
                (new File(cache.getCacheFolder())).mkdirs();
                String filePath = cache.createFilePath(fromUri);
                cache.setFilePath(fromUri, filePath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.elnovel.choyokhe.extra.FROM_URI", fromUri);
                intent.putExtra("com.elnovel.choyokhe.extra.TO_PATH", cache.getFilePath(fromUri));
                intent.putExtra("com.elnovel.choyokhe.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.elnovel.choyokhe.extra.AUTOPLAY", autoplay);
                // The downloader always receives OVERWRITE false; the overwrite argument only
                // decides whether the on-disk check above is skipped.
                intent.putExtra("com.elnovel.choyokhe.extra.OVERWRITE", false);
                ArrayList<String> unacceptable = new ArrayList<String>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.elnovel.choyokhe.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                startService(intent);
                shouldDownload = true;
            }
        }

        return shouldDownload;
    }

    /**
     * Only an entry in DOWNLOADING state gets a CANCEL sent to the downloader; QUEUED and every
     * other status are left as they are.
     */
    public final void cancelDownload(final String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheStatus status = cache.getStatus(fromUri);
            if (status != CacheStatus.QUEUED) {
                if (status == CacheStatus.DOWNLOADING) {
                    Intent intent = new Intent("com.elnovel.choyokhe.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.elnovel.choyokhe.extra.FROM_URI", fromUri);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns false and does nothing when offline, when the cache is null or fromUri is empty, or
     * when the entry is not cached. Returns true for any cached entry, even one with an empty
     * stored path, in which case nothing is touched; the file removal itself runs in
     * FileDeleteTask and reports through CacheDeleteCallback.
     */
    public final boolean deleteCache(final String fromUri) {
        boolean shouldDelete = false;

        if (cache != null && fromUri != null && fromUri.length() > 0 && NetworkUtil.isOnline()) {
            if (cache.isCached(fromUri)) {
                final String filename = cache.getFilePath(fromUri);
                if ( filename != null && filename.length() > 0) {
                    // An existing file is handed to FileDeleteTask; a missing file only resets the
                    // entry to not downloaded and READY.
                    if ((new File(filename)).exists()) {
                        (new FileDeleteTask(new CacheDeleteCallback(this, fromUri, filename)))
                                .execute(filename);
                    } else {
                        // reset file cached, because file does not exist any more
                        cache.setDownloaded(fromUri, false);
                        cache.setStatus(fromUri, CacheStatus.READY);
                    }
                }
                shouldDelete = true;
            }
        }

        return shouldDelete;
    }

    /**
     * Runs once per service instance before any onStartCommand: swaps a null or EMPTY cache for a
     * fresh map, attaches the change listener, and registers each receiver only if not already
     * registered, resetting the matching pending state so no stale reply is accepted.
     */
    @Override
    public void onCreate() {
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }

        cache.setListener(new CacheChangeListener(this));

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elnovel.choyokhe.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.elnovel.choyokhe.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.elnovel.choyokhe.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.elnovel.choyokhe.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver(this);
            if (downloaderReceiver != null) registerLocalReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elnovel.choyokhe.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.elnovel.choyokhe.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.elnovel.choyokhe.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver(this);
            if (saverReceiver != null) {
                registerLocalReceiver(saverReceiver, filter);
                saving = false;
                pendingSaveFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elnovel.choyokhe.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.elnovel.choyokhe.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.elnovel.choyokhe.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver(this);
            if (loaderReceiver != null) {
                registerLocalReceiver(loaderReceiver, filter);
                loading = false;
                pendingLoadFile = "";
            }
        }


    }

    /**
     * Receivers are unregistered first and their pending fields cleared, so replies arriving
     * afterwards are not handled by this instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            pendingSaveFile = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            pendingLoadFile = "";
        }

        // The current cache is saved before cache is nulled, since startSave needs a non-null map;
        // pendingSaveFile was just cleared so the duplicate guard cannot block it, and no receiver
        // remains to see the SAVED reply. An empty currentFile saves nothing.
        startSave(currentFile);

        if (cache != null) {
            cache.setListener(null);
        }
        cache = null;
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }
}
