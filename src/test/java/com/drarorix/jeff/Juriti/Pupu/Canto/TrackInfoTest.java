/*
 * Robolectric tests of the audio screen's track info dialog. Each test opens the screen with its
 * services bound and saves a playlist of asset, stream or live tracks. It then long-presses a row,
 * picks track info, lets the background task finish and checks which headings and texts the dialog
 * shows. Live tracks fetch a status page through HtmlFetchTask, served here by a local HttpServer.
 * The fields page, hold, fetched, failedHtml and failedResult are shared between that server's
 * handler thread, the task listeners and the assertions. Call serve and savePlaylist before
 * startScreen, then showInfo, then finish.
 */
package com.drarorix.jeff.Juriti.Pupu.Canto;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.drarorix.jeff.Juriti.Pupu.Canto.stubs.RadioStation;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Asset folder of the bundled tracks; savePlaylist also names it as the playlist's folder.
     */
    private static final String FOLDER = "Audio209485/playlist_685658_633959_209485";
    /**
     * Registering metadata under this exact string makes the shadow retriever answer a data source
     * set to this URL.
     */
    private static final String STREAM = "http://localhost:18000/stream.wav";
    private final Application app = RuntimeEnvironment.getApplication();
    // A status page server of our own, on a free port: serves page at /7.html
    private HttpServer server;
    /**
     * Volatile because the server's handler thread reads it while the test thread replaces it
     * between fetches.
     */
    private volatile String page;
    // When set, the server answers only once it is counted down
    private volatile CountDownLatch hold;
    // What the listeners of a task were told
    private ShoutcastInfo fetched;
    private String failedHtml;
    private int failedResult;
    /**
     * Starts non-null, so a callback that hands on null is seen as a change to null.
     */
    private TrackInfo read = new TrackInfo();

    @Before
    public void setUp() {
        // A FileDescriptor data source is keyed by its offset, that is by the asset it opens
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    }

    @After
    public void tearDown() {
        // Undoes the file descriptor transform so other tests key data sources as usual.
        DataSource.reset();
        // Releases a handler still blocked in hold.await, so stopping the server does not leave it
        // waiting.
        if (hold != null) {
            hold.countDown();
        }
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void assetTrackShowsMetadataAndHidesEmptyHeadings() throws Exception {
        DataSource track = asset("track1.wav");
        // Keyed by the same asset offset that the screen's retriever will open, so the lookup
        // matches.
        ShadowMediaMetadataRetriever.addMetadata(track, METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata(track, METADATA_KEY_ALBUM, "Sine Waves");
        Audio209485 activity = startScreen();
        showInfo(activity, 0);
        Dialog info = finish(activity);
        assertShown(info, R.id.title_text, "First Tone");
        assertShown(info, R.id.artist_text, "Tone Maker");
        assertShown(info, R.id.album_text, "Sine Waves");
        // No year was registered and the track is not live, so those headings are GONE rather than
        // empty.
        assertHidden(info, R.id.year_heading, R.id.year_text, R.id.shoutcast_heading);
        assertShown(info, R.id.description_text, "A short 440 Hz tone bundled with the app.");
    }

    @Test
    public void streamTrackShowsMetadataFromItsUrl() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(STREAM, METADATA_KEY_ARTIST, "Remote Maker");
        ShadowMediaMetadataRetriever.addMetadata(STREAM, METADATA_KEY_YEAR, "2026");
        Audio209485 activity = startScreen();
        showInfo(activity, 2);
        Dialog info = finish(activity);
        assertShown(info, R.id.title_text, "Streamed Tone");
        assertShown(info, R.id.artist_text, "Remote Maker");
        assertShown(info, R.id.year_text, "2026");
        assertHidden(info, R.id.album_heading, R.id.shoutcast_heading);
        assertShown(info, R.id.description_text, "A short tone fetched over HTTP.");
    }

    @Test
    public void liveTrackShowsTheStationsOwnStatus() throws Exception {
        PlaylistManagerTest.startRadio();
        // Two open stream connections make the station count two current listeners.
        HttpURLConnection first = listen(), second = listen();
        try {
            savePlaylist("http://localhost:18000/live", "live");
            Audio209485 activity = startScreen();
            showInfo(activity, 0);
            Dialog info = finish(activity);
            String nl = System.getProperty("line.separator");
            // The dialog title is the playlist title, a blank line, then the station name from the
            // stream.
            assertShown(info, R.id.title_text, "Radio" + nl + nl + RadioStation.STATION_NAME);
            assertShown(info, R.id.shoutcast_text, activity.getString(R.string.metadata_status_online) + nl
                    + activity.getString(R.string.metadata_current_listeners, 2, 1) + nl
                    + activity.getString(R.string.metadata_peak_listeners, 2) + nl
                    + activity.getString(R.string.metadata_max_listeners, RadioStation.MAX_LISTENERS) + nl
                    + activity.getString(R.string.metadata_bitrate, RadioStation.BITRATE));
        } finally {
            first.disconnect();
            second.disconnect();
            RadioStation.stop();
        }
    }

    @Test
    public void unreadableMetadataOrMissingAssetStillShowsTitleAndDescription() throws Exception {
        ShadowMediaMetadataRetriever.addException(asset("track1.wav"), new IllegalArgumentException("not media"));
        // Row 0 is an asset whose metadata read throws; row 1 names an asset that does not exist.
        savePlaylist("track1.wav", "asset", "gone.wav", "asset");
        // Each on a fresh screen: the host prepares a managed dialog only when it creates it
        for (int row = 0; row < 2; row++) {
            Audio209485 activity = startScreen();
            showInfo(activity, row);
            Dialog info = finish(activity);
            assertShown(info, R.id.title_text, "Track " + row);
            assertShown(info, R.id.description_text, "About " + row);
            assertHidden(info, R.id.artist_heading, R.id.album_heading, R.id.year_heading, R.id.shoutcast_heading);
            // Neither failure leaves a task or a pending menu item behind.
            assertNull(activity.infoTask);
            assertNull(activity.trackInfoItem);
            activity.finish();
        }
    }

    @Test
    public void statusPageThatFailsFollowsOnFetchFailed() throws Exception {
        String bad = "<html><body>Server busy</body></html>";
        serve(bad);
        savePlaylist("http://localhost:" + server.getAddress().getPort() + "/live", "live");
        Audio209485 activity = startScreen();
        showInfo(activity, 0);
        // The fetch fails, so the latest dialog is still the progress dialog.
        Dialog progress = finish(activity);
        // -1 keeps the page; the progress dialog stays until cancelled and no info is shown
        assertEquals(bad, activity.lastTrackInfoHtml);
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        progress.cancel();
        idle();
        // -2 (server gone) keeps nothing
        server.stop(0);
        server = null;
        showInfo(activity, 0);
        finish(activity);
        // The page from the earlier failure is still there, since -2 does not replace it.
        assertEquals(bad, activity.lastTrackInfoHtml);
        assertFalse(activity.showingTrackInfo);
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheTaskAndShowsNothing() throws Exception {
        // The status page comes only after the progress dialog is cancelled
        hold = new CountDownLatch(1);
        serve("<html><body>1,1,1,10,1,64,Song</body></html>");
        savePlaylist("http://localhost:" + server.getAddress().getPort() + "/live", "live");
        Audio209485 activity = startScreen();
        Dialog progress = showInfo(activity, 0);
        assertTrue(progress instanceof ProgressDialog);
        // Kept before cancelling, because the screen clears infoTask once the dialog is cancelled.
        TrackInfoLoader task = activity.infoTask;
        progress.cancel();
        idle();
        // Lets the handler answer so the cancelled task can reach FINISHED.
        hold.countDown();
        finish(task);
        assertTrue(task.isCancelled());
        assertNull(activity.infoTask);
        assertNull(activity.trackInfoItem);
        assertFalse(activity.showingTrackInfo);
        // No info dialog replaced the cancelled progress dialog.
        assertEquals(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void statusPageParsing() throws Exception {
        // Seven comma fields; the song title's own comma must not shift the six numbers before it.
        serve("<html><head><meta></head><body>3,1,5,100,4,128,Song, with a comma</body></html>");
        fetch();
        // The server name comes from the icy-name response header, not from the page body.
        assertEquals("Test FM", fetched.getServerName());
        int[] values = {fetched.currentListeners, fetched.online, fetched.peakListeners, fetched.maxListeners,
                fetched.uniqueListeners, fetched.bitrate};
        assertEquals("[3, 1, 5, 100, 4, 128]", java.util.Arrays.toString(values));

        // Too few fields or a non-number give -1; an empty or blank body gives -3; in each case
        // the listener gets the page back.
        String[][] failing = {{"<html><body>3,1,5,100</body></html>", "-1"}, {"<html><body>3,1,x,100,4,128,Song</body></html>", "-1"},
                {"", "-3"}, {"<html><body> </body></html>", "-3"}};
        for (String[] c : failing) {
            page = c[0];
            fetch();
            assertEquals(c[0], failedHtml);
            assertEquals(Integer.parseInt(c[1]), failedResult);
        }
    }

    @Test
    public void tasksReportFailures() throws Exception {
        // No server, so the URL uses port 1 and the connection fails: -2 with null html.
        fetch();
        assertNull(failedHtml);
        assertEquals(-2, failedResult);

        // Nothing is registered for STREAM here, and the task hands on null.
        finish(new StreamInfoTask(info -> read = info).execute(STREAM));
        assertNull(read);
        // A retriever that throws on the URL also ends in null.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(STREAM), new IllegalArgumentException("unreachable"));
        read = new TrackInfo();
        finish(new StreamInfoTask(info -> read = info).execute(STREAM));
        assertNull(read);
    }

    /**
     * Binds the player and cache services, opens the screen and settles the main looper. It then
     * handles each started playlist manager intent directly through onHandleIntent, so the saved
     * playlist is loaded before rows are pressed. Other started services are drained without being
     * run.
     */
    private Audio209485 startScreen() {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        StartScreen.bindCacheService(Robolectric.buildService(AudioCacheService.class).create().get());
        Audio209485 activity = Robolectric.buildActivity(Audio209485.class).setup().get();
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(Audio209485_PlaylistManager.class.getName())) {
                Robolectric.buildService(Audio209485_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
            }
            idle();
        }
        return activity;
    }

    // Long-presses a row and picks "track info"; returns the dialog then shown
    private Dialog showInfo(Audio209485 activity, int row) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The RecyclerView creates no children until measured and laid out, so getChildAt(row)
        // would be null.
        list.measure(1000, 1000);
        list.layout(0, 0, 1000, 1000);
        assertTrue(list.getChildAt(row).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // The track info entry must be the first item of the context menu; clicking item 0 relies
        // on that.
        MenuItem item = (MenuItem) menu.getListView().getAdapter().getItem(0);
        assertEquals(app.getString(R.string.audio_context_menu_track_info), item.getTitle().toString());
        shadowOf(menu).clickOnItem(0);
        idle();
        return ShadowDialog.getLatestDialog();
    }

    // Lets the screen's task end and hand on its result; returns the dialog then shown
    private Dialog finish(Audio209485 activity) throws InterruptedException {
        // When the screen started no task there is nothing to wait for; only the looper is idled.
        if (activity.infoTask != null) {
            finish(activity.infoTask);
        }
        idle();
        return ShadowDialog.getLatestDialog();
    }

    private void finish(AsyncTask<?, ?, ?> task) throws InterruptedException {
        // Polls for at most 1000 × 10 ms, about ten seconds. It idles the main looper each time so
        // results posted back by the task can run.
        for (int i = 0; i < 1000 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
    }

    private void fetch() throws InterruptedException {
        fetched = null;
        failedHtml = null;
        failedResult = 0;
        // Port 1 stands for no server, so the fetch reports a failure to connect.
        String url = "http://localhost:" + (server != null ? server.getAddress().getPort() : 1) + "/live";
        finish(new HtmlFetchTask(new HtmlFetchTask.Listener() {
            @Override
            public void onInfoFetched(ShoutcastInfo info) {
                fetched = info;
            }

            @Override
            public void onFetchFailed(String html, int result) {
                failedHtml = html;
                failedResult = result;
            }
        }).execute(url));
    }

    private DataSource asset(String name) throws IOException {
        AssetFileDescriptor file = app.getAssets().openFd(FOLDER + "/" + name);
        // The offset of the opened asset becomes its key through the transform set in setUp.
        return DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
    }

    // Saves the screen's playlist as the app does after expanding: (uri, type) pairs
    private void savePlaylist(String... tracks) throws IOException {
        // Arguments come in (uri, type) pairs; a trailing odd argument is dropped by the integer
        // division.
        int n = tracks.length / 2;
        String[] uris = new String[n], titles = new String[n], descriptions = new String[n], types = new String[n];
        for (int i = 0; i < n; i++) {
            uris[i] = tracks[2 * i];
            types[i] = tracks[2 * i + 1];
            // Live rows are titled "Radio", others "Track i", matching what the tests assert.
            titles[i] = types[i].equals("live") ? "Radio" : "Track " + i;
            descriptions[i] = "About " + i;
        }
        Playlist playlist = new Playlist.PlaylistBuilder(Audio209485.class.getName(), FOLDER)
                .addTracks(uris, titles, descriptions, types).build();
        new Playlist.PlaylistLoader(playlist).save(app, "Audio209485_playlist.json");
    }

    private void serve(String body) throws IOException {
        page = body;
        // Port 0 lets the system pick a free loopback port, which the tests read back from
        // getAddress.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", ex -> {
            try {
                if (hold != null) {
                    // Blocks this request until the test counts down, keeping the task running
                    // meanwhile.
                    hold.await();
                }
            } catch (InterruptedException ignored) {
            }
            byte[] bytes = page.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("icy-name", "Test FM");
            // An empty page is sent with length -1, meaning no body at all.
            ex.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    // Opens a live stream connection: one more listener of the station
    private static HttpURLConnection listen() throws IOException {
        // Each open connection to the station's live path counts as one listener until it is
        // disconnected.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:18000/live").openConnection();
        assertEquals(200, connection.getResponseCode());
        return connection;
    }

    private static void assertShown(Dialog dialog, int id, String text) {
        TextView view = dialog.findViewById(id);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(text, view.getText().toString());
    }

    private static void assertHidden(Dialog dialog, int... ids) {
        for (int id : ids) {
            // GONE, not INVISIBLE: the hidden headings take no space in the dialog.
            assertEquals(View.GONE, dialog.findViewById(id).getVisibility());
        }
    }

    private static void idle() {
        // Runs everything queued on the main looper, including results posted there by tasks and
        // dialogs.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
