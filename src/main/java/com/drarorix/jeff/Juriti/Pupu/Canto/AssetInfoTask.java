package com.drarorix.jeff.Juriti.Pupu.Canto;

import android.content.res.AssetFileDescriptor;

/*
 * Reads an asset track's metadata.
 */
final class AssetInfoTask extends TrackInfoLoader<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        return null;
    }
}
