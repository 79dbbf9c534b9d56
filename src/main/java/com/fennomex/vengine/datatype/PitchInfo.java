package com.fennomex.vengine.datatype;

/**
 * One detected pitch, measured against a MIDI note once one is set.
 */
public class PitchInfo {
    private final double frequency;
    private final double probability;
    private final double levelDb;
    private final double timeSeconds;
    private MIDIInfo midiInfo = null;

    /**
     * @param frequency   in Hz, 0 when no pitch was found
     * @param probability how clear the pitch is, 0 to 1
     * @param levelDb     the frame's level in dB below full scale
     * @param timeSeconds the frame's start in the audio
     */
    public PitchInfo(double frequency, double probability, double levelDb, double timeSeconds) {
        this.frequency = frequency;
        this.probability = probability;
        this.levelDb = levelDb;
        this.timeSeconds = timeSeconds;
    }

    public void setMIDIInfo(MIDIInfo midiInfo) {
        this.midiInfo = midiInfo;
    }

    public MIDIInfo getMIDIInfo() {
        return midiInfo;
    }

    /**
     * Below 1 when nothing was heard.
     */
    public int getMidiNoteNumber() {
        return midiInfo == null ? 0 : midiInfo.getMidiNoteNumber();
    }

    /**
     * Cents from the MIDI note, rounded.
     */
    public int getCents() {
        if (midiInfo == null || frequency <= 0) {
            return 0;
        }
        return (int) Math.round(1200.0d * Math.log(frequency / midiInfo.getFrequency()) / Math.log(2.0d));
    }
}
