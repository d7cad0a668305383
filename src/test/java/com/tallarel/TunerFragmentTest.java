/*
 * Drives the tuner screen through Microphone tones and button clicks, then reads back views,
 * TunerView fields and saved settings. start(hz, seconds) feeds a tone and starts the activity
 * with the microphone granted. start(0, 0) feeds an empty sound, that is silence, for tests that
 * only need the screen. The tuning, the key shift and the tutorial flag are saved across
 * activities within a test, which the restore checks rely on. The last tests call getCent,
 * getCent2 and setNotes directly to pin down the note arithmetic.
 */
package com.tallarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.google.android.gms.ads.AdView;

import be.tarsos.dsp.AudioDispatcher;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The tuner screen: live pitch, string targets, tuning, key shift, tutorial and ad banner, and the
 * note rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class TunerFragmentTest {
    /**
     * Only the last started controller; a test that starts a second activity destroys the first
     * itself.
     */
    private ActivityController<TunerActivity> controller;

    @After
    public void stop() {
        // Null when a test never starts an activity, as in the cent test.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private TunerFragment start(double hz, double seconds) {
        Microphone.feed(rate -> Microphone.tone(hz, seconds, rate));
        controller = Tuner.start();
        return Tuner.fragment(controller.get());
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    @Test
    public void livePitchMovesTheGaugeAndPauseStopsListening() throws Exception {
        // 446 Hz for 1.5 s, then 196 Hz for 1.5 s, then silence, so the gauge must follow a change
        // and then hold its last reading.
        Microphone.feed(rate -> {
            ByteArrayOutputStream sound = new ByteArrayOutputStream();
            sound.writeBytes(Microphone.tone(446, 1.5, rate));
            sound.writeBytes(Microphone.tone(196, 1.5, rate));
            return sound.toByteArray();
        });
        controller = Tuner.start();
        TunerFragment fragment = Tuner.fragment(controller.get());
        TunerView gauge = fragment.centView;

        assertTrue(Tuner.waitFor(() -> Math.abs((double) Tuner.shown(gauge, "freq") - 446) < 2));
        assertEquals("La", Tuner.shown(gauge, "note"));
        // 446 Hz is about 23 cents above La 440.
        assertTrue(Tuner.waitFor(() -> Math.abs((double) Tuner.shown(gauge, "cent") - 23) < 3));

        // The second tone begins 1.5 s in, well inside waitFor's 10 s limit.
        assertTrue(Tuner.waitFor(() -> Math.abs((double) Tuner.shown(gauge, "freq") - 196) < 2));
        assertEquals("Sol", Tuner.shown(gauge, "note"));
        // The silence after the tone leaves the gauge as it was.
        Thread.sleep(1000);
        // One second of real time lets the dispatcher read silence, and idling then runs any UI
        // update it posted.
        idle();
        assertEquals("Sol", Tuner.shown(gauge, "note"));
        assertEquals(196, (double) Tuner.shown(gauge, "freq"), 2);

        // Kept before the pause, because the pause sets the field to null.
        AudioDispatcher listening = fragment.dispatcher;
        controller.pause();
        assertTrue(listening.isStopped());
        assertNull(fragment.dispatcher);
        controller.resume();
        // After the resume the field holds a dispatcher that is running.
        assertFalse(fragment.dispatcher.isStopped());
    }

    @Test
    public void stringBoxesShowTargetsAndTheToneInTune() throws Exception {
        // 329.6 Hz is the lowF2 target, so that box should be the one marked in tune.
        TunerFragment fragment = start(329.6, 3);
        // Default targets: the low course pairs a wound 164.8 with a steel 329.6 an octave above,
        // mid has a single 293.7, and high pairs 220.0 with 440.0.
        assertEquals("wound\n164.8", text(fragment.lowF1));
        assertEquals("steel\n329.6", text(fragment.lowF2));
        assertEquals("steel\n293.7", text(fragment.midF));
        assertEquals("wound\n220.0", text(fragment.highF1));
        assertEquals("steel\n440.0", text(fragment.highF2));

        // Waits because detection runs on the dispatcher's reads; focus marks the matching string
        // only.
        assertTrue(Tuner.waitFor(() -> fragment.lowF2.isFocused()));
        for (View other : new View[] {fragment.lowF1, fragment.midF, fragment.highF1, fragment.highF2}) {
            assertFalse(other.isFocused());
        }
        int inTune = controller.get().getColor(R.color.in_tune);
        // getCurrent gives the drawable that the background's state currently shows, and only the
        // matching box has the in-tune color.
        assertEquals(inTune, ((ColorDrawable) fragment.lowF2.getBackground().getCurrent()).getColor());
        assertTrue(inTune != ((ColorDrawable) fragment.midF.getBackground().getCurrent()).getColor());
    }

    @Test
    public void chosenTuningSetsTheCoursesAndIsRestored() {
        // Silence; only the labels are checked.
        TunerFragment fragment = start(0, 0);
        assertEquals("Re", text(fragment.mid));
        // Spinner selection reaches its listener through the main looper, so idle runs the handler
        // before the labels are read.
        fragment.spinner.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Mi", text(fragment.low));
        assertEquals("La", text(fragment.mid));
        assertEquals("Si", text(fragment.high));
        // Tuning 1 gives the courses Mi, La and Si; Si's steel target is 440 × 2^(2/12) = 493.9.
        assertEquals("steel\n440.0", text(fragment.midF));
        assertEquals("steel\n493.9", text(fragment.highF2));
        controller.pause().stop().destroy();

        // The new activity reads the saved tuning back.
        fragment = start(0, 0);
        assertEquals(1, fragment.spinner.getSelectedItemPosition());
        assertEquals("La", text(fragment.mid));
    }

    @Test
    public void keyShiftMovesEveryCourseWithinTwoOctavesAndIsRestored() {
        TunerFragment fragment = start(0, 0);
        // One click to the right raises each course a semitone: 329.6 × 2^(1/12) = 349.2, Mi to
        // Fa.
        fragment.btnRight.performClick();
        assertEquals("Fa", text(fragment.low));
        assertEquals("steel\n349.2", text(fragment.lowF2));
        fragment.btnLeft.performClick();
        assertEquals("Mi", text(fragment.low));

        // 880.0 is 17 semitones above 329.6 (329.6 × 2^(17/12)), so the last three of the 20
        // clicks changed nothing.
        for (int i = 0; i < 20; i++) {
            fragment.btnRight.performClick();
        }
        assertEquals("steel\n880.0", text(fragment.lowF2));
        // The 50 clicks end at 55.0, 31 semitones below 329.6, so the lower bound holds too, with
        // the courses reading La and Sol.
        for (int i = 0; i < 50; i++) {
            fragment.btnLeft.performClick();
        }
        assertEquals("La", text(fragment.low));
        assertEquals("Sol", text(fragment.mid));
        assertEquals("steel\n55.0", text(fragment.lowF2));
        controller.pause().stop().destroy();

        // The shifted key is saved and read back by the next activity.
        fragment = start(0, 0);
        assertEquals("steel\n55.0", text(fragment.lowF2));
    }

    @Test
    public void tutorialWalksFourStepsOnce() {
        TunerFragment fragment = start(0, 0);
        // showcaseView stays null once the tutorial has been seen, as the last line checks.
        ShowcaseView showcase = fragment.showcaseView;
        Button button = showcase.findViewById(R.id.showcase_button);
        assertTrue(showcase.isShowing());
        // Each step is identified by the showcase's x matching the point of its target view.
        assertEquals(new ViewTarget(fragment.spinner).getPoint().x, showcase.getShowcaseX());
        assertEquals("Next", text(button));

        button.performClick();
        // Idling for one second runs the queued main-looper work, so the showcase has reached its
        // next target before its position is read.
        idle();
        assertEquals(new ViewTarget(fragment.btnLeft).getPoint().x, showcase.getShowcaseX());
        button.performClick();
        idle();
        assertEquals(new ViewTarget(fragment.btnRight).getPoint().x, showcase.getShowcaseX());
        assertEquals("Next", text(button));
        // The third click reaches the last step: the button reads Close and btnLeft is dimmed to
        // 0.4 alpha, but the seen flag is not saved yet.
        button.performClick();
        assertEquals("Close", text(button));
        assertEquals(0.4f, fragment.btnLeft.getAlpha(), 0.001);
        assertFalse(controller.get().getSharedPreferences(controller.get().getString(R.string.shared_prefs_name), 0)
                .getBoolean(fragment.TUTORIAL_FLAG, false));
        // Closing hides the showcase and brings the controls back to full alpha.
        button.performClick();
        idle();
        assertFalse(showcase.isShowing());
        assertEquals(1f, fragment.spinner.getAlpha(), 0.001);
        controller.pause().stop().destroy();

        // The flag saved on close means a second start builds no showcase.
        assertNull(start(0, 0).showcaseView);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void adBannerIsLoaded() {
        start(0, 0);
        AdView banner = controller.get().findViewById(R.id.adView);
        // The AdView stub sets its text to "Ad" when loadAd is called, so this text shows that the
        // screen requested a banner.
        assertEquals("Ad", text(banner));
    }

    @Test
    public void centRulesPickTheNearestSemitone() {
        // No activity is started; getCent leaves its nearest semitone in rounded as a side result.
        TunerFragment fragment = new TunerFragment();
        // 440 is 16 × 27.5, four octaves or 48 semitones above the base, so the offset is 0.
        assertEquals(0, fragment.getCent(440f, 27.5), 0.01);
        assertEquals(48, fragment.rounded);
        // Truncated to 0.1 Hz first.
        assertEquals(fragment.getCent(440.09f, 27.5), fragment.getCent(440.0f, 27.5), 1e-9);
        // Past half a semitone the next note is nearer, and the offset turns negative.
        assertEquals(-47.7, fragment.getCent(453.5f, 27.5), 0.1);
        // 453.5 / 440 gives +52.3 cents, 4852.3 above the base, so semitone 49 at 4900 is nearer,
        // at -47.7.
        assertEquals(49, fragment.rounded);
        // 430.3 / 440 = 0.97795, which is -38.6 cents, so semitone 48 stays nearest.
        assertEquals(-38.6, fragment.getCent(430.3f, 27.5), 0.1);
        assertEquals(48, fragment.rounded);

        // getCent2 measures from the first frequency to the second: 220 to 440 is one octave, 1200
        // cents, and the base cancels out, as the next line checks.
        assertEquals(1200, fragment.getCent2(220f, 440f, 27.5), 1e-6);
        assertEquals(fragment.getCent2(220f, 233.08f, 27.5), fragment.getCent2(220f, 233.08f, 55), 1e-6);
        // Order matters: stepping down from 233.08 to 220 gives about -100.
        assertEquals(-100, fragment.getCent2(233.08f, 220f, 27.5), 0.1);
    }

    @Test
    public void noteNamesFollowSharpsFlatsAndRows() {
        TunerFragment fragment = start(0, 0);
        // The calls show that the second argument shifts every course by semitones (1 turns La
        // into La #, and -24 lands on A again), the third chooses sharps over flats, and the
        // fourth chooses solfège names (0) or letters (1).
        fragment.setNotes(0, 1, true, 0);
        assertEquals("La #", text(fragment.low));
        Spanned low = (Spanned) fragment.low.getText();
        CustomTypeFaceSpan[] accidental = low.getSpans(0, low.length(), CustomTypeFaceSpan.class);
        assertEquals(1, accidental.length);
        // The accidental is the last character and alone carries a CustomTypeFaceSpan, so only
        // that character is drawn in the span's typeface.
        assertEquals(low.length() - 1, low.getSpanStart(accidental[0]));
        assertEquals("Sol #", text(fragment.mid));
        assertEquals("Re #", text(fragment.high));

        fragment.setNotes(0, 1, false, 1);
        assertEquals("B b", text(fragment.low));
        assertEquals("A b", text(fragment.mid));
        assertEquals("E b", text(fragment.high));
        fragment.setNotes(0, -24, false, 1);
        assertEquals("A", text(fragment.low));
        // A natural note gets no span.
        assertEquals(0, ((Spanned) fragment.low.getText()).getSpans(0, 1, CustomTypeFaceSpan.class).length);
        assertEquals("G", text(fragment.mid));
    }
}
