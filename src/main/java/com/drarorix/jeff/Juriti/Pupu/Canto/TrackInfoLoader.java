package com.drarorix.jeff.Juriti.Pupu.Canto;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/*
 * Base of the tasks that fetch a track's info in the background.
 */
abstract class TrackInfoLoader<Params, Result> extends AsyncTask<Params, Void, Result> {

    // Reads artist, album and year from a retriever whose data source is set; null when none is there.
    static TrackInfo readTrackInfo(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
        info.album = valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
        info.year = valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        if (info.artist.length() == 0 && info.album.length() == 0 && info.year.length() == 0) {
            return null;
        }
        return info;
    }

    private static String valueOf(String value) {
        return value != null ? value.trim() : "";
    }
}
