/*
 * Records a finished download of one track in a named cache file: it takes the map
 * AudioCacheService still holds for that file, else reads the file, else starts an empty map, sets
 * the track's file path, keep flag and DOWNLOADED state, writes the map back and replies by local
 * broadcast with saved, cancelled or error.
 */
package com.drarorix.jeff.Juriti.Pupu.Canto;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;

/*
 * Marks a finished download as cached in a cache file that is not the current one.
 */
public class AudioCacheUpdater extends IntentService {

    static final String EXTRA_KEY = "com.drarorix.jeff.Juriti.Pupu.Canto.extra.KEY";
    static final String EXTRA_PATH = "com.drarorix.jeff.Juriti.Pupu.Canto.extra.PATH";
    static final String EXTRA_AUDIO_CACHE_FILENAME =
            "com.drarorix.jeff.Juriti.Pupu.Canto.extra.AUDIO_CACHE_FILENAME";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheSaver.startForeground(this);
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String action;
        // The file name and the key, the track URI, must both be non-empty; otherwise nothing is
        // read or written.
        if ((filename == null) || (filename.length() == 0)
                || (key == null) || (key.length() == 0)) {
            action = "com.drarorix.jeff.Juriti.Pupu.Canto.AudioCacheUpdater.broadcast.CANCELLED";
        }
        else {
            try {
                // The map still in memory, else the file, else a new map
                AudioCacheMap map = AudioCacheService.getCache(filename);
                // When the service still holds the map, the same object is changed and written, so
                // memory and file agree afterwards.
                if (map == null) {
                    map = getFileStreamPath(filename).exists()
                            ? AudioCacheLoader.read(this, filename)
                            : new AudioCacheMap(null);
                }
                // Setting the path first deletes any different old file the item pointed to, if it
                // exists, before the new path is kept.
                map.setFilePath(key, path);
                map.setCached(key, true);
                // The map's status listener is told only if the state really changes; a map read
                // or created here has no listener.
                map.setState(key, CacheItem.CacheState.DOWNLOADED);
                // An error while writing still leaves the in-memory map changed.
                AudioCacheSaver.write(this, filename, map);
                action = "com.drarorix.jeff.Juriti.Pupu.Canto.AudioCacheUpdater.broadcast.SAVED";
            }
            catch (IOException | JSONException e) {
                action = "com.drarorix.jeff.Juriti.Pupu.Canto.AudioCacheUpdater.broadcast.ERROR";
            }
        }
        AudioCacheSaver.reply(this, action, intent);
    }
}
