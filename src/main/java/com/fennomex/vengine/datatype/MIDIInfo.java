package com.fennomex.vengine.datatype;

import com.fennomex.vengine.handlers.MusicStyleHandler;

/**
 * One MIDI note: MIDI 69 is A4 at 440 Hz.
 */
public class MIDIInfo {
    private final int midiNoteNumber;

    public MIDIInfo(int midiNoteNumber) {
        this.midiNoteNumber = midiNoteNumber;
    }

    public int getMidiNoteNumber() {
        return midiNoteNumber;
    }

    public String getNoteName() {
        return MusicStyleHandler.westernMappings[Math.floorMod(midiNoteNumber, 12)];
    }

    public int getMidiOctave() {
        return Math.floorDiv(midiNoteNumber, 12) - 1;
    }

    public double getFrequency() {
        return 440.0d * Math.pow(2.0d, (midiNoteNumber - 69) / 12.0d);
    }

    /**
     * The name in the current music style; the Indian styles count from the reference note.
     */
    public String getDisplayName() {
        try {
            return MusicStyleHandler.getInstance().getDisplayName(Math.floorMod(midiNoteNumber, 12));
        } catch (Exception e) {
            return getNoteName();
        }
    }

    /**
     * The octave counted from the reference note in the Indian styles, the MIDI octave otherwise.
     */
    public int getOctaveByRefNote() {
        try {
            MusicStyleHandler handler = MusicStyleHandler.getInstance();
            if (MusicStyleHandler.getNoteMappings(handler.getMusicStyle()) != null) {
                return Math.floorDiv(midiNoteNumber - handler.getRefNoteIndex(), 12) - 1;
            }
        } catch (Exception e) {
            // Falls back to the MIDI octave.
        }
        return getMidiOctave();
    }
}
