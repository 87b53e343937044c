package com.drarorix.jeff.Juriti.Pupu.Canto;

import android.content.Context;

/*
 * The player settings; the audio screen has one player type, streaming.
 */
final class PodcastPreferences {

    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
