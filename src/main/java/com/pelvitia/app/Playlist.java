package com.pelvitia.app;

import android.app.Activity;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with its current track, its shuffle order and its repeat and shuffle modes.
 * Playlists are built by a PlaylistExpander from the four track arrays, or read from a
 * PlaylistFile that the playlist manager saved.
 */
public class Playlist {
    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum Type {
        AUTOMATIC
    }

    /** Why the list moves on: the user asked for the next track, or the last one ended. */
    public enum AdvanceReason {
        MANUAL,
        COMPLETED
    }

    /** The fields that callers compare one by one, and the ones that only follow playback. */
    private static final List<String> COMPARED_FIELDS = Arrays.asList("name", "id", "activityClass", "folder",
            "shuffleMode", "type", "repeatMode", "version", "items", "shuffleOrder");
    /**
     * getDeclaredFields also sees private fields such as currentIndex, so a new field must be
     * listed here or in COMPARED_FIELDS, or checkConsistency throws.
     */
    private static final List<String> STATE_FIELDS = Arrays.asList("description", "category", "author",
            "artwork", "playerState", "currentIndex");

    public String id;
    public String name;
    public String description;
    public String category;
    public String author;
    public String artwork;
    public String activityClass;
    public String folder = "";
    public Type type = Type.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public int version = 1;
    public List<AudioItem> items = new ArrayList<>();
    public List<Integer> shuffleOrder;
    public AudioService.State playerState = AudioService.State.Stopped;
    private int currentIndex = -1;

    Playlist() {
    }

    /** Builds the playlist that a loaded file holds. */
    public Playlist(PlaylistFile file, Context context) {
        // Needs a file that load has read; json is set only by load.
        JSONObject json = file.json;
        id = json.optString("id", null);
        name = json.optString("name", null);
        description = json.optString("description", null);
        category = json.optString("category", null);
        author = json.optString("author", null);
        artwork = json.optString("artwork", null);
        activityClass = json.optString("activityClass", null);
        folder = json.optString("folder", "");
        // valueOf throws IllegalArgumentException on an unknown name, so a bad mode fails the
        // whole playlist rather than falling back. The type is not read back and stays AUTOMATIC.
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
        version = json.optInt("version", 1);
        // Restored as saved and not checked against the tracks; an out-of-range index makes
        // getCurrentItem return null.
        currentIndex = json.optInt("currentIndex", -1);
        JSONArray tracks = json.optJSONArray("items");
        for (int i = 0; tracks != null && i < tracks.length(); i++) {
            JSONObject track = tracks.optJSONObject(i);
            AudioItem item = new AudioItem(track.optString("uri"), track.optString("title"),
                    track.optString("description"), AudioItem.Type.parse(track.optString("type")));
            // Missing tags come back null, while missing uri, title or description come back as
            // "".
            item.artist = track.optString("artist", null);
            item.album = track.optString("album", null);
            item.year = track.optString("year", null);
            items.add(item);
        }
        JSONArray order = json.optJSONArray("shuffleOrder");
        // A saved order whose length differs from the tracks is dropped, and order() makes a new
        // one when shuffling.
        if (order != null && order.length() == items.size()) {
            shuffleOrder = new ArrayList<>();
            for (int i = 0; i < order.length(); i++) {
                shuffleOrder.add(order.optInt(i));
            }
        }
    }

    static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.audio_playlist_expandable);
    }

    /**
     * Callers compare playlists field by field (COMPARED_FIELDS). This fails loudly when a field is
     * added to Playlist without being listed there or among the fields that only follow playback.
     */
    static void checkConsistency() {
        for (Field field : Playlist.class.getDeclaredFields()) {
            // Static and synthetic fields are not playlist state and are not compared.
            if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()
                    && !COMPARED_FIELDS.contains(field.getName()) && !STATE_FIELDS.contains(field.getName())) {
                throw new IllegalStateException("Playlist field not compared: " + field.getName());
            }
        }
    }

    /** The same list: the same id, whatever its current track or modes. */
    public boolean matches(Playlist other) {
        // Two playlists without ids also match.
        return other != null && ObjectUtils.equal(id, other.id);
    }

    public int size() {
        // A null items list counts as empty.
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return currentIndex == index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** A new random order of the tracks. */
    public void shuffle() {
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder);
    }

    /** The order that next and previous follow: the shuffle order while shuffling, else the list's. */
    private List<Integer> order() {
        // Reshuffles when there is no order, or when its length no longer matches the tracks, such
        // as after items changed.
        if (shuffleMode == ShuffleMode.SHUFFLE && (shuffleOrder == null || shuffleOrder.size() != size())) {
            shuffle();
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            return shuffleOrder;
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the track after the current one and returns its index. A track that ended plays
     * again with ONE_TRACK; past the last track the list wraps round, except for a track that ended
     * with repeat OFF, which returns -1 and keeps the current track.
     */
    public int next(AdvanceReason reason) {
        if (size() == 0) {
            return -1;
        }
        // ONE_TRACK repeats only a track that ended; a manual next still moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        List<Integer> order = order();
        // The index is not found when currentIndex is -1 or not in the order, so indexOf gives -1
        // and next starts at the first track of the order.
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            // For example, with three tracks in order and current 2: a completed track with repeat
            // OFF gives -1, while a manual next goes to 0.
            if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.OFF) {
                return -1;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return currentIndex;
    }

    /** Moves to the track before the current one, wrapping round to the last, and returns it. */
    public int previous() {
        if (size() == 0) {
            return -1;
        }
        List<Integer> order = order();
        // A current track that is first in the order, or not in it (indexOf -1 gives -2), moves to
        // the last track of the order.
        int position = order.indexOf(currentIndex) - 1;
        currentIndex = order.get(position < 0 ? order.size() - 1 : position);
        return currentIndex;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // JSONObject.put with a null value removes the key, so null fields are left out and the
        // constructor's optString(key, null) reads them back as null.
        json.put("id", id).put("name", name).put("description", description).put("category", category)
                .put("author", author).put("artwork", artwork).put("activityClass", activityClass)
                .put("folder", folder).put("type", type.name()).put("shuffleMode", shuffleMode.name())
                .put("repeatMode", repeatMode.name()).put("version", version).put("currentIndex", currentIndex);
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                    .put("description", item.description).put("type", item.type.name())
                    .put("artist", item.artist).put("album", item.album).put("year", item.year));
        }
        json.put("items", tracks);
        if (shuffleOrder != null) {
            json.put("shuffleOrder", new JSONArray(shuffleOrder));
        }
        return json;
    }

    /** Builds playlists from the four parallel track arrays. */
    public static class PlaylistExpander {
        public enum ExpandState {
            PENDING,
            RUNNING,
            FROM_RESOURCES,
            DONE,
            CANCELLED
        }

        /**
         * Volatile so a cancel from another thread is seen by the expand loop.
         */
        public volatile ExpandState state = ExpandState.PENDING;
        public String path;
        public String id;
        public String name;
        public String description;
        public String category;
        public String author;
        public String artwork;
        public String activityClassName;
        public Type type = Type.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> items = new ArrayList<>();

        /** An expander named after the screen it is made for. */
        public PlaylistExpander(Context context) {
            CharSequence title = context instanceof Activity ? ((Activity) context).getTitle() : null;
            this.name = title != null ? title.toString() : context.getString(R.string.app_name);
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds a track for each entry of the arrays, which line up by index. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                addTrack(files, titles, descriptions, types, i);
            }
            return this;
        }

        /** The same as addTracks, on the caller's thread, stopping early when cancelled. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = ExpandState.RUNNING;
            // Cancel is checked between tracks; a cancelled expand keeps the tracks already added
            // and stays CANCELLED.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                addTrack(files, titles, descriptions, types, i);
            }
            if (!isCancelled()) {
                state = ExpandState.DONE;
            }
            return this;
        }

        private void addTrack(String[] files, String[] titles, String[] descriptions, String[] types, int i) {
            // files decides the count. Shorter titles or descriptions give "", and a missing type
            // is parsed from null.
            items.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
                    i < descriptions.length ? descriptions[i] : "", AudioItem.Type.parse(i < types.length ? types[i] : null)));
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            // Without an id, the playlist is known by its path.
            playlist.id = id != null ? id : path;
            playlist.name = name;
            playlist.description = description;
            playlist.category = category;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.activityClass = activityClassName;
            playlist.type = type;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // A copy, so tracks added to the expander later do not change a playlist already
            // built.
            playlist.items = new ArrayList<>(items);
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /** A playlist saved as JSON in the app's files. */
    public static class PlaylistFile {
        public enum LoadState {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * Volatile so a cancel set from another thread stops the read loop.
         */
        public volatile LoadState state = LoadState.PENDING;
        public long savedTimeMillis;
        private JSONObject json;
        private final Playlist playlist;

        public PlaylistFile() {
            this.playlist = null;
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /** Reads the file; FileNotFoundException when there is none, IOException when unreadable. */
        public void load(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            String text;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Cancel is checked per buffer; a cancelled load leaves json unset and returns
                // with state CANCELLED.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
                // The text is decoded once at the end, so a multi-byte character split across two
                // reads stays whole.
                text = bytes.toString("UTF-8");
            }
            if (isCancelled()) {
                return;
            }
            try {
                json = new JSONObject(text);
                // A file without savedTimeMillis is refused as unreadable, since getLong throws.
                savedTimeMillis = json.getLong("savedTimeMillis");
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException("Unreadable playlist file " + filename, e);
            }
            state = LoadState.DONE;
        }

        public void save(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // savedTimeMillis is added here because load requires it.
                JSONObject saved = playlist.toJson().put("savedTimeMillis", System.currentTimeMillis());
                out.write(saved.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                // JSON failures are rethrown as IOException, so callers of load and save handle
                // one exception type.
                state = LoadState.FAILED;
                throw new IOException(e);
            }
            state = LoadState.DONE;
        }
    }
}
