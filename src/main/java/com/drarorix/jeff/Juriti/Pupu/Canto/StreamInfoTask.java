package com.drarorix.jeff.Juriti.Pupu.Canto;

/*
 * Reads a stream track's metadata from its URL.
 */
final class StreamInfoTask extends TrackInfoLoader<String, TrackInfo> {
    private final TrackInfoListener listener;

    StreamInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        return null;
    }
}
