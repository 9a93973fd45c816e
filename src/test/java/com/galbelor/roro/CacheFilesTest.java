/*
 * Tests how the audio cache service saves, loads, switches and merges cache files in the app's
 * private file storage, waiting for each operation's broadcast through Android.runUntil before
 * checking the files and the registered maps.
 */
package com.galbelor.roro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class CacheFilesTest {
    private Android device;
    private AudioCacheService service;

    @Before
    public void setUp() {
        device = new Android(false);
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    /** Writes a cache holding one item to the app's file, as an earlier run saved it. */
    private void saved(final String fileName, final String key) throws Exception {
        // Written in the same format the service reads, into the app's private files.
        final AudioCacheMap map = new AudioCacheMap(10, null);
        // No file exists at this path; only the map entry is saved.
        map.setFilePath(key, "/music/" + key.hashCode() + ".mp3");
        map.setAvailable(key, true);
        try (OutputStream out = device.app.openFileOutput(fileName, 0)) {
            map.write(out);
        }
        AudioCacheService.registerCacheMap(fileName, null);
    }

    @Test
    public void saveCacheWritesTheFileAndRelaysSaved() throws Exception {
        service.cacheMap.setFilePath("http://127.0.0.1/a.mp3", "/music/a.mp3");
        service.setItemStatus("http://127.0.0.1/a.mp3", CacheItem.Status.DOWNLOADED);
        // The SAVE_CACHE request goes through onStartCommand, as a client would send it.
        service.onStartCommand(new Intent("com.example.roro.AudioCache.action.SAVE_CACHE")
                .putExtra("com.example.roro.extra.FILENAME", "save.cache"), 0, 1);
        device.runUntil(() -> device.last(Android.CACHE + "SAVED") != null);
        assertEquals("save.cache", device.last(Android.CACHE + "SAVED")
                .getStringExtra("com.example.roro.extra.FILENAME"));
        // Reading the file back checks that the path, the status and the directory all survive the
        // round trip.
        final AudioCacheMap read = AudioCacheMap.read(device.app.openFileInput("save.cache"), 10);
        assertEquals("/music/a.mp3", read.getFilePath("http://127.0.0.1/a.mp3"));
        assertEquals(CacheItem.Status.DOWNLOADED, read.getItem("http://127.0.0.1/a.mp3").getStatus());
        assertEquals(service.getCacheDirectory(), read.getDirectory());
    }

    @Test
    public void switchingToASavedCacheLoadsItAndKeepsUnsavedItems() throws Exception {
        saved("switch.cache", "http://127.0.0.1/saved.mp3");
        service.switchCache("switch.cache", true);
        // Added after switchCache is called but before the load is delivered, and the asserts
        // expect it to survive the switch.
        service.cacheMap.setFilePath("http://127.0.0.1/unsaved.mp3", "/music/unsaved.mp3");
        device.runUntil(() -> device.last(Android.CACHE + "LOADED") != null);
        assertTrue(service.isCached("http://127.0.0.1/saved.mp3"));
        assertTrue(service.hasCacheItem("http://127.0.0.1/unsaved.mp3"));
        // After the switch, the registry maps the file name to the service's current map.
        assertEquals(service.cacheMap, AudioCacheService.getCacheMap("switch.cache"));
    }

    @Test
    public void loadingAMissingCacheEndsInError() throws Exception {
        service.onStartCommand(new Intent("com.example.roro.AudioCache.action.LOAD_CACHE")
                .putExtra("com.example.roro.extra.FILENAME", "missing.cache"), 0, 1);
        device.runUntil(() -> device.last(Android.CACHE + "ERROR") != null);
        // A failed load leaves no map registered for the name.
        assertNull(AudioCacheService.getCacheMap("missing.cache"));
    }

    @Test
    public void aCacheThatIsNotCurrentCanBeLoadedAgain() throws Exception {
        saved("other.cache", "http://127.0.0.1/other.mp3");
        // Loads the same file twice; each round waits for its own LOADED count, so the second load
        // cannot be mistaken for the first.
        for (int i = 1; i <= 2; i++) {
            service.onStartCommand(new Intent("com.example.roro.AudioCache.action.LOAD_CACHE")
                    .putExtra("com.example.roro.extra.FILENAME", "other.cache"), 0, i);
            final int loads = i;
            device.runUntil(() -> device.count(
                    "com.example.roro.AudioCacheLoader.broadcast.LOADED") == loads);
        }
        // Loading a file that is not current leaves its items out of the current cache.
        assertFalse(service.hasCacheItem("http://127.0.0.1/other.mp3"));
    }

    @Test
    public void mergeAndDeleteFoldsASavedCacheIntoTheCurrentOne() throws Exception {
        saved("old.cache", "http://127.0.0.1/old.mp3");
        service.cacheMap.setFilePath("http://127.0.0.1/new.mp3", "/music/new.mp3");
        // Started through the app, so Android.runUntil builds and runs the loader service.
        device.app.startService(new Intent(device.app, AudioCacheLoader.class)
                .putExtra("com.example.roro.extra.FILENAME", "old.cache")
                .putExtra("com.example.roro.extra.MERGE_AND_DELETE", true));
        // Waits for both the LOADED broadcast and the removal of the saved file.
        device.runUntil(() -> device.last(Android.CACHE + "LOADED") != null
                && !device.app.getFileStreamPath("old.cache").exists());
        assertTrue(service.isCached("http://127.0.0.1/old.mp3"));
        assertTrue(service.hasCacheItem("http://127.0.0.1/new.mp3"));
        // After the merge and delete, the name no longer has a registered map.
        assertNull(AudioCacheService.getCacheMap("old.cache"));
    }
}
