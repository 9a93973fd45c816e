/*
 * Runs the cache service and playlist manager as one sequence in which every stage waits through
 * runUntil for the state the next one needs: every address settled, then the SAVED broadcast, then
 * any playlist broadcast. The bound service object is used directly for switching caches and
 * reading items, while downloads and saving go through intents.
 */
package com.galbelor.roro;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;
import java.util.List;

/**
 * The start, not a test (the test command leaves it out; the README runs it): Robolectric is
 * Android here. It starts AudioCacheService, binds it, switches to the cache file roro.cache,
 * downloads each address of -Droro.urls, saves the cache, then asks the playlist manager to load
 * the file -Droro.playlist. It prints every local broadcast of the app, then the cache's items.
 */
@RunWith(RobolectricTestRunner.class)
public class RoroStart {
    /**
     * Statuses that count as settled, successful or not; the download wait ends only when every
     * address has one of them.
     */
    private static final List<CacheItem.Status> DONE = Arrays.asList(
            CacheItem.Status.DOWNLOADED, CacheItem.Status.ERROR, CacheItem.Status.CANCELLED);

    @Test
    public void start() throws Exception {
        final Android device = new Android(true);
        final ServiceController<AudioCacheService> controller =
                Robolectric.buildService(AudioCacheService.class).create();
        controller.withIntent(new Intent("com.example.roro.AudioCache.action.START"))
                .startCommand(0, 1);
        // The binder is cast to reach the service object itself, which the later calls use
        // directly.
        @SuppressWarnings("unchecked")
        final AudioCacheService cache = ((ServiceBinder<AudioCacheService>)
                controller.get().onBind(new Intent())).getService();
        cache.switchCache("roro.cache", true);

        // Trimming stops leading spaces from making an empty first entry; an unset property still
        // splits to one empty string, which is then sent as a key.
        final String[] urls = System.getProperty("roro.urls", "").trim().split("\\s+");
        for (String url : urls) {
            controller.withIntent(new Intent("com.example.roro.AudioCache.action.DOWNLOAD")
                    .putExtra("com.example.roro.extra.FROM_URI", url)).startCommand(0, 1);
        }
        device.runUntil(() -> Arrays.stream(urls)
                .allMatch(url -> DONE.contains(cache.getCacheItem(url).getStatus())));
        controller.withIntent(new Intent("com.example.roro.AudioCache.action.SAVE_CACHE"))
                .startCommand(0, 1);
        device.runUntil(() -> device.last(Android.CACHE + "SAVED") != null);

        device.app.startService(PlaylistManager
                .createLoadIntent(device.app, System.getProperty("roro.playlist", "")));
        // Any playlist broadcast ends the wait, whether it reports a load or an error.
        device.runUntil(() -> device.broadcasts.stream()
                .anyMatch(intent -> intent.getAction().startsWith(Android.PLAYLIST)));

        System.out.println("Cache " + cache.currentFileName + " in " + cache.getCacheDirectory());
        // One line per address: its file path, status and whether it is available.
        for (String url : urls) {
            final CacheItem item = cache.getCacheItem(url);
            System.out.println(url + " -> " + item.getFilePath() + " " + item.getStatus()
                    + (item.isAvailable() ? " available" : " not available"));
        }
    }
}
