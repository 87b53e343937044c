package com.drarorix.jeff.Juriti.Pupu.Canto;

interface TrackInfoListener {
    // info is null when nothing could be read
    void onTrackInfo(TrackInfo info);
}
