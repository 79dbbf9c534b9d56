/*
 * Stand-in for the microphone under Robolectric: an AudioRecord source that plays the PCM of a
 * 16-bit mono WAV file recorded at the tuner's 44.1 kHz, or one second of silence without a
 * file, in real time as a microphone records it, and then ends (AudioRecord.read returns -1).
 * Used by TunerStart and the tests.
 */
package com.fennomex.stubs;

import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public final class MicrophoneStandIn implements ShadowAudioRecord.AudioRecordSource {
    private static final int SAMPLE_RATE = 44100;

    private final byte[] pcm;
    private int position = 0;
    private long startNanos = 0;

    private MicrophoneStandIn(byte[] pcm) {
        this.pcm = pcm;
    }

    /**
     * Feeds the microphone from the WAV file, or silence when it is null.
     */
    public static void play(File wavFile) throws IOException {
        play(wavFile == null ? null : Files.readAllBytes(wavFile.toPath()));
    }

    public static void play(byte[] wavFile) {
        byte[] pcm;
        if (wavFile == null) {
            pcm = new byte[2 * SAMPLE_RATE];
        } else {
            MediaStandIn.Wav wav = MediaStandIn.Wav.parse(wavFile);
            if (wav.sampleRate != SAMPLE_RATE || wav.channels != 1) {
                throw new IllegalArgumentException("The microphone takes 44.1 kHz mono WAV files");
            }
            pcm = wav.pcm;
        }
        ShadowAudioRecord.setSource(new MicrophoneStandIn(pcm));
    }

    @Override
    public synchronized int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
        int count = Math.min(sizeInBytes, pcm.length - position);
        if (count <= 0) {
            return -1;
        }
        if (startNanos == 0) {
            startNanos = System.nanoTime();
        }
        System.arraycopy(pcm, position, audioData, offsetInBytes, count);
        position += count;
        // A blocking read returns once its audio has been recorded.
        long recordedNanos = position / 2 * 1_000_000_000L / SAMPLE_RATE;
        long waitMillis = (startNanos + recordedNanos - System.nanoTime()) / 1_000_000;
        if (isBlocking && waitMillis > 0) {
            try {
                Thread.sleep(waitMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return count;
    }
}
