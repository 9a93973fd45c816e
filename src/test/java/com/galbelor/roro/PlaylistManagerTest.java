/*
 * Robolectric checks of PlaylistManager, driven by intents and answered by local broadcasts under
 * Android.PLAYLIST whose STATUS extra names the outcome. Loading and expanding set a static
 * current playlist that AudioService.playlist shares, and the manager's stored status is read back
 * by static helpers. setUp clears that static playlist because it would otherwise carry over from
 * one test to the next.
 */
package com.galbelor.roro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of the extras the manager reads and writes; names are built by appending to it.
     */
    private static final String EXTRA = "com.example.audioplayer.PlaylistManager.extra.";
    private Android device;

    @Before
    public void setUp() {
        device = new Android(false);
        PlaylistManager.setCurrentPlaylist(null);
    }

    private Intent intent(final String action) {
        // An explicit intent aimed at the PlaylistManager class, with the action built from the
        // manager's own prefix.
        return new Intent(PlaylistManager.getActionPrefix()
                + "action." + action, null, device.app,
                PlaylistManager.class);
    }

    private static Playlist morning() {
        return new Playlist("morning", Collections.singletonList(
                new Playlist.Track("Work", "work", "", "")), "content://tracks", "", "", "");
    }

    /** Sends the intent and returns the manager's answer: the next broadcast with the action. */
    private Intent answer(final Intent intent, final String action) throws Exception {
        // The count is taken before starting so an earlier broadcast with the same action is not
        // mistaken for this answer; the wait ends on the first new one.
        final int count = device.count(Android.PLAYLIST + action);
        device.app.startService(intent);
        device.runUntil(() -> device.count(Android.PLAYLIST + action) > count);
        return device.last(Android.PLAYLIST + action);
    }

    @Test
    public void loadMakesTheSavedPlaylistCurrent() throws Exception {
        new Playlist.PlaylistFile(morning()).save(device.app, "morning.json");
        final Intent loaded = answer(PlaylistManager
                .createLoadIntent(device.app, "morning.json"), "PLAYLIST_LOADED");
        assertEquals("morning", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH,
                PlaylistManager.readStatus(device.app));
        final Playlist current = PlaylistManager.getCurrentPlaylist();
        assertEquals("content://tracks", current.audioTracksRootUri);
        assertEquals("Work", current.items.get(0).file);
        // The loaded playlist is also expected to be handed, as the same object, to
        // AudioService.playlist.
        assertSame(current, AudioService.playlist);
    }

    @Test
    public void loadReportsMissingStaleAndUnnamedFiles() throws Exception {
        assertEquals("NOT_FOUND", answer(PlaylistManager
                .createLoadIntent(device.app, "none.json"), "PLAYLIST_NOT_LOADED")
                .getStringExtra(EXTRA + "STATUS"));
        new Playlist.PlaylistFile(morning()).save(device.app, "old.json");
        // Sleeping 20 ms makes the file older than the 10 ms MAX_AGE sent below, so it is reported
        // STALE.
        Thread.sleep(20);
        assertEquals("STALE", answer(intent("LOAD").putExtra(EXTRA + "FILENAME", "old.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L), "PLAYLIST_NOT_LOADED")
                .getStringExtra(EXTRA + "STATUS"));
        // An empty file name is answered on the ERROR action, not PLAYLIST_NOT_LOADED.
        assertEquals("ERROR_LOADING", answer(PlaylistManager
                .createLoadIntent(device.app, ""), "ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandAddsTheNewTracksAndSavesThePlaylist() throws Exception {
        PlaylistManager.setCurrentPlaylist(morning());
        // One string array serves as files, titles, descriptions and types; of its four entries,
        // "Work" matches the existing track's file and is not added again, so 4 items result, not
        // 5.
        final int types = android.R.array.emailAddressTypes; // Home, Work, Other, Custom
        device.app.startService(intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", types)
                .putExtra(EXTRA + "TITLES_RES_ID", types)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", types)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", types)
                .putExtra(EXTRA + "FILENAME", "expanded.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        // Only PLAYLIST_SAVED is awaited; PLAYLIST_EXPANDED is then read as already sent.
        device.runUntil(() -> device.last(Android.PLAYLIST + "PLAYLIST_SAVED") != null);
        assertEquals("morning", device.last(Android.PLAYLIST + "PLAYLIST_EXPANDED")
                .getStringExtra(EXTRA + "PLAYLIST_ID"));
        final Playlist expanded = PlaylistManager.getCurrentPlaylist();
        assertSame(expanded, AudioService.playlist);
        assertEquals("content://tracks", expanded.audioTracksRootUri);
        final Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(device.app, "expanded.json");
        // Rebuilding from the saved file checks that saving kept the same four titles.
        final Playlist saved = new Playlist(file, device.app);
        for (Playlist playlist : new Playlist[] {expanded, saved}) {
            assertEquals(4, playlist.items.size());
            assertEquals(Arrays.asList("work", "Home", "Other", "Custom"), Arrays.asList(
                    playlist.items.get(0).title, playlist.items.get(1).title,
                    playlist.items.get(2).title, playlist.items.get(3).title));
        }
    }

    @Test
    public void saveWithoutACurrentPlaylistEndsInErrorSaving() throws Exception {
        // setUp left no current playlist, so SAVE has nothing to write and fails.
        assertEquals("ERROR_SAVING", answer(intent("SAVE").putExtra(EXTRA + "FILENAME", "x.json"),
                "ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelDuringALoadEndsCancelledLoading() throws Exception {
        new Playlist.PlaylistFile(morning()).save(device.app, "morning.json");
        final ServiceController<PlaylistManager> controller =
                Robolectric.buildService(PlaylistManager.class)
                        .create();
        // The service's private worker looper is read by name and paused so the load has not run
        // when CANCEL is delivered; the load must then end as CANCELLED_LOADING with no
        // PLAYLIST_LOADED.
        final Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
        shadowOf(worker).pause();
        controller.withIntent(PlaylistManager
                .createLoadIntent(device.app, "morning.json")).startCommand(0, 1);
        controller.withIntent(intent("CANCEL")).startCommand(0, 2);
        shadowOf(worker).unPause();
        device.runUntil(() -> device.last(Android.PLAYLIST + "ERROR") != null);
        assertEquals("CANCELLED_LOADING", device.last(Android.PLAYLIST + "ERROR")
                .getStringExtra(EXTRA + "STATUS"));
        assertEquals(0, device.count(Android.PLAYLIST + "PLAYLIST_LOADED"));
    }

    @Test
    public void statusReadersAnswerFromTheStoredStatus() {
        // SAVING is written straight into the manager's preference file, so the three readers
        // answer from that stored value alone.
        device.app.getSharedPreferences(
                "com.example.audioplayer.Audioplayer_1604940153_9e118ff4c6.PlaylistManager", 0)
                .edit().putString("STATUS", "SAVING").commit();
        assertTrue(PlaylistManager.isSavingOrExpanding(device.app));
        assertFalse(PlaylistManager.isLoadingOrExpanding(device.app));
        assertFalse(PlaylistManager.isExpanding(device.app));
    }
}
