/*
 * Robolectric tests of the audio cache service against a loopback HttpServer that sends SIZE-byte
 * bodies as WAV, as an HTML page or with 404. A local-broadcast receiver records each cache
 * broadcast in got. pump stands in for the system, running each started service intent. A test
 * calls start, drives the service by intents or direct calls, then awaits a condition on
 * broadcasts, started intents or cache state. setUp and tearDown reset the broadcast manager, the
 * static cache maps, the server and the helper services.
 */
package com.drarorix.jeff.Juriti.Pupu.Canto;

import static com.drarorix.jeff.Juriti.Pupu.Canto.AudioCacheService.*;
import static com.drarorix.jeff.Juriti.Pupu.Canto.CacheItem.CacheState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.drarorix.jeff.Juriti.Pupu.Canto.stubs.RadioStation;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of the cache broadcast actions; has and last add the short name, e.g. B + "SAVED".
     */
    static final String B = "com.drarorix.jeff.Juriti.Pupu.Canto.AudioCache.broadcast.";
    /**
     * Each response body has this many bytes, so the progress maximum and the cached file length
     * are checked against it.
     */
    static final int SIZE = 20000;
    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> got = new ArrayList<>(), started = new ArrayList<>();
    /**
     * One instance per helper class name, built on first use by pump and destroyed in tearDown.
     */
    final Map<String, Service> helpers = new HashMap<>();
    /**
     * The Accept header of each request in arrival order, used to count fetches and check the
     * requested type.
     */
    final List<String> accepts = new ArrayList<>();
    /**
     * Holds requests to /slow paths until it is counted down or ten seconds pass; tearDown
     * releases it.
     */
    final CountDownLatch slow = new CountDownLatch(1);
    HttpServer server;
    ServiceController<AudioCacheService> ctl;
    AudioCacheService svc;
    /**
     * Progress maximum from the download notification at the last PROGRESS broadcast; it stays -1
     * until one arrives.
     */
    long progressMax = -1;
    ActivityController<Audio209485> screen;

    // The server and the cache service with audio_cache.dat selected
    void start() throws Exception {
        // Port 0 lets the system pick a free loopback port, which url reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            accepts.add(ex.getRequestHeaders().getFirst("Accept"));
            String p = ex.getRequestURI().getPath();
            if (p.startsWith("/slow")) {
                try { slow.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) { }
            }
            ex.getResponseHeaders().set("Content-Type", p.equals("/page") ? "text/html" : "audio/wav");
            // Paths ending in .wav and /page get 200 and all others 404, yet each still gets SIZE
            // zero bytes; for example, /missing is a 404 with a body.
            ex.sendResponseHeaders(p.endsWith(".wav") || p.equals("/page") ? 200 : 404, SIZE);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(new byte[SIZE]);
            }
        });
        // A cached pool lets a held /slow request wait beside other requests without blocking
        // them.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        record();
        svc.selectFile("audio_cache.dat");
        // Selecting the file must start exactly one loader for audio_cache.dat and produce an
        // ERROR broadcast. Clearing got afterwards means each test sees only its own broadcasts.
        await(() -> loads("audio_cache.dat") == 1 && has("ERROR"));
        got.clear();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    // The cache service and a recorder of its broadcasts
    void record() {
        ctl = Robolectric.buildService(AudioCacheService.class).create();
        svc = ctl.get();
        // Progress uses a FileDownloader action outside B, so it is the filter's first action.
        IntentFilter filter = new IntentFilter("com.drarorix.jeff.Juriti.Pupu.Canto.FileDownloader.broadcast.PROGRESS");
        for (String b : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED"}) {
            filter.addAction(B + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
                if (intent.getAction().endsWith("PROGRESS")) {
                    progressMax = shadowOf(app.getSystemService(NotificationManager.class))
                            .getNotification(R.id.audio_download_notification).extras.getInt(Notification.EXTRA_PROGRESS_MAX);
                }
            }
        }, filter);
    }

    // Runs what was started as a device would: the cache service's commands on it, the helpers'
    // through their onStartCommand (an IntentService works on its own thread)
    void pump() throws Exception {
        // Drains the shadow application's queue of started services. Each intent joins started
        // before it runs, and its position in started becomes the start id.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(i);
            String name = i.getComponent().getClassName();
            // The host records a bind here too; a bind runs no command
            if (name.endsWith("AudioCacheService")) {
                // An intent without an action is a bind and runs no command.
                if (i.getAction() != null) {
                    ctl.withIntent(i).startCommand(0, started.size());
                }
            }
            else if (name.contains("AudioCache") || name.endsWith("FileDownloader")) {
                if (!helpers.containsKey(name)) {
                    helpers.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get());
                }
                helpers.get(name).onStartCommand(i, 0, started.size());
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    void await(BooleanSupplier done) throws Exception {
        // Polls up to 500 times with 10 ms sleeps, about five seconds plus pump time, then fails
        // if the condition still does not hold.
        for (int n = 0; n < 500 && !done.getAsBoolean(); n++) {
            pump();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    boolean has(String broadcast) {
        return last(broadcast) != null;
    }

    Intent last(String broadcast) {
        // reduce keeps the later element, so this returns the most recent broadcast with that
        // action, or null if none arrived.
        return got.stream().filter(i -> i.getAction().equals(B + broadcast)).reduce((a, b) -> b).orElse(null);
    }

    long loads(String file) {
        // Counts started intents whose class ends in Loader and whose EXTRA_FILENAME equals the
        // file.
        return started.stream().filter(i -> i.getComponent().getClassName().endsWith("Loader")
                && file.equals(i.getStringExtra(EXTRA_FILENAME))).count();
    }

    Intent command(String action, String uri) {
        return new Intent(action, null, app, AudioCacheService.class).putExtra(EXTRA_FROM_URI, uri);
    }

    // The broadcast manager and the service's maps outlive a test: start each test afresh
    @Before
    public void setUp() throws Exception {
        // Setting the private mInstance to null makes the next getInstance build a new manager
        // with no receivers from earlier tests.
        java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        for (String f : new String[] {"audio_cache.dat", "one.dat", "two.dat", "Audio209485_cache.dat"}) {
            // A null entry is stored for each file name the tests use, so no test starts with a
            // map already in memory.
            AudioCacheService.putCache(f, null);
        }
    }

    @After
    public void tearDown() {
        if (screen != null) {
            screen.stop().destroy();
        }
        if (ctl != null) {
            ctl.destroy();
        }
        // Releases any held /slow request before the server stops.
        slow.countDown();
        if (server != null) {
            server.stop(0);
        }
        for (Service s : helpers.values()) {
            s.onDestroy();
        }
        RadioStation.stop();
    }

    @Test
    public void downloadCachesTrackAutoplaysAndSaves() throws Exception {
        start();
        String u = url("/a.wav");
        // The autoplay PendingIntent targets AudioService with the action play, which the test
        // later looks for in started.
        ctl.withIntent(command(ACTION_DOWNLOAD, u).putExtra(EXTRA_AUTOPLAY, true).putExtra(EXTRA_AUTOPLAY_INTENT,
                PendingIntent.getService(app, 1, new Intent("play", null, app, AudioService.class), 0))).startCommand(0, 1);
        await(() -> has("SAVED"));
        assertEquals("audio/*", accepts.get(0));
        assertTrue(has("DOWNLOADING") && has("DOWNLOADED"));
        assertEquals(SIZE, progressMax);
        String path = svc.getFilePath(u);
        // The file must lie under the cache directory and hold all SIZE bytes, and the saved
        // audio_cache.dat must list the URL as cached.
        assertTrue(svc.isCached(u) && path.startsWith(svc.cache.getDirectory()));
        assertEquals(SIZE, new File(path).length());
        assertTrue(started.stream().anyMatch(i -> "play".equals(i.getAction())));
        assertTrue(AudioCacheLoader.read(app, "audio_cache.dat").isCached(u));
        assertTrue(shadowOf(svc).isForegroundStopped());
    }

    @Test
    public void cachedRefusedAndFailedDownloads() throws Exception {
        start();
        String u = url("/a.wav");
        svc.downloadItem(u);
        await(() -> svc.isCached(u));
        int before = accepts.size();
        // The track is already cached, so the repeat must send no request and the Accept count
        // must stay at before.
        svc.downloadItem(u);
        pump();
        assertTrue(has("ALREADY_IN_CACHE"));
        assertEquals(before, accepts.size());
        assertEquals(READY, svc.getItem(u).state);
        assertTrue(shadowOf(svc).isForegroundStopped());
        // An overwrite fetches the cached track again and tells the downloader so
        svc.download(u, true, false, null);
        await(() -> accepts.size() == before + 1);
        assertTrue(started.stream().anyMatch(i -> i.getBooleanExtra(EXTRA_OVERWRITE, false)));
        String page = url("/page");
        // /page answers 200 with text/html, so the download ends in ERROR and the message names
        // that content type.
        svc.downloadItem(page);
        await(() -> has("ERROR"));
        assertEquals(ERROR, svc.getItem(page).state);
        assertTrue(last("ERROR").getStringExtra(EXTRA_ERROR_MESSAGE).contains("text/html"));
    }

    @Test
    public void deleteRemovesFileOrReportsError() throws Exception {
        start();
        String u = url("/a.wav");
        svc.downloadItem(u);
        await(() -> svc.isCached(u));
        String path = svc.getFilePath(u);
        ctl.withIntent(command(ACTION_DELETE, u)).startCommand(0, 1);
        await(() -> has("DELETED"));
        assertFalse(new File(path).exists() || svc.isCached(u));
        svc.downloadItem(u);
        await(() -> svc.isCached(u));
        // A folder with a file in it cannot be deleted
        assertTrue(new File(path).delete() && new File(path).mkdir() && new File(path, "x").createNewFile());
        got.clear();
        ctl.withIntent(command(ACTION_DELETE, u)).startCommand(0, 1);
        await(() -> has("ERROR"));
        assertEquals(app.getString(R.string.unable_to_delete_file, path),
                last("ERROR").getStringExtra(EXTRA_ERROR_MESSAGE));
        assertTrue(svc.isCached(u));
    }

    @Test
    public void saveLoadSelectAndMergeCacheFiles() throws Exception {
        start();
        File old = app.getFileStreamPath("audio_cache.dat");
        // u1 goes into audio_cache.dat's map. Switching to one.dat must save that file and load
        // one.dat, which lacks u1.
        svc.setItemValue("u1", 5);
        svc.selectFile("one.dat");
        await(() -> old.exists() && loads("one.dat") == 1);
        assertFalse(svc.isTracked("u1"));
        // The file left is merged back and deleted, then never asked for again
        svc.loadCache("audio_cache.dat");
        await(() -> !old.exists() && svc.isTracked("u1"));
        assertEquals(5, svc.getItem("u1").value);
        // The missing file is marked notfound_gone.dat in preferences, so the repeated loadCache
        // of it starts no second loader, while audio_cache.dat is loaded again.
        svc.loadCache("gone.dat");
        await(() -> app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_gone.dat", false));
        svc.loadCache("gone.dat");
        svc.loadCache("audio_cache.dat");
        pump();
        assertEquals(1, loads("gone.dat"));
        assertEquals(2, loads("audio_cache.dat"));
        // SAVE_CACHE then LOAD_CACHE of the current file keep what is in memory
        got.clear();
        // Without an extra, the intent acts on the current file, one.dat.
        ctl.withIntent(new Intent(ACTION_SAVE_CACHE)).startCommand(0, 1);
        await(() -> has("SAVED"));
        assertTrue(AudioCacheLoader.read(app, "one.dat").isTracked("u1"));
        svc.setItemValue("u2", 7);
        got.clear();
        ctl.withIntent(new Intent(ACTION_LOAD_CACHE)).startCommand(0, 1);
        await(() -> loads("one.dat") == 2 && has("LOADED"));
        assertTrue(svc.isTracked("u1") && svc.isTracked("u2"));
        assertEquals(svc.cache, AudioCacheService.getCache("one.dat"));
    }

    @Test
    public void downloadForFileNoLongerInMemoryGoesThroughUpdater() throws Exception {
        start();
        String u = url("/a.wav");
        svc.downloadItem(u);
        // The service switches files and the static map for audio_cache.dat is dropped while the
        // download runs. The finished download must still reach that file on disk.
        svc.selectFile("two.dat");
        AudioCacheService.putCache("audio_cache.dat", null);
        await(() -> has("DOWNLOADED") && shadowOf(svc).isForegroundStopped());
        AudioCacheMap saved = AudioCacheLoader.read(app, "audio_cache.dat");
        assertTrue(saved.isCached(u) && new File(saved.getFilePath(u)).exists());
        assertEquals(DOWNLOADED, saved.getState(u));
        // The service now holds two.dat's map, which never tracked the URL.
        assertFalse(svc.isTracked(u));
    }

    @Test
    public void audioScreenBindsMergesAndRefreshes() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app).withResources(app, R.array.Audio209485_track_files,
                R.array.Audio209485_track_titles, R.array.Audio209485_track_descriptions, R.array.Audio209485_track_types);
        Playlist playlist = builder.build();
        String kept = playlist.getUri(2), downloaded = playlist.getUri(1);
        File file = new File(app.getFilesDir(), "track.wav");
        assertTrue(file.createNewFile());
        // Older cache file: a kept track, its file gone, still playing; a downloaded one on disk
        AudioCacheMap older = new AudioCacheMap(null);
        older.setCached(kept, true);
        older.setFilePath(kept, new File(app.getFilesDir(), "gone.wav").getPath());
        older.setState(kept, PLAYING);
        older.setFilePath(downloaded, file.getPath());
        older.setState(downloaded, DOWNLOADED);
        // The file is written under the screen's old cache name, which the bound service must
        // merge into audio_cache.dat and then delete.
        AudioCacheSaver.write(app, "Audio209485_cache.dat", older);

        // From the start: the screen binds the cache service, which loads audio_cache.dat and
        // merges the older file; the playlist manager hands the screen its playlist
        PlaylistManagerTest.startRadio();
        screen = StartScreen.launch(Audio209485.class);
        svc = (AudioCacheService) StartScreen.service(AudioCacheService.class, null);
        assertTrue(svc.isTracked(kept) && !app.getFileStreamPath("Audio209485_cache.dat").exists());
        assertEquals(svc.cache, AudioCacheService.getCache("audio_cache.dat"));
        // The started screen holds two bound connections, and stop releases both.
        assertEquals(2, shadowOf(app).getBoundServiceConnections().size());
        screen.stop();
        assertEquals(0, shadowOf(app).getBoundServiceConnections().size());
        screen.start();
        StartScreen.settle();
        // After the restart the kept track's missing file makes it uncached and its PLAYING state
        // becomes STOPPED. The downloaded track, whose file exists, stays cached.
        assertTrue(!svc.isCached(kept) && svc.isCached(downloaded) && svc.getItem(kept).state == STOPPED);
        // The track whose file is gone is downloaded again, and the cache saved
        app.startService(command(ACTION_DOWNLOAD, kept));
        StartScreen.settle();
        assertEquals(DOWNLOADED, svc.getItem(kept).state);
        assertTrue(AudioCacheLoader.read(app, "audio_cache.dat").isCached(kept));
    }

    @Test
    public void mapStatesMergeAndFilePaths() throws Exception {
        List<String> reported = new ArrayList<>(), deleted = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap((u, p, ok) -> deleted.add(u + p + ok));
        map.statusListener = (u, s) -> reported.add(u + s);
        map.setState("u", QUEUED);
        // Setting the same state twice reports it only once.
        map.setState("u", QUEUED);
        assertEquals(List.of("uQUEUED"), reported);
        assertTrue(map.isTracked("u") && !map.isCached("u") && !map.isTracked("x"));
        assertEquals(NONE, map.getState("x"));
        String a = map.makeFilePath("http://h/a/b.wav");
        assertTrue(a.startsWith(map.getDirectory() + File.separator) && a.endsWith("b.wav"));
        // The same path on different hosts gives different file names.
        assertNotEquals(a, map.makeFilePath("http://g/a/b.wav"));
        // Only a replaced file that exists is deleted and reported
        File first = new File(app.getFilesDir(), "first.wav");
        assertTrue(first.createNewFile());
        map.setFilePath("u", first.getPath());
        map.setFilePath("u", first.getPath());
        map.setFilePath("u", a);
        // The repeated path deletes nothing. Replacing first.wav with a deletes first.wav and
        // reports true. Replacing a, which was never created, reports nothing.
        map.setFilePath("u", first.getPath());
        assertEquals(List.of("u" + first.getPath() + "true"), deleted);
        assertFalse(first.exists());
        // Merged entries win over the map's own
        AudioCacheMap other = new AudioCacheMap(null);
        other.setCached("u", true);
        other.setValue("w", 3);
        map.setValue("z", 1);
        // Merging makes u cached and adds w with value 3, while z, found only in map, is kept.
        map.merge(other);
        assertTrue(map.isCached("u") && map.isTracked("z"));
        assertEquals(3, map.getItem("w").value);
    }

    @Test
    public void activeDownloadsCountAcrossRepeatCancelAndError() throws Exception {
        start();
        String slowUrl = url("/slow.wav"), queued = url("/b.wav"), missing = url("/missing");
        svc.downloadItem(slowUrl);
        await(() -> accepts.size() == 1);
        // While slow.wav is held, a repeat, a 404, a cancelled queued track and a null URL must
        // not end the foreground state.
        svc.downloadItem(slowUrl);
        svc.downloadItem(missing);
        svc.downloadItem(queued);
        svc.cancelDownload(queued);
        svc.downloadItem(null);
        pump();
        assertFalse(shadowOf(svc).isForegroundStopped());
        slow.countDown();
        // Releasing the slow request lets the work finish. The queued track ends CANCELLED, and a
        // single Saver start covers all downloads.
        await(() -> svc.getItem(queued).state == CANCELLED && has("SAVED"));
        assertEquals(ERROR, svc.getItem(missing).state);
        assertTrue(svc.isCached(slowUrl));
        assertTrue(shadowOf(svc).isForegroundStopped());
        assertEquals(1, started.stream().filter(i -> i.getComponent().getClassName().endsWith("Saver")).count());
    }
}
