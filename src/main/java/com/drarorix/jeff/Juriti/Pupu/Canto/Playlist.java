/*
 * Holds a playlist's tracks, its metadata and a current index, and picks the next or previous
 * track from the repeat and shuffle modes. Under SHUFFLE a separate order list maps play positions
 * to item indices; it is shuffled lazily on first use. PlaylistBuilder turns resource string
 * arrays into tracks and expands playlist entries by fetching PLS or M3U lists over HTTP.
 * PlaylistLoader writes a playlist to a JSON file in the app's files folder and reads it back.
 * Both helpers keep volatile cancel, running and done flags so another thread can stop them or
 * poll their state.
 */
package com.drarorix.jeff.Juriti.Pupu.Canto;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/*
 * An ordered list of tracks with a current track, and the repeat and shuffle modes that decide
 * which track comes next.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    public enum PlaylistSource { AUTOMATIC }

    public String id;
    public String name;
    // The asset folder of the playlist's asset tracks.
    public String folder;
    public String description;
    public String author;
    public String genre;
    public String artwork;
    public String version;
    public String comment;
    public String options;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * The list passed in is held as it is; build passes a fresh copy, so the builder's own list is
     * not shared.
     */
    private final List<AudioItem> items;
    // The play order of the item indices under SHUFFLE.
    private final List<Integer> order = new ArrayList<>();
    // Whether order has been shuffled since the playlist was made.
    private boolean shuffled;
    /**
     * A value of -1 means no current track; setCurrentIndex turns any out-of-range index into -1.
     */
    private int currentIndex = -1;

    Playlist(List<AudioItem> items) {
        this.items = items;
        // The order starts as 0..n-1, so positions equal indices until shuffle reorders it.
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // Returns null for -1 or any index out of range, which is how getCurrentItem yields null
        // when nothing is current.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrent(int index) {
        // Excluding -1 keeps isCurrent(-1) false even when no track is current.
        return index != -1 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first item for which isSameAs holds, or -1 when none does.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first exact uri match, or -1 when none matches.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public boolean matches(Playlist other) {
        // Playlists match only on a non-null, equal id; their tracks are not compared.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isSameContent(Playlist other) {
        // URIs are compared position by position, so the same tracks in another order do not count
        // as the same content.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).uri.equals(other.getUri(i))) {
                return false;
            }
        }
        return true;
    }

    public boolean isEqualTo(Playlist other) {
        return matches(other) && isSameContent(other);
    }

    // Makes a new random play order that starts with the current track.
    public void shuffle() {
        shuffled = true;
        // With four items and track 2 current, a shuffle to [3,0,2,1] becomes [2,3,0,1], so the
        // current track keeps position 0 and advance goes to 3 next.
        Collections.shuffle(order);
        if (currentIndex != -1) {
            // Boxing makes remove take out the value currentIndex; remove(int) would drop by
            // position instead.
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    // Moves to the next track by the modes; false when there is none and the current one stays.
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // ONE_TRACK repeats only when a track ends while one is current; a manual skip moves on as
        // under OFF.
        if (repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.MANUAL && currentIndex != -1) {
            return true;
        }
        shuffleIfUnshuffled();
        // With no current track the position is -1, so position + 1 is 0 and the first track in
        // play order is chosen.
        int position = currentIndex == -1 ? -1 : positionOf(currentIndex);
        // With three tracks and the current one at position 2, 3 is not below 3, so the repeat
        // mode decides what follows.
        if (position + 1 < items.size()) {
            currentIndex = indexAt(position + 1);
            return true;
        }
        // Under OFF at the end, the method returns false and currentIndex stays on the last track.
        if (repeatMode == RepeatMode.OFF) {
            return false;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // Each wrap, under ALL_TRACKS or on a manual skip under ONE_TRACK, reshuffles for the
            // next lap; unlike shuffle(), this does not move the current track to the front.
            Collections.shuffle(order);
        }
        currentIndex = indexAt(0);
        return true;
    }

    // Moves to the track before the current one; from the first, wraps to the last when all
    // tracks repeat, else stays.
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        shuffleIfUnshuffled();
        // With no current track the position counts as 0, so previous lands on the first track, or
        // on the last one under ALL_TRACKS.
        int position = currentIndex == -1 ? 0 : positionOf(currentIndex);
        if (position > 0) {
            currentIndex = indexAt(position - 1);
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = indexAt(items.size() - 1);
            return true;
        }
        // From the first position without ALL_TRACKS, the first track becomes current, even if
        // none was; false reports that no step back happened.
        currentIndex = indexAt(0);
        return false;
    }

    // The shuffle mode may be set after the playlist was made (from the preferences, or a file).
    private void shuffleIfUnshuffled() {
        if (shuffleMode == ShuffleMode.SHUFFLE && !shuffled) {
            shuffle();
        }
    }

    private int positionOf(int index) {
        // In SEQUENTIAL mode a position and an index are the same number; under SHUFFLE they are
        // translated through order.
        return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(index) : index;
    }

    private int indexAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
    }

    // Whether some entry of the track arrays is a playlist that needs expanding.
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // The loop stops at the shorter of the two arrays, and only the types are tested.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (PlaylistBuilder.TYPE_PLAYLIST.equals(types[i])) {
                return true;
            }
        }
        return false;
    }

    // Checks nothing: a playlist is consistent once built.
    public static void validate() {
    }

    /*
     * Builds a playlist from the track arrays; addTracks expands each playlist entry into the
     * live streams that its list names.
     */
    public static class PlaylistBuilder {
        static final String TYPE_ASSET = "asset";
        static final String TYPE_STREAM = "stream";
        static final String TYPE_LIVE = "live";
        static final String TYPE_PLAYLIST = "playlist";

        public String id;
        public String name;
        // The asset folder of the tracks; it also names the playlist.
        public String storageKey;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public String description;
        public String author;
        public String genre;
        public String artwork;
        public String version;
        public String comment;
        public String options;

        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * These are volatile so another thread can cancel a running addTracks and read its state;
         * cancelled is checked before each track and before each list entry.
         */
        private volatile boolean cancelled;
        private volatile boolean running;
        private volatile boolean done;

        /**
         * id, name and storageKey stay null here, so build gives the playlist a null id, name and
         * folder.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
            // build copies storageKey, not name, into the playlist's name and folder.
            this.storageKey = name;
        }

        public PlaylistBuilder withResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(typesResId);
            // The arrays are walked over files' length and read at the same index, so titles,
            // descriptions and types must be at least that long; playlist and unknown types are
            // skipped here without any fetch.
            for (int i = 0; i < files.length; i++) {
                AudioItem.Source source = sourceOf(types[i]);
                if (source != null) {
                    tracks.add(new AudioItem(files[i], titles[i], descriptions[i], source));
                }
            }
            return this;
        }

        // Adds the tracks; each playlist entry becomes one live track per URL its list names,
        // or nothing when the list cannot be fetched.
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // running is true only while the loop runs; done is set even when a cancel ends it
            // early, so isPending is false afterwards.
            running = true;
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem.Source source = sourceOf(types[i]);
                if (source != null) {
                    tracks.add(new AudioItem(files[i], titles[i], descriptions[i], source));
                } else if (TYPE_PLAYLIST.equals(types[i])) {
                    try {
                        List<String[]> entries = readList(fetch(files[i]));
                        for (int j = 0; j < entries.size() && !cancelled; j++) {
                            // A title from the list wins; the resource title is used when the list
                            // gives none, and every expanded track shares the resource
                            // description.
                            String title = entries.get(j)[1] != null ? entries.get(j)[1] : titles[i];
                            tracks.add(new AudioItem(entries.get(j)[0], title, descriptions[i], AudioItem.Source.LIVE));
                        }
                    } catch (IOException e) {
                        // The list could not be fetched: the entry is dropped.
                    }
                }
            }
            running = false;
            done = true;
            return this;
        }

        // The text of an http(s) list; IOException when it cannot be fetched.
        private static String fetch(String url) throws IOException {
            // Only http and https lists are fetched; any other scheme throws, so addTracks drops
            // the entry.
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                throw new IOException("Not an http(s) list: " + url);
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Connecting and each read are limited to 15 s, so a silent server ends in a
            // SocketTimeoutException, which is an IOException, rather than stalling the build.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
                InputStream in = connection.getInputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                // The body is decoded as UTF-8, whatever charset the server declares.
                return bytes.toString(StandardCharsets.UTF_8.name());
            } finally {
                connection.disconnect();
            }
        }

        // The {url, title} pairs of a PLS list (FileN, TitleN) or an M3U list (#EXTINF titles);
        // title is null when the list gives none.
        private static List<String[]> readList(String text) {
            List<String[]> entries = new ArrayList<>();
            // Splits on LF or CRLF, so lists with either line ending parse the same way.
            String[] lines = text.split("\\r?\\n");
            // Text that begins with [playlist], in any case, is read as PLS; anything else is read
            // as M3U.
            if (text.trim().toLowerCase(Locale.US).startsWith("[playlist]")) {
                // Keyed by the number after File or Title, in first-seen order, so Title2 can come
                // before File2; File1=a, Title1=A, File2=b gives {a, A} and {b, null}.
                Map<String, String[]> byNumber = new LinkedHashMap<>();
                for (String line : lines) {
                    int eq = line.indexOf('=');
                    // A line with no '=', or one that starts with it, gets an empty key and is
                    // ignored, as are keys such as NumberOfEntries and Version.
                    String key = eq > 0 ? line.substring(0, eq).trim().toLowerCase(Locale.US) : "";
                    int field = key.startsWith("file") ? 0 : key.startsWith("title") ? 1 : -1;
                    if (field != -1) {
                        // The number is whatever follows the prefix of the lowercased key, so
                        // File1 and file1 share a slot but File01 does not.
                        String number = key.substring(field == 0 ? 4 : 5);
                        if (!byNumber.containsKey(number)) {
                            byNumber.put(number, new String[2]);
                        }
                        // A repeated key overwrites the earlier value.
                        byNumber.get(number)[field] = line.substring(eq + 1).trim();
                    }
                }
                for (String[] entry : byNumber.values()) {
                    // Entries that have only a title, or an empty File value, are dropped.
                    if (entry[0] != null && entry[0].length() > 0) {
                        entries.add(entry);
                    }
                }
                return entries;
            }
            // title holds the text after the first comma of the latest #EXTINF line and applies
            // only to the next URL line; #EXTINF:-1,Radio One followed by a URL line gives that
            // URL the title Radio One.
            String title = null;
            for (String line : lines) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    title = comma != -1 ? line.substring(comma + 1).trim() : null;
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    entries.add(new String[] { line, title });
                    title = null;
                }
            }
            return entries;
        }

        /**
         * Playlist and unknown types give null; withResources skips such entries, and addTracks
         * expands them when they are playlists.
         */
        private static AudioItem.Source sourceOf(String type) {
            if (TYPE_ASSET.equals(type)) {
                return AudioItem.Source.ASSET;
            }
            if (TYPE_STREAM.equals(type)) {
                return AudioItem.Source.STREAM;
            }
            if (TYPE_LIVE.equals(type)) {
                return AudioItem.Source.LIVE;
            }
            return null;
        }

        public Playlist build() {
            // The tracks are copied, so later addTracks calls leave a built playlist unchanged;
            // the playlist starts with no current track and its order not yet shuffled.
            Playlist playlist = new Playlist(new ArrayList<>(tracks));
            playlist.id = id;
            playlist.name = storageKey;
            playlist.folder = storageKey;
            playlist.description = description;
            playlist.author = author;
            playlist.genre = genre;
            playlist.artwork = artwork;
            playlist.version = version;
            playlist.comment = comment;
            playlist.options = options;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            // Pending means addTracks has not started and no cancel was asked for; once it has
            // run, done keeps this false.
            return !running && !done && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /*
     * Reads and writes a playlist as a JSON file in the app's files folder; timestamp is when
     * the file was saved.
     */
    public static class PlaylistLoader {
        public enum LoaderCancelReason { NONE, CANCELLED }

        /**
         * Another thread sets this to CANCELLED to stop load between buffer reads; volatile lets
         * the loop see the change.
         */
        public volatile LoaderCancelReason cancelReason = LoaderCancelReason.NONE;
        /**
         * save sets this to the time of saving, and load reads it back from the file.
         */
        public long timestamp;
        private Playlist playlist;
        private volatile boolean running;
        private volatile boolean done;
        private boolean failed;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the whole file, then parses it only if no cancel came, so a cancelled load leaves
         * the playlist as it was. An IOException propagates while malformed JSON only sets failed;
         * either way running ends false and done true.
         */
        public void load(Context context, String filename) throws IOException {
            running = true;
            try (InputStream in = new FileInputStream(new File(context.getFilesDir(), filename))) {
                java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
                if (!isCancelled()) {
                    fromJson(new JSONObject(bytes.toString(StandardCharsets.UTF_8.name())));
                }
            } catch (JSONException e) {
                failed = true;
            } finally {
                running = false;
                done = true;
            }
        }

        public void save(Context context, String filename) throws IOException {
            running = true;
            try (OutputStream out = new FileOutputStream(new File(context.getFilesDir(), filename))) {
                // The timestamp is taken before serializing, so the file and this loader hold the
                // same value.
                timestamp = System.currentTimeMillis();
                out.write(toJson().toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                failed = true;
                // JSON errors are rethrown as IOException, so callers handle a single exception
                // type, and failed is set as well.
                throw new IOException(e);
            } finally {
                running = false;
                done = true;
            }
        }

        public Playlist getPlaylist(Context context) {
            // Returns the playlist given to the constructor or built by the last load that parsed;
            // it is null when nothing was given or loaded.
            return playlist;
        }

        public boolean hasFailed() {
            return failed;
        }

        public boolean isCancelled() {
            return cancelReason == LoaderCancelReason.CANCELLED;
        }

        public boolean isPending() {
            // Pending until load or save starts; a cancel does not change it.
            return !running && !done;
        }

        public boolean isRunning() {
            return running;
        }

        private JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            // The file holds the metadata and each track's uri, title, description and source; the
            // repeat mode, shuffle mode and current index are not written.
            json.put("timestamp", timestamp);
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("folder", playlist.folder);
            json.put("description", playlist.description);
            json.put("author", playlist.author);
            json.put("genre", playlist.genre);
            json.put("artwork", playlist.artwork);
            json.put("version", playlist.version);
            json.put("comment", playlist.comment);
            json.put("options", playlist.options);
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject track = new JSONObject();
                track.put("uri", item.uri);
                track.put("title", item.title);
                track.put("description", item.description);
                // The source is stored by enum name and read back with valueOf, so renaming a
                // Source constant makes files written before the rename unreadable.
                track.put("source", item.source.name());
                tracks.put(track);
            }
            json.put("tracks", tracks);
            return json;
        }

        private void fromJson(JSONObject json) throws JSONException {
            // timestamp, tracks, and each track's uri and source are required, and a missing one
            // throws JSONException; every other field is optional.
            timestamp = json.getLong("timestamp");
            JSONArray tracks = json.getJSONArray("tracks");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                // A missing title or description becomes an empty string, while the missing
                // playlist fields below become null.
                items.add(new AudioItem(track.getString("uri"), track.optString("title"),
                        track.optString("description"), AudioItem.Source.valueOf(track.getString("source"))));
            }
            // The rebuilt playlist keeps the default modes, an unshuffled order and no current
            // track, since the file holds none of these.
            playlist = new Playlist(items);
            playlist.id = json.optString("id", null);
            playlist.name = json.optString("name", null);
            playlist.folder = json.optString("folder", null);
            playlist.description = json.optString("description", null);
            playlist.author = json.optString("author", null);
            playlist.genre = json.optString("genre", null);
            playlist.artwork = json.optString("artwork", null);
            playlist.version = json.optString("version", null);
            playlist.comment = json.optString("comment", null);
            playlist.options = json.optString("options", null);
        }
    }
}
