/*
 * Feeds test sound to Robolectric's shadow AudioRecord. feed installs a provider that creates one
 * Microphone per opened record, with a sound generated for that record's sample rate. Each read
 * copies the next bytes of that sound, pads with zeros once it runs out, and sleeps for as long as
 * the handed-out bytes would take to play. tone builds the sine sounds that tests pass to feed.
 */
package com.tallarel;

import android.media.AudioRecord;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntFunction;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Plays the microphone for Robolectric's AudioRecord: a sound made for the rate that the app opened
 * (16-bit little-endian mono PCM), then silence, handed out in real time as a microphone would.
 */
final class Microphone implements ShadowAudioRecord.AudioRecordSource {
    private final byte[] pcm;
    private final int sampleRate;
    /**
     * Byte offset of the next unread sound byte; it only grows, and stops at pcm.length once the
     * sound is used up.
     */
    private int position;

    private Microphone(byte[] pcm, int sampleRate) {
        this.pcm = pcm;
        this.sampleRate = sampleRate;
    }

    /** Every AudioRecord the app opens from now on hears the sound that soundAtRate makes for its rate. */
    static void feed(IntFunction<byte[]> soundAtRate) {
        // The shadow asks for the source at every read, so each record keeps the one it was given.
        Map<AudioRecord, Microphone> sources = new ConcurrentHashMap<>();
        // computeIfAbsent keys on the record instance, so the sound is generated once per record
        // and its position carries over between reads.
        ShadowAudioRecord.setSourceProvider(record -> sources.computeIfAbsent(record,
                opened -> new Microphone(soundAtRate.apply(opened.getSampleRate()), opened.getSampleRate())));
    }

    /** A sine tone of the given frequency and length as 16-bit little-endian PCM. */
    static byte[] tone(double hz, double seconds, int sampleRate) {
        // Two bytes per sample: 3 s at 44100 Hz gives 132300 samples, or 264600 bytes. The cast
        // drops any fraction of a sample, and 0 seconds gives an empty sound.
        byte[] pcm = new byte[2 * (int) (seconds * sampleRate)];
        for (int i = 0; i < pcm.length / 2; i++) {
            // An amplitude of 12000 stays inside the short range of plus or minus 32767.
            short sample = (short) (12000 * Math.sin(2 * Math.PI * hz * i / sampleRate));
            // Low byte first, then high byte, for little-endian order.
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
        return pcm;
    }

    @Override
    public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
        // Example: with 10 sound bytes, position 8 and a 6-byte request, 2 bytes come from the
        // sound and 4 are zero-filled. The clamp to 0 covers a sound that is already used up.
        int fromSound = Math.max(0, Math.min(sizeInBytes, pcm.length - position));
        System.arraycopy(pcm, position, audioData, offsetInBytes, fromSound);
        Arrays.fill(audioData, offsetInBytes + fromSound, offsetInBytes + sizeInBytes, (byte) 0);
        position += fromSound;
        try {
            // 4096 bytes at 44100 Hz are 2048 samples, about 46 ms, so the sound reaches the app
            // at playing speed.
            Thread.sleep(1000L * sizeInBytes / 2 / sampleRate);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // The full request is always reported as read, padding included.
        return sizeInBytes;
    }
}
