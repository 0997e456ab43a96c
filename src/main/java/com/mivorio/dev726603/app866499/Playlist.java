package com.mivorio.dev726603.app866499;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A screen's list of tracks with its current track and its shuffle and repeat modes. Screens
 * build it from their four track arrays with {@link PlaylistBuilder}; the playlist managers
 * expand it the same way and keep it in a file with {@link PlaylistLoader}.
 */
public class Playlist
{
    private static final String TAG = "Playlist";
    private static final Random RANDOM = new Random();

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** How the playlist came about: AUTOMATIC is built by the app from a screen's arrays. */
    public enum PlaylistSource { AUTOMATIC }

    /** Why the playlist moves on: the user asked (MANUAL), or the current track ended (AUTOMATIC). */
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    public String id;
    public String title;
    public String description;
    public String author;
    public String imageUrl;
    public String link;
    /** Folder under the app's assets that holds the asset tracks: their uri is relative to it. */
    public String folder;
    public String activityClassName;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** What the player was doing with this playlist, saved by the screens with their scroll state. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public final List<AudioItem> items = new ArrayList<AudioItem>();

    private int currentIndex = -1;
    /** The order in which the item indexes play while shuffling; made by shuffle(). */
    private int[] shuffleOrder;

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at index, or null when there is none. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    /** The index of the first item that is the same track as item, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item))
                return i;
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri))
                return i;
        }
        return -1;
    }

    /** The current track's index, or -1 when there is none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex && isValidIndex(index);
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Whether other is the same playlist (the same id), though maybe another copy of it. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /** Whether other is this very object, not merely a copy of the same playlist. */
    public boolean matches(Object other) {
        return this == other;
    }

    /** Whether other plays in the same shuffled order, as it does when it is this very object. */
    public boolean hasSameOrder(Playlist other) {
        return this == other || (other != null && shuffleOrder != null && Arrays.equals(shuffleOrder, other.shuffleOrder));
    }

    /**
     * Makes a new random play order for SHUFFLE mode. The current track leads it, so every other
     * track plays once after it before the order ends.
     */
    public void shuffle() {
        int[] order = sequentialOrder();
        for (int i = order.length - 1; i > 0; i--) {
            int j = RANDOM.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        if (isValidIndex(currentIndex)) {
            order[positionOf(order, currentIndex)] = order[0];
            order[0] = currentIndex;
        }
        shuffleOrder = order;
    }

    /**
     * Moves to the next track in play order. When a track ends on its own (AUTOMATIC), ONE_TRACK
     * keeps the current track. Past the last track ALL_TRACKS starts over; otherwise the playlist
     * stays where it is and this returns false.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty())
            return false;
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return true;
        int[] order = playOrder();
        int position = positionOf(order, currentIndex);
        if (position + 1 < order.length) {
            currentIndex = order[position + 1];
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order[0];
        } else {
            return false;
        }
        return true;
    }

    /**
     * Moves to the previous track in play order. Before the first track ALL_TRACKS goes on to the
     * last; otherwise the playlist stays where it is and this returns false.
     */
    public boolean previous() {
        if (items.isEmpty())
            return false;
        int[] order = playOrder();
        int position = positionOf(order, currentIndex);
        if (position > 0) {
            currentIndex = order[position - 1];
        } else if (position < 0) {
            currentIndex = order[0];
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order[order.length - 1];
        } else {
            return false;
        }
        return true;
    }

    private int[] playOrder() {
        if (shuffleMode != ShuffleMode.SHUFFLE)
            return sequentialOrder();
        if (shuffleOrder == null || shuffleOrder.length != items.size())
            shuffle();
        return shuffleOrder;
    }

    private int[] sequentialOrder() {
        int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++)
            order[i] = i;
        return order;
    }

    private static int positionOf(int[] order, int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index)
                return i;
        }
        return -1;
    }

    /**
     * Whether the arrays name a track outside the app (a remote file or a live stream). Such a
     * playlist is expanded by its PlaylistManager and kept in a file; one of bundled assets only
     * is built at once from the arrays.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] trackTypes = resources.getStringArray(trackTypesResId);
        String[] files = resources.getStringArray(filesResId);
        for (int i = 0; i < files.length && i < trackTypes.length; i++) {
            if (AudioItem.TrackType.parse(trackTypes[i]) != AudioItem.TrackType.ASSET)
                return true;
        }
        return false;
    }

    /** Notes in the log that a screen brings the service's playlist in step with its own. */
    public static void prepare() {
        Log.d(TAG, "syncing the service playlist");
    }

    /**
     * Makes a playlist: screens fill in id, source, modes and owner and add their four track
     * arrays; the playlist managers start from a playlist's id and title. Building can be
     * cancelled from another thread.
     */
    public static class PlaylistBuilder
    {
        /** The playlist id. Its part before the last '/' names the asset folder, unless folder is set. */
        public String path;
        public String title;
        public String description;
        public String author;
        public String imageUrl;
        public String link;
        public String folder;
        public String activityClassName;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

        public PlaylistBuilder(Context context) {
            activityClassName = context.getClass().getName();
        }

        public PlaylistBuilder(String id, String title) {
            this.path = id;
            this.title = title;
        }

        /** Adds the tracks of four parallel string-array resources. */
        public PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
        }

        /** Adds one track per file; each track type is a value of AudioItem.TrackType (asset, remote, live). */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            moveTo(PlaylistLoader.LoadState.RUNNING);
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                items.add(new AudioItem(titles[i], descriptions[i], files[i], AudioItem.TrackType.parse(trackTypes[i])));
            }
            return this;
        }

        /** The playlist, or null once cancelled. Its first track, if any, is the current one. */
        public Playlist build() {
            if (!moveTo(PlaylistLoader.LoadState.DONE))
                return null;
            Playlist playlist = new Playlist();
            playlist.id = path;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.link = link;
            int slash = path == null ? -1 : path.lastIndexOf('/');
            playlist.folder = folder != null ? folder : slash > 0 ? path.substring(0, slash) : null;
            playlist.activityClassName = activityClassName;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items.addAll(items);
            playlist.currentIndex = items.isEmpty() ? -1 : 0;
            return playlist;
        }

        public synchronized void cancel() {
            state = PlaylistLoader.LoadState.CANCELLED;
        }

        public synchronized boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        public synchronized boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        public synchronized boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }

        /** Moves on to the given state unless cancelled; returns false when cancelled. */
        private synchronized boolean moveTo(PlaylistLoader.LoadState next) {
            if (state == PlaylistLoader.LoadState.CANCELLED)
                return false;
            state = next;
            return true;
        }
    }

    /**
     * Loads a playlist from, or saves one to, a JSON file in the app's files directory, with the
     * time it was saved. Another thread may set state to CANCELLED; a load then stops short.
     */
    public static class PlaylistLoader
    {
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoadState state = LoadState.PENDING;
        private static final AtomicReferenceFieldUpdater<PlaylistLoader, LoadState> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistLoader.class, LoadState.class, "state");
        /** When the playlist file was saved, in milliseconds since the epoch: read by load, set by save. */
        public long lastModified;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        /** A loader that saves the given playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException, another read error an
         * IOException; contents that are no playlist leave the loader FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            if (!moveTo(LoadState.RUNNING))
                return;
            String text;
            try {
                InputStream in = context.openFileInput(filename);
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; )
                        bytes.write(buffer, 0, n);
                    text = bytes.toString("UTF-8");
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                moveTo(LoadState.FAILED);
                throw e;
            }
            if (state == LoadState.CANCELLED)
                return;
            try {
                JSONObject json = new JSONObject(text);
                Playlist loaded = fromJson(json);
                lastModified = json.getLong("lastModified");
                playlist = loaded;
                moveTo(LoadState.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                Log.w(TAG, filename + " holds no playlist", e);
                moveTo(LoadState.FAILED);
            }
        }

        /** Writes the playlist with the current time as its lastModified. */
        public void save(Context context, String filename) throws IOException {
            moveTo(LoadState.RUNNING);
            final long now = System.currentTimeMillis();
            try {
                JSONObject json = toJson(playlist);
                json.put("lastModified", now);
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                moveTo(LoadState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                moveTo(LoadState.FAILED);
                throw e;
            }
            lastModified = now;
            moveTo(LoadState.DONE);
        }

        /** The playlist loaded (or given to save), or null when none was loaded. */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        /** Moves on to the given state unless cancelled; returns false when cancelled. */
        private boolean moveTo(LoadState next) {
            LoadState current;
            do {
                current = state;
                if (current == LoadState.CANCELLED)
                    return false;
            } while (!STATE.compareAndSet(this, current, next));
            return true;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("description", playlist.description);
            json.put("author", playlist.author);
            json.put("imageUrl", playlist.imageUrl);
            json.put("link", playlist.link);
            json.put("folder", playlist.folder);
            json.put("activityClassName", playlist.activityClassName);
            json.put("source", playlist.source.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("currentIndex", playlist.currentIndex);
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject track = new JSONObject();
                track.put("title", item.title);
                track.put("description", item.description);
                track.put("uri", item.uri);
                track.put("type", item.type.name().toLowerCase(Locale.US));
                track.put("album", item.album);
                track.put("artist", item.artist);
                track.put("year", item.year);
                items.put(track);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = text(json, "id");
            playlist.title = text(json, "title");
            playlist.description = text(json, "description");
            playlist.author = text(json, "author");
            playlist.imageUrl = text(json, "imageUrl");
            playlist.link = text(json, "link");
            playlist.folder = text(json, "folder");
            playlist.activityClassName = text(json, "activityClassName");
            playlist.source = PlaylistSource.valueOf(json.getString("source"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.currentIndex = json.getInt("currentIndex");
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject track = items.getJSONObject(i);
                AudioItem item = new AudioItem(text(track, "title"), text(track, "description"), text(track, "uri"),
                        AudioItem.TrackType.parse(track.getString("type")));
                item.album = text(track, "album");
                item.artist = text(track, "artist");
                item.year = text(track, "year");
                playlist.items.add(item);
            }
            return playlist;
        }

        private static String text(JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }
    }
}
