package com.drarorix.jeff.Juriti.Pupu.Canto;

/*
 * The audio cache as its users see it.
 */
public interface AudioCacheApi {
    interface Listener {
        void onStatusChanged(String fromUri, CacheItem.CacheState state);
    }
}
