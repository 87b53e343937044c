package com.drarorix.jeff.Juriti.Pupu.Canto;

/*
 * Artist, album and year of a track, read from its metadata.
 */
final class TrackInfo {
    String artist = "";
    String album = "";
    String year = "";
}
