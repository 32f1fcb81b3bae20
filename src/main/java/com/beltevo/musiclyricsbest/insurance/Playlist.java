/*
 * Holds a list of AudioItems together with the player's place in it and the rules for moving
 * through it. next and previous walk the tracks either in index order or through shuffleOrder, a
 * permutation of the track indices, which is used only while it matches the current item count.
 * toJson and the PlaylistStorage constructor together round-trip every field through JSON.
 * PlaylistExpander builds a fresh instance from parallel string arrays. Shuffle orders are drawn
 * from one static Random, which prepare creates on first use.
 */
package com.beltevo.musiclyricsbest.insurance;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

/**
 * The tracks of an audio screen with the play order and the player's place in them. It is built
 * from the resource arrays by PlaylistExpander, and stored as JSON by PlaylistStorage.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum AdvanceMode { AUTOMATIC, MANUAL }

    /**
     * Why the current track changes: the user asked, or the track ended by itself.
     */
    public enum ChangeReason { MANUAL, COMPLETED }

    /** Folder of the shipped tracks in the assets. */
    static final String ASSET_FOLDER = "audio";

    /**
     * Shared by all playlists; created lazily under the class lock in prepare.
     */
    private static Random random;

    public String id;
    public String name;
    public String label;
    public String source;
    public String folder = ASSET_FOLDER;
    public ArrayList<AudioItem> items = new ArrayList<>();
    public ArrayList<Integer> shuffleOrder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;
    public long lastUpdated;
    public AudioService.State playerState = AudioService.State.Stopped;
    /**
     * Index into items, not into shuffleOrder; -1 means no current track.
     */
    public int currentTrack = -1;
    public boolean shuffle;
    public boolean repeat;
    public int position;

    Playlist() {
    }

    /**
     * Builds the playlist that a PlaylistStorage read from its file.
     */
    public Playlist(PlaylistStorage storage, Context context) throws IOException {
        // Keys written by toJson for enums, numbers, flags and items are required, while string
        // fields fall back when absent. A bad enum name makes valueOf throw
        // IllegalArgumentException, and that is reported as an IOException just like malformed
        // JSON.
        try {
            JSONObject json = storage.json;
            id = json.optString("id", null);
            name = json.optString("name", null);
            label = json.optString("label", null);
            source = json.optString("source", null);
            folder = json.optString("folder", ASSET_FOLDER);
            shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            advanceMode = AdvanceMode.valueOf(json.getString("advanceMode"));
            lastUpdated = json.getLong("lastUpdated");
            playerState = AudioService.State.valueOf(json.getString("playerState"));
            currentTrack = json.getInt("currentTrack");
            shuffle = json.getBoolean("shuffle");
            repeat = json.getBoolean("repeat");
            position = json.getInt("position");
            JSONArray array = json.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                AudioItem audioItem = new AudioItem(item.getString("uri"), item.optString("title", null),
                        item.optString("description", null), AudioItem.Type.valueOf(item.getString("type")));
                audioItem.artist = item.optString("artist", null);
                audioItem.album = item.optString("album", null);
                audioItem.year = item.optString("year", null);
                items.add(audioItem);
            }
            // A missing shuffleOrder leaves the field null. Shuffling then falls back to index
            // order until shuffle() draws a new order.
            JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null) {
                shuffleOrder = new ArrayList<>();
                for (int i = 0; i < order.length(); i++) {
                    shuffleOrder.add(order.getInt(i));
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Invalid playlist: " + e.getMessage(), e);
        }
    }

    /**
     * An expandable playlist is built by the playlist manager and kept in a file, so it can be
     * refreshed; that is the case when its tracks include remote ones, which may change.
     */
    public static boolean isExpandable(Context context) {
        // A single track whose type is not ASSET is enough. Example: types {"asset", "remote"}
        // make this return true.
        for (String type : context.getResources().getStringArray(R.array.Audio458355_track_types)) {
            if (AudioItem.Type.fromString(type) != AudioItem.Type.ASSET) {
                return true;
            }
        }
        return false;
    }

    /**
     * Readies the shared random source that shuffle orders are drawn from.
     */
    public static synchronized void prepare() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * A null items list counts as empty, so every index is invalid and getItem returns null
     * instead of throwing.
     */
    public int size() {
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

    public AudioItem getCurrentItem() {
        return getItem(currentTrack);
    }

    public int getCurrentIndex() {
        return currentTrack;
    }

    public void setCurrentIndex(int index) {
        currentTrack = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentTrack;
    }

    public boolean isSameAs(Playlist other) {
        return other != null && ObjectUtils.areEqual(id, other.id);
    }

    /**
     * Moves to the next track in play order (the shuffle order when shuffling). A track that ended
     * by itself is repeated under ONE_TRACK; past the last track the list starts again under
     * ALL_TRACKS or on the user's request, and otherwise stays put and returns false.
     */
    public boolean next(ChangeReason reason) {
        // An empty playlist never changes track.
        if (size() == 0) {
            return false;
        }
        // The track stays current and this returns true, so the caller plays the same track again.
        if (reason == ChangeReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentTrack)) {
            return true;
        }
        // With no current track, orderPosition gives -1, so place becomes 0 and playback starts at
        // the first track in play order. Example: with order [2,0,1] and current track 0, the
        // position is 1, so place is 2 and the next track is 1.
        int place = orderPosition(currentTrack) + 1;
        if (place >= size()) {
            // At the end of a sequential 3-track list with current track 2, a completed track
            // under OFF returns false and keeps track 2, while a manual skip wraps round to track
            // 0.
            if (reason == ChangeReason.COMPLETED && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            place = 0;
        }
        currentTrack = trackAt(place);
        return true;
    }

    /**
     * Moves to the previous track in play order, from the first to the last.
     */
    public boolean previous() {
        if (size() == 0) {
            return false;
        }
        int place = orderPosition(currentTrack) - 1;
        // Before the first track, or with no current track (position -1 gives place -2), this
        // wraps to the last track in play order.
        currentTrack = trackAt(place < 0 ? size() - 1 : place);
        return true;
    }

    /**
     * Draws a new play order over all tracks.
     */
    public void shuffle() {
        prepare();
        // The order always covers every index from 0 to size-1 exactly once, which is the size
        // check in isShuffled depends on.
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder, random);
    }

    private boolean isShuffled() {
        // An order left stale after items change size is ignored, so index order is used until the
        // next shuffle.
        return shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder != null && shuffleOrder.size() == size();
    }

    private int orderPosition(int track) {
        if (!isValidIndex(track)) {
            return -1;
        }
        // This is a linear search of the order. It returns the track's position in play order, the
        // inverse of trackAt.
        return isShuffled() ? shuffleOrder.indexOf(track) : track;
    }

    private int trackAt(int place) {
        // Callers pass a place between 0 and size-1, which is always a valid index into a matching
        // shuffleOrder.
        return isShuffled() ? shuffleOrder.get(place) : place;
    }

    /**
     * Writes the keys the constructor reads back. org.json drops a key whose value is null, and
     * the constructor's optString then returns null again, so null strings survive the round trip.
     */
    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("name", name);
        json.put("label", label);
        json.put("source", source);
        json.put("folder", folder);
        json.put("shuffleMode", shuffleMode.name());
        json.put("repeatMode", repeatMode.name());
        json.put("advanceMode", advanceMode.name());
        json.put("lastUpdated", lastUpdated);
        json.put("playerState", playerState.name());
        json.put("currentTrack", currentTrack);
        json.put("shuffle", shuffle);
        json.put("repeat", repeat);
        json.put("position", position);
        JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            JSONObject entry = new JSONObject();
            entry.put("uri", item.uri);
            entry.put("title", item.title);
            entry.put("description", item.description);
            entry.put("type", item.type.name());
            entry.put("artist", item.artist);
            entry.put("album", item.album);
            entry.put("year", item.year);
            array.put(entry);
        }
        json.put("items", array);
        // Written only when an order exists, matching the optional read in the constructor.
        if (shuffleOrder != null) {
            json.put("shuffleOrder", new JSONArray(shuffleOrder));
        }
        return json;
    }

    /**
     * Reads and writes a playlist as JSON in the app's private files, with the time it was written.
     */
    public static class PlaylistStorage {
        public enum StorageState { PENDING, RUNNING, COMPLETED, FAILED, CANCELLED }

        /**
         * Volatile so a state change made on another thread, such as a cancel, is seen by a load
         * running elsewhere.
         */
        public volatile StorageState state = StorageState.PENDING;
        public long timestamp;
        JSONObject json;
        private Playlist playlist;

        public PlaylistStorage() {
        }

        public PlaylistStorage(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == StorageState.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when the file does not exist.
         */
        public void load(Context context, String filename) throws IOException {
            // The file is read fully into memory and parsed as UTF-8. Its "timestamp" key is
            // required, and it is written only by write.
            state = StorageState.RUNNING;
            InputStream in = context.openFileInput(filename);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // A cancel stops the read between chunks. json stays unset and the state stays
                    // CANCELLED, while finally still closes the file.
                    if (isCancelled()) {
                        return;
                    }
                    bytes.write(buffer, 0, count);
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                state = StorageState.COMPLETED;
            } catch (JSONException e) {
                state = StorageState.FAILED;
                throw new IOException("Invalid playlist file " + filename, e);
            } finally {
                in.close();
            }
        }

        public void write(DataOutputStream out) throws IOException {
            try {
                JSONObject json = playlist.toJson();
                // The write time is stored both here and in the JSON, so a later load reports the
                // same value. This needs the instance to have been built with a playlist.
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException("Unable to write playlist", e);
            }
        }
    }

    /**
     * Builds a playlist from the screen's resource arrays: track files, titles, descriptions and
     * types, one entry per track.
     */
    public static class PlaylistExpander {
        public enum ExpanderState { PENDING, RESOURCES, RUNNING, COMPLETED, CANCELLED }

        public volatile ExpanderState state = ExpanderState.PENDING;
        public String id;
        public String name;
        public String activityClassName;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;
        public int currentTrack = -1;
        public boolean shuffle;
        public boolean repeat;
        public int position;
        private final ArrayList<AudioItem> items = new ArrayList<>();

        public PlaylistExpander(Context context) {
            this.name = context.getString(R.string.Audio458355_activity_title);
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            items.clear();
            // The files array decides the track count. Shorter or null title, description and type
            // arrays give "" for the missing entries. The loop also stops early once a cancel is
            // seen.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                        AudioItem.Type.fromString(entry(types, i))));
            }
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = ExpanderState.RUNNING;
            setTracks(files, titles, descriptions, types);
            // A cancel during setTracks leaves the state CANCELLED, and toPlaylist then returns
            // null.
            if (!isCancelled()) {
                state = ExpanderState.COMPLETED;
            }
            return this;
        }

        /**
         * Example: with 3 files and titles {"a","b"}, the third track gets the title "".
         */
        private static String entry(String[] values, int index) {
            return values != null && index < values.length ? values[index] : "";
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /**
         * The expanded playlist, or null once cancelled.
         */
        public Playlist toPlaylist() {
            // build itself ignores the state, so only this method respects a cancel.
            return isCancelled() ? null : build();
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.label = name;
            playlist.source = activityClassName;
            // The items are copied, so a later setTracks on this expander does not change a
            // playlist already built.
            playlist.items = new ArrayList<>(items);
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.advanceMode = advanceMode;
            // An index out of range for the built items is reset to none. Example: with 3 items,
            // currentTrack 5 becomes -1.
            playlist.currentTrack = playlist.isValidIndex(currentTrack) ? currentTrack : -1;
            playlist.shuffle = shuffle;
            playlist.repeat = repeat;
            playlist.position = position;
            playlist.lastUpdated = System.currentTimeMillis();
            // A shuffled playlist always gets a fresh order drawn over its items, so isShuffled
            // holds from the start.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }
}
