/*
 * Tests the audio cache service directly: items are set up as finished downloads would leave them,
 * and each test waits through Android.runUntil for the broadcast its action should produce before
 * checking files and cache state.
 */
package com.galbelor.roro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private Android device;
    private AudioCacheService service;

    @Before
    public void setUp() {
        device = new Android(false);
        // A fresh service for every test, built through Robolectric so that onCreate has run
        // before the test touches its cache map.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    /** Adds an available item whose file exists, as a finished download leaves it. */
    private File cached(final String key) throws Exception {
        // The file name comes from the cache map itself, so it matches the name a download would
        // choose.
        final File file = new File(service.cacheMap.createFileName(key));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        service.cacheMap.setFilePath(key, file.getPath());
        service.setItemAvailable(key, true);
        return file;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundClientSetsAStatusThatIsBroadcast() throws Exception {
        cached("http://127.0.0.1/a.mp3");
        final AudioCacheService bound =
                ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        bound.setItemStatus("http://127.0.0.1/a.mp3", CacheItem.Status.QUEUED);
        // The status change is reported asynchronously, so the test waits for the broadcast before
        // reading its extras.
        device.runUntil(() -> device.last(Android.CACHE + "STATUS_CHANGE") != null);
        final Intent change = device.last(Android.CACHE + "STATUS_CHANGE");
        assertEquals("QUEUED", change.getStringExtra("com.example.roro.extra.STATUS"));
        assertEquals("http://127.0.0.1/a.mp3", change.getStringExtra("com.example.roro.extra.FILE"));
        assertEquals(CacheItem.Status.QUEUED, bound.getCacheItem("http://127.0.0.1/a.mp3").getStatus());
        // The expected name is the last path segment of the key.
        assertEquals("a.mp3", bound.getItemFileName("http://127.0.0.1/a.mp3"));
    }

    @Test
    public void deleteRemovesTheFileAndBroadcastsDeleted() throws Exception {
        final File file = cached("http://127.0.0.1/a.mp3");
        // Sent through onStartCommand, the way a DELETE request from another component would
        // arrive.
        service.onStartCommand(new Intent("com.example.roro.AudioCache.action.DELETE")
                .putExtra("com.example.roro.extra.FROM_URI", "http://127.0.0.1/a.mp3"), 0, 1);
        device.runUntil(() -> device.last(Android.CACHE + "DELETED") != null);
        assertFalse(file.exists());
        assertFalse(service.isCached("http://127.0.0.1/a.mp3"));
    }

    @Test
    public void failedDeleteBroadcastsAnErrorWithThePath() throws Exception {
        // Replaces the cached file with a directory that holds a file, so deleting that path
        // fails.
        final File directory = cached("http://127.0.0.1/b.mp3");
        directory.delete();
        new File(directory, "inside").mkdirs();
        // deleteCacheItem returns true even though the delete later fails; the failure shows only
        // in the ERROR broadcast.
        assertTrue(service.deleteCacheItem("http://127.0.0.1/b.mp3"));
        device.runUntil(() -> device.last(Android.CACHE + "ERROR") != null);
        assertEquals("Unable to delete " + directory.getPath(), device.last(Android.CACHE + "ERROR")
                .getStringExtra("com.example.roro.extra.ERROR_MESSAGE"));
        // A failed delete leaves the item cached.
        assertTrue(service.isCached("http://127.0.0.1/b.mp3"));
    }

    @Test
    public void theLeastRecentlyUsedItemIsEvictedPastTheSize() throws Exception {
        final File first = cached("http://127.0.0.1/first.mp3");
        final File second = cached("http://127.0.0.1/second.mp3");
        // Reading first makes it the most recently used, which leaves second as the oldest entry.
        service.getCacheItem("http://127.0.0.1/first.mp3");
        // Adds default size minus one entries on top of the two cached ones, so the total exceeds
        // the cache size by one and exactly one entry must be evicted.
        for (int i = 2; i <= AudioCacheService.getDefaultCacheSize(); i++) {
            service.cacheMap.setFilePath("http://127.0.0.1/" + i, "");
        }
        device.runUntil(() -> device.last(Android.CACHE + "DELETED") != null);
        assertEquals("http://127.0.0.1/second.mp3", device.last(Android.CACHE + "DELETED")
                .getStringExtra("com.example.roro.extra.FROM_URI"));
        assertFalse(second.exists());
        assertFalse(service.hasCacheItem("http://127.0.0.1/second.mp3"));
        assertTrue(first.exists());
        assertTrue(service.isCached("http://127.0.0.1/first.mp3"));
    }

    @Test
    public void fileNamesAreUniqueAmongFilesAndItems() throws Exception {
        // With song.mp3 already taken, the same name from another folder gets the -1 suffix.
        final File taken = cached("http://127.0.0.1/x/song.mp3");
        assertEquals(taken.getParent() + "/song-1.mp3",
                service.cacheMap.createFileName("http://127.0.0.1/y/song.mp3"));
        // Deleting the file does not free the name while an item still holds it.
        taken.delete();
        assertEquals(taken.getParent() + "/song-1.mp3",
                service.cacheMap.createFileName("http://127.0.0.1/y/song.mp3"));
        // The key that owns the path gets that same path back.
        assertEquals(taken.getPath(), service.cacheMap.createFileName("http://127.0.0.1/x/song.mp3"));
    }

    @Test
    public void mergedItemsWinOverTheItemsTheyMeet() {
        final AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.setFilePath("http://127.0.0.1/a.mp3", "/saved/a.mp3");
        saved.setFilePath("http://127.0.0.1/b.mp3", "/saved/b.mp3");
        final AudioCacheMap unsaved = new AudioCacheMap(10, null);
        unsaved.setFilePath("http://127.0.0.1/a.mp3", "/unsaved/a.mp3");
        // mergeFrom keeps entries found only in the target and replaces the ones both maps hold.
        saved.mergeFrom(unsaved);
        assertEquals("/unsaved/a.mp3", saved.getFilePath("http://127.0.0.1/a.mp3"));
        assertEquals("/saved/b.mp3", saved.getFilePath("http://127.0.0.1/b.mp3"));
    }
}
