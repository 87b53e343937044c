package com.drarorix.jeff.Juriti.Pupu.Canto;

/*
 * Fetches the status page of a live stream's server.
 */
final class HtmlFetchTask extends TrackInfoLoader<String, ShoutcastInfo> {

    interface Listener {
        void onInfoFetched(ShoutcastInfo info);

        void onFetchFailed(String html, int result);
    }

    private final Listener listener;

    HtmlFetchTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        return null;
    }
}
