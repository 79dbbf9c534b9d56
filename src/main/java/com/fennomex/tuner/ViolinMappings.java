package com.fennomex.tuner;

import com.fennomex.vengine.datatype.MIDIInfo;
import com.fennomex.vengine.datatype.MusicConfigs.InstrumentMusicStyle;
import com.fennomex.vengine.datatype.VInstrument;
import com.fennomex.vengine.midi.MIDIMappings;

public class ViolinMappings extends MusicStyleMappings {

    /**
     * Each row holds: note, note with octave subscript, display text, display name, octave. These
     * four strings stay in use until setMusicStyle replaces them.
     */
    private String openStringDisplayNotes[][] = {
            {"G", "G<sub>3</sub>", "G string - Tuning to G<sub>3</sub>", "G", "3"},
            {"D", "D<sub>4</sub>", "D string - Tuning to D<sub>4</sub>", "D", "4"},
            {"A", "A<sub>4</sub>", "A string - Tuning to A<sub>4</sub>", "A", "4"},
            {"E", "E<sub>5</sub>", "E string - Tuning to E<sub>5</sub>", "E", "5"}
    };

    ViolinMappings() throws Exception {
        super();
    }

    @Override
    public void setMusicStyle(InstrumentMusicStyle instrMusicStyle) throws Exception {

        VInstrument vInstr = VInstrument.getInstance();

        // With no open-string MIDI list, or an empty name list, the 4 default rows are kept.
        if (vInstr.getMidiForOpenStrings() != null
                && instrMusicStyle.getDisplayNameForOpenStrings().length > 0) {

            // Rows are sized by the style's display names, but the loop runs over the MIDI list.
            // The style must therefore supply at least as many names as there are open strings.
            this.openStringDisplayNotes = new String[instrMusicStyle.getDisplayNameForOpenStrings().length][5];

            int numStrings = vInstr.getMidiForOpenStrings().length;
            for (int stringNum=0; stringNum < numStrings; stringNum++) {
                String output[] = this.openStringDisplayNotes[stringNum];
                int midiNum = vInstr.getMidiForOpenStrings()[stringNum];
                MIDIInfo midiInfo = MIDIMappings.getInstance().getMidiInfoByMidiNumber(midiNum);
                String octave = String.valueOf(midiInfo.getMidiOctave());

                // Note name of the open string.
                output[0] = midiInfo.getNoteName();
                // Note name with the octave as a subscript.
                output[1] = midiInfo.getNoteName() + "<sub>" + octave + "</sub>";
                // Display name of the open string taken from the music style.
                output[2] = instrMusicStyle.getDisplayNameForOpenStrings()[stringNum];
                // Display name of the MIDI note.
                output[3] = midiInfo.getDisplayName();
                // Octave of the open string.
                output[4] = octave;
            }
        }

        // The rows are filled before the superclass applies the style.
        super.setMusicStyle(instrMusicStyle);
    }

    public String [][] getOpenNoteMappings() {
        return this.openStringDisplayNotes;
    }

}
