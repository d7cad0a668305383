/*
 * Walks a settings round trip. It opens the settings from the tuner's button and from its menu
 * key, then changes the base frequency, key display and note display there. It then resumes the
 * same tuner with a 432 Hz tone and checks that the string targets, names and gauge follow the new
 * settings. The tuner is only paused and stopped during the visit, so the same fragment picks up
 * the new values on resume.
 */
package com.tallarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.view.KeyEvent;

import androidx.core.app.NavUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The settings, and what the tuner shows once it resumes with them. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    @Test
    public void settingsChangeWhatTheTunerShowsOnResume() throws Exception {
        // Silence: the tuner starts listening but hears no pitch.
        Microphone.feed(rate -> new byte[0]);
        ActivityController<TunerActivity> controller = Tuner.start();
        TunerActivity tuner = controller.get();
        TunerFragment fragment = Tuner.fragment(tuner);

        fragment.btnSettings.performClick();
        // getNextStartedActivity removes the intent it returns, so the next call sees only the
        // menu key's intent.
        assertEquals(Preferences.class.getName(), shadowOf(tuner).getNextStartedActivity().getComponent().getClassName());
        assertTrue(tuner.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        Intent settingsIntent = shadowOf(tuner).getNextStartedActivity();
        assertEquals(Preferences.class.getName(), settingsIntent.getComponent().getClassName());
        controller.pause().stop();

        // The settings activity is built from the tuner's own intent, as if the menu key had
        // launched it.
        ActivityController<Preferences> settings = Robolectric.buildActivity(Preferences.class, settingsIntent).setup();
        PreferenceFragment screen = (PreferenceFragment) settings.get().getFragmentManager().findFragmentById(android.R.id.content);
        EditTextPreference baseFreq = (EditTextPreference) screen.findPreference(tuner.getString(R.string.pref_baseFreq_key));
        assertEquals("440 Hz", baseFreq.getSummary().toString());
        // The change listener is called directly, and it rewrites the summary with the new value
        // and its unit: "432" becomes "432 Hz".
        baseFreq.getOnPreferenceChangeListener().onPreferenceChange(baseFreq, "432");
        assertEquals("432 Hz", baseFreq.getSummary().toString());
        ((ListPreference) screen.findPreference(tuner.getString(R.string.pref_keyDisplay_key))).setValue("false");
        ((ListPreference) screen.findPreference(tuner.getString(R.string.pref_notDisplay_key))).setValue("1");

        // Up is handled, and leads to the parent that the manifest names.
        assertTrue(shadowOf(settings.get()).clickMenuItem(android.R.id.home));
        assertEquals(TunerActivity.class.getName(),
                NavUtils.getParentActivityIntent(settings.get()).getComponent().getClassName());
        settings.pause().stop().destroy();

        // Back on the tuner, a 432 Hz tone is now A in tune, with letters and flats.
        Microphone.feed(rate -> Microphone.tone(432, 3, rate));
        // The tone fed just above goes to each record opened after the feed call, such as the one
        // opened on resume.
        controller.start().resume();
        assertEquals("E", fragment.low.getText().toString());
        // The string targets follow the new A: E is 216 * 2^(7/12) Hz.
        assertEquals(tuner.getString(R.string.steel_string) + "\n323.6", fragment.lowF2.getText().toString());
        // One click to the left shifts the key down a semitone, so E becomes E flat.
        fragment.btnLeft.performClick();
        assertEquals("E b", fragment.low.getText().toString());
        TunerView gauge = fragment.centView;
        // freq is polled first, so the note read next comes from the tone and not from the silence
        // before it.
        assertTrue(Tuner.waitFor(() -> Math.abs((double) Tuner.shown(gauge, "freq") - 432) < 2));
        assertEquals("A", Tuner.shown(gauge, "note"));
        assertTrue(Tuner.waitFor(() -> Math.abs((double) Tuner.shown(gauge, "cent")) < 3));
        // Destroying the tuner ends its listening before the test returns.
        controller.pause().stop().destroy();
    }
}
