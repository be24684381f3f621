package com.garlavan.alquranlengkap.ayatalquran30juz.garlavan114surahfull.hafalanalquranlengkap30juz;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The audio player's playlist: its attributes and its tracks. A PlaylistLoader reads and writes
 * it as a private JSON file; a PlaylistExpander builds it with tracks.
 */
public class Playlist {

    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    final String id;
    final String tag;
    final String sourceId;
    final String type;
    final int flags;
    final Map<String, String> extras;
    final List<Track> tracks;

    private Playlist(String id, String tag, String sourceId, String type, int flags, Map<String, String> extras, List<Track> tracks) {
        this.id = id;
        this.tag = tag;
        this.sourceId = sourceId;
        this.type = type;
        this.flags = flags;
        // extras is kept as given. tracks is copied and made unmodifiable, so later additions to
        // an expander's list do not reach this playlist.
        this.extras = extras != null ? extras : new HashMap<String, String>();
        this.tracks = Collections.unmodifiableList(new ArrayList<Track>(tracks));
    }

    /**
     * The playlist that loader read.
     */
    Playlist(PlaylistLoader loader, Context context) {
        this(loader.playlist.id, loader.playlist.tag, loader.playlist.sourceId, loader.playlist.type, loader.playlist.flags, loader.playlist.extras, loader.playlist.tracks);
    }

    private JSONObject toJson() throws JSONException {
        JSONArray trackArray = new JSONArray();
        for (Track track : tracks) {
            trackArray.put(new JSONObject()
                    .put("file", track.file)
                    .put("title", track.title)
                    .put("description", track.description)
                    .put("trackType", track.trackType));
        }
        // JSONObject.put removes the key for a null value, so a null id, tag, sourceId or type is
        // not written. fromJson reads it back as null through optString.
        return new JSONObject()
                .put("id", id)
                .put("tag", tag)
                .put("sourceId", sourceId)
                .put("type", type)
                .put("flags", flags)
                .put("extras", new JSONObject(extras))
                .put("tracks", trackArray);
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        Map<String, String> extras = new HashMap<String, String>();
        // extras, tracks and flags must be present, or a JSONException is thrown.
        JSONObject extrasObject = json.getJSONObject("extras");
        for (Iterator<String> keys = extrasObject.keys(); keys.hasNext(); ) {
            String key = keys.next();
            extras.put(key, extrasObject.getString(key));
        }
        List<Track> tracks = new ArrayList<Track>();
        JSONArray trackArray = json.getJSONArray("tracks");
        for (int i = 0; i < trackArray.length(); i++) {
            JSONObject track = trackArray.getJSONObject(i);
            // Each track field is read with getString, so a track missing one fails the whole
            // playlist.
            tracks.add(new Track(track.getString("file"), track.getString("title"), track.getString("description"), track.getString("trackType")));
        }
        return new Playlist(json.optString("id", null), json.optString("tag", null), json.optString("sourceId", null), json.optString("type", null), json.getInt("flags"), extras, tracks);
    }

    /**
     * Loads a playlist from a private file, or saves one to it.
     */
    static class PlaylistLoader {

        enum LoaderState {
            IDLE, LOADING, LOADED, SAVING, SAVED, CANCELLING, CANCELLED, ERROR
        }

        /**
         * volatile, since CANCELLING may be set on another thread while load runs.
         */
        volatile LoaderState state = LoaderState.IDLE;
        /**
         * When the playlist was saved, kept in the file.
         */
        long loadedAt;
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the private file filename; FileNotFoundException when there is none. It ends
         * CANCELLED when its state was set to CANCELLING meanwhile.
         */
        void load(Context context, String filename) throws IOException {
            state = LoaderState.LOADING;
            String text = readText(context.openFileInput(filename));
            // CANCELLING is only checked here, after the file is read and before parsing. A later
            // one is overwritten by LOADED or ERROR.
            if (state == LoaderState.CANCELLING) {
                state = LoaderState.CANCELLED;
                return;
            }
            try {
                JSONObject json = new JSONObject(text);
                playlist = fromJson(json);
                // loadedAt is required. A file without it ends in ERROR.
                loadedAt = json.getLong("loadedAt");
                state = LoaderState.LOADED;
            }
            catch (JSONException e) {
                // A JSON error does not throw. It ends in ERROR, which hasError reports. An
                // IOException is thrown instead and leaves the state LOADING.
                e.printStackTrace();
                state = LoaderState.ERROR;
            }
        }

        /**
         * Writes the playlist to the private file filename, with loadedAt the time now.
         */
        void save(Context context, String filename) throws IOException {
            state = LoaderState.SAVING;
            // Set before writing, so loadedAt changes even when the write then fails.
            loadedAt = System.currentTimeMillis();
            String text;
            try {
                // loadedAt is added here, outside toJson, so only load reads it back.
                text = playlist.toJson().put("loadedAt", loadedAt).toString();
            }
            catch (JSONException e) {
                throw new IOException(e);
            }
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                // UTF-8, the same charset readText decodes with.
                out.write(text.getBytes("UTF-8"));
            }
            finally {
                out.close();
            }
            state = LoaderState.SAVED;
        }

        /**
         * The file's content could not be read as a playlist.
         */
        boolean hasError() {
            return state == LoaderState.ERROR;
        }

        private static String readText(InputStream in) throws IOException {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int length;
                // read gives -1 at the end of the stream.
                while ((length = in.read(buffer)) > 0)
                    bytes.write(buffer, 0, length);
                return bytes.toString("UTF-8");
            }
            finally {
                in.close();
            }
        }
    }

    /**
     * Builds a playlist with tracks; a cancel stops it between tracks.
     */
    static class PlaylistExpander {

        enum ExpanderState {
            PREPARING, EXPANDING, EXPANDED, CANCELLED
        }

        /**
         * volatile, since cancel may come from another thread.
         */
        volatile ExpanderState state = ExpanderState.PREPARING;
        String sourceId;
        String type;
        int flags;
        Map<String, String> extras;
        private final String id;
        private final String tag;
        private final List<Track> tracks = new ArrayList<Track>();
        /**
         * Kept apart from state, so that a cancel is never overwritten by a later state.
         */
        private volatile boolean cancelled;

        PlaylistExpander(String id, String tag) {
            this.id = id;
            this.tag = tag;
        }

        /**
         * Both are set. cancelled is the one the build steps check.
         */
        void cancel() {
            cancelled = true;
            state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return cancelled;
        }

        /**
         * Adds a track for each file, with the other arrays' entries of the same index ("" where
         * one is shorter).
         */
        PlaylistExpander withTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A cancelled expander keeps CANCELLED. withTracks never sets it back.
            if (!cancelled)
                state = ExpanderState.EXPANDING;
            // Checked before each track, so a cancel stops between two tracks. Tracks added before
            // it stay in the list.
            for (int i = 0; i < files.length && !cancelled; i++)
                tracks.add(new Track(files[i], entry(titles, i), entry(descriptions, i), entry(trackTypes, i)));
            return this;
        }

        private static String entry(String[] array, int index) {
            // Example: with two files and titles {"a"}, the second track's title is "". A null
            // array gives "" for every track.
            return array != null && index < array.length ? array[index] : "";
        }

        /**
         * The playlist, or null when cancelled.
         */
        Playlist build() {
            // Nothing is built once cancelled, even when tracks were added.
            if (cancelled)
                return null;
            state = ExpanderState.EXPANDED;
            return new Playlist(id, tag, sourceId, type, flags, extras, tracks);
        }
    }
}
