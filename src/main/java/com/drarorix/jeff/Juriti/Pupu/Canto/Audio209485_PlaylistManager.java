package com.drarorix.jeff.Juriti.Pupu.Canto;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * This class manages the loading, storing, and expansion of a playlist object.
 */

public class Audio209485_PlaylistManager extends IntentService {

    // Indicates the status of the loading, storage, or expansion operation for a playlist.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // The PlaylistLoader loads and saves Playlist objects.
    private volatile Playlist.PlaylistLoader loader;
    // Local broadcast manager used to report the results of operations.
    private LocalBroadcastManager broadcastManager;
    // Indicates whether the loading, saving, or expanding operation is cancelled.
    private volatile boolean cancelled;
    // The current Playlist object.
    private static Playlist currentPlaylist;
    // The PlaylistBuilder object helps expand playlist contents.
    private volatile Playlist.PlaylistBuilder expander;

    public Audio209485_PlaylistManager() {
        super("Audio209485_PlaylistManager");
    }

    // Create intent to load a playlist from a file.
    static Intent createLoadIntent(Context context, String filename) {
        // Intent parameter (action) helps identify which action should occur.
        Intent intent = new Intent("com.example.player.Juriti.Pupu.Canto.Audio209485.PlaylistManager.action.LOAD",
                null, context, Audio209485_PlaylistManager.class);
        // Add the name of the playlist file to be loaded.
        intent.putExtra("com.example.player.Juriti.Pupu.Canto.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 disables the age check.
        intent.putExtra("com.example.player.Juriti.Pupu.Canto.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    // Load the playlist from a file.
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Create a loader for reading a playlist from a file.
        loader = new Playlist.PlaylistLoader();
        if (null == loader) {
            return playlist;
        }
        try {
            long millisecsBeforeLoad = System.currentTimeMillis();
            // Load the playlist object from the file.
            loader.load(this, filename);
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            // Is the saved playlist older than the allowed maximum age?
            long playlistAge = millisecsBeforeLoad - loader.timestamp;
            if (maxAge > 0) {
                if (playlistAge < 0 || playlistAge > maxAge) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
            }
            // Retrieve the playlist object from the loader object.
            playlist = loader.getPlaylist(this);
            // The playlist file is recent enough.
            setStatus(PlaylistStatus.FRESH);
            // Pass the loaded playlist to AudioService.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException fnfex) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return playlist;
        } catch (IOException ioex) {
            ioex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return playlist;
        }
        return playlist;
    }

    // Returns the status of a PlaylistManager operation on a playlist file.
    static PlaylistStatus getStatus(ContextWrapper context) {
        // The status is persisted in a private SharedPreferences file.
        PlaylistStatus _status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.example.player.Juriti.Pupu.Canto.Audio209485.PlaylistManager",
                            Context.MODE_PRIVATE);
        if (null == prefs) {
            return _status;
        }
        if (!prefs.contains("STATUS")) {
            return _status;
        }
        String s = prefs.getString("STATUS",
                                        PlaylistStatus.UNKNOWN.name());
        _status = PlaylistStatus.valueOf(s);
        return _status;
    }

    public static String getActionPrefix() {
        return "com.example.player.Juriti.Pupu.Canto.Audio209485.PlaylistManager.";
    }

    // Sets the playlist object in PlaylistManager.
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // Save the playlist object to a file.
    private void savePlaylist(Playlist playlist, String filename) {
        // Do we have a playlist object or filename?
        if (null == playlist || null == filename || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Use the playlist object to create a loader for saving a playlist to a file.
        loader = new Playlist.PlaylistLoader(playlist);
        if (null == loader) {
            return;
        }

        // Save the playlist to a file.
        try {
            loader.save(this, filename);
            // The playlist file was saved correctly.
            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            // Set the action so that receivers of playlists saved broadcast can identify it
            // and act appropriately (e.g. load a playlist, get status, etc.)
            intent.setAction("com.example.player.Juriti.Pupu.Canto.Audio209485.PlaylistManager.broadcast.PLAYLIST_SAVED");
            // Only receivers declaring the category can receive the broadcast.
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Identify the playlist file that was saved.
            intent.putExtra("com.example.player.Juriti.Pupu.Canto.PlaylistManager.extra.FILENAME", filename);

            // Broadcast file saved event to anyone who cares.
            broadcastManager.sendBroadcast(intent);
        } catch (IOException ioex) {
            ioex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    // Sets the status of PlaylistManager for operations on playlist files.
    private void setStatus(PlaylistStatus _status) {
        status = _status;
        SharedPreferences prefs = getSharedPreferences("com.example.player.Juriti.Pupu.Canto.Audio209485.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (null == prefs) {
            return;
        }
        // Editor is used to update the contents of the SharedPreferences file (XML).
        SharedPreferences.Editor editor = prefs.edit();
        if (null == editor) {
            return;
        }
        // Stores the status in a SharedPreferences file (XML).
        editor.putString("STATUS", _status.name());
        editor.commit();
    }

    // Sends an error message.
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.Juriti.Pupu.Canto.Audio209485.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.Juriti.Pupu.Canto.PlaylistManager.extra.STATUS", status.name());
        if (null != filename) {
            intent.putExtra("com.example.player.Juriti.Pupu.Canto.PlaylistManager.extra.FILENAME", filename);
        }
        if (null != playlistId) {
            intent.putExtra("com.example.player.Juriti.Pupu.Canto.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return (PlaylistStatus.EXPANDING == playlistStatus);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return (PlaylistStatus.LOADING == playlistStatus
                || PlaylistStatus.EXPANDING == playlistStatus
        );
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return (PlaylistStatus.SAVING == playlistStatus
                ||  PlaylistStatus.EXPANDING == playlistStatus);
    }

    // Called when the service is first created (i.e. initialization).
    @Override
    public void onCreate() {
        super.onCreate();
        // Get handle to the local broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    // Called before the service is destroyed; cancels unfinished operations.
    @Override
    public void onDestroy() {
        if (PlaylistStatus.SAVING != status) {
            if (null != loader) {
                if (loader.isRunning() || loader.isPending()) {
                    // Cancel the unfinished loading operation.
                    loader.cancelReason = Playlist.PlaylistLoader.LoaderCancelReason.CANCELLED;
                }
            }
        }
        if (null != expander && (expander.isRunning() || expander.isPending())) {
            // Cancel the unfinished expansion.
            expander.cancel();
        }
        super.onDestroy();
    }

    // Handles a queued playlist operation (load, expand, save).
    // Intent helps identify the operation that the client wants to perform.
    @Override
    protected void onHandleIntent(Intent intent) {
        if (null == intent) {
            return;
        }
        // Get the action requested by the user.
        final String action = intent.getAction();
        if ("com.example.player.Juriti.Pupu.Canto.Audio209485.PlaylistManager.action.LOAD".equals(action)) {
            // Playlist can only be loaded from a file.
            setStatus(PlaylistStatus.LOADING);
            // Which playlist file should be loaded?
            final String filename = intent.getStringExtra("com.example.player.Juriti.Pupu.Canto.PlaylistManager.extra.FILENAME");
            // The maximum age of the saved playlist file; defaults to one day.
            final long maxAge = intent.getLongExtra("com.example.player.Juriti.Pupu.Canto.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                    AlarmManager.INTERVAL_DAY);
            if (null == filename || "".equals(filename)) {
                // Set the type of failed playlist operation
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            // Load the playlist file.
            Playlist playlist = loadPlaylist(filename, maxAge);
            // Has the user canceled the playlist operation?
            if (cancelled || ((null != loader) && loader.isCancelled())
                            || ((null != expander) && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // Report an unsuccessful loading operation.
            if (null == playlist) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(
                        "com.example.player.Juriti.Pupu.Canto.Audio209485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.example.player.Juriti.Pupu.Canto.PlaylistManager.extra.STATUS", status.name());
                broadcastIntent.putExtra("com.example.player.Juriti.Pupu.Canto.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            }
            if (null != playlist) {
                Intent broadcastIntent = new Intent();
                // Set the action so that receivers of playlist loaded broadcast can identify
                // the broadcast and act appropriately (e.g. load a playlist, get status, etc.)
                broadcastIntent.setAction("com.example.player.Juriti.Pupu.Canto.Audio209485.PlaylistManager.broadcast.PLAYLIST_LOADED");
                // Only receivers declaring the category can receive the broadcast.
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Make the loaded playlist the current one
                currentPlaylist = playlist;
                // Identify the playlist file that was loaded
                broadcastIntent.putExtra("com.example.player.Juriti.Pupu.Canto.PlaylistManager.extra.FILENAME", filename);
                // Identify the playlist that was loaded
                broadcastIntent.putExtra("com.example.player.Juriti.Pupu.Canto.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                // Broadcast the playlist loaded action to anyone who cares.
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if ("com.example.player.Juriti.Pupu.Canto.Audio209485.PlaylistManager.action.EXPAND".equals(action)) {
            // Expand the currently loaded playlist using string array resources.
            setStatus(PlaylistStatus.EXPANDING);

            final Playlist playlistToExpand = currentPlaylist;
            if (null == playlistToExpand) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            final String playlistId = playlistToExpand.id;

            // Get the parameters for the playlist expansion action.
            final int filesResId =
                    intent.getIntExtra("com.example.player.Juriti.Pupu.Canto.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResId =
                    intent.getIntExtra("com.example.player.Juriti.Pupu.Canto.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResId =
                    intent.getIntExtra("com.example.player.Juriti.Pupu.Canto.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId =
                    intent.getIntExtra("com.example.player.Juriti.Pupu.Canto.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            // After expanding, should the playlist be saved to a file?
            // A file name must be provided as a parameter.
            final String filename =
                    intent.getStringExtra("com.example.player.Juriti.Pupu.Canto.PlaylistManager.extra.FILENAME");
            final boolean saveWhenDone = !"".equals(filename)
                    && intent.getBooleanExtra("com.example.player.Juriti.Pupu.Canto.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                    false);

            Playlist expandedPlaylist = null;
            // Has the user canceled the expansion operation?
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistToExpand.id);
                return;
            } else if (null != playlistToExpand) {
                // Try to expand the playlist using the parameters identifying the resources.
                Resources resources = this.getResources();
                if (null != resources) {
                    expander = new Playlist.PlaylistBuilder(playlistToExpand.id,
                                playlistToExpand.name);
                    if (null != expander) {
                        String[] filesArray = resources.getStringArray(filesResId);
                        String[] titlesArray = resources.getStringArray(titlesResId);
                        String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                        String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                        Playlist.PlaylistBuilder builder = expander;
                        builder.description = playlistToExpand.description;
                        builder.author = playlistToExpand.author;
                        builder.genre = playlistToExpand.genre;
                        builder.artwork = playlistToExpand.artwork;
                        expandedPlaylist =
                                builder.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray)
                                        .build();
                    }
                }
            }

            // Has the user canceled the expansion operation?
            if ((null != expander) && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (null == expandedPlaylist) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            // The playlist was expanded.
            setStatus(PlaylistStatus.EXPANDED);

            // Notify the audio service that the playlist was expanded.
            AudioService.onPlaylistExpanded(expandedPlaylist);

            // Replace the current playlist with the newly expanded one
            if (null != expandedPlaylist) {
                Intent broadcastIntent = new Intent();
                // Set the action so that receivers of a playlist expanded
                // broadcast can identify it and act appropriately
                // (e.g. load a playlist, get status, etc.)
                broadcastIntent.setAction("com.example.player.Juriti.Pupu.Canto.Audio209485.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                // Only receivers declaring the category can receive the broadcast.
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Make the expanded playlist the current one
                currentPlaylist = expandedPlaylist;
                // Identify the playlist that was expanded
                broadcastIntent.putExtra("com.example.player.Juriti.Pupu.Canto.PlaylistManager.extra.PLAYLIST_ID",
                        expandedPlaylist.id);
                // Broadcast the playlist expanded action to anyone who cares.
                // currentPlaylist is now the expanded playlist
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            if (saveWhenDone) {
                // Automatically save the playlist to a file.
                savePlaylist(expandedPlaylist, filename);
                return;
            }
        } else if ("com.example.player.Juriti.Pupu.Canto.Audio209485.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra("com.example.player.Juriti.Pupu.Canto.PlaylistManager.extra.FILENAME");
            Playlist playlist = currentPlaylist;
            savePlaylist(playlist, filename);
        } else if ("com.example.player.Juriti.Pupu.Canto.Audio209485.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    // Handles cancel requests immediately, before queued intents are processed.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.example.player.Juriti.Pupu.Canto.Audio209485.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (null != loader) {
                    loader.cancelReason = Playlist.PlaylistLoader.LoaderCancelReason.CANCELLED;
                }
                if (null != expander) {
                    expander.cancel();
                }
                // Stop the service.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
