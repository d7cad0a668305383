/*
 * Test helpers shared by the tuner tests. start grants RECORD_AUDIO before it builds
 * TunerActivity, so the activity sets up the fragment without asking. fragment finds the fragment
 * by its tag. waitFor alternates real sleeps with advancing the main looper, so work on other
 * threads gets real time and the UI work they post gets run. shown reads TunerView's private
 * fields by reflection.
 */
package com.tallarel;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the tuner as a user would and reads what it shows. */
final class Tuner {
    private Tuner() {}

    /** Starts TunerActivity with the microphone granted. */
    static ActivityController<TunerActivity> start() {
        // The grant must come first, because setup runs onCreate through onResume, where the
        // permission is checked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        return Robolectric.buildActivity(TunerActivity.class).setup();
    }

    static TunerFragment fragment(TunerActivity activity) {
        return (TunerFragment) activity.getSupportFragmentManager().findFragmentByTag("tuner-fragment");
    }

    /** Lets the dispatcher thread and the UI thread run until the condition holds, or 10 s pass. */
    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds of 50 ms give the 10 s limit, and the condition is checked once more after
        // the last round.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            // The main looper runs only when it is idled, so posted UI updates need this step.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return condition.getAsBoolean();
    }

    /** What the gauge holds to draw: its note, freq and cent fields are private to TunerView. */
    static Object shown(TunerView gauge, String field) {
        try {
            Field f = TunerView.class.getDeclaredField(field);
            f.setAccessible(true);
            return f.get(gauge);
        } catch (ReflectiveOperationException e) {
            // A misspelled field name fails the test as an AssertionError instead of a checked
            // exception.
            throw new AssertionError(e);
        }
    }
}
