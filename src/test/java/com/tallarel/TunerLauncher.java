/*
 * A manually run test that plays a WAV file into the tuner and reports the result. It reads the
 * file's length, lets Microphone hand out the file as 16-bit mono at whatever rate the app opens,
 * and starts the activity with the microphone granted. It waits while the dispatcher listens, then
 * draws the decor view into a bitmap saved as a PNG. Finally it prints the courses, each string
 * box with the focused one marked in tune, and the gauge's note, text and rounded cents.
 */
package com.tallarel;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric, its host here: the user grants the microphone, which plays the
 * WAV file named by -Dwav; then it prints what the tuner screen shows and writes a PNG of it.
 * Run: mvn -B -q test -Dtest=TunerLauncher -Dwav=tone.wav
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class TunerLauncher {

    @Test
    public void run() throws Exception {
        File wav = new File(System.getProperty("wav", "tone.wav"));
        AudioFileFormat file = AudioSystem.getAudioFileFormat(wav);
        // Frames divided by frame rate: 132300 frames at 44100 Hz make 3 s. This uses the file's
        // own rate, not the rate the app opens.
        double seconds = file.getFrameLength() / (double) file.getFormat().getFrameRate();
        // The file is converted again for each opened record, at that record's rate.
        Microphone.feed(rate -> pcm(wav, rate));
        ActivityController<TunerActivity> controller = Tuner.start();
        TunerActivity activity = controller.get();
        // One extra second beyond the sound's length.
        long end = System.currentTimeMillis() + (long) (seconds * 1000) + 1000;
        // The condition turns true only at the deadline, so this is a timed wait that keeps the
        // main looper running. waitFor returns after 10 s at most, whatever the file's length, and
        // its result is ignored.
        Tuner.waitFor(() -> System.currentTimeMillis() > end);

        View window = activity.getWindow().getDecorView();
        // NATIVE graphics mode makes the draw produce real pixels. At xhdpi, 2 px per dp, the
        // 411dp-wide screen is 822 px wide.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // -Dpng overrides the default path, and FileOutputStream throws if the folder does not
        // exist.
        File png = new File(System.getProperty("png", "target/tuner.png")).getAbsoluteFile();
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        TunerView gauge = activity.findViewById(R.id.centView);
        System.out.println("courses (low, mid, high): " + text(activity, R.id.low) + ", "
                + text(activity, R.id.mid) + ", " + text(activity, R.id.high));
        for (int id : new int[] {R.id.lowF1, R.id.lowF2, R.id.midF, R.id.highF1, R.id.highF2}) {
            View box = activity.findViewById(id);
            System.out.println("string " + activity.getResources().getResourceEntryName(id) + ": "
                    + text(activity, id) + (box.isFocused() ? "  <- in tune" : ""));
        }
        // gauge.text is read directly, while note and cent go through Tuner.shown because they are
        // private.
        System.out.println("gauge: " + Tuner.shown(gauge, "note") + "  " + gauge.text
                + "  " + Math.round((double) Tuner.shown(gauge, "cent")) + " cents");
        System.out.println("screenshot: " + png);

        controller.pause().stop().destroy();
    }

    private static String text(TunerActivity activity, int id) {
        // The line break in the two-line string boxes becomes a space, so each value prints on one
        // line.
        return ((TextView) activity.findViewById(id)).getText().toString().replace('\n', ' ');
    }

    /** The WAV file's sound as 16-bit little-endian mono PCM at the rate the app opened. */
    private static byte[] pcm(File wav, int sampleRate) {
        // The inner stream decodes the WAV and the outer one converts it to signed 16-bit mono
        // little-endian at sampleRate. Java Sound throws when it has no converter for that pair of
        // formats, and that error ends up in the IllegalArgumentException below.
        try (AudioInputStream in = AudioSystem.getAudioInputStream(
                new AudioFormat(sampleRate, 16, 1, true, false), AudioSystem.getAudioInputStream(wav))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // transferTo reads to the end, so the whole converted sound is held in memory.
            in.transferTo(out);
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalArgumentException("Can't read " + wav, e);
        }
    }
}
