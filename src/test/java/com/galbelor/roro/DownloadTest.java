/*
 * Robolectric checks of AudioCacheService downloading from a local JDK HttpServer. Each test sends
 * DOWNLOAD intents whose FROM_URI extra is both the address and the cache key, waits through the
 * Android helper until broadcasts under the cache prefix arrive or reach a count, then checks the
 * stored file, the CacheItem status and that foreground was stopped. The server streams one fixed
 * body in two writes so a transfer can be held part way, and setUp must run before any helper
 * since url() needs the server's port.
 */
package com.galbelor.roro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Filled in setUp with i * 31 cut to a byte, e.g. index 9 gives 279, which wraps to 23; files
     * are compared with it byte for byte.
     */
    private final byte[] audio = new byte[20000];
    /**
     * Holds /slow answers after their first 1000 bytes until a test or tearDown counts it down, or
     * 10 seconds pass.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private Android device;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < audio.length; i++) {
            audio[i] = (byte) (i * 31);
        }
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type",
                    path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            if (path.startsWith("/missing")) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                // The full 20000-byte length is declared even for /slow, so a client reading to
                // that length sees a stalled transfer rather than an end.
                exchange.sendResponseHeaders(200, audio.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    // Flushing the first 1000 bytes before any wait lets the partial file reach
                    // exactly 1000 bytes, which the cancel test waits for.
                    out.write(audio, 0, 1000);
                    out.flush();
                    if (path.startsWith("/slow")) {
                        release.await(10, TimeUnit.SECONDS);
                    }
                    out.write(audio, 1000, audio.length - 1000);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored and the remaining bytes are not sent.
                    Thread.currentThread().interrupt();
                }
            }
            exchange.close();
        });
        server.start();
        device = new Android(false);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // Frees any /slow handler still blocked before the server stops.
        release.countDown();
        server.stop(0);
    }

    private String url(final String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void download(final String key) {
        // The second startCommand argument is the start id; every download here uses 1.
        controller.withIntent(new Intent("com.example.roro.AudioCache.action.DOWNLOAD")
                .putExtra("com.example.roro.extra.FROM_URI", key)).startCommand(0, 1);
    }

    @Test
    public void downloadsEachAddressIntoTheCache() throws Exception {
        download(url("/a.mp3"));
        download(url("/b.mp3"));
        device.runUntil(() -> device.count(Android.CACHE + "DOWNLOADED") == 2);
        for (String key : new String[] {url("/a.mp3"), url("/b.mp3")}) {
            final CacheItem item = service.getCacheItem(key);
            assertArrayEquals(audio, Files.readAllBytes(new File(item.getFilePath()).toPath()));
            assertTrue(item.isAvailable());
            assertEquals(CacheItem.Status.DOWNLOADED, item.getStatus());
        }
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aCachedAddressIsNotDownloadedAgainUnlessOverwritten() throws Exception {
        final File file = new File(service.getCacheDirectory(), "a.mp3");
        file.getParentFile().mkdirs();
        file.createNewFile();
        // An existing empty file is registered as the key's cached copy and marked available, so
        // DOWNLOAD for that key is expected to answer ALREADY_IN_CACHE without fetching.
        service.cacheMap.setFilePath(url("/a.mp3"), file.getPath());
        service.setItemAvailable(url("/a.mp3"), true);
        download(url("/a.mp3"));
        device.runUntil(() -> device.last(Android.CACHE + "ALREADY_IN_CACHE") != null);
        // An empty key is expected to be refused.
        assertFalse(service.queueDownload(""));
        // Nothing was fetched: no foreground notification was shown and the started list is empty.
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertTrue(device.started.isEmpty());
        // OVERWRITE forces a new fetch into the same file, replacing its empty content with the
        // whole body.
        controller.withIntent(new Intent("com.example.roro.AudioCache.action.DOWNLOAD")
                .putExtra("com.example.roro.extra.FROM_URI", url("/a.mp3"))
                .putExtra("com.example.roro.extra.OVERWRITE", true)).startCommand(0, 2);
        device.runUntil(() -> device.last(Android.CACHE + "DOWNLOADED") != null);
        assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void aFailingAddressOrAnHtmlAnswerEndsInError() throws Exception {
        download(url("/missing.mp3"));
        download(url("/page.html"));
        device.runUntil(() -> device.count(Android.CACHE + "ERROR") == 2);
        for (String key : new String[] {url("/missing.mp3"), url("/page.html")}) {
            assertEquals(CacheItem.Status.ERROR, service.getCacheItem(key).getStatus());
            // A failed download must leave no file at the key's path.
            assertFalse(new File(service.getItemPath(key)).exists());
        }
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aDownloadStoppedPartWayIsCancelled() throws Exception {
        download(url("/slow.mp3"));
        final File file = new File(service.getItemPath(url("/slow.mp3")));
        // A length of 1000 means the first write arrived and the server is parked on the latch.
        device.runUntil(() -> file.length() == 1000);
        device.started.get(0).destroy();
        // Releasing the latch lets the stalled read resume after the destroy, so the download can
        // end as CANCELLED and remove its file.
        release.countDown();
        device.runUntil(() -> service.getCacheItem(url("/slow.mp3")).getStatus()
                == CacheItem.Status.CANCELLED);
        assertFalse(file.exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aDownloadForASwitchedCacheUpdatesThatCachesFile() throws Exception {
        service.switchCache("first.cache", true);
        download(url("/a.mp3"));
        // Switching away while the download runs checks that its result goes to first.cache, read
        // back from the app's files, not to the now-current cache.
        service.switchCache("second.cache", true);
        device.runUntil(() -> device.last(Android.CACHE + "DOWNLOADED") != null);
        final AudioCacheMap first = AudioCacheMap.read(
                device.app.openFileInput("first.cache"), 10);
        assertTrue(first.isCached(url("/a.mp3")));
        assertEquals(CacheItem.Status.DOWNLOADED, first.getItem(url("/a.mp3")).getStatus());
        assertFalse(service.hasCacheItem(url("/a.mp3")));
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
