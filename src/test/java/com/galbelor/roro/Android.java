/*
 * Gathers every matching local broadcast into a list and turns each service start request from the
 * code under test into a Robolectric service that is created and started, so tests can wait for a
 * broadcast and then inspect it.
 */
package com.galbelor.roro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the tests and the start example: Robolectric only records the services
 * the app starts, so each is run here as Android would; every local broadcast of the app is kept.
 */
final class Android {
    /**
     * Action prefix of the audio cache service's broadcasts; the constructor registers the
     * suffixes that follow it.
     */
    static final String CACHE = "com.example.roro.AudioCache.broadcast.";
    /**
     * Built from the manager's own prefix, so it stays in step with the broadcast names
     * PlaylistManager sends.
     */
    static final String PLAYLIST =
            PlaylistManager.getActionPrefix() + "broadcast.";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main looper as broadcasts are delivered; last and count search it.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Keeps the controller of every started service, and its size supplies the next start id.
     */
    final List<ServiceController<? extends Service>> started = new ArrayList<>();

    Android(final boolean print) {
        // The support library keeps one LocalBroadcastManager per process: a new test is a new
        // process, so the receivers of an earlier test's services are dropped.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Only the actions listed below are recorded; tests never see any other broadcast.
        final IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "STATUS_CHANGE", "DELETED", "SAVED", "LOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(CACHE + action);
        }
        filter.addAction("com.example.roro.AudioCacheLoader.broadcast.LOADED");
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PLAYLIST + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
                if (print) {
                    System.out.println(intent.getAction() + " " + intent.getExtras());
                }
            }
        }, filter);
    }

    /** The last broadcast with the action, or null. */
    Intent last(final String action) {
        // Searches from the end so that the most recent match wins.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().equals(action)) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    int count(final String action) {
        int count = 0;
        for (Intent intent : broadcasts) {
            count += intent.getAction().equals(action) ? 1 : 0;
        }
        return count;
    }

    /** Runs the services the app starts and delivers its broadcasts until done holds. */
    void runUntil(final BooleanSupplier done) throws Exception {
        // A ten-second limit; once it passes, the assertion below fails the test.
        final long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling the main looper delivers pending local broadcasts and runs posted work before
            // the queue of started services is read.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                // Requires an explicit intent, because the service class is taken from the
                // intent's component.
                final Class<? extends Service> type = Class.forName(
                        intent.getComponent().getClassName()).asSubclass(Service.class);
                // Start ids count up from 1 in the order the services were started.
                started.add(Robolectric.buildService(type, intent).create()
                        .startCommand(0, started.size() + 1));
            }
            // done is checked only after a round of idling, so even a condition that is already
            // true lets pending work run once.
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The short sleep lets work on background threads progress between rounds.
            Thread.sleep(10);
        }
    }
}
