/*
 * Builds one shared table of 128 MIDIInfo objects, made lazily on the first getInstance call;
 * lookups in 0..127 return the cached object.
 */
package com.fennomex.vengine.midi;

import com.fennomex.vengine.datatype.MIDIInfo;

/**
 * The MIDI notes 0 to 127.
 */
public class MIDIMappings {
    private static MIDIMappings instance = null;

    private final MIDIInfo[] midiInfos = new MIDIInfo[128];

    private MIDIMappings() {
        for (int i = 0; i < midiInfos.length; i++) {
            midiInfos[i] = new MIDIInfo(i);
        }
    }

    public static synchronized MIDIMappings getInstance() {
        if (instance == null) {
            instance = new MIDIMappings();
        }
        return instance;
    }

    public MIDIInfo getMidiInfoByMidiNumber(int midiNumber) {
        if (midiNumber >= 0 && midiNumber < midiInfos.length) {
            return midiInfos[midiNumber];
        }
        // Outside 0..127, e.g. 128 or -1, each call builds a new MIDIInfo that is not cached.
        return new MIDIInfo(midiNumber);
    }
}
