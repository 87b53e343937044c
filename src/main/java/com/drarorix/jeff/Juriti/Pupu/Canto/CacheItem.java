package com.drarorix.jeff.Juriti.Pupu.Canto;

/*
 * The cache entry of one track: its state, its file, whether it is kept, and a saved position.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    public String filePath = "";
    // Whether the file is cached.
    public boolean keep;
    public long value;

    public static CacheItem empty() {
        return EMPTY;
    }
}
