package com.valtavel.riad.asalehen;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Objects;

/**
 * A list of tracks with a current index, shuffle and repeat modes. Built by PlaylistExpander,
 * saved and loaded through PlaylistFile.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum Type { AUTOMATIC }

    /** MANUAL: the user asked for the next track. AUTOMATIC: the current track completed. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    // The application context, kept by the first PlaylistExpander(Context) or loaded playlist, so
    // that an expander made without a Context (the manager's) can open the assets.
    private static Context appContext;

    public ArrayList<AudioItem> items = new ArrayList<>();
    public ArrayList<Integer> shuffleOrder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public Type type = Type.AUTOMATIC;
    public String playlistId;
    public String name;
    public String folder;
    public String title;
    public String description;
    public String basePath;
    public String rootName;
    public String baseUri;
    public AudioService.State state = AudioService.State.Stopped;
    private int currentIndex = -1;

    private Playlist() {
    }

    /** The playlist a PlaylistFile has loaded. */
    public Playlist(PlaylistFile file, Context context) {
        appContext = context.getApplicationContext();
        JSONObject o = file.json;
        playlistId = str(o, "playlistId");
        name = str(o, "name");
        folder = str(o, "folder");
        title = str(o, "title");
        description = str(o, "description");
        basePath = str(o, "basePath");
        rootName = str(o, "rootName");
        baseUri = str(o, "baseUri");
        type = en(Type.class, o, "type", Type.AUTOMATIC);
        shuffleMode = en(ShuffleMode.class, o, "shuffleMode", ShuffleMode.SEQUENTIAL);
        repeatMode = en(RepeatMode.class, o, "repeatMode", RepeatMode.OFF);
        JSONArray a = o.optJSONArray("items");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject item = a.optJSONObject(i);
            items.add(new AudioItem(str(item, "title"), str(item, "album"), str(item, "artist"),
                    str(item, "year"), str(item, "uri"), str(item, "description"),
                    en(AudioItem.Type.class, item, "type", AudioItem.Type.AUDIO)));
        }
        a = o.optJSONArray("shuffleOrder");
        if (a != null) {
            shuffleOrder = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) {
                shuffleOrder.add(a.optInt(i));
            }
        }
        currentIndex = o.optInt("currentIndex", items.isEmpty() ? -1 : 0);
    }

    private static String str(JSONObject o, String key) {
        return o.isNull(key) ? null : o.optString(key);
    }

    private static <E extends Enum<E>> E en(Class<E> c, JSONObject o, String key, E fallback) {
        String s = str(o, key);
        return s == null ? fallback : Enum.valueOf(c, s);
    }

    /**
     * Nothing to do: a Playlist needs no loading before use (its JSON is read by PlaylistFile).
     * Kept because the screen calls it before comparing playlists.
     */
    public static void ensureLoaded() {
    }

    /**
     * True when the shipped track list holds a "playlist" entry, which must be expanded into its
     * tracks by the playlist manager.
     */
    public static boolean isExpandable(Context context) {
        for (String type : context.getResources().getStringArray(R.array.Audio221421_track_types)) {
            if (AudioItem.Type.PLAYLIST.name().equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }

    /** Draws a new random play order. */
    public void shuffle() {
        ArrayList<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /**
     * The same playlist: the same playlistId (or, without ids, the same type, name and folder)
     * and the same track uris in the same order.
     */
    public boolean isSameAs(Playlist other) {
        if (other == null) {
            return false;
        }
        if (playlistId != null || other.playlistId != null) {
            if (!Objects.equals(playlistId, other.playlistId)) {
                return false;
            }
        } else if (type != other.type || !Objects.equals(name, other.name)
                || !Objects.equals(folder, other.folder)) {
            return false;
        }
        if (size() != other.size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!Objects.equals(getTrackUri(i), other.getTrackUri(i))) {
                return false;
            }
        }
        return true;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int size() {
        return items == null ? 0 : items.size();
    }

    /** Moves to the previous track of the play order; returns false when it stays put. */
    public boolean previous() {
        return step(-1);
    }

    /**
     * Moves to the next track of the play order; returns false when it stays put (the end with
     * repeat OFF, or an empty list). With ONE_TRACK, a completed track (AUTOMATIC) is played
     * again: the index stays and the answer is true.
     */
    public boolean next(AdvanceMode mode) {
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        return step(1);
    }

    // One place along the play order (the shuffle order while shuffling). Past either end it
    // wraps, unless repeat is OFF: then it stays and answers false.
    private boolean step(int delta) {
        int n = size();
        if (n == 0) {
            return false;
        }
        boolean shuffling = shuffleMode == ShuffleMode.SHUFFLE;
        if (shuffling && (shuffleOrder == null || shuffleOrder.size() != n)) {
            shuffle();
        }
        int position = 0;
        if (isValidIndex(currentIndex)) {
            position = (shuffling ? shuffleOrder.indexOf(currentIndex) : currentIndex) + delta;
        }
        if (position < 0 || position >= n) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = (position + n) % n;
        }
        currentIndex = shuffling ? shuffleOrder.get(position) : position;
        return true;
    }

    /**
     * Builds a Playlist from the track arrays (files, titles, descriptions, types: one entry per
     * track). expand() turns each "playlist" entry (an .m3u asset under the folder, or an .m3u
     * URL) into its tracks; setTracks() takes the entries as they are.
     */
    public static class PlaylistExpander {

        public enum ExpandState { NONE, PENDING, RUNNING, DONE, CANCELLED }

        /** The asset folder the entries resolve against. */
        public String path;
        public Type type = Type.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public volatile ExpandState expandState = ExpandState.PENDING;
        /** The folder when path is not set (the manager's expander copies it from the playlist). */
        public String basePath;
        public String rootName;
        public String baseUri;
        public String name;
        private final String playlistId;
        private final String title;
        private final ArrayList<AudioItem> items = new ArrayList<>();
        private boolean failed;

        public PlaylistExpander(Context context) {
            this(null, null);
            appContext = context.getApplicationContext();
        }

        public PlaylistExpander(String playlistId, String title) {
            this.playlistId = playlistId;
            this.title = title;
        }

        /** Takes the entries as plain tracks, expanding nothing. */
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            items.clear();
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(titles[i], null, null, null, files[i], descriptions[i], typeOf(types[i])));
            }
        }

        /**
         * Takes the entries, each "playlist" entry replaced by the tracks of its .m3u file. A
         * file that cannot be read fails the expansion: build() then returns null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            setState(ExpandState.RUNNING);
            items.clear();
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.Type type = typeOf(types[i]);
                if (type != AudioItem.Type.PLAYLIST) {
                    items.add(new AudioItem(titles[i], null, null, null, files[i], descriptions[i], type));
                } else {
                    try {
                        readM3u(files[i], descriptions[i]);
                    } catch (IOException e) {
                        e.printStackTrace();
                        failed = true;
                        break;
                    }
                }
            }
            setState(ExpandState.DONE);
            return this;
        }

        private static AudioItem.Type typeOf(String name) {
            return AudioItem.Type.valueOf(name.toUpperCase(Locale.US));
        }

        // Adds the tracks of an .m3u file. "#EXTINF:secs,Title" gives the next entry's title; -1
        // secs (no length) marks a live stream. Entries of a remote file resolve against its URL,
        // those of an asset against the asset's own folder.
        private void readM3u(String file, String description) throws IOException {
            String folder = folder();
            String lower = file.toLowerCase(Locale.US);
            boolean remote = lower.startsWith("http://") || lower.startsWith("https://");
            HttpURLConnection connection = null;
            InputStream in;
            if (remote) {
                connection = (HttpURLConnection) new URL(file).openConnection();
                in = connection.getInputStream();
            } else {
                in = appContext.getAssets().open(folder == null || folder.isEmpty() ? file : folder + "/" + file);
            }
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String prefix = file.substring(0, file.lastIndexOf('/') + 1);
                String entryTitle = null;
                boolean live = false;
                String line;
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        entryTitle = comma < 0 ? null : line.substring(comma + 1).trim();
                        live = line.startsWith("#EXTINF:-");
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        String uri;
                        if (remote) {
                            uri = new URL(new URL(file), line).toString();
                        } else if (line.contains(":") || line.startsWith("/")) {
                            uri = line;
                        } else {
                            uri = prefix + line;
                        }
                        items.add(new AudioItem(entryTitle != null ? entryTitle : line, null, null, null, uri,
                                description, live ? AudioItem.Type.STREAM : AudioItem.Type.AUDIO));
                        entryTitle = null;
                        live = false;
                    }
                }
            } finally {
                in.close();
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        private String folder() {
            return path != null ? path : basePath;
        }

        // A cancel is never overwritten.
        private synchronized void setState(ExpandState state) {
            if (expandState != ExpandState.CANCELLED) {
                expandState = state;
            }
        }

        public synchronized void cancel() {
            expandState = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return expandState == ExpandState.CANCELLED;
        }

        /**
         * The playlist, or null when expand() failed. Without a given id, the id is the owner
         * class name and folder, so a rebuilt list is "the same playlist".
         */
        public Playlist build() {
            if (failed) {
                return null;
            }
            Playlist p = new Playlist();
            String folder = folder();
            p.playlistId = playlistId != null ? playlistId : ownerClassName + ":" + folder;
            p.title = title;
            p.type = type;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.folder = folder;
            p.basePath = folder;
            p.rootName = rootName;
            p.baseUri = baseUri;
            // The name defaults to the folder's last segment ("playlist_0").
            p.name = name;
            if (name == null && folder != null) {
                p.name = folder.substring(folder.lastIndexOf('/') + 1);
            }
            p.items = new ArrayList<>(items);
            p.currentIndex = p.items.isEmpty() ? -1 : 0;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                p.shuffle();
            }
            return p;
        }
    }

    /**
     * A playlist kept as JSON in the app's private files (see save for the format).
     */
    public static class PlaylistFile {

        public enum LoadState { NONE, LOADING, PARSING, LOADED, FAILED, CANCELLED }

        public volatile LoadState loadState = LoadState.NONE;
        /** When the save that wrote the file ran (stored in the file). */
        public long loadedAtMillis;
        private final Playlist playlist;
        private JSONObject json;

        public PlaylistFile() {
            this(null);
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /** True only when the load was cut short (cancelled); a good load answers false. */
        public boolean isFinished() {
            return loadState == LoadState.CANCELLED;
        }

        // A cancel is never overwritten.
        private void setState(LoadState state) {
            if (loadState != LoadState.CANCELLED) {
                loadState = state;
            }
        }

        /** Reads the file; a missing one throws FileNotFoundException, a bad one IOException. */
        public void load(Context context, String filename) throws IOException {
            setState(LoadState.LOADING);
            try {
                String text = PlaylistLoadTask.readText(context.openFileInput(filename));
                if (isFinished()) {
                    return;
                }
                setState(LoadState.PARSING);
                json = new JSONObject(text);
                loadedAtMillis = json.getLong("loadedAtMillis");
                setState(LoadState.LOADED);
            } catch (JSONException e) {
                setState(LoadState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                setState(LoadState.FAILED);
                throw e;
            }
        }

        /**
         * Writes the playlist as one JSON object: loadedAtMillis (now), playlistId, name, folder,
         * title, description, basePath, rootName, baseUri (left out when null), type, shuffleMode,
         * repeatMode (enum names), currentIndex, shuffleOrder (array of indexes, left out when
         * none) and items (array of {title, album, artist, year, uri, description, type}).
         */
        public void save(Context context, String filename) throws IOException {
            Playlist p = playlist;
            long now = System.currentTimeMillis();
            String text;
            try {
                JSONObject o = new JSONObject()
                        .put("loadedAtMillis", now)
                        .put("playlistId", p.playlistId)
                        .put("name", p.name)
                        .put("folder", p.folder)
                        .put("title", p.title)
                        .put("description", p.description)
                        .put("basePath", p.basePath)
                        .put("rootName", p.rootName)
                        .put("baseUri", p.baseUri)
                        .put("type", nameOf(p.type))
                        .put("shuffleMode", nameOf(p.shuffleMode))
                        .put("repeatMode", nameOf(p.repeatMode))
                        .put("currentIndex", p.currentIndex);
                if (p.shuffleOrder != null) {
                    o.put("shuffleOrder", new JSONArray(p.shuffleOrder));
                }
                JSONArray items = new JSONArray();
                for (AudioItem item : p.items) {
                    items.put(new JSONObject()
                            .put("title", item.title)
                            .put("album", item.album)
                            .put("artist", item.artist)
                            .put("year", item.year)
                            .put("uri", item.uri)
                            .put("description", item.description)
                            .put("type", nameOf(item.type)));
                }
                text = o.put("items", items).toString();
            } catch (JSONException e) {
                throw new IOException(e);
            }
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            loadedAtMillis = now;
        }

        private static String nameOf(Enum<?> value) {
            return value == null ? null : value.name();
        }
    }
}
