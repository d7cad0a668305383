/*
 * Checks that the factory keeps the first sample-rate and buffer-size pair that the recorder
 * accepts, and returns null when no pair fits.
 */
package com.tallarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import be.tarsos.dsp.AudioDispatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioDispatcherFactoryTest {

    @Test
    public void fallsThroughToAPairThatFitsOrGivesNull() {
        // Robolectric's recorder needs a quarter second of samples: 11025 at 44100 Hz, 2756 at 11025 Hz.
        AudioDispatcher dispatcher = AudioDispatcherFactory.fromDefaultMicrophone(new int[] {44100, 11025}, new int[] {4096, 2048}, 0);
        // 44100 Hz fails with both sizes, because 4096 and 2048 are under its 11025 samples; 11025
        // Hz accepts 4096, which covers its 2756.
        assertEquals(11025, AudioDispatcherFactory.sampleRate);
        assertEquals(4096, AudioDispatcherFactory.bufferSize);
        // The dispatcher is stopped before the next call opens the microphone again.
        dispatcher.stop();

        // 44100 Hz needs 11025 samples and 22050 Hz needs 5513, and both buffers are smaller, so
        // no pair fits.
        assertNull(AudioDispatcherFactory.fromDefaultMicrophone(new int[] {44100, 22050}, new int[] {4096, 1024}, 0));
    }
}
