/*
 * Builds PCM WAV files with a 44-byte header holding a sine tone at a MIDI pitch; frequency does
 * the equal-tempered conversion that the tests also use to build readings.
 */
package com.fennomex.tuner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Sine tones as 16-bit PCM WAV files for the tests.
 */
public final class Tones {
    private Tones() {
    }

    public static double frequency(double midi) {
        // MIDI 69 is 440 Hz and each 12 steps double it, so 81 gives 880 Hz and 68.2 sits 80 cents
        // under 440.
        return 440.0d * Math.pow(2.0d, (midi - 69.0d) / 12.0d);
    }

    /**
     * A tone at the MIDI number (fractions are cents / 100), the same in every channel.
     */
    public static byte[] wav(double midi, double seconds, int sampleRate, int channels) {
        // E.g. 0.5 s at 16000 Hz gives 8000 frames, or 32000 data bytes in stereo; the amplitude
        // of 12000 stays inside the 16-bit range.
        int frames = (int) (seconds * sampleRate);
        ByteBuffer data = ByteBuffer.allocate(frames * channels * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < frames; i++) {
            short sample = (short) (12000 * Math.sin(2 * Math.PI * frequency(midi) * i / sampleRate));
            for (int c = 0; c < channels; c++) {
                data.putShort(sample);
            }
        }
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF length is 36 plus the data bytes, and the byte rate is sample rate × channels ×
        // 2.
        header.put("RIFF".getBytes()).putInt(36 + data.capacity()).put("WAVEfmt ".getBytes())
                .putInt(16).putShort((short) 1).putShort((short) channels).putInt(sampleRate)
                .putInt(sampleRate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16)
                .put("data".getBytes()).putInt(data.capacity());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(header.array(), 0, 44);
        out.write(data.array(), 0, data.capacity());
        return out.toByteArray();
    }
}
