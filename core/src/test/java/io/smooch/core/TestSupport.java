/*
 * Starts a fresh in-memory API server on a free port for each test, and waits for answers that
 * HTTP threads post back to Robolectric's main looper by running that looper's queue and polling
 * the condition.
 */
package io.smooch.core;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import stubs.api.ApiServer;

/**
 * Shared by the tests: the API server stand-in and a wait for answers that reach the main looper.
 */
public final class TestSupport {

    public static final String APP_ID = "test-app";
    public static final String FCM_PROJECT_ID = "test-fcm-project";
    public static final String SECRET = "test-secret";

    private TestSupport() {
    }

    public static ApiServer startServer() {
        // Port 0 lets the system pick any free port, so tests never clash; getBaseUrl then reports
        // the chosen one.
        return new ApiServer(APP_ID, FCM_PROJECT_ID, SECRET).start(0);
    }

    /**
     * Runs what was posted to the main looper until the condition holds (10 s at most).
     */
    public static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            // Without idling, callbacks that were posted to the main looper would not run, and the
            // condition could never turn true.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is checked only after the condition fails, so a condition that holds at
            // the last poll still passes.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
