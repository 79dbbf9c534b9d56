/*
 * Wraps SoundFile so the recognizer can read a file the way it reads the microphone. open checks
 * and prepares the file and records its channel count; each read then pulls up to one buffer of
 * decoded bytes and mixes them down to mono 16-bit samples. open has to run before read, since
 * read relies on the channel count it sets.
 */
package com.fennomex.lib.android.plugin;

import com.fennomex.lib.android.soundfile.SoundFile;
import com.fennomex.vengine.datatype.AudioConfig;
import com.fennomex.vengine.datatype.VConfig;
import com.fennomex.vengine.datatype.ViolinException;
import com.fennomex.vengine.transform.AudioReader;

import java.io.File;

/**
 * A local audio file as an AudioReader, decoded by SoundFile and mixed down to mono.
 */
public class AndroidAudioFileReader implements AudioReader {

    public interface FileReaderInitListener {
        enum ActionType {
            Reader
        }

        void onStart(ActionType actionType);

        /**
         * Returns whether to go on.
         */
        boolean onProgress(ActionType actionType, float fractionDone);
    }

    private final SoundFile soundFile;
    private final byte[] decoded;
    private int channels;

    public AndroidAudioFileReader(VConfig vConfig) {
        soundFile = new SoundFile(vConfig);
        // Holds one FFT buffer's worth of decoded bytes per read, whatever the channel count.
        decoded = new byte[vConfig.getFftBufferSize()];
    }

    /**
     * Opens the file; a missing or unsupported file throws.
     */
    public void open(File file, FileReaderInitListener listener) throws ViolinException {
        SoundFile.ReaderState state;
        try {
            state = soundFile.getAudioFileInfo(file, listener);
        } catch (Exception e) {
            throw new ViolinException("Unable to read " + file, e);
        }
        // TranscodingNeeded is let through along with Success; any other state becomes the
        // exception message.
        if (state != SoundFile.ReaderState.Success && state != SoundFile.ReaderState.TranscodingNeeded) {
            throw new ViolinException(state + ": " + file);
        }
        try {
            soundFile.init();
        } catch (Exception e) {
            throw new ViolinException("Unable to decode " + file, e);
        }
        channels = soundFile.getAudioConfig().getChannels();
    }

    @Override
    public AudioConfig getAudioConfig() {
        // Describes the mono stream that read produces rather than the file's own channels.
        return new AudioConfig("PCM_SIGNED", soundFile.getSampleRate(), 16, 1, 2, soundFile.getSampleRate(), false);
    }

    /**
     * Averages the channels of each 16-bit frame into one sample.
     */
    @Override
    public int read(byte[] buffer) throws Exception {
        int read = soundFile.readBuffer(decoded, 0, decoded.length);
        // End of data, or a file that is already mono, is passed on unmixed.
        if (read < 0 || channels <= 1) {
            if (read > 0) {
                System.arraycopy(decoded, 0, buffer, 0, read);
            }
            return read;
        }
        // A partial frame at the end is dropped: 4096 stereo bytes give 1024 frames and 2048 bytes
        // out.
        int frames = read / (2 * channels);
        for (int frame = 0; frame < frames; frame++) {
            int sum = 0;
            for (int channel = 0; channel < channels; channel++) {
                int i = 2 * (frame * channels + channel);
                // The low byte is taken unsigned and the high byte keeps its sign; samples of 1000
                // and -200 sum to 800, giving 400, written low byte first as 0x90 then 0x01.
                sum += (short) ((decoded[i] & 0xff) | (decoded[i + 1] << 8));
            }
            int mono = sum / channels;
            buffer[2 * frame] = (byte) mono;
            buffer[2 * frame + 1] = (byte) (mono >> 8);
        }
        return 2 * frames;
    }

    @Override
    public void close() {
    }
}
