package com.drarorix.jeff.Juriti.Pupu.Canto;

import android.os.Environment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/*
 * The cache entries of the tracks, by track URI.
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

    public void merge(AudioCacheMap other) {
    }

    public boolean isTracked(String uri) {
        return items.containsKey(uri);
    }

    public boolean isCached(String uri) {
        return false;
    }

    public void setCached(String uri, boolean cached) {
    }

    public CacheItem.CacheState getState(String uri) {
        return getItem(uri).state;
    }

    public void setState(String uri, CacheItem.CacheState state) {
    }

    public CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public String getFilePath(String uri) {
        return getItem(uri).filePath;
    }

    public void setFilePath(String uri, String path) {
    }

    public String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Juriti Pupu Canto").getPath();
    }

    public String makeFilePath(String uri) {
        return null;
    }

    public void setValue(String uri, long value) {
    }
}
