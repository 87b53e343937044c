package com.drarorix.jeff.Juriti.Pupu.Canto;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the audio cache map of the current cache file in memory. It routes download, load, save
 * and update broadcasts, and holds a foreground notification while counted downloads are active.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    // Audio cache maps for all files
    private static Map<String, AudioCacheMap> cacheMaps;

    // Notification manager for download progress
    private NotificationManager notificationManager;
    private int activeDownloads;

    /**
     * Saves the current file only when something changed after the last confirmed save. It is
     * called at the end of every download cycle and from onDestroy.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            saveCache(currentFile);
        }
    }

    // Filename for the current map
    private String currentFile = "";

    // Shared preference tags
    private static final String PREFS_NAME = "AudioCacheService";
    private static final String PREF_NOTFOUND = "notfound_";

    /**
     * Records in private preferences that a cache file no longer exists on disk, so loadCache
     * skips it later. Empty or null names are ignored because they would produce the bare prefix
     * as a key.
     */
    private static void markNotFound(
            Context context,
            String filename
    ) {
        // Make sure we have a key
        if ((filename != null) && (filename.length() > 0)) {

            // Get the shared preferences object
            SharedPreferences prefs =
                    context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            if (prefs != null) {

                // Get the shared preferences object in edit mode
                SharedPreferences.Editor prefsEdit = prefs.edit();
                if (prefsEdit != null) {

                    // Set the indicator for "not found" for the filename
                    prefsEdit.putBoolean(PREF_NOTFOUND + filename, true);
                    // apply() writes asynchronously. A read on this thread right after the write
                    // still sees the new value.
                    prefsEdit.apply();
                }
            }
        }
    }

    // Links up the caches as files are brought in and out of RAM
    public static void putCache(String filename, AudioCacheMap map) {

        // Make sure we have a key
        if ((filename != null) && (filename.length() > 0)) {

            // Lazily create the map if it does not exist
            if (cacheMaps == null) {
                // ConcurrentHashMap is used because the saver and loader services reach this map
                // outside these receivers. It rejects null values, which is why a null map removes
                // the entry instead of being stored.
                cacheMaps = new ConcurrentHashMap<>();
            }

            // If it does exist, place the map in the map
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                }

                // If the map is null, remove the entry
                else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    // Returns the map for the file name specified, or null if not found
    public static AudioCacheMap getCache(String filename) {
        // Returns null when the name is empty or nothing has been registered yet. Callers treat
        // null as "not loaded".
        AudioCacheMap result = null;

        // Make sure we have a key, and retrieve it
        if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {
            result = cacheMaps.get(filename);
        }

        // Return the map found
        return (result);
    }

    // Filename last sent to the loader
    private String loadingFile;

    // Filename last sent to the saver, so it is not saved twice at once
    private String savingFile;

    // When the last changes were done in memory
    private long lastChangeTime;

    // When the cache was last saved
    private long lastSaveTime;

    // Candidate for a queued switch
    private String nextFile = "";

    // Callback for deleted or error deleted files
    private AudioCacheMap.DeleteCallback deleteCallback =
            new AudioCacheMap.DeleteCallback() {
                @Override
                public void onDeleted(
                        String fromUri,
                        String toPath,
                        boolean result
                ) {
                    if (result) {
                        broadcastDeleted(fromUri, toPath);
                    }
                    else {
                        // The message names the target path, while EXTRA_FILE carries the source
                        // URI.
                        broadcastDeleteError(fromUri,
                                getString(R.string.unable_to_delete_file,
                                        toPath));
                    }
                }
            };

    // Currently loaded cache
    AudioCacheMap cache = new AudioCacheMap(deleteCallback);

    // Callback for updated cache status
    private AudioCacheApi.Listener statusCallback =
            new AudioCacheApi.Listener() {
                @Override
                public void onStatusChanged(
                        String fromUri, CacheItem.CacheState state
                ) {
                    // Every status change marks the cache as changed. The next saveIfChanged will
                    // then write the map.
                    lastChangeTime = System.currentTimeMillis();
                    broadcastStatusChanged(fromUri, state);

                    if (listener != null) {
                        listener.onStatusChanged(fromUri, state);
                    }
                }
            };

    // Listener for updated cache status
    private AudioCacheApi.Listener listener;

    // Receiver for the downloader
    private FileDownloaderReceiver downloaderReceiver;

    // Receiver for the saver
    private AudioCacheSaverReceiver saverReceiver;

    // Receiver for the loader
    private AudioCacheLoaderReceiver loaderReceiver;

    // Receiver for the updater
    private AudioCacheUpdaterReceiver updaterReceiver;

    // Makes or switches to a cache map
    private void switchToCache(
            String filename,
            boolean transferOldEntries
    ) {
        // Get the cache for this file and link to it
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null) {

            // Create a new cache if it does not exist, keeping the old entries if asked
            AudioCacheMap oldCache = cache;
            cache = new AudioCacheMap(deleteCallback);
            if (transferOldEntries && (oldCache != null)) {
                cache.merge(oldCache);
            }
            // The new map is stored in cacheMaps before loading starts. The loader's LOADED
            // broadcast for this file then finds it through getCache in switchToCache.
            cache.statusListener = statusCallback;
            putCache(filename, cache);
            startLoading(filename);
        }
        else {
            newCache.deleteCallback = deleteCallback;
            newCache.statusListener = statusCallback;

            // If asked, transfer the old entries to the new cache map
            if (transferOldEntries && (cache != null)
                    && (cache != newCache)) {
                newCache.merge(cache);
            }
            cache = newCache;
        }
        // currentFile is updated even when the map is still loading. Downloader events for this
        // file are treated as foreground from this point on.
        currentFile = filename;
    }

    // Compares timestamps
    private boolean hasUnsavedChanges() {
        // Changes count as unsaved while the last change is newer than the last confirmed save.
        // Only a SAVED broadcast from the saver updates lastSaveTime; cancelled or failed saves
        // leave the changes counted as unsaved. For example, with lastChangeTime at 5000 and
        // lastSaveTime at 4000, the method returns true.
        return (lastChangeTime > lastSaveTime);
    }

    // Broadcasts an error
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The generic error carries an empty file, and receivers cannot tell which item failed.
        intent.putExtra(EXTRA_FILE, "");
        broadcaster.sendBroadcast(intent);
    }

    // Broadcasts that a cache item has been deleted
    final void broadcastDeleted(
            String fromUri,
            String toPath
    ) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcaster.sendBroadcast(intent);
    }

    // Broadcasts that an error occurred trying to delete a cached item
    final void broadcastDeleteError(
            String fromUri,
            String errorMessage
    ) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, fromUri);
        broadcaster.sendBroadcast(intent);
    }

    // Broadcasts that an item has finished downloading
    final void broadcastDownloaded(
            String fromUri,
            String toPath
    ) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcaster.sendBroadcast(intent);

    }

    // Broadcasts that an item has started downloading
    private void broadcastDownloading(
            String fromUri,
            String toPath
    ) {
        Intent intent = new Intent();
        intent.setAction("com.drarorix.jeff.Juriti.Pupu.Canto.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcaster.sendBroadcast(intent);
    }

    // Sends out a broadcast notifying that the cache file has been loaded
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.drarorix.jeff.Juriti.Pupu.Canto.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    // Sends out a broadcast notifying that the cache file has been saved
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    // Broadcasts the change in status for an item
    private void broadcastStatusChanged(
            String fromUri,
            CacheItem.CacheState status
    ) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The state is sent by enum name. Receivers parse it back with the same enum.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, fromUri);
        broadcaster.sendBroadcast(intent);
    }

    // Sends out a broadcast notifying that loading or saving the cache file was cancelled
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.drarorix.jeff.Juriti.Pupu.Canto.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    // Dispatches a cache save request
    private void saveCache(String filename) {
        // The current in-memory map is saved under the given name, whichever file it was loaded
        // from.
        startSaver(filename, cache);
    }

    // Starts loading a cache file
    final void startLoading(String filename) {
        // loadingFile stops the same file from being sent to the loader twice while a load is in
        // flight. It is reset to "" when the loader reports LOADED for the current file,
        // CANCELLED, or an error for a non-merge load.
        if ((filename != null)
                && (filename.length() > 0)
                && !filename.equals(loadingFile)
        ) {
            // Remember what we are loading
            loadingFile = filename;

            // Start loading
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            startService(intent);

            // If the next is the same as the current, reset it
            if (filename.equals(nextFile)) {
                nextFile = "";
            }
        }
    }

    // Starts saving a cache file
    private void startSaver(
            String filename,
            AudioCacheMap map
    ) {
        // savingFile blocks a second save of the same file until the saver reports SAVED,
        // CANCELLED or ERROR. A different file can still be started while one save is running.
        if ((filename != null)
                && (filename.length() > 0)
                && (map != null)
                && !filename.equals(savingFile)
        ) {
            // Remember what we are saving
            savingFile = filename;

            // Start the saver
            Intent intent = new Intent(this, AudioCacheSaver.class);

            // Place the map for the file in the static map
            putCache(filename, map);
            // Preface the intent with the file to save
            intent.putExtra(EXTRA_FILENAME, filename);

            // The saver is started as a foreground service through the compat helper. On newer
            // platforms this relies on that service calling startForeground in time.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    // Saver receiver
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(
                Context context,
                Intent intent
        ) {
            String action = intent.getAction();
            if ("com.drarorix.jeff.Juriti.Pupu.Canto.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename =
                        intent.getStringExtra(
                                EXTRA_FILENAME);

                // Check that the filename matches the current one
                if ((filename != null)
                        && filename.equals(savingFile)
                ) {
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);

                    // Clear the saving file
                    savingFile = "";

                    // If another file was queued for switching, do that
                    if ((nextFile != null) && (nextFile.length() > 0)) {
                        startLoading(nextFile);
                        nextFile = "";
                    }
                }
            }

            // If it was canceled
            else if ("com.drarorix.jeff.Juriti.Pupu.Canto.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename =
                        intent.getStringExtra(
                                EXTRA_FILENAME);

                // Check that the filename matches the current one
                if ((filename != null)
                        && filename.equals(savingFile)
                ) {
                    broadcastCancelled(filename);

                    // Clear the saving file
                    savingFile = "";

                    // If another file was queued for switching, do that
                    if ((nextFile != null) && (nextFile.length() > 0)) {
                        startLoading(nextFile);
                        nextFile = "";
                    }
                }
            }

            // If there was an error
            else if ("com.drarorix.jeff.Juriti.Pupu.Canto.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename =
                        intent.getStringExtra(
                                EXTRA_FILENAME);

                // Check that the filename matches the current one
                if ((filename != null)
                        && filename.equals(savingFile)
                ) {
                    broadcastError();

                    // Clear the saving file
                    savingFile = "";

                    // If another file was queued for switching, do that
                    if ((nextFile != null) && (nextFile.length() > 0)) {
                        startLoading(nextFile);
                        nextFile = "";
                    }
                }
            }
        }
    }

    // Downloader receiver
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(
                Context context,
                Intent intent
        ) {
            String action = intent.getAction();

            // This file might be persisted in the background if
            // the current cache file was replaced in memory
            String filename =
                intent.getStringExtra(
                    "com.drarorix.jeff.Juriti.Pupu.Canto.extra.AUDIO_CACHE_FILENAME"
                );
            // A download counts as backgrounded when its intent names no cache file or a cache
            // file other than the one now in memory. Backgrounded events are still applied to the
            // current map, but only for URLs that map already tracks.
            boolean backgrounded = (filename == null)
                    || !filename.equals(currentFile);

            // If it was downloading
            if ("com.drarorix.jeff.Juriti.Pupu.Canto.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUrl =
                    intent.getStringExtra(
                        EXTRA_FROM_URI
                    );
                // Events for URLs not tracked by the current map are ignored when the download
                // belongs to another cache file, so that file's items never appear in this map.
                if ((fromUrl != null)
                    && (fromUrl.length() > 0)
                    && ((!backgrounded)
                        || cache.isTracked(fromUrl))
                ) {
                    String toPath =
                        intent.getStringExtra(
                            EXTRA_TO_PATH
                        );

                    // Update the state and notify listeners
                    cache.setState(fromUrl,
                        CacheItem.CacheState.DOWNLOADING);

                    // Add this url as a pending download
                    addPendingDownload(fromUrl);

                    // Tell everyone we are now downloading
                    broadcastDownloading(fromUrl, toPath);

                }
            }

            // If it downloaded
            if ("com.drarorix.jeff.Juriti.Pupu.Canto.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUrl =
                    intent.getStringExtra(
                        EXTRA_FROM_URI
                    );
                if ((fromUrl != null)
                    && (fromUrl.length() > 0)
                ) {
                    if ((!backgrounded)
                        || cache.isTracked(fromUrl)
                     ) {
                         String toPath =
                            intent.getStringExtra(
                                EXTRA_TO_PATH
                            );

                        // Flag this file as in the cache
                        cache.setCached(fromUrl, true);

                        // Update the state and notify listeners
                        cache.setState(fromUrl,
                            CacheItem.CacheState.DOWNLOADED);

                        // If this is to autoplay, do it!
                        if (intent.getBooleanExtra(
                                EXTRA_AUTOPLAY,
                                false)
                        ) {
                            PendingIntent autoplayIntent =
                                intent.getParcelableExtra(
                                    EXTRA_AUTOPLAY_INTENT
                                );
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                    // Do nothing
                                }
                            }
                        }

                        // Downloads of the current cache file or still
                        // pending ones count against the active downloads
                        boolean isCountedDownload = !backgrounded
                                || isPendingDownload(fromUrl);

                        // Clear this as a pending download
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUrl);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Tell everyone we are now downloaded
                        broadcastDownloaded(fromUrl, toPath);

                        // Each download() call that reaches startForeground adds one to
                        // activeDownloads, and each counted completion, cancel or error takes one
                        // away. The foreground notification stays up until the count drops to
                        // zero.
                        if (isCountedDownload) {
                            // Update the count of active downloads
                            activeDownloads--;

                            // Check for the end of the download cycle
                            if (activeDownloads <= 0) {
                                // The count is clamped at zero, so an extra completion event
                                // cannot push it negative. Without the clamp, the next download
                                // would have to bring it back above zero before the cycle could
                                // end again.
                                activeDownloads = 0;
                                // Save the cache if it has changed
                                // while it was in the background
                                saveIfChanged();
                                // The download cycle ends only here and at the other zero-count
                                // checks, and each of them saves before the service leaves the
                                // foreground state.
                                stopForeground(true);
                            }
                        }
                    }

                    // If this is a background service, we must update the file
                    if (backgrounded) {

                        String toPath =
                            intent.getStringExtra(
                                EXTRA_TO_PATH
                            );
                        if ((filename != null)
                                && (filename.length() > 0)
                                && (fromUrl != null)
                                && (fromUrl.length() > 0)
                                && (toPath != null)
                                && (toPath.length() > 0)
                        ) {
                            // The action, filename, key and path must stay in step with what
                            // AudioCacheUpdater reads and later echoes back. The updater receiver
                            // looks up the URL under the KEY extra, not under EXTRA_FROM_URI.
                            Intent updateIntent = new Intent(
                                    "com.drarorix.jeff.Juriti.Pupu.Canto.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class
                            );

                            if (intent != null) {
                                // The assumption here is that the
                                // same extras will work for both intents.
                                updateIntent.putExtras(intent.getExtras());
                            }

                            // Indicate that we want this added to a
                            // cache file in the background
                            updateIntent.putExtra(
                                    "com.drarorix.jeff.Juriti.Pupu.Canto.extra.AUDIO_CACHE_FILENAME",
                                    filename
                            );

                            // Add the key and path
                            updateIntent.putExtra(
                                    "com.drarorix.jeff.Juriti.Pupu.Canto.extra.KEY",
                                    fromUrl
                            );
                            updateIntent.putExtra(
                                    "com.drarorix.jeff.Juriti.Pupu.Canto.extra.PATH",
                                    toPath
                            );

                            // Now get the updater service to update the cache
                            ContextCompat.startForegroundService(
                                    AudioCacheService.this,
                                    updateIntent
                            );
                        }
                    }
                }
            }

            // If an active file download is making progress
            else if ("com.drarorix.jeff.Juriti.Pupu.Canto.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUrl =
                    intent.getStringExtra(
                        EXTRA_FROM_URI
                    );
                // Only present progress for the current queue
                if ((fromUrl != null)
                    && (fromUrl.length() > 0)
                    && ((!backgrounded)
                        || cache.isTracked(fromUrl))
                ) {
                    // Missing extras read as 0, and setProgress(0, 0, false) gives a bar with no
                    // range. The byte counts are cast to int, so sizes above about 2 GiB wrap.
                    long currentBytes = intent.getLongExtra(
                            "com.drarorix.jeff.Juriti.Pupu.Canto.extra.PROGRESS_BYTES",
                            0);
                    long totalBytes = intent.getLongExtra(
                            "com.drarorix.jeff.Juriti.Pupu.Canto.extra.TOTAL_BYTES",
                            0);

                    // Get the filename
                    String toPath =
                        intent.getStringExtra(
                            EXTRA_TO_PATH
                        );
                    String filenameOnly = "";
                    if (toPath != null) {
                        filenameOnly = toPath;
                        // Strip everything up to the last path separator
                        int index = filenameOnly.lastIndexOf('/');
                        if (index < 0) {
                            index = filenameOnly.lastIndexOf('\\');
                        }
                        if (index >=0) {
                            filenameOnly = filenameOnly.substring(index + 1);
                        }
                    }

                    // Create a progress notification
                    Notification notification = getNotificationBuilder()
                        .setContentText(filenameOnly)
                        .setProgress((int)totalBytes, (int)currentBytes, false)
                        .build();
                    // Tell the notification manager about it
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // If a file download is cancelled
            else if ("com.drarorix.jeff.Juriti.Pupu.Canto.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUrl =
                    intent.getStringExtra(
                        EXTRA_FROM_URI
                    );
                if ((fromUrl != null)
                    && (fromUrl.length() > 0)
                    && ((!backgrounded)
                        || cache.isTracked(fromUrl))
                ) {
                    // Update the state and notify listeners
                    cache.setState(fromUrl,
                        CacheItem.CacheState.CANCELLED);

                    // If they are still pending, or they were in the
                    // current queue, count them as cancelled
                    boolean isCountedDownload = !backgrounded
                            || isPendingDownload(fromUrl);

                    // Clear this as a pending download
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUrl);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    if (isCountedDownload) {
                        // Update the count of active downloads
                        activeDownloads--;

                        // Check for the end of the download cycle
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // Save the cache if it has changed
                            // while it was in the background
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            // If the file downloader finds an error
            else if ("com.drarorix.jeff.Juriti.Pupu.Canto.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUrl =
                    intent.getStringExtra(
                        EXTRA_FROM_URI
                    );
                if ((fromUrl != null)
                    && (fromUrl.length() > 0)
                    && ((!backgrounded)
                        || cache.isTracked(fromUrl))
                ) {
                    // Update the state and notify listeners
                    cache.setState(fromUrl,
                        CacheItem.CacheState.ERROR);

                    // Send the error up the line
                    String error =
                        intent.getStringExtra(
                            EXTRA_ERROR_MESSAGE
                        );
                    // A non-empty message is broadcast in EXTRA_ERROR_MESSAGE through the
                    // one-argument broadcastError. Otherwise an empty error is sent.
                    if ((error != null)
                        && (error.length() > 0)
                    ) {
                        broadcastError(error);
                    }
                    else {
                        broadcastError();
                    }

                    // If they are still pending, or they were in the
                    // current queue, count them as errored out
                    boolean isCountedDownload = !backgrounded
                            || isPendingDownload(fromUrl);

                    // Clear this as a pending download
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUrl);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    if (isCountedDownload) {
                        // Update the count of active downloads
                        activeDownloads--;

                        // Check for the end of the download cycle
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // Save the cache if it has changed
                            // while it was in the background
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    // Loader/merge receiver
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(
                Context context,
                Intent intent
        ) {
            String action = intent.getAction();

            // If the cache has been loaded
            if ("com.drarorix.jeff.Juriti.Pupu.Canto.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename =
                        intent.getStringExtra(
                                EXTRA_FILENAME);

                // If filename is valid
                if ((filename != null)
                    && (filename.length() > 0)
                ) {
                    // If this is a merge and delete operation
                    if (intent.getBooleanExtra(
                            "com.drarorix.jeff.Juriti.Pupu.Canto.extra.MERGE_AND_DELETE",
                            false)
                    ) {
                        boolean successfulMergeAndDelete = false;
                        // A merge-and-delete of the current file is skipped. Deleting it would
                        // remove the map's own storage.
                        if ((filename != null)
                            && (filename.length() > 0)
                            && !filename.equals(currentFile)
                        ) {
                            // Merge to the loaded map to the
                            // currently loaded map

                            // Get the loaded map
                            AudioCacheMap loadedMap =
                                getCache(filename);
                            if (loadedMap != null) {
                                loadedMap.deleteCallback = deleteCallback;
                                loadedMap.statusListener = statusCallback;

                                // Make sure that it replaces the current map
                                // with the in-memory values
                                if ((loadedMap != cache)
                                        && (cache != null)
                                ) {
                                    loadedMap.merge(cache);
                                }
                                cache = loadedMap;
                                // The merged map is registered under currentFile, not under the
                                // loaded file name. Its entry under the loaded name is removed
                                // below once the file is scheduled for deletion.
                                putCache(currentFile, cache);

                                // Delete the original cache file
                                File originalFile = getFileStreamPath(filename);
                                String originalPath =
                                        originalFile.getAbsolutePath();
                                if (originalFile.exists()) {
                                    new FileDeleteTask(
                                            new FileDeleteTask.DeleteResultListener() {
                                                @Override
                                                public void onResult(boolean result) {
                                                    if (result) {
                                                        // Do nothing
                                                    }
                                                    else {
                                                        broadcastDeleteError(originalPath,
                                                                getString(R.string.unable_to_delete_file,
                                                                        originalPath));
                                                    }
                                                }
                                            }).execute(originalPath);
                                }

                                // Flag this file as not found
                                markNotFound(AudioCacheService.this, filename);

                                if (filename != null && filename.length() > 0 && cacheMaps != null)
                                    cacheMaps.remove(filename);
                                successfulMergeAndDelete = true;
                            }
                        }

                        // If successful, broadcast the loaded status,
                        // essentially notify of UI refresh.
                        if (successfulMergeAndDelete) {
                            // Marking the merge as a change makes the next saveIfChanged write the
                            // combined map into the current file.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }

                    // Not merge and delete
                    else {
                        // Check that the filename matches the current one
                        if (filename.equals(currentFile)) {

                            // Link up to the new cache file
                            switchToCache(filename, true);

                            // If this file was queued for switching, clear it
                            if (filename.equals(nextFile)) {
                                nextFile = "";
                            }

                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);

                            // Reset the flag indicating we are loading this file
                            loadingFile = "";
                        }
                    }
                }
            }

            // If it was canceled
            else if ("com.drarorix.jeff.Juriti.Pupu.Canto.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename =
                        intent.getStringExtra(
                                EXTRA_FILENAME);
                if ((filename != null)
                    && filename.equals(loadingFile)
                ) {
                    broadcastCancelled(filename);

                    // Reset the flag indicating we are loading this file
                    loadingFile = "";
                }
            }

            // If the file was not found
            if ("com.drarorix.jeff.Juriti.Pupu.Canto.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename =
                        intent.getStringExtra(
                                EXTRA_FILENAME);

                // If this is a merge and delete operation
                if (intent.getBooleanExtra(
                        "com.drarorix.jeff.Juriti.Pupu.Canto.extra.MERGE_AND_DELETE",
                        false)
                ) {
                    // Flag this file as not found
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if ((filename != null)
                        && filename.equals(loadingFile)
                    ) {
                        broadcastError();
                        // Reset the flag indicating we are loading this file
                        loadingFile = "";
                    }
                }
            }

            // If it was an error
            if ("com.drarorix.jeff.Juriti.Pupu.Canto.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename =
                        intent.getStringExtra(
                                EXTRA_FILENAME);

                // If not a merge and delete operation
                if (!intent.getBooleanExtra(
                        "com.drarorix.jeff.Juriti.Pupu.Canto.extra.MERGE_AND_DELETE",
                        false)
                ) {
                    if ((filename != null)
                        && filename.equals(loadingFile)
                    ) {
                        broadcastError();
                        // Reset the flag indicating we are loading this file
                        loadingFile = "";
                    }
                }
            }
        }
    }

    // Updater receiver
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(
                Context context,
                Intent intent
        ) {
            String action = intent.getAction();

            // If the background cache file has been updated
            if ("com.drarorix.jeff.Juriti.Pupu.Canto.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUrl =
                    intent.getStringExtra(
                        "com.drarorix.jeff.Juriti.Pupu.Canto.extra.KEY"
                    );

                // If it is a valid item
                if ((fromUrl != null)
                    && (fromUrl.length() > 0)
                ) {
                    String toPath =
                        intent.getStringExtra(
                            "com.drarorix.jeff.Juriti.Pupu.Canto.extra.PATH"
                        );

                    // If this is to autoplay, do it!
                    if (intent.getBooleanExtra(
                            EXTRA_AUTOPLAY,
                            false)
                    ) {
                        PendingIntent autoplayIntent =
                              intent.getParcelableExtra(
                                    EXTRA_AUTOPLAY_INTENT
                            );

                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                                // Do nothing
                            }
                        }
                    }

                    // Only URLs still pending count against activeDownloads. A URL whose pending
                    // mark was already cleared by the downloader receiver is only announced, so
                    // the count is not reduced twice.
                    if (isPendingDownload(fromUrl)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUrl);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Tell everyone
                        broadcastDownloaded(fromUrl, toPath);

                        // Update the count
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // Save the cache if it has changed
                            // while it was in the background
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(fromUrl, toPath);
                    }
                }
            }

            // If it was canceled
            else if ("com.drarorix.jeff.Juriti.Pupu.Canto.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUrl =
                    intent.getStringExtra(
                        "com.drarorix.jeff.Juriti.Pupu.Canto.extra.KEY"
                    );
                // Cancel and error from the updater adjust the count only for URLs still marked
                // pending. Anything else is ignored without a broadcast.
                if ((fromUrl != null)
                    && (fromUrl.length() > 0)
                    && isPendingDownload(fromUrl)
                ) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUrl);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    // Update the count
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        // Save the cache if it has changed
                        // while it was in the background
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            // If it was an error
            else if ("com.drarorix.jeff.Juriti.Pupu.Canto.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUrl =
                    intent.getStringExtra(
                        "com.drarorix.jeff.Juriti.Pupu.Canto.extra.KEY"
                    );
                if (
                    (fromUrl != null)
                        && (fromUrl.length() > 0)
                        && isPendingDownload(fromUrl)
                ) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUrl);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    // Update the count
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        // Save the cache if it has changed
                        // while it was in the background
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }


    // Downloads an item without overwriting or autoplay
    public final boolean downloadItem(
            String fromUri
    ) {
        // This is the same as a download with no overwrite, no autoplay and no PendingIntent.
        return download(fromUri, false, false, null);
    }

    // Actual download method
    public final boolean download(
            String fromUri,
            boolean overwrite,
            boolean autoplay,
            PendingIntent autoplayIntent
    ) {
        // Skip if URI is already pending
        if (isPendingDownload(fromUri)) {
            // A URL that is already pending returns before activeDownloads is incremented. A
            // repeated request therefore does not add a second count that no completion event
            // would ever remove.
            return true;
        }

        // Indicate that the download is active
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // Count the active download
        activeDownloads++;
        // Present a foreground notification for the download
        startForeground(R.id.audio_download_notification, notification);

        if ((cache != null)
            && (fromUri != null)
            && (fromUri.length() > 0)
        ) {
            // If this track is already in the cache,
            // there is no point in re-requesting
            if (!overwrite && cache.isCached(fromUri)) {
                String toPath = cache.getFilePath(fromUri);

                // If it exists, notify that this one is ready
                if ((new File(toPath)).exists()) {
                    // Update the cache
                    cache.setState(fromUri, CacheItem.CacheState.READY);

                    // Let the caching activity know that this
                    // is almost a do-nothing operation
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_ALREADY_IN_CACHE);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FROM_URI, fromUri);
                    intent.putExtra(EXTRA_TO_PATH, toPath);
                    broadcaster.sendBroadcast(intent);

                    // Nothing is downloaded: take back the count added above
                    uncountDownload();

                    // Nothing to download, so return at once
                    return true;
                }
            }

            // If we can do this, enqueue it
            if (CachePrefs.isCachingAllowed()) {
                // Update the queue, set the file path, enqueue the track
                cache.setState(fromUri, CacheItem.CacheState.QUEUED);

                (new File(cache.getDirectory())).mkdirs();
                String filepath = cache.makeFilePath(fromUri);
                cache.setFilePath(fromUri, filepath);
                Intent intent = new Intent(AudioCacheService.this,
                        FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TO_PATH,
                        cache.getFilePath(fromUri));
                intent.putExtra("com.drarorix.jeff.Juriti.Pupu.Canto.extra.ACCEPT_HEADER",
                        "audio/*");

                // Indicate whether we want this launched
                // at the end of the download
                intent.putExtra(
                        EXTRA_AUTOPLAY,
                        autoplay);

                // Indicate which is the current cache file
                intent.putExtra(
                    "com.drarorix.jeff.Juriti.Pupu.Canto.extra.AUDIO_CACHE_FILENAME",
                    currentFile
                );

                // Indicate times for delay purposes
                intent.putExtra(
                        "com.drarorix.jeff.Juriti.Pupu.Canto.extra.TIMESTAMP",
                        System.currentTimeMillis());

                // Indicate that we need the pending intent fired
                if (autoplayIntent != null) {
                    intent.putExtra(
                            EXTRA_AUTOPLAY_INTENT,
                            autoplayIntent);
                }

                // Indicate whether or not we are overwriting
                intent.putExtra(EXTRA_OVERWRITE,
                    overwrite);

                // Exclude HTML files as being unacceptable MIME types.
                ArrayList<String> excludedMimeTypes =
                    new ArrayList<>();
                excludedMimeTypes.add("text/html");
                intent.putStringArrayListExtra(
                    "com.drarorix.jeff.Juriti.Pupu.Canto.extra.UNACCEPTABLE_MIME_TYPES",
                    excludedMimeTypes
                );

                startService(intent);
                // The URL is marked pending only after the downloader service has been started.
                // This mark is what lets later DOWNLOADED, CANCELLED or ERROR events count against
                // activeDownloads even when the cache file has since been switched.
                addPendingDownload(fromUri);
                return(true);
            }
        }

        // Either the URI was null or the service was unable to
        // put the item into the download queue.
        uncountDownload();
        return (false);

    }

    // Takes back the count of a download() that starts no download, ending the cycle at zero
    private void uncountDownload() {
        if (--activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    // Cancels a queued or running download
    public final void cancelDownload(String fromUri) {
        if ((cache != null)
                && (fromUri != null)
                && (fromUri.length() > 0)
        ) {
            CacheItem.CacheState state = cache.getState(fromUri);
            // Only queued or downloading items are sent to the downloader's cancel action. The
            // resulting CANCELLED broadcast updates the state and the count.
            if ((state == CacheItem.CacheState.QUEUED)
                    || (state == CacheItem.CacheState.DOWNLOADING)
            ) {
                // Intent download cancellation and get out
                Intent intent = new Intent(
                        "com.drarorix.jeff.Juriti.Pupu.Canto.FileDownloader.action.CANCEL",
                        null,
                        getApplicationContext(),
                        FileDownloader.class
                );
                // Indicate which one to cancel
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra("com.drarorix.jeff.Juriti.Pupu.Canto.extra.TIMESTAMP",
                        System.currentTimeMillis());
                // Indicate which is the current cache file
                intent.putExtra(
                    "com.drarorix.jeff.Juriti.Pupu.Canto.extra.AUDIO_CACHE_FILENAME",
                    currentFile
                );
                startService(intent);
            }
        }
    }

    // Deletes the cached file of an item
    public final boolean deleteItem(final String fromUri) {
        if ((cache != null)
                && (fromUri != null)
                && (fromUri.length() > 0)
                && CachePrefs.isCachingAllowed()
        ) {
            // Check if this is a known item
            if (cache.isCached(fromUri)) {
                // Check if the path is viable for deletion
                final String path = cache.getFilePath(fromUri);
                if ((path != null)
                        && (path.length() > 0)
                ) {
                    // If it does not exist, we are done
                    if (!(new File(path)).exists()) {
                        cache.setCached(fromUri, false);
                        cache.setState(fromUri, CacheItem.CacheState.READY);
                        return (true);
                    }

                    // This is the last step done after we delete
                    new FileDeleteTask(
                        new FileDeleteTask.DeleteResultListener() {
                            @Override
                            public void onResult(boolean result) {
                                if (result) {

                                    // Remove the deleted item
                                    cache.setCached(fromUri, false);
                                    cache.setState(fromUri,
                                        CacheItem.CacheState.READY);

                                    // Broadcast that this file has been deleted
                                    // if caching activities can act on it.
                                    broadcastDeleted(
                                        fromUri, path
                                    );
                                }
                                else {
                                    // Could not delete, report an error
                                    broadcastDeleteError(
                                        fromUri,
                                        getString(R.string.unable_to_delete_file, path)
                                    );
                                }
                            }
                        }
                    ).execute(path);

                    // Return true from deleteItem
                    // even though the file still exists
                    // while the delete operation is going on.
                    return (true);
                }
                // A cached item with no recorded path counts as deleted without any change to the
                // item.
                return (true);
            }
        }

        // Return false because it was not possible to delete the item
        return(false);
    }

    // Returns the cache item for the given uri
    public final CacheItem getItem(String fromUri) {
        if (cache != null)
            return(cache.getItem(fromUri));
        // Without a loaded map, the item comes from CacheItem.empty() rather than null.
        return(CacheItem.empty());
    }

    // Checks whether the item is known to the cache
    public final boolean isTracked(String fromUri) {
        if (cache != null)
            return(cache.isTracked(fromUri));
        return(false);
    }

    // Checks whether the item is cached
    public final boolean isCached(String fromUri) {
        if (cache != null)
            return(cache.isCached(fromUri));
        return(false);
    }

    // Returns the local path of the item
    public final String getFilePath(String fromUri) {
        if (cache != null)
            return(cache.getFilePath(fromUri));
        return("");
    }

    // Sets an integer value of an item
    public final void setItemValue(String fromUri, int value) {
        // With no cache loaded, this does nothing.
        if (cache != null)
            cache.setValue(fromUri, value);
    }

    // Sets the state of an item
    public final void setItemState(String fromUri, CacheItem.CacheState state) {
        if (cache != null)
            cache.setState(fromUri, state);
    }

    // Sets whether an item is cached
    public final void setItemCached(String fromUri, boolean cached) {
        if (cache != null)
            cache.setCached(fromUri, cached);
    }

    // Loads the given cache file to merge it into the current one,
    // unless it was flagged as not found
    public final void loadCache(String filename) {

        // The flag lookup is keyed by PREF_NOTFOUND plus the file name, matching what markNotFound
        // writes.
        if (filename.length() > 0) {
            // Check whether this file was flagged as not found
            boolean notFound = false;
            if (filename.length() > 0) {

                // Get the shared preferences object
                SharedPreferences prefs =
                    getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                if (prefs != null) {

                    // Get the flag from the preferences
                    notFound = prefs.getBoolean(PREF_NOTFOUND + filename,
                            false);
                }
            }

            // A file flagged as not found in the preferences is never requested again. The flag is
            // set once a merge-and-delete has consumed the file or the loader could not find it.
            // Loading the current file is skipped because it is already in memory.
            if (!notFound
                && (!filename.equals(currentFile))
            ) {
                // Start loading the file
                Intent intent = new Intent(this, AudioCacheLoader.class);

                // Preface the intent with the file to load
                intent.putExtra(EXTRA_FILENAME, filename);

                // Merge it into the current cache and delete it afterwards
                intent.putExtra("com.drarorix.jeff.Juriti.Pupu.Canto.extra.MERGE_AND_DELETE", true);

                startService(intent);
            }
        }
    }

    // Switches to the given cache file
    public final void selectFile(String filename) {

        // Prevent the switch to the empty string,
        // as caching activities might do this.
        if (filename.length() > 0) {

            // Switch
            if (cache != null) {
                // Selecting the file that is already current does nothing, so no save or reload is
                // triggered.
                if (filename.equals(currentFile)) {

                    // Do nothing
                    return;
                }

                // Save the current file to the cache and start loading next
                else if ((currentFile != null)
                    && (currentFile.length() > 0)
                ) {
                    putCache(currentFile, cache);

                    saveCache(currentFile);

                    // Load up the requested cache
                    switchToCache(filename, false);
                }

                // Initial load
                else {
                    // Load up the requested cache
                    switchToCache(filename, true);
                }
            }

            // Initial load
            else {
                // Load up the requested cache
                switchToCache(filename, false);
            }
        }
    }


    // Broadcasts the download error
    final void broadcastError(String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcaster.sendBroadcast(intent);
    }

    // Notification builder
    private NotificationCompat.Builder notificationBuilder;

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The builder is created once and reused, so progress updates change the existing
            // notification. Its channel id must match the "audio_cache" channel created in
            // onCreate.
            notificationBuilder =
                    new NotificationCompat.Builder(this
                            .getApplicationContext(),
                            "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            // This categorizes the notification
                            // for dont-disturb situations.
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(
                                    android.R.drawable.stat_sys_download)
                            .setTicker("")
                            // No vibration or beeps after the first alert
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return (notificationBuilder);
    }


    // Cache of pending download URLs
    private Set<String> pendingDownloads;

    // Creates the pending downloads set if need be
    private void addPendingDownload(String fromUri) {
        // ArraySet keeps memory small for the few URLs that are usually pending at once. A URL
        // added twice is stored once.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    // Checks if an item is a pending download
    final boolean isPendingDownload(String fromUrl) {
        // A null set or a null URL both mean "not pending".
        return ((pendingDownloads != null)
            && (fromUrl != null)
            && pendingDownloads.contains(fromUrl));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients bind locally and call the service's API methods directly. Those methods must be
        // called on the main thread, like the receivers that share its fields.
        return (new ServiceBinder(this));
    }

    // Local broadcaster
    LocalBroadcastManager broadcaster;

    @Override
    public void onCreate() {
        super.onCreate();

        // Get the broadcaster and the notification manager
        broadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26 on. Before that, the builder's channel id
        // is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Low importance, no badge, no lights and no vibration keep frequent progress updates
            // quiet. The notification is hidden on the lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Set up the cache if it is missing or the placeholder instance
        if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
            cache = new AudioCacheMap(deleteCallback);
        }
        // Status changes from the map reach broadcasts and the bound listener only through this
        // callback.
        cache.statusListener = statusCallback;

        // Activate the FileDownloader receiver
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter =
                    new IntentFilter("com.drarorix.jeff.Juriti.Pupu.Canto.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.drarorix.jeff.Juriti.Pupu.Canto.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.drarorix.jeff.Juriti.Pupu.Canto.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.drarorix.jeff.Juriti.Pupu.Canto.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.drarorix.jeff.Juriti.Pupu.Canto.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        // Activate the saver receiver
        if (saverReceiver == null) {
            IntentFilter saverFilter =
                    new IntentFilter("com.drarorix.jeff.Juriti.Pupu.Canto.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.drarorix.jeff.Juriti.Pupu.Canto.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.drarorix.jeff.Juriti.Pupu.Canto.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, saverFilter);
                // Clearing the guard when the receiver is registered means a save started before a
                // restart cannot block saves of the same file.
                savingFile = "";
            }
        }

        // Activate the loader receiver
        if (loaderReceiver == null) {
            IntentFilter loaderFilter =
                    new IntentFilter("com.drarorix.jeff.Juriti.Pupu.Canto.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.drarorix.jeff.Juriti.Pupu.Canto.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.drarorix.jeff.Juriti.Pupu.Canto.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.drarorix.jeff.Juriti.Pupu.Canto.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, loaderFilter);
                loadingFile = "";
            }
        }

        // Activate the updater receiver
        if (updaterReceiver == null) {
            IntentFilter updaterFilter =
                    new IntentFilter("com.drarorix.jeff.Juriti.Pupu.Canto.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.drarorix.jeff.Juriti.Pupu.Canto.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.drarorix.jeff.Juriti.Pupu.Canto.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy() {

        // Unregister the FileDownloader receiver
        if (downloaderReceiver != null) {
            // Receivers are unregistered before the final save. A save started below cannot
            // complete back into this service.
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // Unregister the saver receiver
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        // Unregister the loader receiver
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        // Unregister the updater receiver
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }


        // Save the cache before we give up if it has unsaved changes
        saveIfChanged();

        // Remove pointers so they get garbage collected as soon as possible
        if (cache != null) {
            // The callbacks are detached because the map may stay in the static cacheMaps after
            // this service is gone.
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null;

        // Call through to the superclass last
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    public static final String ACTION_START =
            "com.drarorix.jeff.Juriti.Pupu.Canto.AudioCache.action.START";
    public static final String BROADCAST_STATUS_CHANGE =
            "com.drarorix.jeff.Juriti.Pupu.Canto.AudioCache.broadcast.STATUS_CHANGE";
    public static final String EXTRA_STATUS =
            "com.drarorix.jeff.Juriti.Pupu.Canto.extra.STATUS";

    public static final String BROADCAST_ERROR =
            "com.drarorix.jeff.Juriti.Pupu.Canto.AudioCache.broadcast.ERROR";
    public static final String EXTRA_FILE =
            "com.drarorix.jeff.Juriti.Pupu.Canto.extra.FILE";
    public static final String EXTRA_ERROR_MESSAGE =
            "com.drarorix.jeff.Juriti.Pupu.Canto.extra.ERROR_MESSAGE";

    public static final String ACTION_SAVE_CACHE =
            "com.drarorix.jeff.Juriti.Pupu.Canto.AudioCache.action.SAVE_CACHE";
    public static final String EXTRA_ONLY_IF_CHANGED =
            "com.drarorix.jeff.Juriti.Pupu.Canto.extra.ONLY_IF_CHANGED";

    public static final String ACTION_LOAD_CACHE =
            "com.drarorix.jeff.Juriti.Pupu.Canto.AudioCache.action.LOAD_CACHE";
    public static final String EXTRA_FILENAME =
            "com.drarorix.jeff.Juriti.Pupu.Canto.extra.FILENAME";

    public static final String ACTION_SET_ITEM =
            "com.drarorix.jeff.Juriti.Pupu.Canto.AudioCache.action.SET_ITEM";
    public static final String EXTRA_FROM_URI =
            "com.drarorix.jeff.Juriti.Pupu.Canto.extra.FROM_URI";
    public static final String EXTRA_TO_PATH =
            "com.drarorix.jeff.Juriti.Pupu.Canto.extra.TO_PATH";

    public static final String BROADCAST_DOWNLOADED =
            // Indicates to the caching activities the "toPath"
            // for the file that was downloaded.
            "com.drarorix.jeff.Juriti.Pupu.Canto.AudioCache.broadcast.DOWNLOADED";

    public static final String ACTION_DOWNLOAD =
            "com.drarorix.jeff.Juriti.Pupu.Canto.AudioCache.action.DOWNLOAD";
    public static final String EXTRA_OVERWRITE =
            "com.drarorix.jeff.Juriti.Pupu.Canto.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY =
            "com.drarorix.jeff.Juriti.Pupu.Canto.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT =
            "com.drarorix.jeff.Juriti.Pupu.Canto.extra.AUTOPLAY_INTENT";

    public static final String ACTION_DELETE =
            "com.drarorix.jeff.Juriti.Pupu.Canto.AudioCache.action.DELETE";

    public static final String BROADCAST_DELETED =
            // Indicates that a cache item was deleted
            "com.drarorix.jeff.Juriti.Pupu.Canto.AudioCache.broadcast.DELETED";

    public static final String BROADCAST_ALREADY_IN_CACHE =
            // Indicates that a cache item was already in the cache
            "com.drarorix.jeff.Juriti.Pupu.Canto.AudioCache.broadcast.ALREADY_IN_CACHE";

    // Handles the service commands
    public int onStartCommand(
            Intent intent,
            int flags,
            int startId
    ) {
        // A restarted or redelivered start with no intent is not expected, because the service
        // returns START_NOT_STICKY.
        String action = intent.getAction();

        // If this is a start up message
        if (action.equals(ACTION_START)) {

        }

        // If this is a save cache request
        else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename =
                    intent.getStringExtra(
                            EXTRA_FILENAME);
            // A save or load request without a file name falls back to the current file. If there
            // is none, the request is dropped by the empty-name checks in startSaver and
            // startLoading.
            if ((filename == null)
                    || (filename.length() == 0)
            ) {
                if ((currentFile != null) && (currentFile.length() > 0)) {
                    filename = currentFile;
                }
            }
            boolean onlyIfChanged =
                    intent.getBooleanExtra(
                            EXTRA_ONLY_IF_CHANGED,
                            false);

            // Only save it if we have not saved the cache yet
            if (!onlyIfChanged
                    || hasUnsavedChanges()
            ) {

                // Save the file requested
                saveCache(filename);
            }
        }

        // If it was a load cache file request
        else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename =
                    intent.getStringExtra(
                            EXTRA_FILENAME);
            if ((filename == null)
                    || (filename.length() == 0)
            ) {
                if ((currentFile != null) && (currentFile.length() > 0)) {
                    filename = currentFile;
                }
            }
            startLoading(filename);
        }

        // If it was a set cache item request
        else if (action.equals(ACTION_SET_ITEM)) {
        }

        // If this was a download request
        else if (action.equals(ACTION_DOWNLOAD)) {
            String fromUri =
                    intent.getStringExtra(
                            EXTRA_FROM_URI);
            boolean overwrite =
                    intent.getBooleanExtra(
                            EXTRA_OVERWRITE,
                            false);
            boolean autoplay =
                    intent.getBooleanExtra(
                            EXTRA_AUTOPLAY,
                            false);
            PendingIntent pendingIntent =
                    intent.getParcelableExtra(
                            EXTRA_AUTOPLAY_INTENT);
            download(
                    fromUri,
                    overwrite,
                    autoplay,
                    pendingIntent
            );
        }

        // If this was a delete request
        else if (action.equals(ACTION_DELETE)) {
            String fromUri =
                    intent.getStringExtra(
                            EXTRA_FROM_URI);
            deleteItem(fromUri);
        }

        // Do not restart the service after it is killed
        return (START_NOT_STICKY);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    public boolean onUnbind(Intent intent){
        // Returning true makes the system call onRebind, not onBind, when clients bind again after
        // all of them have unbound.
        return(true);
    }

    public static final String BROADCAST_SAVED =
        "com.drarorix.jeff.Juriti.Pupu.Canto.AudioCache.broadcast.SAVED";
}
