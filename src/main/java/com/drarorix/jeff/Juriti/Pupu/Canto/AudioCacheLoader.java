/*
 * Runs as an IntentService: for a request naming a cache file, it parses that JSON file from the
 * app's files dir into a new AudioCacheMap, hands the map to AudioCacheService under the same
 * name, then replies with a local broadcast of loaded, file not found or error. The static read is
 * shared with AudioCacheUpdater, so its format must match what AudioCacheSaver.write produces.
 */
package com.drarorix.jeff.Juriti.Pupu.Canto;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

/*
 * Loads a cache file (JSON, in the app's files dir) and hands its map to AudioCacheService.
 */
public class AudioCacheLoader extends IntentService {

    static final String BROADCAST_LOADED =
            "com.drarorix.jeff.Juriti.Pupu.Canto.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND =
            "com.drarorix.jeff.Juriti.Pupu.Canto.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_ERROR =
            "com.drarorix.jeff.Juriti.Pupu.Canto.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String action;
        // A missing name and a missing file are both answered as not found, and nothing is given
        // to AudioCacheService.
        if ((filename == null) || !getFileStreamPath(filename).exists()) {
            action = BROADCAST_FILE_NOT_FOUND;
        }
        else {
            try {
                // putCache is reached only when read returns, so a read or parse error leaves the
                // service's caches as they were.
                AudioCacheService.putCache(filename, read(this, filename));
                action = BROADCAST_LOADED;
            }
            catch (IOException | JSONException e) {
                action = BROADCAST_ERROR;
            }
        }
        // The reply carries the request's extras (file name, merge flag) back
        Intent reply = new Intent(action);
        // LocalBroadcastManager matches categories, so receivers need filters that include
        // CATEGORY_DEFAULT to get this reply.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    // Reads a cache file into a new map
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The whole file is collected in memory in 8192-byte chunks before parsing;
        // try-with-resources closes the stream even when reading fails.
        try (InputStream in = new FileInputStream(context.getFileStreamPath(filename))) {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, count);
            }
        }
        // Decoded as UTF-8, the encoding the saver writes; each top-level key is a track URI whose
        // object holds state, filePath, keep and value.
        JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        // The map is built with no delete callback and no status listener.
        AudioCacheMap map = new AudioCacheMap(null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String uri = keys.next();
            JSONObject entry = json.getJSONObject(uri);
            CacheItem item = new CacheItem();
            // Example: {"state":"DOWNLOADED","filePath":"/m/a.mp3","keep":true,"value":0} yields
            // an item in state DOWNLOADED, kept, with that path; the state text must be a
            // CacheState name, as written by name().
            item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
            item.filePath = entry.getString("filePath");
            item.keep = entry.getBoolean("keep");
            item.value = entry.getLong("value");
            map.items.put(uri, item);
        }
        return map;
    }
}
