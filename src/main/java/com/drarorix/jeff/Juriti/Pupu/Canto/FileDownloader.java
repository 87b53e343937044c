/*
 * Downloads one request at a time on the IntentService worker, streaming the URL's body into the
 * target path with HttpURLConnection and reporting each stage as a local broadcast that carries
 * all the request's extras. Cancel intents skip the queue: onStartCommand records a cancel time
 * per URL in a concurrent map at once, and isCancelled compares it with the request's own
 * timestamp before connecting, during the copy and after it. A copy cut short by a cancel or
 * stopped by an IOException deletes the target file.
 */
package com.drarorix.jeff.Juriti.Pupu.Canto;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/*
 * Downloads a URL into a file, one request after another, and broadcasts DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR with the request's extras.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL =
            "com.drarorix.jeff.Juriti.Pupu.Canto.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX =
            "com.drarorix.jeff.Juriti.Pupu.Canto.FileDownloader.broadcast.";
    private static final String EXTRA_TIMESTAMP = "com.drarorix.jeff.Juriti.Pupu.Canto.extra.TIMESTAMP";

    // Time of the latest cancel of each URL: it cancels the requests made before it
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is noted at once, so it reaches the running and the queued requests
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (fromUri != null) {
                // A cancel without a timestamp uses its arrival time, so it covers every request
                // stamped up to now.
                cancels.put(fromUri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        // The cancel intent is still queued, and onHandleIntent drops it at once.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ((intent == null) || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        // Checked before connecting, so a request cancelled while queued reports CANCELLED without
        // touching the network or the file.
        if (isCancelled(intent)) {
            broadcast(intent, "CANCELLED");
            return;
        }
        File file = new File(toPath);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.drarorix.jeff.Juriti.Pupu.Canto.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status other than 200 is an error; a 404, for example, reports
            // download_error_http with 404 and writes no file.
            if (code != HttpURLConnection.HTTP_OK) {
                error(intent, getString(R.string.download_error_http, code));
                return;
            }
            String type = connection.getContentType();
            if (type != null) {
                // Parameters are dropped before the lookup: "Audio/MPEG; charset=x" becomes
                // "audio/mpeg", which is then matched against the refused list.
                type = type.split(";")[0].trim().toLowerCase();
                ArrayList<String> refused = intent.getStringArrayListExtra(
                        "com.drarorix.jeff.Juriti.Pupu.Canto.extra.UNACCEPTABLE_MIME_TYPES");
                if ((refused != null) && refused.contains(type)) {
                    error(intent, getString(R.string.download_error_mime_type, type));
                    return;
                }
            }
            broadcast(intent, "DOWNLOADING");
            // This is -1 when the server sends no length; it is passed on unchanged in every
            // progress broadcast.
            long total = connection.getContentLengthLong();
            long bytes = 0;
            long lastProgress = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    // A cancel seen mid-copy stops the loop without writing the current buffer;
                    // the try block closes both streams before the file is deleted below.
                    if (isCancelled(intent)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    bytes += count;
                    // Progress at most four times a second
                    long now = System.currentTimeMillis();
                    // lastProgress starts at 0, so the first chunk always reports; chunks at 100
                    // ms and 200 ms after that stay silent until 250 ms have passed since the last
                    // report.
                    if (now - lastProgress >= 250) {
                        lastProgress = now;
                        progress(intent, bytes, total);
                    }
                }
            }
            // Rechecked after the loop so a download cancelled during the copy is deleted and
            // reported as CANCELLED rather than DOWNLOADED.
            if (isCancelled(intent)) {
                file.delete();
                broadcast(intent, "CANCELLED");
                return;
            }
            // Sends the final byte count even when the throttle skipped the last chunks.
            progress(intent, bytes, total);
            broadcast(intent, "DOWNLOADED");
        }
        catch (IOException e) {
            // A connection, read or write failure removes the partial file and uses the
            // exception's text as the message.
            file.delete();
            error(intent, e.toString());
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // Whether a cancel came after this request was made
    private boolean isCancelled(Intent intent) {
        // A request without a timestamp counts as 0, so a recorded cancel with any non-negative
        // time cancels it; a URL never cancelled has no entry and never matches.
        Long cancelTime = cancels.get(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        return (cancelTime != null)
                && (intent.getLongExtra(EXTRA_TIMESTAMP, 0) <= cancelTime);
    }

    private void progress(Intent intent, long bytes, long total) {
        Intent progress = new Intent(BROADCAST_PREFIX + "PROGRESS");
        // Receivers tell downloads apart by the copied extras, such as the source URL and target
        // path.
        progress.putExtras(intent);
        progress.putExtra("com.drarorix.jeff.Juriti.Pupu.Canto.extra.PROGRESS_BYTES", bytes);
        progress.putExtra("com.drarorix.jeff.Juriti.Pupu.Canto.extra.TOTAL_BYTES", total);
        send(progress);
    }

    private void error(Intent intent, String message) {
        Intent error = new Intent(BROADCAST_PREFIX + "ERROR");
        error.putExtras(intent);
        error.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        send(error);
    }

    private void broadcast(Intent intent, String what) {
        Intent reply = new Intent(BROADCAST_PREFIX + what);
        reply.putExtras(intent);
        send(reply);
    }

    private void send(Intent intent) {
        // Receivers' intent filters must list CATEGORY_DEFAULT, or LocalBroadcastManager will not
        // deliver these intents to them.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
