/*
 * Builds a table for Carnatic and Hindustani styles that maps each Western note name to the
 * style's own name. The table is rotated so the style's first name lands on the chosen reference
 * note. setMusicStyle fills that table, and getNoteMappings returns twelve display names in
 * Western order, falling back to the Western names for other styles. The current style is read
 * from the MusicStyleHandler singleton, which the constructor fetches first, so construction fails
 * if that call throws.
 */
package com.fennomex.tuner;

import android.util.Log;

import com.fennomex.lib.android.datatype.ViolinNote;
import com.fennomex.vengine.datatype.MusicConfigs.InstrumentMusicStyle;
import com.fennomex.vengine.datatype.MusicStyle;
import com.fennomex.vengine.handlers.MusicStyleHandler;

import java.util.HashMap;
import java.util.Map;

@Deprecated
public class MusicStyleMappings {
    private static final String TAG = "MusicStyleMappings";

    private Map<String,String> customNoteMappingsDirect = new HashMap<>();

    MusicStyleMappings() throws Exception {
        Log.v(TAG, "MusicStyleMappings()...");

        MusicStyleHandler.getInstance();
        loadMidiMappings();
    }

    private void loadMidiMappings() {
        // rest note.
        ViolinNote restNote = new ViolinNote();
        restNote.midiNumber = -1;
        restNote.octave = 0;
        restNote.name = "r";

        // MIDI numbers 12 to 127 are covered, and the name index wraps every 12 numbers, so MIDI
        // 61 takes index 1.
        for (int i = 12; i <= 127; i++) {
            ViolinNote violinNote = new ViolinNote();
            violinNote.midiNumber = i;
            // MIDI 60 gives 60/12 - 1 = octave 4; MIDI 12 gives octave 0.
            violinNote.octave = violinNote.midiNumber / 12 - 1;
            violinNote.name = MusicStyleHandler.westernMappings[i % 12];
        }
    }

    private void populateNoteMappings(MusicStyle.SupportedMusicStyle musicStyle, String refNote, Map<String,String> noteMappings) throws Exception {
        // The map is cleared first, so no entries from an earlier reference note remain.
        noteMappings.clear();

        // find the reference note offset.
        int westernIndex;
        // refNote must equal one of the westernMappings names. If it matches none, the index
        // stops at the array length and the first lookup below throws.
        for (westernIndex = 0; westernIndex < MusicStyleHandler.westernMappings.length
                && refNote.compareTo(MusicStyleHandler.westernMappings[westernIndex]) != 0; westernIndex++) {
        }

        // The rest entry is put before the null check, so it stays even when the style has no
        // mapping array.
        noteMappings.put("R", "r");

        String[] mappings = MusicStyleHandler.getNoteMappings(musicStyle);
        if (null == mappings) {
            return;
        }

        // The style's names are assigned starting at the reference note and wrap past the end;
        // with the reference at index 2 and 12 names, mappings[0] goes to index 2, mappings[9] to
        // index 11 and mappings[10] to index 0.
        for (int i = 0; i < MusicStyleHandler.westernMappings.length; i++) {
            noteMappings.put(MusicStyleHandler.westernMappings[westernIndex], mappings[i]);
            westernIndex++;

            if (westernIndex == MusicStyleHandler.westernMappings.length)
                westernIndex = 0; // reset.
        }
    }

    void setMusicStyle(InstrumentMusicStyle instrumentMusicStyle) throws Exception {
        // A null or empty reference note leaves the previous table as it was.
        if((instrumentMusicStyle.getRefNote() != null) && (instrumentMusicStyle.getRefNote().length() > 0))
            populateNoteMappings(instrumentMusicStyle.getMusicStyle(), instrumentMusicStyle.getRefNote(), customNoteMappingsDirect);
    }

    private MusicStyle.SupportedMusicStyle getMusicStyle() throws Exception {
        return MusicStyleHandler.getInstance().getMusicStyle();
    }

    private String getDisplayNameByNoteName(String noteName) throws Exception {
        switch (getMusicStyle()) {
            case Carnatic:
                // This returns null for a name not in the table, including when setMusicStyle
                // never filled it.
                return customNoteMappingsDirect.get(noteName);
            case Hindustani:
                return customNoteMappingsDirect.get(noteName);
            default:
                return noteName;
        }
    }

    public String[] getNoteMappings() throws Exception {
        switch (getMusicStyle()) {
            case Carnatic:
                // The array is sized 12, one slot per Western name, and filled in Western order.
                String[] carnaticNames = new String[12];
                int carnaticIndex = 0;
                for (String note : MusicStyleHandler.westernMappings) {
                    carnaticNames[carnaticIndex] = getDisplayNameByNoteName(note);
                    carnaticIndex++;
                }
                return carnaticNames;
            case Hindustani:
                String[] hindustaniNames = new String[12];
                int hindustaniIndex = 0;
                for (String note : MusicStyleHandler.westernMappings) {
                    hindustaniNames[hindustaniIndex] = getDisplayNameByNoteName(note);
                    hindustaniIndex++;
                }
                return hindustaniNames;
            default:
                // Other styles get the handler's Western array itself.
                return MusicStyleHandler.westernMappings;
        }
    }
}
