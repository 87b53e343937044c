package com.drarorix.jeff.Juriti.Pupu.Canto;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/*
 * The cache entries of the tracks, by track URI. The service, the updater and the refresh task
 * reach it from several threads, so every access is synchronized.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDeleted(String fromUri, String toPath, boolean result);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public DeleteCallback deleteCallback;
    public AudioCacheApi.Listener statusListener;
    final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    // Copies every entry of the other map into this one; the other map's entries win.
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new HashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(copy);
        }
    }

    public synchronized boolean isTracked(String uri) {
        return items.containsKey(uri);
    }

    public synchronized boolean isCached(String uri) {
        return getItem(uri).keep;
    }

    public synchronized void setCached(String uri, boolean cached) {
        track(uri).keep = cached;
    }

    public synchronized CacheItem.CacheState getState(String uri) {
        return getItem(uri).state;
    }

    // Sets the state and reports it to the status listener when it changed.
    public void setState(String uri, CacheItem.CacheState state) {
        AudioCacheApi.Listener listener;
        synchronized (this) {
            CacheItem item = track(uri);
            if (item.state == state) {
                return;
            }
            item.state = state;
            listener = statusListener;
        }
        if (listener != null) {
            listener.onStatusChanged(uri, state);
        }
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getFilePath(String uri) {
        return getItem(uri).filePath;
    }

    // Sets the file of an item; a different file it replaces is deleted if it exists.
    public void setFilePath(String uri, String path) {
        String oldPath;
        DeleteCallback callback;
        synchronized (this) {
            CacheItem item = track(uri);
            oldPath = item.filePath;
            item.filePath = path;
            callback = deleteCallback;
        }
        if ((oldPath != null) && (oldPath.length() > 0) && !oldPath.equals(path)) {
            File oldFile = new File(oldPath);
            if (oldFile.exists()) {
                boolean result = oldFile.delete();
                if (callback != null) {
                    callback.onDeleted(uri, oldPath, result);
                }
            }
        }
    }

    public String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Juriti Pupu Canto").getPath();
    }

    // The file for a track: its URI's hash and last path segment, in the cache folder.
    public String makeFilePath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        name = (name == null) ? "" : "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + name).getPath();
    }

    public synchronized void setValue(String uri, long value) {
        track(uri).value = value;
    }

    // The item of a URI, added when the map does not track it yet.
    private CacheItem track(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }
}
