/*
 * Owns one MediaPlayer and the playlist it plays. Commands come as start intents (play, pause,
 * stop, previous, next), through the binder of the audio screen, and as static callbacks from
 * playlist managers, which reach the live instance through the running field and are posted to the
 * main thread. A play request for a playlist not yet held fires the PendingIntent it carries and
 * records the wanted id and index; onPlaylistLoaded later starts that index. Changes of state,
 * track, seek position, now-playing text and errors are each sent as a local broadcast.
 */
package com.drarorix.jeff.Juriti.Pupu.Canto;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/*
 * Plays the tracks of a playlist: asset tracks from the playlist's asset folder, stream and live
 * tracks by URL. It is bound by the audio screen and started with the actions below, and reports
 * its state by local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * setState copies the state into the held playlist as well, so the playlist knows it too.
     */
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PLAY = "com.example.studio.Juriti.Pupu.Canto.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.example.studio.Juriti.Pupu.Canto.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.example.studio.Juriti.Pupu.Canto.audio.action.STOP";
    private static final String ACTION_PREV = "com.example.studio.Juriti.Pupu.Canto.audio.action.PREV";
    private static final String ACTION_NEXT = "com.example.studio.Juriti.Pupu.Canto.audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = "com.example.studio.Juriti.Pupu.Canto.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.example.studio.Juriti.Pupu.Canto.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.example.studio.Juriti.Pupu.Canto.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.example.studio.Juriti.Pupu.Canto.extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.example.studio.Juriti.Pupu.Canto.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "com.example.studio.Juriti.Pupu.Canto.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.example.studio.Juriti.Pupu.Canto.extra.ERROR_MESSAGE";
    private static final String BROADCAST_STATE_CHANGED = "com.example.studio.Juriti.Pupu.Canto.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.example.studio.Juriti.Pupu.Canto.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.example.studio.Juriti.Pupu.Canto.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.example.studio.Juriti.Pupu.Canto.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.example.studio.Juriti.Pupu.Canto.broadcast.ERROR";

    // The running service, for the playlist managers' calls.
    private static volatile AudioService running;

    // The track to play once the awaited playlist is loaded.
    public int startIndex;
    private Playlist playlist;
    /**
     * True while a requested playlist is awaited; cleared when it arrives or when sending its load
     * intent fails.
     */
    private boolean playOnLoad;
    private String awaitedPlaylistId;
    private PlayerState playerState = PlayerState.Stopped;
    private MediaPlayer player;
    /**
     * True only from onPrepared until releasePlayer, so duration and position read the player only
     * then.
     */
    private boolean prepared;
    // The track the player holds or last held.
    private AudioItem track;
    private LocalBroadcastManager broadcastManager;
    /**
     * Playlist callbacks may come from any thread; posting to the main looper runs them on the
     * thread where onStartCommand and the player work run.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    // A playlist manager loaded a playlist: the service plays it if it awaits it, or takes it if it holds it.
    static void onPlaylistLoaded(final Playlist playlist) {
        // The volatile field is read once, so a service destroyed meanwhile is still the one the
        // posted work refers to.
        final AudioService service = running;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Example: while holding playlist "a", a play request for "b" at index 3
                    // waits; when "b" loads, track 3 starts. A later load of "a" instead swaps in
                    // the newer copy through takePlaylist and keeps playing.
                    if (service.playOnLoad && playlist.id != null && playlist.id.equals(service.awaitedPlaylistId)) {
                        service.playOnLoad = false;
                        service.playlist = playlist;
                        service.playTrack(service.startIndex);
                    } else if (playlist.matches(service.playlist)) {
                        service.takePlaylist(playlist);
                    }
                }
            });
        }
    }

    /**
     * An expanded copy only replaces the held playlist; it never starts playback.
     */
    static void onPlaylistExpanded(final Playlist playlist) {
        final AudioService service = running;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (playlist.matches(service.playlist)) {
                        service.takePlaylist(playlist);
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // onDestroy clears this static reference only while it still points to this instance.
        running = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action changes nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            // Pause acts only while playing; a pause during Preparing or Paused is ignored.
            if (playerState == PlayerState.Playing) {
                player.pause();
                setState(PlayerState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null) {
                // previous and advance move the playlist's current index and report whether it
                // moved.
                changeTrack(playlist.previous());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                changeTrack(playlist.advance(Playlist.AdvanceReason.MANUAL));
            }
        }
        // START_NOT_STICKY: once killed, the service is not restarted until a new intent arrives.
        return START_NOT_STICKY;
    }

    // After prev or next: stopped, only the current track moves, and the state broadcast has the
    // screen redraw its marks; else the track moved to plays.
    private void changeTrack(boolean moved) {
        // Example: stopped on track 2, NEXT makes track 3 current without playing; playing on
        // track 2, NEXT starts track 3; a move that fails while playing leaves playback as it is.
        if (playerState == PlayerState.Stopped) {
            setState(PlayerState.Stopped);
        } else if (moved) {
            playTrack(playlist.getCurrentIndex());
        }
    }

    // Plays TRACK_INDEX of the held playlist, resuming it when the player holds that track;
    // for another playlist, asks for it to be loaded and plays it then.
    private void play(Intent intent) {
        // Without a track, the first one.
        int index = Math.max(intent.getIntExtra(EXTRA_TRACK_INDEX, 0), 0);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A request for another playlist never touches the current player: with no load intent it
        // does nothing, otherwise it waits for the load.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                awaitedPlaylistId = playlistId;
                startIndex = index;
                setPlayOnLoad(true);
                try {
                    // The playlist arrives later through onPlaylistLoaded, which then plays
                    // startIndex.
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    playOnLoad = false;
                }
            }
            return;
        }
        if (playlist == null) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        // Same track as the player holds: only the current index is updated and a paused player
        // resumes; a playing or preparing one goes on untouched.
        if (player != null && item != null && item.isSameAs(track)) {
            playlist.setCurrentIndex(index);
            if (playerState == PlayerState.Paused) {
                player.start();
                setState(PlayerState.Playing);
            }
            return;
        }
        playTrack(index);
    }

    private void playTrack(int index) {
        // When getItem gives no item, nothing changes and the old player keeps running.
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        // The previous player is released before the new one is built, so only one player exists
        // at a time.
        releasePlayer();
        track = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // The track change is broadcast before preparing, so the screen marks the new row even if
        // preparing then fails.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
        try {
            if (item.isAsset()) {
                // Example: folder "music" and uri "a.mp3" open the asset "music/a.mp3"; openFd
                // throws for compressed assets, which ends in fail().
                AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                player.setDataSource(item.uri);
            }
            setState(PlayerState.Preparing);
            // prepareAsync returns at once; onPrepared later starts playback, or onError reports
            // failure.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // prepared is set before start, so duration and position can be read from now on; the
        // now-playing text goes out after the Playing state.
        prepared = true;
        mediaPlayer.start();
        setState(PlayerState.Playing);
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getCurrentTitle()));
    }

    // At a track's end the playlist's modes choose the next one; none left stops.
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // advance returns false when the repeat and shuffle modes leave no next track, and the
        // service then stops itself.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true marks the error handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    // The track cannot be played: stop, then report it.
    private void fail() {
        // Unlike stop, fail does not call stopSelf, so the service stays up for the next request.
        releasePlayer();
        setState(PlayerState.Stopped);
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_playing_track, getCurrentTitle())));
    }

    private void stop() {
        releasePlayer();
        setState(PlayerState.Stopped);
        // A bound screen keeps the service alive after stopSelf until it unbinds.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    // Takes a newer copy of the held playlist, keeping the current track and the modes.
    private void takePlaylist(Playlist newer) {
        // The current track is looked up in the newer copy and becomes its current index; modes
        // and state are carried over so the user's choices survive the reload.
        newer.setCurrentIndex(newer.indexOf(getCurrentItem()));
        newer.repeatMode = playlist.repeatMode;
        newer.shuffleMode = playlist.shuffleMode;
        newer.playerState = playerState;
        playlist = newer;
    }

    private void setState(PlayerState state) {
        playerState = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        // The state goes out by enum name, for example "Paused".
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, state.name()));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public void setPlayOnLoad(boolean playOnLoad) {
        this.playOnLoad = playOnLoad;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist the modes read as OFF and SEQUENTIAL, and setting the repeat mode
        // does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    // Whether a playlist is awaited to start playing.
    public boolean isLoading() {
        return playOnLoad;
    }

    public boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    public boolean isPlaying() {
        return playerState == PlayerState.Playing;
    }

    public boolean isStreaming() {
        // True for STREAM and LIVE tracks; track is not cleared by releasePlayer, so this still
        // reflects the last track after a stop.
        return track != null && !track.isAsset();
    }

    public boolean hasCurrentTrack() {
        return getCurrentItem() != null;
    }

    public AudioItem getCurrentItem() {
        // The held track wins over the playlist's current item, so after a stop the last played
        // track is still reported.
        if (track != null) {
            return track;
        }
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public String getCurrentTitle() {
        AudioItem item = getCurrentItem();
        return item != null ? item.title : "";
    }

    public int getDuration() {
        // -1 while not prepared, for example while Preparing or after a stop.
        return prepared ? player.getDuration() : -1;
    }

    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (prepared) {
            // The seek is only requested; the broadcast carries the position asked for, not one
            // read back from the player.
            player.seekTo(position);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    /**
     * The action strings are private, so callers build their start intents with these getters.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
