package be.tarsos.dsp.io.android;

import android.media.AudioRecord;

import be.tarsos.dsp.io.TarsosDSPAudioFormat;
import be.tarsos.dsp.io.TarsosDSPAudioInputStream;

/**
 * Replacement for TarsosDSP's Android audio stream, whose Android part is not served: reads the
 * dispatcher's bytes from a recording AudioRecord.
 */
public class AndroidAudioInputStream implements TarsosDSPAudioInputStream {
    private final AudioRecord audioRecord;
    private final TarsosDSPAudioFormat format;

    public AndroidAudioInputStream(AudioRecord audioRecord, TarsosDSPAudioFormat format) {
        this.audioRecord = audioRecord;
        this.format = format;
    }

    @Override
    public long skip(long bytesToSkip) {
        // A live recording can't skip ahead; reading and dropping the bytes has the same effect.
        byte[] dropped = new byte[(int) bytesToSkip];
        // Skips by reading and discarding bytes, with a negative read counted as zero; TarsosDSP's
        // own Android stream throws an IOException instead.
        return Math.max(read(dropped, 0, dropped.length), 0);
    }

    @Override
    public int read(byte[] b, int off, int len) {
        return audioRecord.read(b, off, len);
    }

    @Override
    public void close() {
        audioRecord.stop();
        audioRecord.release();
    }

    @Override
    public TarsosDSPAudioFormat getFormat() {
        return format;
    }

    @Override
    public long getFrameLength() {
        // A microphone has no known length.
        return -1;
    }
}
