package com.tallarel;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import be.tarsos.dsp.AudioDispatcher;
import be.tarsos.dsp.io.TarsosDSPAudioFormat;
import be.tarsos.dsp.io.android.AndroidAudioInputStream;

public class AudioDispatcherFactory {
    public static int bufferSize;
    public static int sampleRate;

    // Tries each sample rate / buffer size pair until a microphone recorder initializes.
    public static AudioDispatcher fromDefaultMicrophone(int[] sampleRates, int[] bufferSizes, int bufferOverlap) {
        for (int candidateRate : sampleRates) {
            for (int candidateSize : bufferSizes) {
                // getMinBufferSize returns bytes, so halving gives 16-bit samples to compare with
                // candidateSize, which counts samples.
                if (AudioRecord.getMinBufferSize(candidateRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) / 2 <= candidateSize) {
                    // Two bytes per sample, e.g. 1024 samples gives a 2048-byte record buffer.
                    int recordBufferBytes = candidateSize * 2;
                    AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, candidateRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, recordBufferBytes);
                    // A recorder that fails to initialize is released and the next pair is tried.
                    if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                        bufferSize = candidateSize;
                        sampleRate = candidateRate;
                        TarsosDSPAudioFormat tarsosDSPAudioFormat = new TarsosDSPAudioFormat(candidateRate, 16, 1, true, false);
                        AndroidAudioInputStream androidAudioInputStream = new AndroidAudioInputStream(audioRecord, tarsosDSPAudioFormat);
                        audioRecord.startRecording();
                        return new AudioDispatcher(androidAudioInputStream, candidateSize, bufferOverlap);
                    }
                    audioRecord.release();
                }
            }
        }
        // Reached when no pair initializes; callers must handle null.
        return null;
    }
}
