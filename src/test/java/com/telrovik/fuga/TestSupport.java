package com.telrovik.fuga;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import net.grandcentrix.tray.AppPreferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import backend.Backend;

/** Shared by the tests: sign-in as a seeded user, and waiting for network work. */
public final class TestSupport {

    /**
     * Static helpers only; no instances.
     */
    private TestSupport() {
    }

    /**
     * Stores the prefs the app keeps after sign-in for a user of stubs/backend/seed.json:
     * logged_in, user_id, user_type (1 when the user owns a business) and business_id.
     */
    public static void signIn(int userId) {
        AppPreferences prefs = new AppPreferences(RuntimeEnvironment.getApplication());
        prefs.put("logged_in", true);
        prefs.put("user_id", userId);
        // Stays 0 unless the seed lists a business owned by this user. With several, the last
        // one's business_id wins.
        prefs.put("user_type", 0);
        try {
            // The seed is read on every call. Any read or parse error is rethrown unchecked.
            JSONArray businesses = new JSONObject(new String(Files.readAllBytes(Backend.seedPath()),
                    StandardCharsets.UTF_8)).getJSONArray("businesses");
            for (int i = 0; i < businesses.length(); i++) {
                if (businesses.getJSONObject(i).getInt("owner") == userId) {
                    prefs.put("user_type", 1);
                    prefs.put("business_id", businesses.getJSONObject(i).getInt("business_id"));
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Idles the main looper and sleeps in small steps until the condition holds; fails after 15 s. */
    public static void await(BooleanSupplier condition) {
        // Deadline of 15 s from the first call.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Runs posted main-thread work before each check, so await(() -> true) just drains the
            // looper once.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // The condition is checked before the deadline, so a condition met on the last pass
            // still passes.
            if (System.currentTimeMillis() > end) fail("condition not met within 15 s");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
