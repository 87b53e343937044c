/*
 * Checks how the Audio209485 screen and both playlist manager services load, expand, save and
 * report a playlist, with a local radio stub serving the live track. setUp resets the shared
 * broadcast manager and makes a real AudioService the bound player. It also clears both managers'
 * static current playlist and records every manager broadcast in broadcasts as a space-separated
 * "ACTION[:STATUS]" string. Screen tests start the activity and call drain, which hands each
 * queued manager intent to a new manager on the test thread. Manager tests call send, which hands
 * one intent over and returns what it broadcast, and rewriteSaved edits the saved file between
 * starts.
 */
package com.drarorix.jeff.Juriti.Pupu.Canto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ImageView;

import com.drarorix.jeff.Juriti.Pupu.Canto.stubs.RadioStation;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.net.BindException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Each manager's actions, broadcasts and extras are named from its prefix: prefix +
     * "action.LOAD", prefix + "broadcast.ERROR", and extraPrefix(prefix) for the extras.
     */
    private static final String M85 = "com.example.player.Juriti.Pupu.Canto.Audio209485.PlaylistManager.";
    private static final String M82 = "com.drarorix.jeff.Juriti.Pupu.Canto.Audio209482.PlaylistManager.";
    /**
     * The screen's saved playlist in the app's files dir; rewriteSaved edits it and checkPaths
     * deletes or corrupts it.
     */
    private static final String FILE = "Audio209485_playlist.json";
    /**
     * The URI that both station lists expand to; track 3 of the screen's playlist ends up with it.
     */
    private static final String LIVE = "http://localhost:18000/live";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each broadcast is appended as a space then the action tail, e.g. "
     * PLAYLIST_NOT_LOADED:NOT_FOUND"; send clears it before each intent.
     */
    private final StringBuilder broadcasts = new StringBuilder();
    private AudioService player;

    /**
     * Retries once a second while the port is still bound; i runs from 0 to 120, so the 121st
     * failure, about two minutes in, is rethrown.
     */
    static void startRadio() throws Exception {
        for (int i = 0; ; i++) {
            try {
                RadioStation.start(RadioStation.PORT);
                return;
            } catch (BindException taken) {
                if (i == 120) {
                    throw taken;
                }
                Thread.sleep(1000);
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        // A fresh process: the support library's broadcast manager would otherwise keep the
        // receivers of earlier tests.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // The field is static, so it is set on null; the next getInstance call builds a new
        // manager with no receivers.
        instance.set(null, null);
        // Registering this instance's binder below makes any bindService to AudioService connect
        // to this object, so tests can set and read its playlist.
        player = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), player.onBind(null));
        StartScreen.bindCacheService(Robolectric.buildService(AudioCacheService.class).create().get());
        // The managers keep the current playlist in static state that outlives a test; clearing it
        // keeps one test's playlist out of the next.
        Audio209485_PlaylistManager.setCurrentPlaylist(null);
        Audio209482_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        // One filter covers the five broadcasts of both managers, so any test can read either.
        for (String b : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
            filter.addAction(M85 + "broadcast." + b);
            filter.addAction(M82 + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The status key, e.g. for M85 + "broadcast.ERROR" it is
                // "com.example.player.Juriti.Pupu.Canto.PlaylistManager.extra.STATUS".
                String status = intent.getStringExtra(extraPrefix(intent.getAction()) + "STATUS");
                // Keeps only what follows "broadcast.", giving " ERROR:ERROR_SAVING", or "
                // PLAYLIST_EXPANDED" when no status is attached.
                broadcasts.append(' ').append(intent.getAction().replaceAll(".*broadcast.", "")).append(status != null ? ":" + status : "");
            }
        }, filter);
        // Started last, so the stub is up before any test starts the screen or expands a playlist.
        startRadio();
    }

    private static String extraPrefix(String managerName) {
        // Replaces the "Audio2094NN.PlaylistManager." segment and everything after it, so a bare
        // prefix and a full action give the same result: M82 + "action.LOAD" becomes
        // "com.drarorix.jeff.Juriti.Pupu.Canto.PlaylistManager.extra.".
        return managerName.replaceAll("Audio2094\\d\\d\\.PlaylistManager\\..*", "PlaylistManager.extra.");
    }

    @After
    public void tearDown() {
        // Frees the stub's port for the next test's startRadio.
        RadioStation.stop();
    }

    private void idle() {
        // Runs queued main-thread work, which delivers local broadcasts and the screen's posted UI
        // updates.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void handle(IntentService service, Intent intent) {
        // Calls onHandleIntent directly on the test thread, so the manager's work and broadcasts
        // are done before the call returns.
        if (service instanceof Audio209485_PlaylistManager) {
            ((Audio209485_PlaylistManager) service).onHandleIntent(intent);
        } else {
            ((Audio209482_PlaylistManager) service).onHandleIntent(intent);
        }
    }

    // Runs the playlist manager intents the screen starts, as a device would, until none is left.
    private void drain() {
        idle();
        // Each pass takes the oldest started-service intent and idles after handling it, so
        // intents started while earlier ones were handled are picked up by the same loop; intents
        // for other services are taken off the queue and dropped.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; idle()) {
            if (Audio209485_PlaylistManager.class.getName().equals(next.getComponent().getClassName())) {
                // A new manager for each intent, built with that intent, as the system would start
                // one.
                handle(Robolectric.buildService(Audio209485_PlaylistManager.class, next).create().get(), next);
            }
        }
    }

    private ActivityController<Audio209485> start() {
        // setup() takes the activity through create, start and resume, which starts the LOAD
        // intent that drain then handles.
        ActivityController<Audio209485> screen = Robolectric.buildActivity(Audio209485.class).setup();
        drain();
        return screen;
    }

    private static String shown(Audio209485 screen, int row) {
        // Reads the row as "title|uri" from the adapter, so it does not depend on which rows are
        // laid out.
        AudioItem item = (AudioItem) ((AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(row);
        return item.title + "|" + item.uri;
    }

    private static int currentRow(Audio209485 screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Measured and laid out at 480x2000 so the rows exist as child views to search.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            // The row showing the now-playing marker; -1 when no laid-out row shows it.
            if (list.getChildAt(i).findViewById(R.id.now_playing).isShown()) {
                return list.getChildAdapterPosition(list.getChildAt(i));
            }
        }
        return -1;
    }

    private static MenuItem item(Audio209485 screen, int id) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    // Gives the saved file an age and a title of its own for the radio track.
    private void rewriteSaved(long age, String radioTitle) throws Exception {
        File file = new File(app.getFilesDir(), FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // The timestamp becomes now minus age, so age 0 reads as fresh and 2 * 86400000 ms (two
        // days) as stale; track 3, the radio track, gets its own title to tell a loaded file from
        // a re-expanded one.
        json.put("timestamp", System.currentTimeMillis() - age).getJSONArray("tracks").getJSONObject(3).put("title", radioTitle);
        Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
    }

    @Test
    public void firstStartExpandsTheListShowsAndSavesIt() throws Exception {
        // Built by hand rather than with start(), so the LOAD can be handled alone before the rest
        // is drained.
        Audio209485 screen = Robolectric.buildActivity(Audio209485.class).setup().get();
        // With no saved file, the first intent the screen starts is LOAD.
        Intent load = shadowOf(app).getNextStartedService();
        assertEquals(M85 + "action.LOAD", load.getAction());
        handle(Robolectric.buildService(Audio209485_PlaylistManager.class, load).create().get(), load);
        idle();
        assertEquals(PlaylistStatus.NOT_FOUND, Audio209485_PlaylistManager.getStatus(app));
        // The refresh item's expanded action view is the progress shown while the NOT_FOUND result
        // leads to expanding.
        assertTrue(item(screen, R.id.refresh).isActionViewExpanded());
        // Runs the remaining intents, after which the progress closes and the expanded playlist is
        // shown.
        drain();
        assertFalse(item(screen, R.id.refresh).isActionViewExpanded());
        // Four tracks; row 3 shows the station's name and live URI, taken from the station list.
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals(RadioStation.STATION_NAME + "|" + LIVE, shown(screen, 3));

        // Reads back the file the screen saved, to check that it kept the live URI and the asset
        // folder.
        Playlist.PlaylistLoader saved = new Playlist.PlaylistLoader();
        saved.load(app, FILE);
        assertEquals(LIVE, saved.getPlaylist(app).getUri(3));
        assertEquals(PlaylistTest.FOLDER, saved.getPlaylist(app).folder);
    }

    @Test
    public void nextStartLoadsAFreshFileAndExpandsAStaleOneAgain() throws Exception {
        // The first run saves the file; then the screen is torn down and any remaining intents
        // run.
        start().pause().stop().destroy();
        drain();
        rewriteSaved(0, "Saved Radio");
        // A fresh file is loaded as it is, so row 3 shows the title written into it.
        assertEquals("Saved Radio|" + LIVE, shown(start().get(), 3));
        rewriteSaved(2 * 86400000L, "Saved Radio");
        // A two-day-old file is expanded again, so row 3 shows the station's own name.
        assertEquals(RadioStation.STATION_NAME + "|" + LIVE, shown(start().get(), 3));
    }

    @Test
    public void refreshExpandsAgainWithProgressUntilExpandedOrError() {
        Audio209485 screen = start().get();
        MenuItem refresh = item(screen, R.id.refresh);
        // The action view exists but is collapsed once the first load has finished.
        assertTrue(refresh.getActionView() != null && !refresh.isActionViewExpanded());
        // Selecting refresh is reported as handled and expands the progress, which stays until the
        // manager reports.
        assertTrue(screen.onOptionsItemSelected(refresh));
        assertTrue(refresh.isActionViewExpanded());
        drain();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(PlaylistStatus.SAVED, Audio209485_PlaylistManager.getStatus(app));

        // The manager has lost the playlist to expand: ERROR_EXPANDING.
        screen.onOptionsItemSelected(refresh);
        // Cleared after the EXPAND is queued but before drain runs it; the error still closes the
        // progress.
        Audio209485_PlaylistManager.setCurrentPlaylist(null);
        drain();
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio209485_PlaylistManager.getStatus(app));
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void shuffleAndRepeatSwitchFollowPersistAndMoveTheCurrentTrack() {
        // The player holds another list and plays nothing: prev and next move this screen's track.
        player.setPlaylist(new Playlist.PlaylistBuilder("other", "x").addTracks(new String[] { "a" },
                new String[1], new String[1], new String[] { "asset" }).build());
        ActivityController<Audio209485> controller = start();
        Audio209485 screen = controller.get();
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        ImageView prev = screen.findViewById(R.id.prev);
        // The first click switches the indicator to the repeat-one icon; the second moves on to
        // repeat all, as the menu check below shows.
        repeat.performClick();
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        repeat.performClick();
        // While shuffle is off its indicator's tint differs from prev's; turning it on gives it
        // prev's tint.
        assertNotEquals(prev.getColorFilter(), shuffle.getColorFilter());
        shuffle.performClick();
        assertEquals(prev.getColorFilter(), shuffle.getColorFilter());
        // The menu is rebuilt so its checked items follow the modes set through the indicators.
        screen.invalidateOptionsMenu();
        idle();
        assertTrue(item(screen, R.id.repeat_mode_all).isChecked() && item(screen, R.id.shuffle_mode_on).isChecked());

        screen.onOptionsItemSelected(item(screen, R.id.shuffle_mode_off));
        screen.onOptionsItemSelected(item(screen, R.id.repeat_mode_off));
        screen.invalidateOptionsMenu();
        idle();
        assertTrue(item(screen, R.id.repeat_mode_off).isChecked() && item(screen, R.id.shuffle_mode_off).isChecked());
        assertNotEquals(prev.getColorFilter(), shuffle.getColorFilter());
        // With repeat off, two prevs end on row 0 instead of wrapping.
        prev.performClick();
        prev.performClick();
        assertEquals(0, currentRow(screen));

        // Repeat all is kept for the next start and applied to the loaded playlist.
        screen.onOptionsItemSelected(item(screen, R.id.repeat_mode_all));
        // Destroying the screen keeps the stored repeat mode for the next start.
        controller.pause().stop().destroy();
        screen = start().get();
        screen.findViewById(R.id.prev).performClick();
        // Under repeat all, prev from the start wraps to the last row, 3, and next wraps back to
        // row 0.
        assertEquals(3, currentRow(screen));
        screen.findViewById(R.id.next).performClick();
        assertEquals(0, currentRow(screen));
    }

    // Hands the manager one intent and returns the broadcasts it sent.
    private String send(IntentService manager, String prefix, String action, String file) {
        // For M85 the extras are named like "...Canto.PlaylistManager.extra.FILES_RES_ID".
        String extra = extraPrefix(prefix);
        // The four resource arrays describe the screen's tracks; SAVE_AFTER_EXPANDING makes an
        // EXPAND also save, which is why it reports PLAYLIST_EXPANDED then PLAYLIST_SAVED.
        Intent intent = new Intent(prefix + "action." + action, null, app, manager.getClass())
                .putExtra(extra + "FILES_RES_ID", R.array.Audio209485_track_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.Audio209485_track_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio209485_track_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio209485_track_types)
                .putExtra(extra + "SAVE_AFTER_EXPANDING", true);
        // Without FILENAME a LOAD reports ERROR:ERROR_LOADING, as checkPaths shows.
        if (file != null) {
            intent.putExtra(extra + "FILENAME", file);
        }
        // Cleared first, so the result holds only this intent's broadcasts.
        broadcasts.setLength(0);
        handle(manager, intent);
        // Local broadcasts are delivered on the main looper, so it is idled before they are read.
        idle();
        return broadcasts.toString().trim();
    }

    private static void setCurrent(Class<?> type, Playlist playlist) {
        if (type == Audio209485_PlaylistManager.class) {
            Audio209485_PlaylistManager.setCurrentPlaylist(playlist);
        } else {
            Audio209482_PlaylistManager.setCurrentPlaylist(playlist);
        }
    }

    // The playlist Audio209485 hands over for expanding.
    private static Playlist unexpanded() {
        // No id is passed here; the id and storage key are set through the builder's fields, to
        // the screen's class name and asset folder.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(null);
        builder.storageKey = PlaylistTest.FOLDER;
        builder.id = Audio209485.class.getName();
        return builder.build();
    }

    @Test
    public void audio209482ManagerServesLoadExpandAndSave() {
        IntentService manager = Robolectric.buildService(Audio209482_PlaylistManager.class).create().get();
        Audio209482_PlaylistManager.setCurrentPlaylist(unexpanded());
        // EXPAND reports expanded, then saved, because send asks to save after expanding; p.json
        // is the file written.
        assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", send(manager, M82, "EXPAND", "p.json"));
        assertEquals(LIVE, Audio209482_PlaylistManager.getCurrentPlaylist().getUri(3));
        // SAVE writes the current playlist to another file; after the current one is cleared, LOAD
        // from that file restores the folder.
        assertEquals("PLAYLIST_SAVED", send(manager, M82, "SAVE", "q.json"));
        Audio209482_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("PLAYLIST_LOADED", send(manager, M82, "LOAD", "q.json"));
        assertEquals(PlaylistTest.FOLDER, Audio209482_PlaylistManager.getCurrentPlaylist().folder);
    }

    @Test
    public void bothManagersReportNotFoundStaleErrorsAndCancelling() throws Exception {
        // The same sequence runs against each manager, with its own prefix.
        checkPaths(Audio209485_PlaylistManager.class, M85);
        checkPaths(Audio209482_PlaylistManager.class, M82);
    }

    private void checkPaths(Class<? extends IntentService> type, String prefix) throws Exception {
        IntentService manager = Robolectric.buildService(type).create().get();
        // With no saved file, LOAD reports NOT_FOUND.
        new File(app.getFilesDir(), FILE).delete();
        assertEquals("PLAYLIST_NOT_LOADED:NOT_FOUND", send(manager, prefix, "LOAD", FILE));
        // With no current playlist, EXPAND and SAVE fail with their own statuses, and a LOAD
        // without a file name fails with ERROR_LOADING.
        assertEquals("ERROR:ERROR_EXPANDING", send(manager, prefix, "EXPAND", FILE));
        assertEquals("ERROR:ERROR_SAVING", send(manager, prefix, "SAVE", FILE));
        assertEquals("ERROR:ERROR_LOADING", send(manager, prefix, "LOAD", null));
        // A lone "{" is not valid JSON: the file exists but does not parse, so LOAD reports not
        // loaded with ERROR_LOADING rather than NOT_FOUND.
        Files.write(new File(app.getFilesDir(), FILE).toPath(), "{".getBytes("UTF-8"));
        assertEquals("PLAYLIST_NOT_LOADED:ERROR_LOADING", send(manager, prefix, "LOAD", FILE));

        // The player holding the playlist is handed the expanded one
        setCurrent(type, unexpanded());
        // The file written by this EXPAND is the one rewriteSaved ages next.
        player.setPlaylist(unexpanded());
        send(manager, prefix, "EXPAND", FILE);
        assertEquals(LIVE, player.getPlaylist().getUri(3));
        // Two days old: LOAD finds the file but reports STALE.
        rewriteSaved(2 * 86400000L, "Old");
        assertEquals("PLAYLIST_NOT_LOADED:STALE", send(manager, prefix, "LOAD", FILE));

        manager = Robolectric.buildService(type).create().get();
        // CANCEL arrives through onStartCommand, as the system would deliver it, not through
        // onHandleIntent; the LOAD and EXPAND handed over next then report CANCELLED_LOADING and
        // CANCELLED_EXPANDING.
        manager.onStartCommand(new Intent(prefix + "action.CANCEL", null, app, type), 0, 1);
        assertEquals("ERROR:CANCELLED_LOADING", send(manager, prefix, "LOAD", FILE));
        assertEquals("ERROR:CANCELLED_EXPANDING", send(manager, prefix, "EXPAND", FILE));
    }
}
