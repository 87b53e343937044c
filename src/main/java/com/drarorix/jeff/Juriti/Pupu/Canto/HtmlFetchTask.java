/*
 * Fetches the /7.html status page of a stream's Shoutcast v1 server and parses its comma-separated
 * text into a ShoutcastInfo, adding the icy-name header as the server name. On failure the page
 * and a result code stay in fields, and onPostExecute hands them to the listener.
 */
package com.drarorix.jeff.Juriti.Pupu.Canto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/*
 * Fetches the status page of a live stream's server.
 */
final class HtmlFetchTask extends TrackInfoLoader<String, ShoutcastInfo> {

    interface Listener {
        void onInfoFetched(ShoutcastInfo info);

        void onFetchFailed(String html, int result);
    }

    // The result codes of a failed fetch.
    static final int NOT_STATUS_PAGE = -1;
    static final int IO_ERROR = -2;
    static final int EMPTY_PAGE = -3;

    private final Listener listener;
    // The page and the result code when the fetch failed.
    private String html;
    /**
     * Stays 0 on success; on failure it holds one of the negative codes above.
     */
    private int result;

    HtmlFetchTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        String serverName;
        try {
            URL stream = new URL(urls[0]);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            // Shoutcast v1 servers send the status page, not the stream, to a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                // This is null when the server sends no icy-name, and then the parsed info keeps
                // its own serverName.
                serverName = connection.getHeaderField("icy-name");
                html = read(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Any failure to connect or read ends here with html still null, including an error
            // status that makes getInputStream throw.
            result = IO_ERROR;
            return null;
        }
        ShoutcastInfo info = parse(html);
        if (info != null && serverName != null) {
            info.serverName = serverName;
        }
        return info;
    }

    // Reads "current,status,peak,max,unique,bitrate,songtitle" from the page's text.
    private ShoutcastInfo parse(String page) {
        // Stripping tags turns <body>5,1,9,100,7,128,Song, Name</body> into plain text; the split
        // makes at most seven fields, so commas in the song title stay in the last one.
        String text = page.replaceAll("<[^>]*>", "").trim();
        if (text.length() == 0) {
            result = EMPTY_PAGE;
            return null;
        }
        String[] fields = text.split(",", 7);
        if (fields.length < 7) {
            result = NOT_STATUS_PAGE;
            return null;
        }
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            // A non-number in any of the first six fields marks the page as not a status page,
            // just as too few fields do.
            result = NOT_STATUS_PAGE;
            return null;
        }
        return info;
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            // Decoded as UTF-8; the finally block closes the stream even when a read fails.
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info != null) {
            listener.onInfoFetched(info);
        } else {
            listener.onFetchFailed(html, result);
        }
    }
}
