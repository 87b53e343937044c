/*
 * Reads a track's metadata from an asset file descriptor with MediaMetadataRetriever and passes
 * the result, which may be null, to a listener.
 */
package com.drarorix.jeff.Juriti.Pupu.Canto;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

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
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The start offset and length limit reading to this asset's own bytes within the file
            // the descriptor points into.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readTrackInfo(retriever);
        } catch (RuntimeException e) {
            // The file is not media the retriever can read.
            return null;
        } finally {
            // The retriever is released and the descriptor closed whether reading worked or not;
            // an IOException from closing is ignored.
            try {
                retriever.release();
                file.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // A null result is passed on as it is, so the listener must accept null track info.
        listener.onTrackInfo(info);
    }
}
