/*
 * Opens the microphone and starts recording in the constructor, so read can be called at once.
 * read fills the caller's buffer, and close stops and releases the recorder, after which the
 * reader cannot be used again.
 */
package com.fennomex.lib.android.plugin;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.fennomex.vengine.datatype.AudioConfig;
import com.fennomex.vengine.datatype.VConfig;
import com.fennomex.vengine.datatype.ViolinException;
import com.fennomex.vengine.transform.AudioReader;

/**
 * The microphone as an AudioReader: mono 16-bit PCM at 44.1 kHz.
 */
public class AndroidMicrophoneReader implements AudioReader {
    private static final int SAMPLE_RATE = 44100;

    private final AudioRecord audioRecord;

    public AndroidMicrophoneReader(VConfig vConfig) throws ViolinException {
        int minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // Two bytes per 16-bit sample, so the buffer holds at least one FFT frame: 4096 samples
        // need 8192 bytes.
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                Math.max(minBufferSize, vConfig.getFftBufferSize() * 2));
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            // Released before throwing, since the recorder that failed to initialize would
            // otherwise keep its native resources.
            audioRecord.release();
            throw new ViolinException("The microphone could not be opened.");
        }
        audioRecord.startRecording();
    }

    @Override
    public AudioConfig getAudioConfig() {
        return new AudioConfig("PCM_SIGNED", SAMPLE_RATE, 16, 1, 2, SAMPLE_RATE, false);
    }

    @Override
    public int read(byte[] buffer) {
        int read = audioRecord.read(buffer, 0, buffer.length);
        // Zero and the negative error codes both become -1, so callers see them as the end of the
        // stream.
        return read > 0 ? read : -1;
    }

    @Override
    public void close() {
        audioRecord.stop();
        audioRecord.release();
    }
}
