package com.drarorix.jeff.Juriti.Pupu.Canto;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/*
 * Plays the tracks of a playlist.
 */
public class AudioService extends Service {

    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    public int startIndex;
    private Playlist playlist;
    private boolean playOnLoad;
    private PlayerState playerState = PlayerState.Stopped;

    static void onPlaylistLoaded(Playlist playlist) {
    }

    static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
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

    public boolean isLoading() {
        return false;
    }

    public boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    public boolean isPlaying() {
        return playerState == PlayerState.Playing;
    }

    public boolean isStreaming() {
        return false;
    }

    public boolean hasCurrentTrack() {
        return getCurrentItem() != null;
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public String getCurrentTitle() {
        AudioItem item = getCurrentItem();
        return item != null ? item.title : "";
    }

    public int getDuration() {
        return -1;
    }

    public int getPosition() {
        return -1;
    }

    public void seekTo(int position) {
    }

    public String getPlayAction() {
        return "com.example.studio.Juriti.Pupu.Canto.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.example.studio.Juriti.Pupu.Canto.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.example.studio.Juriti.Pupu.Canto.audio.action.STOP";
    }

    public String getPrevAction() {
        return "com.example.studio.Juriti.Pupu.Canto.audio.action.PREV";
    }

    public String getNextAction() {
        return "com.example.studio.Juriti.Pupu.Canto.audio.action.NEXT";
    }
}
