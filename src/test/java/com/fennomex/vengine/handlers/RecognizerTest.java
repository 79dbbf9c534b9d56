/*
 * Tests that feed the Recognizer synthetic audio and check the readings it reports. ToneReader
 * produces 16-bit mono PCM at 44.1 kHz for a fractional MIDI number. Listener gathers the events
 * in thread-safe lists, counters and latches so the test thread can wait for them. last() plays a
 * 0.3 s tone to its end and returns the final reading. Style and target live in the shared
 * singletons (MusicStyleHandlerTest.apply, TunerConfig), so each test sets them before reading and
 * may leave them changed for the next test.
 */
package com.fennomex.vengine.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fennomex.vengine.datatype.AudioConfig;
import com.fennomex.vengine.datatype.TunerConfig;
import com.fennomex.vengine.datatype.TunerInfo;
import com.fennomex.vengine.datatype.TunerInfo.TunerGuidance;
import com.fennomex.vengine.datatype.VInstrument;
import com.fennomex.vengine.datatype.event.TunerEventListener;
import com.fennomex.vengine.transform.AudioReader;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class RecognizerTest {
    private static final int RATE = 44100;

    /**
     * A sine tone at a MIDI number (cents as fractions), or silence for a negative number.
     */
    private static class ToneReader implements AudioReader {
        private final double midi;
        private final long samples;
        private long position = 0;
        /**
         * Set by close() and read by the test thread, hence volatile.
         */
        volatile boolean closed = false;

        ToneReader(double midi, double seconds) {
            this.midi = midi;
            // For example, 0.3 s gives 13230 samples.
            this.samples = (long) (seconds * RATE);
        }

        @Override
        public AudioConfig getAudioConfig() {
            return new AudioConfig("PCM_SIGNED", RATE, 16, 1, 2, RATE, false);
        }

        @Override
        public int read(byte[] buffer) {
            // Once every sample has been delivered, -1 marks the end of the stream.
            if (position >= samples) {
                return -1;
            }
            // Two bytes per sample; the last call is cut to whatever remains, for example 2048
            // samples from a 4096-byte buffer.
            int count = (int) Math.min(buffer.length / 2, samples - position);
            // Equal-tempered pitch from A4 = 440 Hz: 40.07 gives about 82.74 Hz, 7 cents above
            // E2's 82.41 Hz.
            double frequency = 440.0d * Math.pow(2.0d, (midi - 69.0d) / 12.0d);
            for (int i = 0; i < count; i++, position++) {
                // The phase is taken from the absolute position, so the wave runs on unbroken
                // across calls. A negative MIDI number yields zeros, and the amplitude of 12000
                // stays within the short range.
                short sample = midi < 0 ? 0 : (short) (12000 * Math.sin(2 * Math.PI * frequency * position / RATE));
                // The low byte is written first (little-endian).
                buffer[2 * i] = (byte) sample;
                buffer[2 * i + 1] = (byte) (sample >> 8);
            }
            return 2 * count;
        }

        @Override
        public void close() {
            closed = true;
        }
    }

    private static class Listener implements TunerEventListener {
        final List<TunerInfo> infos = new CopyOnWriteArrayList<>();
        final AtomicInteger stops = new AtomicInteger();
        final CountDownLatch stopped = new CountDownLatch(1);
        final CountDownLatch heard = new CountDownLatch(1);

        @Override
        public void onVEngineInitialized() {
        }

        @Override
        public void onUpdateTuningInfo(TunerInfo tunerInfo) {
            infos.add(tunerInfo);
            // Released at the first reading, so a test can stop the Recognizer while audio is
            // still flowing.
            heard.countDown();
        }

        @Override
        public void onStoppedEvent(boolean keepRunning) {
            // Counts every stop event, while the latch opens at the first.
            stops.incrementAndGet();
            stopped.countDown();
        }
    }

    private static TunerInfo last(double midi) throws Exception {
        Listener listener = new Listener();
        // Each call uses a new Recognizer and Listener, then waits up to 10 s for the stopped
        // event the end of the tone is expected to bring.
        new Recognizer(Recognizer.RecognizerUsage.TUNER).start(new ToneReader(midi, 0.3), listener, TunerConfig.getInstance());
        assertTrue(listener.stopped.await(10, TimeUnit.SECONDS));
        // An empty list of readings would throw IndexOutOfBoundsException here.
        return listener.infos.get(listener.infos.size() - 1);
    }

    /**
     * Writes to the shared TunerConfig and is not undone; later tests call init() to reset it.
     */
    private static void target(VInstrument.CentsCalculationRefType refType, String note, String octave) {
        TunerConfig config = TunerConfig.getInstance();
        config.setCentsCalculationRefType(refType);
        config.setSelectedNote(note);
        config.setSelectedOctave(octave);
    }

    @Test
    public void toneGivesItsNoteAndCentsAtLowAndHighNotes() throws Exception {
        MusicStyleHandlerTest.apply("VocalWestern", null);
        TunerConfig.getInstance().init();
        // 40.07 is MIDI 40 (E) plus 7 cents, checked within 2 cents; 92.95 rounds to 93 at -5
        // cents.
        TunerInfo low = last(40.07);
        assertEquals(40, low.getMidiNoteNumber());
        assertEquals(7, low.getCents(), 2);
        assertEquals("E", low.getDisplayName());
        TunerInfo high = last(92.95);
        assertEquals(93, high.getMidiNoteNumber());
        assertEquals(-5, high.getCents(), 2);
    }

    @Test
    public void openStringsGiveTheNearestStringAndItsGuidance() throws Exception {
        MusicStyleHandlerTest.apply("ViolinWestern", null);
        TunerConfig.getInstance().init();
        // Each row holds a tone, the expected string index (0 to 3 for G, D, A, E) and the
        // guidance. A tone 3 cents off A counts as tuned, 30 cents off calls for the fine tuner,
        // and 80 cents above D or 70 below G calls for the peg.
        Object[][] cases = {
                {69.03, 2, TunerGuidance.tuned},
                {69.3, 2, TunerGuidance.loosenFineTuner},
                {68.7, 2, TunerGuidance.tightenFineTuner},
                {62.8, 1, TunerGuidance.loosenPeg},
                {54.3, 0, TunerGuidance.tightenPeg}};
        for (Object[] c : cases) {
            TunerInfo info = last((Double) c[0]);
            // The tone is used as the message so a failing row can be identified.
            assertEquals(c[0].toString(), c[1], info.getCurrentStringId());
            assertEquals(c[0].toString(), c[2], info.getTunerGuidance());
        }
        // Against open strings, 54.3 is reported as the G string (55) at -70 cents rather than as
        // its nearest note, 54.
        assertEquals(55, last(54.3).getMidiNoteNumber());
        assertEquals(-70, last(54.3).getCents(), 2);
    }

    @Test
    public void silenceIsNoAudio() throws Exception {
        MusicStyleHandlerTest.apply("ViolinWestern", null);
        TunerInfo info = last(-1);
        assertTrue(info.getMidiNoteNumber() < 1);
        assertEquals(TunerGuidance.audioNotDetected, info.getTunerGuidance());
    }

    @Test
    public void chosenNoteIsMeasuredInTheChosenOrNearestOctave() throws Exception {
        MusicStyleHandlerTest.apply("VocalWestern", null);
        // Target A3 (MIDI 57): a 440 Hz tone measures as +1200 cents, one octave above the target,
        // and VInstrument takes over the SelectedNote mode.
        target(VInstrument.CentsCalculationRefType.SelectedNote, "A", "3");
        TunerInfo octaveBelow = last(69.0);
        assertEquals(57, octaveBelow.getMidiNoteNumber());
        assertEquals(1200, octaveBelow.getCents(), 2);
        assertEquals(VInstrument.CentsCalculationRefType.SelectedNote,
                VInstrument.getInstance().getCentsCalculationRefType());

        MusicStyleHandlerTest.apply("VocalCarnatic", "D");
        // An empty octave means the nearest one, so 68.6 is measured against Pa at 69 (Sa = D).
        target(VInstrument.CentsCalculationRefType.SelectedNote, "Pa", "");
        TunerInfo pa = last(68.6);
        assertEquals(69, pa.getMidiNoteNumber());
        assertEquals("Pa", pa.getDisplayName());

        MusicStyleHandlerTest.apply("ViolinWestern", null);
        target(VInstrument.CentsCalculationRefType.SelectedNote, "E", "5");
        // An E5 target selects string 3, the E string, even though the tone is A4.
        assertEquals(3, last(69.0).getCurrentStringId());
        // Restores the style's default target so later tests do not inherit SelectedNote.
        TunerConfig.getInstance().init();
    }

    @Test
    public void stopEndsTheReadingWithOneStoppedEvent() throws Exception {
        MusicStyleHandlerTest.apply("ViolinWestern", null);
        Recognizer recognizer = new Recognizer(Recognizer.RecognizerUsage.TUNER);
        Listener listener = new Listener();
        // 1e6 seconds (about 4.4e10 samples, which fits in a long) keeps the tone running until
        // stop() is called.
        ToneReader endless = new ToneReader(69, 1e6);
        recognizer.start(endless, listener, TunerConfig.getInstance());
        assertTrue(listener.heard.await(10, TimeUnit.SECONDS));
        recognizer.stop(true);
        assertTrue(endless.closed);
        // A second stop must not send another event, so exactly one is counted.
        recognizer.stop(true);
        assertEquals(1, listener.stops.get());
        assertFalse(listener.infos.isEmpty());
    }
}
