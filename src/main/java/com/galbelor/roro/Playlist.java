/*
 * Playlist itself is immutable. PlaylistFile moves a playlist to and from a private JSON file, and
 * PlaylistExpander grows a copy of a track list and builds a new Playlist from it. Both helpers
 * keep a volatile state that another thread can set to stop work in progress, and both also stop
 * when their own thread is interrupted.
 */
package com.galbelor.roro;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A playlist: its id, its tracks and the root URIs that the player resolves them against.
 */
public class Playlist {

    /**
     * One track of a playlist.
     */
    public static class Track {
        /**
         * file is what the expander's duplicate check compares; the other three come from
         * optString on load and may be empty.
         */
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        Track(final String file, final String title, final String description,
              final String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    /**
     * A shared default with no tracks and empty strings, so a PlaylistFile that never loaded still
     * gives non-null fields.
     */
    private static final Playlist EMPTY =
            new Playlist("", Collections.<Track>emptyList(), "", "", "", "");

    public final String id;
    public final List<Track> items;
    public final String audioTracksRootUri;
    public final String mediaStoreAlbumCoversRootUri;
    public final String mediaStoreAlbumsRootUri;
    public final String mediaStoreAlbumArtRootUri;

    Playlist(final String id, final List<Track> items, final String audioTracksRootUri,
             final String mediaStoreAlbumCoversRootUri, final String mediaStoreAlbumsRootUri,
             final String mediaStoreAlbumArtRootUri) {
        this.id = id;
        // Copied and then wrapped, so later changes to the passed list do not show and the tracks
        // cannot be modified through this playlist.
        this.items = Collections.unmodifiableList(new ArrayList<>(items));
        this.audioTracksRootUri = audioTracksRootUri;
        this.mediaStoreAlbumCoversRootUri = mediaStoreAlbumCoversRootUri;
        this.mediaStoreAlbumsRootUri = mediaStoreAlbumsRootUri;
        this.mediaStoreAlbumArtRootUri = mediaStoreAlbumArtRootUri;
    }

    /**
     * Takes what the file holds; a file that was never loaded gives an empty playlist.
     */
    public Playlist(final PlaylistFile file, final Context context) {
        // Reads the private field of the nested PlaylistFile; the main constructor copies its
        // items again.
        this(file.playlist.id, file.playlist.items, file.playlist.audioTracksRootUri,
                file.playlist.mediaStoreAlbumCoversRootUri, file.playlist.mediaStoreAlbumsRootUri,
                file.playlist.mediaStoreAlbumArtRootUri);
    }

    /**
     * A playlist stored as JSON in one of the app's private files, with the time it was saved.
     * Another thread stops a running load by setting state to CANCELLED.
     */
    public static class PlaylistFile {
        /**
         * load moves the state to LOADING and then LOADED, and save moves it to SAVING and then
         * SAVED; CANCELLED is set from outside, INTERRUPTED by stopped().
         */
        public enum PlaylistFileState { NEW, LOADING, LOADED, SAVING, SAVED, CANCELLED, INTERRUPTED }

        volatile PlaylistFileState state = PlaylistFileState.NEW;
        /**
         * Time of the last save in epoch milliseconds, written by save and read back by load.
         */
        long timestamp;
        private Playlist playlist = EMPTY;

        public PlaylistFile() {
        }

        public PlaylistFile(final Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelledOrInterrupted() {
            return state == PlaylistFileState.CANCELLED || state == PlaylistFileState.INTERRUPTED;
        }

        /**
         * Marks an interrupted thread as INTERRUPTED; true when the work is to stop.
         */
        private boolean stopped() {
            // isInterrupted leaves the thread's flag set, so the interrupt stays visible to the
            // code that called load.
            if (Thread.currentThread().isInterrupted()) {
                state = PlaylistFileState.INTERRUPTED;
            }
            return isCancelledOrInterrupted();
        }

        /**
         * Reads the named file. A missing file throws FileNotFoundException, bad content an
         * IOException; a cancel or an interrupt returns early with the playlist left as it was.
         */
        public void load(final Context context, final String name) throws IOException {
            // After a cancel or an interrupt, every load returns at once until save or another
            // write moves the state on.
            if (stopped()) {
                return;
            }
            state = PlaylistFileState.LOADING;
            final StringBuilder text = new StringBuilder();
            try (Reader reader = new InputStreamReader(context.openFileInput(name),
                    StandardCharsets.UTF_8)) {
                final char[] buffer = new char[4096];
                // The stop check runs once per chunk of up to 4096 chars, before that chunk is
                // kept.
                for (int count; (count = reader.read(buffer)) >= 0; ) {
                    if (stopped()) {
                        return;
                    }
                    text.append(buffer, 0, count);
                }
            }
            // The whole text is collected before parsing, so a stop while reading never leaves a
            // partial playlist.
            try {
                final JSONObject json = new JSONObject(text.toString());
                final JSONArray tracks = json.getJSONArray("items");
                final List<Track> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    if (stopped()) {
                        return;
                    }
                    final JSONObject track = tracks.getJSONObject(i);
                    // file is required and getString throws when it is absent; the other fields
                    // default to "".
                    items.add(new Track(track.getString("file"), track.optString("title"),
                            track.optString("description"), track.optString("trackType")));
                }
                // Assigned only after every track has been parsed, so a stop leaves both timestamp
                // and playlist as they were.
                timestamp = json.getLong("timestamp");
                playlist = new Playlist(json.getString("id"), items,
                        json.optString("audioTracksRootUri"),
                        json.optString("mediaStoreAlbumCoversRootUri"),
                        json.optString("mediaStoreAlbumsRootUri"),
                        json.optString("mediaStoreAlbumArtRootUri"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
            state = PlaylistFileState.LOADED;
        }

        /**
         * Writes the playlist to the named file, stamped with the time now.
         */
        public void save(final Context context, final String name) throws IOException {
            // No stop check, so a save runs to the end even after a cancel and replaces a
            // CANCELLED or INTERRUPTED state.
            state = PlaylistFileState.SAVING;
            // Stamped before writing, so the file and the field carry the same value.
            timestamp = System.currentTimeMillis();
            try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                final JSONArray tracks = new JSONArray();
                for (final Track track : playlist.items) {
                    tracks.put(new JSONObject()
                            .put("file", track.file)
                            .put("title", track.title)
                            .put("description", track.description)
                            .put("trackType", track.trackType));
                }
                // The keys match the ones load reads, so a saved file loads back with the same
                // fields.
                final JSONObject json = new JSONObject()
                        .put("id", playlist.id)
                        .put("timestamp", timestamp)
                        .put("audioTracksRootUri", playlist.audioTracksRootUri)
                        .put("mediaStoreAlbumCoversRootUri", playlist.mediaStoreAlbumCoversRootUri)
                        .put("mediaStoreAlbumsRootUri", playlist.mediaStoreAlbumsRootUri)
                        .put("mediaStoreAlbumArtRootUri", playlist.mediaStoreAlbumArtRootUri)
                        .put("items", tracks);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
            state = PlaylistFileState.SAVED;
        }
    }

    /**
     * Builds a playlist that holds the items of another and, after them, the tracks of the
     * given arrays that it does not hold yet. cancel() stops a running expansion.
     */
    public static class PlaylistExpander {
        /**
         * cancel() turns READY or EXPANDING into CANCELLING, which expand() ends as CANCELLED;
         * INTERRUPTED comes from the expanding thread itself.
         */
        public enum PlaylistExpanderState { READY, EXPANDING, CANCELLING, CANCELLED, INTERRUPTED, EXPANDED }

        /**
         * volatile so that a cancel() made on another thread is seen by the running loop.
         */
        volatile PlaylistExpanderState state = PlaylistExpanderState.READY;
        /**
         * build() copies these into the playlist; they stay "" unless a caller sets them first.
         */
        String audioTracksRootUri = "";
        String mediaStoreAlbumCoversRootUri = "";
        String mediaStoreAlbumsRootUri = "";
        String mediaStoreAlbumArtRootUri = "";

        private final String id;
        private final List<Track> expanded;

        public PlaylistExpander(final String id, final List<Track> items) {
            this.id = id;
            // A private copy, so expanding never changes the caller's list.
            expanded = new ArrayList<>(items);
        }

        /**
         * Asks an expansion that has not ended to stop; it then ends CANCELLED.
         */
        public void cancel() {
            // An expander that has ended keeps its final state, and cancel() is then ignored.
            if (state == PlaylistExpanderState.READY || state == PlaylistExpanderState.EXPANDING) {
                state = PlaylistExpanderState.CANCELLING;
            }
        }

        public boolean isCancelledOrInterrupted() {
            // CANCELLING counts, so a loop that is running stops at its next check.
            return state == PlaylistExpanderState.CANCELLING
                    || state == PlaylistExpanderState.CANCELLED
                    || state == PlaylistExpanderState.INTERRUPTED;
        }

        /**
         * Adds, in order, each file not held yet, with the title, description and track type of
         * the same index.
         */
        public PlaylistExpander expand(final String[] files, final String[] titles,
                                       final String[] descriptions, final String[] trackTypes) {
            // Only the first call leaves READY. A later call on an EXPANDED expander still adds
            // tracks and stays EXPANDED, while a call after a cancel or an interrupt adds nothing.
            if (state == PlaylistExpanderState.READY) {
                state = PlaylistExpanderState.EXPANDING;
            }
            // Rebuilt from the current tracks on each call, so both held files and repeats within
            // files are skipped: with "b" held, files {"a","b","a"} add "a" once.
            final Set<String> held = new HashSet<>();
            for (final Track track : expanded) {
                held.add(track.file);
            }
            // titles, descriptions and trackTypes must be at least as long as files, since each is
            // read at the same index.
            for (int i = 0; i < files.length && !isCancelledOrInterrupted(); i++) {
                // The loop condition then sees INTERRUPTED, so the file at this index and all
                // later ones are not added.
                if (Thread.currentThread().isInterrupted()) {
                    state = PlaylistExpanderState.INTERRUPTED;
                } else if (held.add(files[i])) {
                    expanded.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
                }
            }
            if (state == PlaylistExpanderState.CANCELLING) {
                state = PlaylistExpanderState.CANCELLED;
            } else if (state == PlaylistExpanderState.EXPANDING) {
                state = PlaylistExpanderState.EXPANDED;
            }
            // Returns itself so a call can chain into build().
            return this;
        }

        /**
         * Usable in any state; after a stop it builds from the tracks added so far.
         */
        public Playlist build() {
            return new Playlist(id, expanded, audioTracksRootUri, mediaStoreAlbumCoversRootUri,
                    mediaStoreAlbumsRootUri, mediaStoreAlbumArtRootUri);
        }
    }
}
