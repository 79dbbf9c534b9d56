package com.fennomex.vengine.transform;

import com.fennomex.vengine.datatype.AudioConfig;

/**
 * A source of mono 16-bit little-endian PCM.
 */
public interface AudioReader {
    enum ReaderUsage {
        Tuner
    }

    enum AudioSrc {
        Microphone, LocalFile
    }

    AudioConfig getAudioConfig();

    /**
     * Fills the buffer from its start; returns the bytes read, or -1 at the end of the audio.
     */
    int read(byte[] buffer) throws Exception;

    void close();
}
