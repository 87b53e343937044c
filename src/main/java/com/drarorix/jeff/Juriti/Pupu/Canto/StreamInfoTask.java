package com.drarorix.jeff.Juriti.Pupu.Canto;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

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
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A URL needs the headers form: the plain one takes only file paths.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTrackInfo(retriever);
        } catch (RuntimeException e) {
            // The URL cannot be reached or is not media the retriever can read.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
