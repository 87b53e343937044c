/*
 * Persists the map AudioCacheService holds under a file name: it goes foreground with a
 * notification, looks the map up, writes it as JSON to that file in the app's files dir, then
 * leaves the foreground and replies by local broadcast with saved, cancelled or error. Its static
 * write, reply and startForeground are also used by AudioCacheUpdater, and write's format must
 * stay in step with AudioCacheLoader.read.
 */
package com.drarorix.jeff.Juriti.Pupu.Canto;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/*
 * Saves the map AudioCacheService placed under a file name into that cache file (JSON).
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Started with startForegroundService: go foreground while saving
        startForeground(this);
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String action;
        // When getCache returns null there is nothing to save: no file is written and any existing
        // file stays as it was.
        if (map == null) {
            action = "com.drarorix.jeff.Juriti.Pupu.Canto.AudioCacheSaver.broadcast.CANCELLED";
        }
        else {
            try {
                write(this, filename, map);
                action = "com.drarorix.jeff.Juriti.Pupu.Canto.AudioCacheSaver.broadcast.SAVED";
            }
            catch (IOException | JSONException e) {
                action = "com.drarorix.jeff.Juriti.Pupu.Canto.AudioCacheSaver.broadcast.ERROR";
            }
        }
        reply(this, action, intent);
    }

    // Writes a map into a cache file
    static void write(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        // The entries are turned into JSON while holding the map's own lock, the one its
        // synchronized methods use, so they cannot change mid-loop; the file is written only after
        // the lock is released.
        synchronized (map) {
            for (Map.Entry<String, CacheItem> entry : map.items.entrySet()) {
                CacheItem item = entry.getValue();
                JSONObject value = new JSONObject();
                value.put("state", item.state.name());
                value.put("filePath", item.filePath);
                value.put("keep", item.keep);
                value.put("value", item.value);
                json.put(entry.getKey(), value);
            }
        }
        // FileOutputStream replaces the file's old contents, and the JSON is written as UTF-8 in a
        // single call.
        try (OutputStream out = new FileOutputStream(context.getFileStreamPath(filename))) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    // Leaves the foreground and answers the request with the action, echoing its extras
    static void reply(Service service, String action, Intent request) {
        // Passing true also removes the foreground notification.
        service.stopForeground(true);
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets receivers see which file name the reply is for.
        reply.putExtras(request);
        LocalBroadcastManager.getInstance(service).sendBroadcast(reply);
    }

    // Shows the quiet cache notification of the "audio_cache" channel
    static void startForeground(Service service) {
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build();
        // Both the saver and the updater post under this one notification id.
        service.startForeground(R.id.audio_cache_notification, notification);
    }
}
