/*
 * Turns 16-bit PCM from an AudioReader into tuner readings on a Worker thread. Worker packs
 * samples into fixed-size frames; recognize measures each frame's level and, above the silence
 * floor, its YIN pitch; measure then picks a target note, string and turn guidance. The target
 * fields and the worker reference are guarded by the instance lock, so updateTargetPitch may
 * change the target while frames are measured. start replaces a running worker quietly, while stop
 * or the end of the stream closes the reader and reports onStoppedEvent(false).
 */
package com.fennomex.vengine.handlers;

import com.fennomex.vengine.datatype.PitchInfo;
import com.fennomex.vengine.datatype.TunerConfig;
import com.fennomex.vengine.datatype.TunerInfo;
import com.fennomex.vengine.datatype.VConfig;
import com.fennomex.vengine.datatype.VInstrument;
import com.fennomex.vengine.datatype.event.TunerEventListener;
import com.fennomex.vengine.midi.MIDIMappings;
import com.fennomex.vengine.transform.AudioReader;

/**
 * Reads frames from an AudioReader on its own thread, detects their pitch (YIN) and sends the
 * listener a TunerInfo measured against the target of the TunerConfig.
 */
public class Recognizer {
    public enum RecognizerUsage {
        TUNER
    }

    // Frames quieter than this, in dB below full scale, carry no pitch.
    private static final double SILENCE_DB = -50.0d;
    private static final double YIN_THRESHOLD = 0.15d;
    /**
     * Lag search range: at 44100 Hz, 2100 Hz gives minTau 21 and 25 Hz gives maxTau 1764, under
     * the 2046 cap of a 4096-sample frame.
     */
    private static final double MIN_FREQUENCY = 25.0d;
    private static final double MAX_FREQUENCY = 2100.0d;
    // Within TUNED_CENTS the string is tuned; up to FINE_TUNER_CENTS the fine tuner is enough.
    private static final int TUNED_CENTS = 10;
    private static final int FINE_TUNER_CENTS = 50;

    private final RecognizerUsage recognizerUsage;
    private VInstrument.CentsCalculationRefType centsCalculationRefType =
            VInstrument.CentsCalculationRefType.AllMidiNotes;
    private String selectedNote = "";
    private String selectedOctave = "";
    private Worker worker = null;

    public Recognizer(RecognizerUsage recognizerUsage) {
        this.recognizerUsage = recognizerUsage;
    }

    /**
     * Measures against the config's target from the next frame on.
     */
    public synchronized void updateTargetPitch(TunerConfig tunerConfig) {
        centsCalculationRefType = tunerConfig.getCentsCalculationRefType();
        selectedNote = tunerConfig.getSelectedNote();
        selectedOctave = tunerConfig.getSelectedOctave();
        VInstrument.getInstance().setCentsCalculationRefType(centsCalculationRefType);
    }

    /**
     * Starts reading on a new thread; a reading still running is ended without a stopped event.
     */
    public synchronized void start(AudioReader reader, TunerEventListener listener, VConfig vConfig) {
        if (worker != null) {
            // cancel(false) suppresses the old worker's stop event; it is not joined, so it may
            // close its own reader after the new worker starts.
            worker.cancel(false);
        }
        updateTargetPitch(TunerConfig.getInstance());
        worker = new Worker(reader, listener, vConfig.getFftBufferSize());
        worker.start();
    }

    /**
     * Ends the reading; the listener then gets onStoppedEvent(false). With releaseResources the
     * call waits until the reader is closed.
     */
    public void stop(boolean releaseResources) throws InterruptedException {
        Worker stopped;
        // The swap is locked but the join below is not, since the worker's finally block needs
        // this lock to finish.
        synchronized (this) {
            stopped = worker;
            worker = null;
        }
        if (stopped != null) {
            stopped.cancel(true);
            // Joining from the worker itself, as when stop runs inside a listener callback, would
            // just wait out the timeout, so it is skipped.
            if (releaseResources && stopped != Thread.currentThread()) {
                stopped.join(1000);
            }
        }
    }

    TunerInfo recognize(double[] frame, float sampleRate, double timeSeconds) {
        double sum = 0;
        for (double sample : frame) {
            sum += sample * sample;
        }
        // Mean-square level in dB; the 1e-20 term keeps silence at -200 dB rather than the log of
        // 0. Example: a sine of amplitude 0.01 gives about -43 dB.
        double levelDb = 10.0d * Math.log10(sum / frame.length + 1e-20d);
        // A silent frame gets frequency 0, so measure is skipped and the reading stays
        // audioNotDetected with no note.
        double[] pitch = levelDb < SILENCE_DB ? new double[]{0, 0} : detectPitch(frame, sampleRate);

        PitchInfo pitchInfo = new PitchInfo(pitch[0], pitch[1], levelDb, timeSeconds);
        TunerInfo tunerInfo = new TunerInfo(pitchInfo);
        if (pitch[0] > 0) {
            // Fractional MIDI number: 440 Hz gives 69.0, 450 Hz about 69.39.
            measure(pitchInfo, tunerInfo, 69.0d + 12.0d * Math.log(pitch[0] / 440.0d) / Math.log(2.0d));
        }
        return tunerInfo;
    }

    private synchronized void measure(PitchInfo pitchInfo, TunerInfo tunerInfo, double midi) {
        int[] openStrings = VInstrument.getInstance().getMidiForOpenStrings();
        int target = (int) Math.round(midi);
        // -1 when the instrument has no open strings; otherwise the string nearest the played
        // pitch, whatever the reference type.
        int stringId = openStrings == null ? -1 : nearest(openStrings, midi);
        switch (centsCalculationRefType) {
            case OpenStrings:
                if (openStrings != null) {
                    target = openStrings[stringId];
                }
                break;
            case SelectedNote:
                int selected = selectedTarget(midi);
                if (selected >= 0) {
                    target = selected;
                    if (openStrings != null) {
                        // With a chosen note, the string shown is the one nearest that note, not
                        // the played pitch.
                        stringId = nearest(openStrings, selected);
                    }
                }
                break;
            default:
                break;
        }
        pitchInfo.setMIDIInfo(MIDIMappings.getInstance().getMidiInfoByMidiNumber(target));
        tunerInfo.setCurrentStringId(stringId);

        int cents = pitchInfo.getCents();
        // Example: +7 cents is tuned, +30 loosenFineTuner, +80 loosenPeg, -30 tightenFineTuner;
        // exactly 10 is not tuned and exactly 50 goes to the peg.
        if (Math.abs(cents) < TUNED_CENTS) {
            tunerInfo.setTunerGuidance(TunerInfo.TunerGuidance.tuned);
        } else if (cents > 0) {
            tunerInfo.setTunerGuidance(cents < FINE_TUNER_CENTS
                    ? TunerInfo.TunerGuidance.loosenFineTuner : TunerInfo.TunerGuidance.loosenPeg);
        } else {
            tunerInfo.setTunerGuidance(-cents < FINE_TUNER_CENTS
                    ? TunerInfo.TunerGuidance.tightenFineTuner : TunerInfo.TunerGuidance.tightenPeg);
        }
    }

    /**
     * The chosen note in the chosen octave, or in the octave nearest the pitch; -1 without one.
     */
    private int selectedTarget(double midi) {
        int pitchClass;
        // Any failure loading styles, or a name unknown in the current style, gives -1, and
        // measure keeps the nearest note.
        try {
            pitchClass = MusicStyleHandler.getInstance().getPitchClass(selectedNote);
        } catch (Exception e) {
            return -1;
        }
        if (pitchClass < 0) {
            return -1;
        }
        if (selectedOctave.length() > 0) {
            // Octaves count as in MIDIInfo: octave 4 with pitch class 9 gives 12 * 5 + 9 = 69, A4.
            return 12 * (Integer.parseInt(selectedOctave) + 1) + pitchClass;
        }
        // Auto octave: the chosen class nearest the pitch, e.g. class 2 at 61.3 gives round(59.3 /
        // 12) = 5, so 62.
        return pitchClass + 12 * (int) Math.round((midi - pitchClass) / 12.0d);
    }

    private static int nearest(int[] notes, double midi) {
        int best = 0;
        for (int i = 1; i < notes.length; i++) {
            if (Math.abs(notes[i] - midi) < Math.abs(notes[best] - midi)) {
                best = i;
            }
        }
        return best;
    }

    /**
     * YIN: the first dip of the cumulative mean normalised difference below the threshold gives
     * the period, refined by a parabola through the difference around it. Returns the frequency
     * (0 without a clear pitch) and its probability.
     */
    private static double[] detectPitch(double[] frame, float sampleRate) {
        int window = frame.length / 2;
        // At least 2 so tau - 1 in the parabola step never goes below index 1, the first filled
        // lag.
        int minTau = Math.max(2, (int) (sampleRate / MAX_FREQUENCY));
        // With tau up to maxTau + 1 and j below window, frame[j + tau] stays inside the frame.
        int maxTau = Math.min(window - 2, (int) (sampleRate / MIN_FREQUENCY));
        double[] difference = new double[maxTau + 2];
        double[] normalised = new double[maxTau + 2];
        double runningSum = 0;
        for (int tau = 1; tau <= maxTau + 1; tau++) {
            double sum = 0;
            for (int j = 0; j < window; j++) {
                double delta = frame[j] - frame[j + tau];
                sum += delta * delta;
            }
            difference[tau] = sum;
            runningSum += sum;
            // d'(tau) = d(tau) * tau / sum of d(1..tau); a zero sum gives 1, so an all-zero
            // stretch is never taken as a dip.
            normalised[tau] = runningSum == 0 ? 1 : sum * tau / runningSum;
        }
        for (int tau = minTau; tau <= maxTau; tau++) {
            if (normalised[tau] < YIN_THRESHOLD) {
                while (tau < maxTau && normalised[tau + 1] < normalised[tau]) {
                    tau++;
                }
                double before = difference[tau - 1];
                double at = difference[tau];
                double after = difference[tau + 1];
                double curvature = before - 2 * at + after;
                // Parabolic vertex: before 4, at 1, after 2 give curvature 4 and shift 0.25; a
                // flat or concave neighbourhood keeps the whole lag.
                double shift = curvature > 0 ? 0.5d * (before - after) / curvature : 0;
                return new double[]{sampleRate / (tau + shift), 1.0d - normalised[tau]};
            }
        }
        return new double[]{0, 0};
    }

    private class Worker extends Thread {
        private final AudioReader reader;
        private final TunerEventListener listener;
        private final int frameSize;
        private volatile boolean cancelled = false;
        private volatile boolean notifyStopped = true;

        Worker(AudioReader reader, TunerEventListener listener, int frameSize) {
            super("Recognizer-" + recognizerUsage);
            this.reader = reader;
            this.listener = listener;
            this.frameSize = frameSize;
        }

        void cancel(boolean notify) {
            // Volatile writes in this order mean a worker that sees cancelled also sees the
            // matching notify flag.
            notifyStopped = notify;
            cancelled = true;
        }

        @Override
        public void run() {
            try {
                float sampleRate = reader.getAudioConfig().getSampleRate();
                byte[] buffer = new byte[frameSize * 2];
                double[] frame = new double[frameSize];
                int filled = 0;
                long samples = 0;
                int read;
                while (!cancelled && (read = reader.read(buffer)) >= 0) {
                    for (int i = 0; i + 1 < read; i += 2) {
                        // Little-endian signed: the low byte is masked to 0-255 and the high byte
                        // sign-extends through the shift; bytes 0x00 0x40 give 16384, or 0.5.
                        frame[filled++] = (short) ((buffer[i] & 0xff) | (buffer[i + 1] << 8)) / 32768.0d;
                        if (filled == frameSize) {
                            // Frames do not overlap, so time stamps step by frameSize samples,
                            // about 93 ms at 4096 samples and 44100 Hz.
                            TunerInfo tunerInfo = recognize(frame, sampleRate, samples / (double) sampleRate);
                            samples += filled;
                            filled = 0;
                            if (!cancelled) {
                                listener.onUpdateTuningInfo(tunerInfo);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure ends the loop; finally still closes the reader and may report the
                // stop.
                e.printStackTrace();
            } finally {
                reader.close();
                synchronized (Recognizer.this) {
                    if (worker == this) {
                        worker = null;
                    }
                }
                if (notifyStopped) {
                    listener.onStoppedEvent(false);
                }
            }
        }
    }
}
