/*
 * Holds an immutable PCM format set once in the constructor; only the sample rate and channel
 * count are readable, and Recognizer uses the sample rate for pitch and frame time stamps.
 */
package com.fennomex.vengine.datatype;

/**
 * A PCM format.
 */
public class AudioConfig {
    private final String encoding;
    /**
     * In Hz, e.g. 44100; dividing a sample count by it gives seconds.
     */
    private final float sampleRate;
    private final int sampleSizeInBits;
    private final int channels;
    private final int frameSize;
    private final float frameRate;
    private final boolean bigEndian;

    public AudioConfig(String encoding, float sampleRate, int sampleSizeInBits, int channels,
                       int frameSize, float frameRate, boolean bigEndian) {
        this.encoding = encoding;
        this.sampleRate = sampleRate;
        this.sampleSizeInBits = sampleSizeInBits;
        this.channels = channels;
        this.frameSize = frameSize;
        this.frameRate = frameRate;
        this.bigEndian = bigEndian;
    }

    public float getSampleRate() {
        return sampleRate;
    }

    public int getChannels() {
        return channels;
    }
}
