/*
 * Drives the audio player screen and its service under Robolectric, and checks player state, the
 * shown track text, row marks and the broadcasts the service sends. Tests either tap rows and
 * controls on a launched screen or send action intents straight into the service's onStartCommand.
 * Time moves only when the main looper is idled, so prepares, position ticks, blinking and track
 * ends all happen inside pass and settle calls. setUp starts the stub radio and a service and
 * saves a three-row playlist (two asset tones and a stream) under the file the screen loads;
 * tearDown stops the radio. Helpers that read views need startScreen first, while send and record
 * use the service alone.
 */
package com.drarorix.jeff.Juriti.Pupu.Canto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.drarorix.jeff.Juriti.Pupu.Canto.stubs.RadioStation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {
    private static final String PREFIX = "com.example.studio.Juriti.Pupu.Canto.";
    private static final String FOLDER = "Audio209485/playlist_685658_633959_209485";
    private static final String STREAM = "http://localhost:18000/stream.wav";

    private Application app;
    private AudioService service;
    private Audio209485 activity;
    private final List<String> events = new ArrayList<>();
    /**
     * Increased before each direct onStartCommand call, so every command gets a new start id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The stream row plays from the stub station started here; one test stops it so that row
        // fails.
        PlaylistManagerTest.startRadio();
        StartScreen.device();
        // A service exists before any screen, so service-only tests need no launch.
        service = (AudioService) StartScreen.service(AudioService.class, null);
        // Saved under the file name the screen loads, so screen tests see these three rows; the
        // first test deletes it to get the app's own list instead.
        new Playlist.PlaylistLoader(playlist()).save(app, "Audio209485_playlist.json");
    }

    @After
    public void tearDown() {
        RadioStation.stop();
    }

    /**
     * Rows are two asset tones and the stream, with the fourth array giving each row's source
     * kind. Each call builds a new object, which the expanded-copy check relies on.
     */
    private static Playlist playlist() {
        return new Playlist.PlaylistBuilder(Audio209485.class.getName(), FOLDER).addTracks(
                new String[] {"track1.wav", "track2.wav", STREAM}, new String[] {"First Tone", "Second Tone", "Streamed Tone"},
                new String[] {"", "", ""}, new String[] {"asset", "asset", "stream"}).build();
    }

    // The screen starts on the device; the saved playlist is loaded through its manager.
    private void startScreen() throws InterruptedException {
        activity = StartScreen.launch(Audio209485.class).get();
        // Fetched again after the launch so the field holds the service the screen works with.
        service = (AudioService) StartScreen.service(AudioService.class, null);
    }

    private void idle() {
        // idle runs only tasks already due, while pass also moves the looper clock forward and so
        // fires delayed work such as position ticks and track ends.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private View row(int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The list is given a fixed 480x800 layout by hand, because an unlaid RecyclerView has no
        // view holders and findViewHolderForAdapterPosition would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void tap(int position) throws InterruptedException {
        row(position).performClick();
        // settle lets the work the click started in the screen and service finish before the
        // caller checks.
        StartScreen.settle();
    }

    private void click(int id) throws InterruptedException {
        activity.findViewById(id).performClick();
        StartScreen.settle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private boolean marked(int position) {
        return row(position).findViewById(R.id.now_playing).getVisibility() == View.VISIBLE;
    }

    private void send(String action, int index) {
        // Bypasses startService by calling onStartCommand directly with the action and track
        // index, then idles so posted results land.
        service.onStartCommand(new Intent(PREFIX + "audio.action." + action).putExtra(PREFIX + "extra.TRACK_INDEX", index), 0, ++startId);
        idle();
    }

    private void record() {
        IntentFilter filter = new IntentFilter();
        // Listens for the five service broadcasts and stores each one as "NAME value".
        for (String name : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle extras = intent.getExtras();
                // Skipping the prefix plus the ten characters of "broadcast." leaves the bare
                // name, such as STATE_CHANGED. The value is whichever extra the key set yields
                // first.
                events.add(intent.getAction().substring(PREFIX.length() + 10) + " " + extras.get(extras.keySet().iterator().next()));
            }
        }, filter);
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() throws Exception {
        // The app's own playlist: its station's list expands to the live stream in row 3
        app.deleteFile("Audio209485_playlist.json");
        startScreen();
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
        tap(1);
        assertTrue(service.isPlaying());
        assertEquals("track2.wav", service.getCurrentItem().uri);
        assertEquals("Second Tone", text(R.id.track_title));
        // Total time and seek-bar max agree: 3000 ms is shown as 0:03.
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(3000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(View.GONE, visibility(R.id.play));
        assertTrue(marked(1));
        assertFalse(marked(0));
        pass(1000);
        assertEquals("0:01", text(R.id.time_current));
        assertFalse(service.isStreaming());

        tap(2);
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
        assertEquals(1500, service.getDuration());
        assertEquals("Streamed Tone", text(R.id.track_title));

        // Row 3 exists only in the app's own list. After 5 s it plays with the station name as its
        // title and shows a total of 0:00.
        tap(3);
        pass(5000);
        assertTrue(service.isPlaying());
        assertEquals(RadioStation.STATION_NAME, text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_total));
    }

    @Test
    public void pauseAndPlayResumeTheTrackAndStopClearsTheTitle() throws Exception {
        startScreen();
        tap(0);
        pass(1000);
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        // While paused, the current time blinks: it is hidden after 500 ms and shown again after
        // another 500 ms. Once playing, it stays visible.
        pass(500);
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        pass(500);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));

        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("track1.wav", service.getCurrentItem().uri);
        // Play resumes from the paused point rather than restarting, so the position is at least
        // the 1000 ms already played.
        assertTrue(service.getPosition() >= 1000);
        pass(500);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));

        // Stop is a menu item, so it is clicked through the activity shadow and settled by hand.
        shadowOf(activity).clickMenuItem(R.id.stop);
        StartScreen.settle();
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        assertEquals("", text(R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.play));
    }

    @Test
    public void nextPrevAndTrackEndsGoByTheModes() throws Exception {
        startScreen();
        // Stopped, next only moves the mark.
        click(R.id.next);
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        assertTrue(marked(0));
        click(R.id.next);
        assertTrue(marked(1));
        assertFalse(marked(0));
        // Once a track plays, next and prev change the playing track and the mark follows it.
        tap(0);
        click(R.id.next);
        assertEquals("track2.wav", service.getCurrentItem().uri);
        assertTrue(marked(1));
        click(R.id.prev);
        assertEquals("track1.wav", service.getCurrentItem().uri);
        // With repeat-all, prev from the first row wraps to the last row (the stream). Passing 3 s
        // lets the stream end, which wraps to the first row and starts it playing.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        click(R.id.prev);
        assertEquals(STREAM, service.getCurrentItem().uri);
        assertTrue(marked(2));
        pass(3000);
        assertEquals("track1.wav", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
        assertEquals("First Tone", text(R.id.track_title));
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        startScreen();
        tap(0);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Calls the bar's listener with fromUser true, as a drag would; the service seeks to 2000
        // ms and the bar and time label follow.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        idle();
        assertEquals(2000, service.getPosition());
        assertEquals(2000, seekBar.getProgress());
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void aTrackThatCannotBePlayedShowsItsError() throws Exception {
        startScreen();
        // Stopping the station before tapping the stream row makes its playback fail. The player
        // stops and the title shows the error text with the track's name.
        RadioStation.stop();
        tap(2);
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        assertEquals(activity.getString(R.string.error_playing_track, "Streamed Tone"), text(R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.play));
    }

    @Test
    public void playForAnotherPlaylistLoadsItThenPlaysTheTrack() throws Exception {
        // PLAY carries a track index, the id of the playlist it belongs to, and a PendingIntent
        // that loads that playlist's file.
        Intent play = new Intent(PREFIX + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(PREFIX + "extra.TRACK_INDEX", 1)
                .putExtra(PREFIX + "extra.PLAYLIST_ID", Audio209485.class.getName())
                .putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                        Audio209485_PlaylistManager.createLoadIntent(app, "Audio209485_playlist.json"), 0));
        // The service holds a playlist with another id, so the command must load first instead of
        // playing at once.
        service.setPlaylist(new Playlist.PlaylistBuilder("another", FOLDER).build());
        service.onStartCommand(play, 0, ++startId);
        // Right after the command the service is loading and still stopped. settle runs the load,
        // and then index 1 of the loaded list plays.
        assertTrue(service.isLoading());
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        StartScreen.settle();
        assertEquals(Audio209485.class.getName(), service.getPlaylist().id);
        assertEquals("track2.wav", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
        assertFalse(service.isLoading());
    }

    @Test
    public void stateChangesAreBroadcast() {
        // Every source reports 3000 ms. The stream also gets an error scheduled 1000 ms in, with
        // codes 1 and -1004.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            MediaInfo info = new MediaInfo(3000, 0);
            if (source.equals(DataSource.toDataSource(STREAM))) {
                info.scheduleErrorAtOffset(1000, 1, -1004);
            }
            return info;
        });
        record();
        service.setPlaylist(playlist());
        // With a playlist set but nothing prepared, position and duration are -1, and neither this
        // seek nor PAUSE sends a broadcast.
        assertEquals(-1, service.getPosition());
        assertEquals(-1, service.getDuration());
        service.seekTo(1000);
        send("PAUSE", 0);
        assertEquals("[]", events.toString());

        send("PLAY", 0);
        // A seek while playing is broadcast as POSITION_CHANGED 1000.
        service.seekTo(1000);
        idle();
        send("PAUSE", 0);
        // The second PAUSE adds nothing, so the expected list holds a single Paused.
        send("PAUSE", 0);
        send("PLAY", 0);
        assertEquals(3000, service.getDuration());
        send("STOP", 0);
        assertEquals(-1, service.getPosition());
        assertEquals("[TRACK_CHANGED 0, STATE_CHANGED Preparing, STATE_CHANGED Playing, NOW_PLAYING_TEXT_CHANGED First Tone, "
                + "POSITION_CHANGED 1000, STATE_CHANGED Paused, STATE_CHANGED Playing, STATE_CHANGED Stopped]", events.toString());
        // STOP also stores the stopped state in the playlist itself.
        assertEquals(AudioService.PlayerState.Stopped, service.getPlaylist().playerState);

        events.clear();
        send("PLAY", 2);
        // One second into the stream its scheduled error stops playback and sends ERROR with the
        // formatted message.
        pass(1000);
        assertEquals("[TRACK_CHANGED 2, STATE_CHANGED Preparing, STATE_CHANGED Playing, NOW_PLAYING_TEXT_CHANGED Streamed Tone, "
                + "STATE_CHANGED Stopped, ERROR " + app.getString(R.string.error_playing_track, "Streamed Tone") + "]", events.toString());
    }

    @Test
    public void playOnLoadWaitsForItsPlaylistAndStartIndex() {
        Intent play = new Intent(PREFIX + "audio.action.PLAY").putExtra(PREFIX + "extra.TRACK_INDEX", 2)
                .putExtra(PREFIX + "extra.PLAYLIST_ID", Audio209485.class.getName())
                .putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                        Audio209485_PlaylistManager.createLoadIntent(app, "Audio209485_playlist.json"), 0));
        // The command leaves the service loading until a playlist with the requested id arrives.
        service.onStartCommand(play, 0, ++startId);
        assertTrue(service.isLoading());
        // A loaded playlist with another id is ignored and loading goes on. The matching one then
        // plays index 2, the stream.
        AudioService.onPlaylistLoaded(new Playlist.PlaylistBuilder("another", FOLDER).build());
        idle();
        assertTrue(service.isLoading());
        AudioService.onPlaylistLoaded(playlist());
        idle();
        assertEquals(STREAM, service.getCurrentItem().uri);
        assertTrue(service.isPlaying());

        // A newer copy of the held playlist keeps the playing track; play-on-load cancelled plays nothing.
        Playlist copy = playlist();
        AudioService.onPlaylistExpanded(copy);
        idle();
        assertTrue(copy == service.getPlaylist());
        assertEquals(2, copy.getCurrentIndex());
        send("STOP", 0);
        // The service loads again, but play-on-load is turned off before the matching playlist
        // arrives, so the list loads and the player stays stopped.
        service.setPlaylist(new Playlist.PlaylistBuilder("another", FOLDER).build());
        service.onStartCommand(play, 0, ++startId);
        service.setPlayOnLoad(false);
        AudioService.onPlaylistLoaded(playlist());
        idle();
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
    }

    @Test
    public void aTrackEndAdvancesByTheRepeatMode() {
        // Each mode lets the track run 3 s. With the mode the new playlist starts with, the
        // stream's end stops the player on index 2. ONE_TRACK replays index 1, and ALL_TRACKS
        // wraps from 2 to 0.
        Playlist playlist = playlist();
        service.setPlaylist(playlist);
        send("PLAY", 2);
        pass(3000);
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        assertEquals(2, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send("PLAY", 1);
        pass(3000);
        assertTrue(service.isPlaying());
        assertEquals(1, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send("PLAY", 2);
        pass(3000);
        assertTrue(service.isPlaying());
        assertEquals(0, playlist.getCurrentIndex());
    }
}
