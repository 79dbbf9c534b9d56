package com.fennomex.vengine.datatype;

/**
 * Settings shared by the readers and the recognizer.
 */
public class VConfig {
    // Samples in one analysed frame: about 93 ms at 44.1 kHz, enough for the lowest guitar string.
    private static final int FFT_BUFFER_SIZE = 4096;

    public int getFftBufferSize() {
        return FFT_BUFFER_SIZE;
    }
}
