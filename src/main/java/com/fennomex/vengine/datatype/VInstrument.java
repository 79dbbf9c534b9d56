/*
 * Holds, as one lazily created instance, the current instrument, its open-string MIDI numbers and
 * the reference for cents. MusicStyleHandler.updateMusicStyle writes the instrument and strings,
 * Recognizer.updateTargetPitch writes the reference type, and Recognizer.measure and
 * TunerConfig.init read the strings.
 */
package com.fennomex.vengine.datatype;

/**
 * The current instrument, its open strings and what the cents are measured against.
 */
public class VInstrument {
    public enum Instrument {
        Violin, Guitar, Veena, Vocal, Clarinet, Generic
    }

    public enum CentsCalculationRefType {
        AllMidiNotes, OpenStrings, SelectedNote
    }

    private static VInstrument instance = null;

    private Instrument instrument = Instrument.Violin;
    /**
     * Null means no open strings; measure then reports string id -1 and TunerConfig.init picks
     * AllMidiNotes instead of OpenStrings.
     */
    private int[] midiForOpenStrings = null;
    private CentsCalculationRefType centsCalculationRefType = CentsCalculationRefType.AllMidiNotes;

    private VInstrument() {
    }

    /**
     * Synchronized so two threads cannot create two instances; the getters and setters take no
     * lock.
     */
    public static synchronized VInstrument getInstance() {
        if (instance == null) {
            instance = new VInstrument();
        }
        return instance;
    }

    public Instrument getInstrument() {
        return instrument;
    }

    public void setInstrument(Instrument instrument) {
        this.instrument = instrument;
    }

    /**
     * MIDI numbers of the open strings, lowest string first; null for instruments without them.
     */
    public int[] getMidiForOpenStrings() {
        return midiForOpenStrings;
    }

    public void setMidiForOpenStrings(int[] midiForOpenStrings) {
        this.midiForOpenStrings = midiForOpenStrings;
    }

    public CentsCalculationRefType getCentsCalculationRefType() {
        return centsCalculationRefType;
    }

    public void setCentsCalculationRefType(CentsCalculationRefType centsCalculationRefType) {
        this.centsCalculationRefType = centsCalculationRefType;
    }
}
