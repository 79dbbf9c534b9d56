/*
 * Robolectric tests for the Android audio helpers: the ranged sample player, the circle-backed
 * image, media store inserts, decoding a file to PCM and mixing stereo down to mono. Each test
 * builds its sound with Tones, and wavFile writes it to the cache folder and hands the same bytes
 * to MediaStandIn under that path. Tests that decode call MediaStandIn.installDecoder first. The
 * player test drives the main looper by hand, pairing real sleeps with simulated looper time.
 */
package com.fennomex.lib.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.fennomex.lib.android.plugin.AndroidAudioFileReader;
import com.fennomex.lib.android.soundfile.SamplePlayer;
import com.fennomex.lib.android.soundfile.SoundFile;
import com.fennomex.lib.android.util.AndroidFileHelper;
import com.fennomex.lib.android.util.ColorCircleDrawable;
import com.fennomex.stubs.MediaStandIn;
import com.fennomex.tuner.Tones;
import com.fennomex.vengine.datatype.TunerConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class LibraryCallsTest {

    /**
     * Writes the bytes to the app's cache folder and passes the same bytes to MediaStandIn.addWav,
     * so the disk file and that entry share one path.
     */
    private static File wavFile(String name, byte[] wav) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), wav);
        MediaStandIn.addWav(file.getPath(), wav);
        return file;
    }

    private static File wavFile(String name, double midi, double seconds) throws Exception {
        // A mono tone at 16000 Hz.
        return wavFile(name, Tones.wav(midi, seconds, 16000, 1));
    }

    /**
     * Counts each progress report in calls and answers true every time; onStart does nothing.
     */
    private static AndroidAudioFileReader.FileReaderInitListener progress(final AtomicInteger calls) {
        return new AndroidAudioFileReader.FileReaderInitListener() {
            @Override
            public void onStart(ActionType actionType) {
            }

            @Override
            public boolean onProgress(ActionType actionType, float fractionDone) {
                calls.incrementAndGet();
                return true;
            }
        };
    }

    @Test
    public void samplePlayerPlaysARangeToCompletion() throws Exception {
        File song = wavFile("range.wav", 69, 2.0);
        // The host's player refuses calls in the wrong state, as a phone's does.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) ->
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        SamplePlayer player = new SamplePlayer(song);
        final AtomicInteger lastPosition = new AtomicInteger();
        final AtomicInteger completions = new AtomicInteger();
        player.setOnCompletionListener(new SamplePlayer.OnProgressListener() {
            @Override
            public void onPeriodicNotification(int position) {
                lastPosition.set(position);
            }

            @Override
            public void onCompletion() {
                completions.incrementAndGet();
            }
        });
        player.start();
        // The real sleep gives any work off the main thread time to run; idleFor then moves the
        // main looper's clock 300 ms ahead so its posted callbacks come due.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Moving the range while playing restarts playback from its start.
        player.setPlayPosition(1000, 1500);
        Thread.sleep(200);
        // Up to 20 steps of 100 ms is 2 s of looper time, well past the 500 ms range from 1000 to
        // 1500; the loop stops as soon as one completion arrives.
        for (int step = 0; step < 20 && completions.get() == 0; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals(1, completions.get());
        // The last periodic position reported must lie in [1000, 1500), the range set while
        // playing.
        assertTrue(lastPosition.get() >= 1000 && lastPosition.get() < 1500);
    }

    @Test
    public void colorCircleDrawableBacksTheNamedImage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImageView image = new ImageView(activity);
        // An unknown picture name leaves the view with no drawable.
        ColorCircleDrawable.setImageDrawable(activity, "no_such_picture", image);
        assertNull(image.getDrawable());
        ColorCircleDrawable.setImageDrawable(activity, "loosen_top_peg", image);
        assertNotNull(image.getDrawable());
        assertTrue(image.getBackground() instanceof ColorCircleDrawable);
    }

    @Test
    public void addToMediaStoreInsertsTheFileWithItsType() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        // The .wav file is written to disk; the .m4a path is never written, yet it still gets its
        // own insert.
        AndroidFileHelper.addToMediaStore(activity, "Violin", wavFile("violin.wav", 69, 0.2).getPath());
        AndroidFileHelper.addToMediaStore(activity, "Song", "/sdcard/Music/song.m4a");
        List<ShadowContentResolver.InsertStatement> inserts = resolver.getInsertStatements();
        assertEquals(2, inserts.size());
        // The shadow records inserts in call order, so index 0 is the WAV and index 1 the M4A.
        assertEquals("audio/x-wav", inserts.get(0).getContentValues().getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals("audio/mp4a-latm", inserts.get(1).getContentValues().getAsString(MediaStore.MediaColumns.MIME_TYPE));
    }

    @Test
    public void soundFileDecodesAFileToPcm() throws Exception {
        MediaStandIn.installDecoder();
        SoundFile soundFile = new SoundFile(TunerConfig.getInstance());
        AtomicInteger calls = new AtomicInteger();
        File song = wavFile("decode.wav", 60, 1.0);
        assertEquals(SoundFile.ReaderState.Success, soundFile.getAudioFileInfo(song, progress(calls)));
        soundFile.init();
        soundFile.readFile();
        // 1.0 s of mono at 16000 Hz gives 16000 samples; the test expects them split into 4
        // frames.
        assertEquals(16000, soundFile.getNumSamples());
        assertEquals(4, soundFile.getNumFrames());
        // The listener must have been asked about progress at least once during the decode.
        assertTrue(calls.get() > 0);
        // A path with nothing behind it reports FileNotFound rather than throwing.
        assertEquals(SoundFile.ReaderState.FileNotFound,
                soundFile.getAudioFileInfo(new File("/no/such.wav"), progress(calls)));
    }

    @Test
    public void fileReaderMixesStereoToMono() throws Exception {
        MediaStandIn.installDecoder();
        byte[] mono = Tones.wav(69, 0.5, 16000, 1);
        byte[] stereo = Tones.wav(69, 0.5, 16000, 2);
        // Silence the right channel, so the mix is half the left one.
        for (int i = 44 + 2; i < stereo.length; i += 4) {
            stereo[i] = 0;
            stereo[i + 1] = 0;
        }
        AndroidAudioFileReader reader = new AndroidAudioFileReader(TunerConfig.getInstance());
        reader.open(wavFile("stereo.wav", stereo), progress(new AtomicInteger()));
        assertEquals(16000.0f, reader.getAudioConfig().getSampleRate(), 0);
        byte[] buffer = new byte[8192];
        int read = reader.read(buffer);
        // The read yields 2048 bytes, 1024 mono samples, though the buffer holds 8192.
        assertEquals(2048, read);
        short[] expected = new short[read / 2];
        short[] actual = new short[read / 2];
        for (int i = 0; i < expected.length; i++) {
            // Rebuilds each little-endian sample, with the low byte masked to 0..255 and the high
            // byte keeping its sign; halving uses Java's division toward zero, so 12000 becomes
            // 6000 and -3 becomes -1.
            expected[i] = (short) ((short) ((mono[44 + 2 * i] & 0xff) | (mono[45 + 2 * i] << 8)) / 2);
            actual[i] = (short) ((buffer[2 * i] & 0xff) | (buffer[2 * i + 1] << 8));
        }
        assertArrayEquals(expected, actual);
    }
}
