/*
 * Holds one shared reference that each hand-over replaces; whichever of the two calls came last
 * decides what the player reads.
 */
package com.galbelor.roro;

/**
 * The app's player is not part of this code; this keeps the playlist that playback is to use,
 * as the playlist manager hands it over.
 */
public class AudioService {

    /**
     * Written on the playlist manager's worker thread and read by the player.
     */
    static volatile Playlist playlist;

    static void onPlaylistLoaded(final Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(final Playlist expanded) {
        playlist = expanded;
    }
}
