/*
 * Syncs businesses, then events, then offers through Synchronize, waiting after each step for its
 * SYNCED broadcast before starting the next. It then clears the recorded broadcasts, so a test's
 * own broadcast checks only see what follows.
 */
package com.telrovik.fuga.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.telrovik.fuga.TestSupport;
import com.telrovik.fuga.sync.Synchronize;

import org.robolectric.RuntimeEnvironment;

/** Fills the provider from the backend stand-in through the app's own sync, then forgets its broadcasts. */
final class Synced {

    private Synced() {
    }

    static void load() {
        Application app = RuntimeEnvironment.getApplication();
        Synchronize sync = new Synchronize(app);
        sync.syncRestaurants("all");
        await(app, "com.webeasts.fuga.BUSINESS_SYNCED");
        sync.syncEvents();
        await(app, "com.webeasts.fuga.EVENT_SYNCED");
        sync.syncOffers();
        await(app, "com.webeasts.fuga.OFFER_SYNCED");
        shadowOf(app).clearBroadcastIntents();
    }

    private static void await(Application app, String action) {
        // Broadcasts are not cleared between steps, so each wait matches its own action only.
        TestSupport.await(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction())));
    }
}
