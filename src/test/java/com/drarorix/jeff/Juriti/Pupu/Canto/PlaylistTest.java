/*
 * Exercises Playlist on its own: how advance and previous move the current index under each repeat
 * mode, and how shuffle orders tracks and retraces them. It also checks that building a list
 * expands station lists fetched from the local radio stub and survives a save and load through
 * PlaylistLoader. playlist builds an all-asset list, and walk turns a string of steps into a
 * string of resulting indexes, which keeps the assertions compact.
 */
package com.drarorix.jeff.Juriti.Pupu.Canto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.drarorix.jeff.Juriti.Pupu.Canto.Playlist.AdvanceReason;
import com.drarorix.jeff.Juriti.Pupu.Canto.Playlist.RepeatMode;
import com.drarorix.jeff.Juriti.Pupu.Canto.Playlist.ShuffleMode;
import com.drarorix.jeff.Juriti.Pupu.Canto.stubs.RadioStation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * The asset folder of the test tracks; PlaylistManagerTest also expects it in saved files.
     */
    static final String FOLDER = "Audio209485/playlist_685658_633959_209485";

    private static Playlist playlist(int size, RepeatMode repeat) {
        String[] files = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "track" + i + ".wav";
            types[i] = "asset";
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", FOLDER);
        builder.repeatMode = repeat;
        // The file names serve as files, titles and descriptions alike.
        return builder.addTracks(files, files, files, types).build();
    }

    // Steps e (track ended), m (manual next), p (previous); lists the current track after each,
    // marked ! when the step reported no move.
    private static String walk(Playlist playlist, int current, String steps) {
        // The tests below start some walks at -1, where the first step lands on the first or the
        // last track.
        playlist.setCurrentIndex(current);
        StringBuilder walked = new StringBuilder();
        for (char step : steps.toCharArray()) {
            boolean moved = step == 'p' ? playlist.previous()
                    : playlist.advance(step == 'm' ? AdvanceReason.MANUAL : AdvanceReason.TRACK_ENDED);
            // "!" marks a step that returned false, e.g. "2!" is a track end that stayed on track
            // 2.
            walked.append(' ').append(playlist.getCurrentIndex()).append(moved ? "" : "!");
        }
        return walked.toString().trim();
    }

    @Test
    public void sequentialAdvanceAndPreviousFollowRepeatMode() {
        // Repeat off, from -1 with "pmeeppp": p gives 0 but returns false, m gives 1, e gives 2, e
        // stays on 2, then p gives 1, p gives 0, and p stays on 0.
        assertEquals("0! 1 2 2! 1 0 0!", walk(playlist(3, RepeatMode.OFF), -1, "pmee" + "ppp"));
        // Repeat one: a track end stays on track 1 yet counts as a move, while a manual next moves
        // on and wraps from 2 to 0; previous at 0 does not wrap.
        assertEquals("1 2 2 0 0!", walk(playlist(3, RepeatMode.ONE_TRACK), 1, "emem" + "p"));
        // Repeat all wraps both ways: previous from -1 gives the last track, 2, and a track end on
        // 2 gives 0.
        assertEquals("2 0 2 1", walk(playlist(3, RepeatMode.ALL_TRACKS), -1, "pepp"));
    }

    @Test
    public void shuffleVisitsEveryTrackOnceAndPreviousRetracesIt() {
        // The mode is set on a made playlist, as the screen does from its preferences.
        Playlist shuffled = playlist(12, RepeatMode.OFF);
        shuffled.shuffleMode = ShuffleMode.SHUFFLE;
        List<Integer> played = new ArrayList<>();
        // The loop ends when advance returns false, after all 12 tracks, since repeat is off.
        while (shuffled.advance(AdvanceReason.TRACK_ENDED)) {
            played.add(shuffled.getCurrentIndex());
        }
        assertEquals(12, new HashSet<>(played).size());
        // Fails only if the 12 came out in ascending index order.
        assertFalse("not in file order", played.equals(new ArrayList<>(new TreeSet<>(played))));
        // previous walks the played order back from the 11th entry to the first, then refuses at
        // the start.
        for (int i = 10; i >= 0; i--) {
            assertTrue(shuffled.previous());
            assertEquals(played.get(i).intValue(), shuffled.getCurrentIndex());
        }
        assertFalse(shuffled.previous());

        shuffled.repeatMode = RepeatMode.ALL_TRACKS;
        // With repeat all, previous at the start wraps to the last track played.
        assertTrue(shuffled.previous());
        assertEquals(played.get(11).intValue(), shuffled.getCurrentIndex());
        played.clear();
        for (int i = 0; i < 12; i++) {
            // Twelve manual advances make a new round in which each track is played once.
            assertTrue(shuffled.advance(AdvanceReason.MANUAL));
            played.add(shuffled.getCurrentIndex());
        }
        assertEquals("a new round plays every track", 12, new HashSet<>(played).size());
    }

    @Test
    public void expandingReadsPlsAndM3uListsDropsUnreadableOnesAndSavesTheResult() throws Exception {
        PlaylistManagerTest.startRadio();
        try {
            String base = "http://localhost:" + RadioStation.PORT;
            // Two station lists, one that the stub does not serve, and an asset.
            String[] files = { base + "/radio.pls", base + "/radio.m3u", base + "/missing.pls", "track1.wav" };
            String[] types = { "playlist", "playlist", "playlist", "asset" };
            Playlist expanded = new Playlist.PlaylistBuilder("id", FOLDER)
                    .addTracks(files, new String[] { "P", "M", "X", "A" }, new String[4], types).build();
            // The unreadable list is dropped, leaving 3 of the 4 entries; both station lists
            // resolve to the live URI with the station's name.
            assertEquals(3, expanded.size());
            for (int i = 0; i < 2; i++) {
                assertEquals(base + "/live", expanded.getUri(i));
                assertEquals(RadioStation.STATION_NAME, expanded.getItem(i).title);
                assertTrue(expanded.getItem(i).source.isLive());
            }

            // The saved file's round trip keeps the tracks and the asset folder.
            Context context = RuntimeEnvironment.getApplication();
            Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(expanded);
            saver.save(context, "t.json");
            Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
            loader.load(context, "t.json");
            Playlist loaded = loader.getPlaylist(context);
            // The timestamp written is read back unchanged.
            assertEquals(saver.timestamp, loader.timestamp);
            assertTrue(loaded.isEqualTo(expanded));
            assertEquals(FOLDER, loaded.folder);
            assertEquals(RadioStation.STATION_NAME, loaded.getItem(1).title);
            // After the dropped entry, index 1 is the M3U's live entry and index 2 the asset.
            assertTrue(loaded.getItem(1).source.isLive() && loaded.getItem(2).isAsset());

            Playlist.PlaylistBuilder cancelled = new Playlist.PlaylistBuilder("id", FOLDER);
            // Cancelled before adding, the builder keeps none of the tracks, not even the asset.
            cancelled.cancel();
            assertEquals(0, cancelled.addTracks(files, files, files, types).build().size());
        } finally {
            RadioStation.stop();
        }
    }
}
