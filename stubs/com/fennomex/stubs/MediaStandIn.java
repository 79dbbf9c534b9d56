/*
 * Stand-in for the platform's media decoders under Robolectric, which has none: it registers WAV
 * files as audio/raw tracks with Robolectric's MediaExtractor (and their duration with its
 * MediaPlayer), and adds a pass-through audio/raw decoder to its MediaCodec, as Android's own raw
 * decoder passes PCM through. Used by TunerStart and the tests.
 */
package com.fennomex.stubs;

import android.media.MediaFormat;

import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public final class MediaStandIn {
    private static final int BUFFER_SIZE = 8192;

    private MediaStandIn() {
    }

    /**
     * The PCM of a 16-bit WAV file with its format.
     */
    public static final class Wav {
        public final int sampleRate;
        public final int channels;
        public final byte[] pcm;

        Wav(int sampleRate, int channels, byte[] pcm) {
            this.sampleRate = sampleRate;
            this.channels = channels;
            this.pcm = pcm;
        }

        public long durationUs() {
            return pcm.length / (2L * channels) * 1_000_000L / sampleRate;
        }

        /**
         * Walks the RIFF chunks for "fmt " and "data".
         */
        public static Wav parse(byte[] file) {
            ByteBuffer in = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
            if (file.length < 12 || !"RIFF".equals(new String(file, 0, 4)) || !"WAVE".equals(new String(file, 8, 4))) {
                throw new IllegalArgumentException("Not a WAV file");
            }
            int sampleRate = 0;
            int channels = 0;
            int position = 12;
            while (position + 8 <= file.length) {
                String id = new String(file, position, 4);
                int size = in.getInt(position + 4);
                int body = position + 8;
                if (id.equals("fmt ")) {
                    channels = in.getShort(body + 2);
                    sampleRate = in.getInt(body + 4);
                    if (in.getShort(body + 14) != 16) {
                        throw new IllegalArgumentException("Only 16-bit WAV files are read");
                    }
                } else if (id.equals("data")) {
                    return new Wav(sampleRate, channels,
                            Arrays.copyOfRange(file, body, Math.min(file.length, body + size)));
                }
                position = body + size + (size & 1);
            }
            throw new IllegalArgumentException("WAV file without data");
        }
    }

    /**
     * Adds the pass-through decoder; call once before a file is decoded.
     */
    public static void installDecoder() {
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW,
                new ShadowMediaCodec.CodecConfig(BUFFER_SIZE, BUFFER_SIZE, (in, out) -> out.put(in)));
    }

    /**
     * Makes the WAV file's content readable at the given path.
     */
    public static void addWav(String path, byte[] wavFile) {
        Wav wav = Wav.parse(wavFile);
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, wav.sampleRate, wav.channels);
        format.setLong(MediaFormat.KEY_DURATION, wav.durationUs());
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, wav.pcm);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path),
                new ShadowMediaPlayer.MediaInfo((int) (wav.durationUs() / 1000), 0));
    }
}
