package com.fennomex.vengine.datatype;

import java.util.List;

/**
 * The table of instruments in their music styles, read from music-configs.json.
 */
public class MusicConfigs {
    private List<InstrumentMusicStyle> instrumentMusicStyles;

    public List<InstrumentMusicStyle> getInstrumentMusicStyles() {
        return instrumentMusicStyles;
    }

    /**
     * One instrument in one music style. Open strings are MIDI numbers, or semitones from the
     * reference note in octave refOctave when refOctave is given.
     */
    public static class InstrumentMusicStyle {
        private String id;
        private VInstrument.Instrument instrument;
        private MusicStyle.SupportedMusicStyle musicStyle;
        private String name;
        private String refNote = "";
        private boolean displayRefNote;
        private String refNoteTooltip = "";
        private Integer refOctave;
        private int[] openStrings = new int[0];
        private String[] displayNameForOpenStrings = new String[0];

        public String getId() {
            return id;
        }

        public VInstrument.Instrument getInstrument() {
            return instrument;
        }

        public MusicStyle.SupportedMusicStyle getMusicStyle() {
            return musicStyle;
        }

        public String getName() {
            return name;
        }

        public String getRefNote() {
            return refNote;
        }

        public void setRefNote(String refNote) {
            this.refNote = refNote;
        }

        public boolean isDisplayRefNote() {
            return displayRefNote;
        }

        /**
         * The tooltip with the reference note filled in, e.g. "Sa = D".
         */
        public String getRefNoteTooltip() {
            return String.format(refNoteTooltip, refNote);
        }

        public String[] getDisplayNameForOpenStrings() {
            return displayNameForOpenStrings;
        }

        /**
         * MIDI numbers of the open strings, or null when the instrument has none.
         */
        public int[] getMidiForOpenStrings(int refNoteIndex) {
            if (openStrings.length == 0) {
                return null;
            }
            int base = refOctave == null ? 0 : 12 * (refOctave + 1) + refNoteIndex;
            int[] midi = new int[openStrings.length];
            for (int i = 0; i < openStrings.length; i++) {
                midi[i] = base + openStrings[i];
            }
            return midi;
        }
    }
}
