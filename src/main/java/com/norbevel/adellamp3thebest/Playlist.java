/*
 * Holds a list of tracks and moves a current index through them. Positions in items are fixed when
 * the playlist is made. order is a permutation of those positions that shuffle rearranges;
 * sequential mode ignores it and walks 0..n-1. PlaylistBuilder collects AudioItems from arrays,
 * fetches and parses .m3u/.pls entries through PlaylistFile, and build copies its settings into a
 * new Playlist. PlaylistLoader writes a playlist's fields and tracks to a private JSON file and
 * reads one back. Reading goes through the builder again, so any playlist entries among the saved
 * tracks are expanded anew.
 */
package com.norbevel.adellamp3thebest;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks with its play order (sequential or shuffled), repeat mode and
 * current track. PlaylistBuilder makes one from the resource arrays, expanding .m3u and .pls
 * entries into their tracks; PlaylistLoader saves and reads it as JSON in the app's files.
 */
public class Playlist {

    /**
     * SHUFFLE makes advance and previous walk order; SEQUENTIAL walks positions in list order.
     */
    public enum PlayMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum LoadMode { AUTOMATIC, MANUAL }

    /**
     * AUTOMATIC honours ONE_TRACK and stops at the end unless ALL_TRACKS is set. MANUAL always
     * moves to another track and wraps at either end.
     */
    public enum AdvanceMode { AUTOMATIC, MANUAL }

    /**
     * One Random is shared by the shuffles of every playlist.
     */
    private static final Random RANDOM = new Random();

    public final String id;
    public final String title;
    public String category;
    public String source;
    public String description;
    public String version;
    public String folder;
    public String ownerClassName;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public PlayMode playMode = PlayMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /**
     * Copied into a new list at construction, so later changes to the caller's list do not move
     * these positions.
     */
    private final List<AudioItem> items;
    /** Positions in items, in play order. */
    private final List<Integer> order = new ArrayList<>();
    /** Whether order has been shuffled since the playlist was made. */
    private boolean shuffled;
    /**
     * -1 means no current track. It is changed only by setCurrentIndex, advance and previous, and
     * setCurrentIndex cannot put it back to -1.
     */
    private int currentIndex = -1;

    Playlist(String id, String title, List<AudioItem> items) {
        // A null id becomes "" so that isSameAs and write never meet a null id.
        this.id = id != null ? id : "";
        this.title = title;
        this.items = new ArrayList<>(items);
        // order starts as the identity 0..n-1 and becomes a real permutation only after shuffle.
        for (int i = 0; i < this.items.size(); ++i) {
            order.add(i);
        }
    }

    /** Playlists keep no shared state to refresh; kept for the screens that ask before a sync. */
    static void refreshAll() {
    }

    static boolean isPlaylistFile(String path) {
        // The check ignores case, and a null path gives false.
        final String lower = path != null ? path.toLowerCase() : "";
        return lower.endsWith(".m3u") || lower.endsWith(".m3u8") || lower.endsWith(".pls");
    }

    /** True when any entry of the arrays is a playlist to expand. */
    static boolean isExpandable(Context context, int typesResId, int filesResId) {
        final Resources resources = context.getResources();
        final String[] types = resources.getStringArray(typesResId);
        final String[] files = resources.getStringArray(filesResId);
        for (int i = 0; i < files.length; ++i) {
            // The types array may be shorter than files, and missing types are passed as null.
            if (AudioItem.TrackType.parse(i < types.length ? types[i] : null, files[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // An out-of-range index gives null rather than throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getTrackPath(int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.path : null;
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An invalid index is ignored, and the current track stays as it was.
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        // The -1 guard keeps "no current track" from matching index -1.
        return (index != -1) && (index == currentIndex);
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); ++i) {
            // The first match wins, so duplicated tracks resolve to their lowest position.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String path) {
        for (int i = 0; i < items.size(); ++i) {
            // Uses exact, case-sensitive equality of paths.
            if (items.get(i).path.equals(path)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist (by id), whatever its tracks' order or state. */
    public boolean isSameAs(Playlist other) {
        return (other != null) && id.equals(other.id);
    }

    public boolean isIdenticalTo(Object other) {
        return this == other;
    }

    public boolean isSameOrderAs(Playlist other) {
        // Compares the stored shuffle orders, so two unshuffled playlists of the same size count
        // as the same order.
        return (other != null) && order.equals(other.order);
    }

    /** A new random play order that starts with the current track. */
    public void shuffle() {
        // Set first so that playOrder does not shuffle again on its own.
        shuffled = true;
        Collections.shuffle(order, RANDOM);
        if (currentIndex != -1) {
            // remove(Integer) removes by value, not by position. For example, with order [2,0,1]
            // and current 1, order becomes [1,2,0], and the next advance goes to 2.
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    /**
     * Moves to the next track in play order and returns it, or returns -1 at the end. ONE_TRACK
     * keeps the track when the player advances by itself; ALL_TRACKS wraps around.
     */
    public int advance(AdvanceMode mode) {
        // An empty list has no track to move to, and currentIndex stays unchanged.
        if (items.isEmpty()) {
            return -1;
        }
        // Repeating one track happens only on automatic advance and only when a track is current.
        if ((mode == AdvanceMode.AUTOMATIC) && (repeatMode == RepeatMode.ONE_TRACK) && (currentIndex != -1)) {
            return currentIndex;
        }
        final List<Integer> playOrder = playOrder();
        // With no current track, indexOf gives -1 and position 0, so the first track in play order
        // is chosen.
        final int position = playOrder.indexOf(currentIndex) + 1;
        if (position < playOrder.size()) {
            currentIndex = playOrder.get(position);
        } else if ((repeatMode == RepeatMode.ALL_TRACKS) || (mode == AdvanceMode.MANUAL)) {
            currentIndex = playOrder.get(0);
        } else {
            return -1;
        }
        return currentIndex;
    }

    /** Moves to the track before the current one in play order, wrapping to the last. */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        final List<Integer> playOrder = playOrder();
        // With no current track, position is -2, which selects the last track. The first track
        // gives -1, which also wraps to the last.
        final int position = playOrder.indexOf(currentIndex) - 1;
        currentIndex = playOrder.get(position >= 0 ? position : playOrder.size() - 1);
        return currentIndex;
    }

    /** The shuffled order in SHUFFLE mode, shuffled first if the playlist came to it without. */
    private List<Integer> playOrder() {
        // A playlist switched to SHUFFLE after it was made gets its first shuffle lazily, on the
        // next move.
        if ((playMode == PlayMode.SHUFFLE) && !shuffled) {
            shuffle();
        }
        // sequence is built fresh on every call, and order is left untouched, so an earlier
        // shuffle is still there when SHUFFLE mode returns.
        return playMode == PlayMode.SHUFFLE ? order : sequence();
    }

    private List<Integer> sequence() {
        final List<Integer> sequence = new ArrayList<>();
        for (int i = 0; i < items.size(); ++i) {
            sequence.add(i);
        }
        return sequence;
    }

    /** Builds a playlist from track arrays, expanding playlist entries into their tracks. */
    public static class PlaylistBuilder {
        public String id;
        public String title;
        public String category;
        public String source;
        public String description;
        public String version;
        public String folder;
        public String ownerClassName;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public PlayMode playMode = PlayMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * Needed by open for asset playlists; without it, asset entries expand to nothing.
         */
        Context context;
        /**
         * Accumulates across calls to fromResources and addTracks; build hands it to Playlist,
         * which copies it.
         */
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Both flags are volatile, so another thread can cancel or poll while addTracks runs.
         */
        private volatile boolean running;
        private volatile boolean cancelled;

        public PlaylistBuilder(Context context) {
            // Keeps the application context.
            this.context = context.getApplicationContext();
        }

        /**
         * Leaves context null; toPlaylist sets it afterwards.
         */
        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** The arrays' entries as they are, with no expansion. */
        public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            final Resources resources = context.getResources();
            final String[] files = resources.getStringArray(filesResId);
            final String[] titles = resources.getStringArray(titlesResId);
            final String[] descriptions = resources.getStringArray(descriptionsResId);
            final String[] types = resources.getStringArray(typesResId);
            for (int i = 0; i < files.length; ++i) {
                // Missing titles or descriptions become "" through at.
                tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                        AudioItem.TrackType.parse(at(types, i), files[i])));
            }
            return this;
        }

        /** Adds the entries, each playlist entry replaced by the tracks it lists. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            running = true;
            try {
                // cancel is checked only between entries, so a playlist fetch already under way
                // finishes first. Tracks added before the cancel stay.
                for (int i = 0; (i < files.length) && !cancelled; ++i) {
                    final AudioItem.TrackType type = AudioItem.TrackType.parse(at(types, i), files[i]);
                    if (type == AudioItem.TrackType.PLAYLIST) {
                        tracks.addAll(expand(files[i]));
                    } else {
                        tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                    }
                }
            } finally {
                // running is cleared even when an expansion throws a runtime exception.
                running = false;
            }
            return this;
        }

        private static String at(String[] array, int index) {
            // A null array or an index past its end yields "".
            return (array != null) && (index < array.length) ? array[index] : "";
        }

        /** Reads an .m3u or .pls entry from the assets or over http; an unreadable one adds nothing. */
        private List<AudioItem> expand(String path) {
            // Any IOException, including a network timeout or an error status, yields an empty
            // list, so the entry disappears without notice.
            try (InputStream in = open(path)) {
                final BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                final List<String> lines = new ArrayList<>();
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    lines.add(line.trim());
                }
                return PlaylistFile.parse(path, lines);
            } catch (IOException e) {
                return new ArrayList<>();
            }
        }

        private InputStream open(String path) throws IOException {
            if (AudioItem.isRemotePath(path)) {
                final HttpURLConnection connection = (HttpURLConnection) new URL(path).openConnection();
                connection.setConnectTimeout(15000);
                // Each of connect and read waits at most 15 s.
                connection.setReadTimeout(15000);
                return connection.getInputStream();
            }
            if (context == null) {
                throw new FileNotFoundException(path);
            }
            // Asset paths are resolved against the builder's folder through assetPath.
            return context.getAssets().open(AudioItem.assetPath(folder, path));
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isPending() {
            // Also true after an addTracks call that added nothing.
            return !running && !cancelled && tracks.isEmpty();
        }

        public Playlist build() {
            // Can be called more than once. Each new Playlist starts with no current track and the
            // Stopped state.
            final Playlist playlist = new Playlist(id, title, tracks);
            playlist.category = category;
            playlist.source = source;
            playlist.description = description;
            playlist.version = version;
            playlist.folder = folder;
            playlist.ownerClassName = ownerClassName;
            playlist.loadMode = loadMode;
            playlist.playMode = playMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }
    }

    /** Reads the entries of .m3u and .pls playlist files. */
    static final class PlaylistFile {
        private PlaylistFile() {
        }

        /** Relative entries stay relative, so assets resolve in the same folder as the list. */
        static List<AudioItem> parse(String path, List<String> lines) {
            final List<AudioItem> result = new ArrayList<>();
            // The format is chosen by the path's extension; anything that is not .pls is read as
            // m3u.
            final boolean pls = path.toLowerCase().endsWith(".pls");
            String title = "";
            final List<String> plsFiles = new ArrayList<>();
            final List<String> plsTitles = new ArrayList<>();
            for (String line : lines) {
                if (pls) {
                    final int equals = line.indexOf('=');
                    if (equals > 0) {
                        // The key is lowercased and its number ignored, so the order of lines
                        // decides the order of tracks. A title attaches to the most recent File
                        // entry; for example, "File1=a.mp3", "Title1=A" gives (a.mp3, A). A Title
                        // before any File is dropped.
                        final String key = line.substring(0, equals).toLowerCase();
                        final String value = line.substring(equals + 1).trim();
                        if (key.startsWith("file")) {
                            plsFiles.add(value);
                            plsTitles.add("");
                        } else if (key.startsWith("title") && !plsTitles.isEmpty()) {
                            plsTitles.set(plsTitles.size() - 1, value);
                        }
                    }
                } else if (line.startsWith("#EXTINF:")) {
                    final int comma = line.indexOf(',');
                    // Takes the text after the first comma: "#EXTINF:123,Artist - Song" gives
                    // "Artist - Song". It applies to the next track line and is then reset.
                    title = comma >= 0 ? line.substring(comma + 1).trim() : "";
                } else if (!line.isEmpty() && !line.startsWith("#")) {
                    result.add(new AudioItem(line, title, "", AudioItem.TrackType.parse(null, line)));
                    title = "";
                }
            }
            // Entries of a .pls file are added only after every line has been read, so their
            // titles are complete.
            for (int i = 0; i < plsFiles.size(); ++i) {
                result.add(new AudioItem(plsFiles.get(i), plsTitles.get(i), "", AudioItem.TrackType.parse(null, plsFiles.get(i))));
            }
            return result;
        }
    }

    /** Saves a playlist to, and reads it from, a JSON file in the app's files folder. */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, READING, WRITING, DONE, FAILED, CANCELLED }

        /**
         * volatile so that other threads can poll it.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file read was written, in milliseconds. */
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the whole file and keeps the parsed JSON for toPlaylist. A missing timestamp
         * throws JSONException and sets FAILED.
         */
        public void read(Context context, String filename) throws IOException {
            state = LoaderState.READING;
            try (InputStream in = context.openFileInput(filename)) {
                final BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                final StringBuilder text = new StringBuilder();
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    text.append(line).append('\n');
                }
                json = new JSONObject(text.toString());
                timestamp = json.getLong("timestamp");
                // Moves to DONE only if still READING, so a state set from outside in the
                // meantime, such as CANCELLED, is not overwritten.
                if (state == LoaderState.READING) {
                    state = LoaderState.DONE;
                }
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Bad playlist file " + filename, e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        /**
         * json is set only by a successful read, so read must come first. id and tracks are
         * required; the optional strings are null when absent.
         */
        public Playlist toPlaylist(Context context) throws IOException {
            try {
                final PlaylistBuilder builder = new PlaylistBuilder(json.getString("id"), json.optString("title", null));
                builder.context = context.getApplicationContext();
                builder.category = json.optString("category", null);
                builder.source = json.optString("source", null);
                builder.description = json.optString("description", null);
                builder.version = json.optString("version", null);
                builder.folder = json.optString("folder", null);
                builder.ownerClassName = json.optString("owner", null);
                final JSONArray tracks = json.getJSONArray("tracks");
                // Transposes the track objects into four parallel arrays for addTracks. path is
                // required, and a missing title, description or type becomes "".
                final String[][] columns = new String[4][tracks.length()];
                for (int i = 0; i < tracks.length(); ++i) {
                    final JSONObject track = tracks.getJSONObject(i);
                    columns[0][i] = track.getString("path");
                    columns[1][i] = track.optString("title");
                    columns[2][i] = track.optString("description");
                    columns[3][i] = track.optString("type");
                }
                // addTracks runs on the caller's thread here and may fetch remote playlists over
                // the network.
                return builder.addTracks(columns[0], columns[1], columns[2], columns[3]).build();
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Bad playlist", e);
            }
        }

        public void write(Context context, String filename) throws IOException {
            state = LoaderState.WRITING;
            // MODE_PRIVATE replaces any file already there, and the object must come from the
            // Playlist constructor.
            try (Writer out = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
                final JSONObject root = new JSONObject();
                // The save time read back into timestamp.
                root.put("timestamp", System.currentTimeMillis());
                root.put("id", playlist.id);
                // putOpt leaves out null values, which read returns as null through optString.
                root.putOpt("title", playlist.title);
                root.putOpt("category", playlist.category);
                root.putOpt("source", playlist.source);
                root.putOpt("description", playlist.description);
                root.putOpt("version", playlist.version);
                root.putOpt("folder", playlist.folder);
                root.putOpt("owner", playlist.ownerClassName);
                final JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("path", item.path).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name()));
                }
                root.put("tracks", tracks);
                out.write(root.toString());
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Unable to write " + filename, e);
            }
        }

        public boolean isCancelled() {
            // Nothing in this class sets CANCELLED; only code outside that writes state can.
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isReading() {
            return state == LoaderState.READING;
        }

        public boolean isWriting() {
            return state == LoaderState.WRITING;
        }
    }
}
