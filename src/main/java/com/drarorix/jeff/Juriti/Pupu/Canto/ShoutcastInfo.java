package com.drarorix.jeff.Juriti.Pupu.Canto;

/*
 * The status of a Shoutcast server, as its 7.html page gives it.
 */
final class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    int online;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    String serverName = "";

    static ShoutcastInfo empty() {
        return EMPTY;
    }

    String getServerName() {
        return serverName;
    }
}
