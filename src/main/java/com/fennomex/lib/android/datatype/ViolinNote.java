package com.fennomex.lib.android.datatype;

/**
 * A note of the MIDI table: its number, octave and name.
 */
public class ViolinNote {
    public int midiNumber;
    public int octave;
    public String name;
}
