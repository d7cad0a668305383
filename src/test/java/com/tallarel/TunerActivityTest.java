/*
 * Covers TunerActivity's permission flow. With the grant, a start places TunerFragment in
 * R.id.container. Without it, the activity requests RECORD_AUDIO with code 123 and shows no
 * fragment until a granted result and a resume. A denied or empty result finishes the activity.
 * When a rationale is due, a dialog comes first: its positive button makes the request and its
 * negative button finishes. Every test feeds silence and leaves a live controller for stop to tear
 * down.
 */
package com.tallarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The start and the microphone permission. */
@RunWith(RobolectricTestRunner.class)
public class TunerActivityTest {
    private static final String RECORD_AUDIO = Manifest.permission.RECORD_AUDIO;
    /**
     * Set by each test, and stop destroys only this last one, so a test that replaces it must tear
     * down the earlier activity itself.
     */
    private ActivityController<TunerActivity> controller;

    @Before
    public void silence() {
        Microphone.feed(rate -> new byte[0]);
    }

    @After
    public void stop() {
        controller.pause().stop().destroy();
    }

    @Test
    public void grantedStartShowsTheTuner() {
        controller = Tuner.start();
        TunerFragment fragment = Tuner.fragment(controller.get());
        assertNotNull(fragment);
        // The parent of the fragment's view is the container, which shows that the fragment was
        // added into that layout.
        assertEquals(R.id.container, ((android.view.View) fragment.getView().getParent()).getId());
    }

    @Test
    public void askedThenGrantedStartsTheTunerOnResume() {
        controller = Robolectric.buildActivity(TunerActivity.class).setup();
        TunerActivity activity = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // 123 is the request code the activity uses, and the results passed back below carry the
        // same code.
        assertEquals(123, request.requestCode);
        assertEquals(RECORD_AUDIO, request.requestedPermissions[0]);
        // No fragment while the permission is missing.
        assertNull(Tuner.fragment(activity));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RECORD_AUDIO);
        // 0 is PackageManager.PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(123, new String[] {RECORD_AUDIO}, new int[] {0});
        // The fragment is checked only after a pause and a resume, the point at which the test
        // expects the activity to act on the grant.
        controller.pause().resume();
        assertNotNull(Tuner.fragment(activity));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void deniedOrEmptyResultFinishes() {
        controller = Robolectric.buildActivity(TunerActivity.class).setup();
        // -1 is PackageManager.PERMISSION_DENIED.
        controller.get().onRequestPermissionsResult(123, new String[] {RECORD_AUDIO}, new int[] {-1});
        assertTrue(controller.get().isFinishing());
        // The finished activity is torn down here because controller is reassigned next.
        controller.pause().stop().destroy();

        controller = Robolectric.buildActivity(TunerActivity.class).setup();
        // Empty permission and result arrays are handled like a denial.
        controller.get().onRequestPermissionsResult(123, new String[0], new int[0]);
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void rationaleDialogAsksAgainOrFinishes() {
        // With the rationale due, the activity shows the dialog instead of requesting at once.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(RECORD_AUDIO, true);
        controller = Robolectric.buildActivity(TunerActivity.class).setup();
        TunerActivity activity = controller.get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // No request is made until the dialog is answered.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(activity.getString(R.string.dialog_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the click left queued on the main looper before the request is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(123, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertFalse(activity.isFinishing());

        controller.pause().stop().destroy();

        // The rationale flag is still set, so the new activity shows the dialog again.
        controller = Robolectric.buildActivity(TunerActivity.class).setup();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // The negative button both closes the dialog and finishes the activity.
        assertTrue(controller.get().isFinishing());
    }
}
