/*
 * Loads the instrument-style table from a JSON resource once, keeps one entry as current and
 * pushes its instrument and open strings into VInstrument. Note names convert both ways between
 * pitch classes (0 is C) and names: Western uses the letter names as they are, while Carnatic and
 * Hindustani rotate their Sa-based tables by the reference note's index. Entries handed out are
 * copies made by a Gson round trip, so editing one leaves the loaded table unchanged.
 */
package com.fennomex.vengine.handlers;

import com.fennomex.vengine.datatype.MusicConfigs;
import com.fennomex.vengine.datatype.MusicConfigs.InstrumentMusicStyle;
import com.fennomex.vengine.datatype.MusicStyle;
import com.fennomex.vengine.datatype.VInstrument;
import com.fennomex.vengine.datatype.ViolinException;
import com.fennomex.vengine.util.FileOperations;
import com.google.gson.Gson;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds the instruments with their music styles and the current one, and names notes in it.
 */
public class MusicStyleHandler {
    /**
     * Absolute classpath path: the leading slash stops resolution relative to this class's
     * package.
     */
    private static final String MUSIC_CONFIGS = "/com/fennomex/vengine/music-configs.json";

    /**
     * Indexed by pitch class, C = 0; getRefNoteIndex looks reference notes up here and MIDIInfo
     * names notes from it.
     */
    public static final String[] westernMappings =
            {"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};
    /**
     * The Indian tables start at Sa, so index 0 means the reference note, not C.
     */
    private static final String[] carnaticMappings =
            {"Sa", "Ri1", "Ri2", "Ga2", "Ga3", "Ma1", "Ma2", "Pa", "Da1", "Da2", "Ni2", "Ni3"};
    private static final String[] hindustaniMappings =
            {"Sa", "re", "Re", "ga", "Ga", "ma", "Ma", "Pa", "dha", "Dha", "ni", "Ni"};

    private static MusicStyleHandler instance = null;

    private final Gson gson = new Gson();
    private final MusicConfigs musicConfigs;
    private InstrumentMusicStyle current;

    private MusicStyleHandler() throws Exception {
        InputStream is = MusicStyleHandler.class.getResourceAsStream(MUSIC_CONFIGS);
        // Throwing here leaves instance null, so a later getInstance call tries the load again.
        if (is == null) {
            throw new ViolinException("Unable to read " + MUSIC_CONFIGS);
        }
        musicConfigs = gson.fromJson(FileOperations.readFileAsString(is), MusicConfigs.class);
        // The first table entry, copied, becomes current; a config with no entries throws here.
        updateMusicStyle(copy(musicConfigs.getInstrumentMusicStyles().get(0)));
    }

    public static synchronized MusicStyleHandler getInstance() throws Exception {
        if (instance == null) {
            instance = new MusicStyleHandler();
        }
        return instance;
    }

    /**
     * The 12 names of the style from Sa upwards; null for Western.
     */
    public static String[] getNoteMappings(MusicStyle.SupportedMusicStyle musicStyle) {
        switch (musicStyle) {
            case Carnatic:
                return carnaticMappings;
            case Hindustani:
                return hindustaniMappings;
            default:
                return null;
        }
    }

    /**
     * Makes the style current and sets the instrument and its open strings.
     */
    public synchronized void updateMusicStyle(InstrumentMusicStyle instrumentMusicStyle) {
        current = instrumentMusicStyle;
        VInstrument vInstrument = VInstrument.getInstance();
        vInstrument.setInstrument(instrumentMusicStyle.getInstrument());
        // Must follow the assignment above: getRefNoteIndex reads current, so reversing them would
        // offset the strings by the previous style's reference note.
        vInstrument.setMidiForOpenStrings(instrumentMusicStyle.getMidiForOpenStrings(getRefNoteIndex()));
    }

    public synchronized InstrumentMusicStyle getCurrentInstrumentMusicStyle() {
        return current;
    }

    public synchronized MusicStyle.SupportedMusicStyle getMusicStyle() {
        return current.getMusicStyle();
    }

    public synchronized String getRefNoteTooltip() {
        return current.isDisplayRefNote() ? current.getRefNoteTooltip() : "";
    }

    /**
     * Index of the current reference note in westernMappings; 0 when there is none.
     */
    public synchronized int getRefNoteIndex() {
        // Example: refNote "D" gives 2; a refNote not in the table gives -1, clamped to 0, which
        // treats it as C.
        int index = Arrays.asList(westernMappings).indexOf(current.getRefNote());
        return Math.max(index, 0);
    }

    /**
     * The name of a pitch class (0 is C) in the current style.
     */
    public synchronized String getDisplayName(int pitchClass) {
        String[] mappings = getNoteMappings(current.getMusicStyle());
        if (mappings == null) {
            return westernMappings[pitchClass];
        }
        // Example: Carnatic with reference D (2) and pitch class 9 gives (9 - 2 + 12) % 12 = 7,
        // "Pa"; the + 12 keeps the operand non-negative for classes 0 to 11.
        return mappings[(pitchClass - getRefNoteIndex() + 12) % 12];
    }

    /**
     * The pitch class (0 is C) of a note name of the current style, or -1.
     */
    public synchronized int getPitchClass(String displayName) {
        String[] mappings = getNoteMappings(current.getMusicStyle());
        if (mappings == null) {
            return Arrays.asList(westernMappings).indexOf(displayName);
        }
        int index = Arrays.asList(mappings).indexOf(displayName);
        // Inverse of getDisplayName: Hindustani "Pa" (7) with reference D gives (7 + 2) % 12 = 9,
        // A.
        return index < 0 ? -1 : (index + getRefNoteIndex()) % 12;
    }

    /**
     * A copy of the style, so that a changed reference note stays with its holder.
     */
    public InstrumentMusicStyle getInstrumentMusicStyleById(String id) throws ViolinException {
        for (InstrumentMusicStyle ims : musicConfigs.getInstrumentMusicStyles()) {
            if (ims.getId().equals(id)) {
                return copy(ims);
            }
        }
        throw new ViolinException("Unknown instrument music style: " + id);
    }

    public List<VInstrument.Instrument> getInstruments() {
        List<VInstrument.Instrument> instruments = new ArrayList<>();
        for (InstrumentMusicStyle ims : musicConfigs.getInstrumentMusicStyles()) {
            // Each instrument once, in order of first appearance in the table.
            if (!instruments.contains(ims.getInstrument())) {
                instruments.add(ims.getInstrument());
            }
        }
        return instruments;
    }

    public List<InstrumentMusicStyle> getInstrumentMusicStyles(VInstrument.Instrument instrument) {
        List<InstrumentMusicStyle> styles = new ArrayList<>();
        for (InstrumentMusicStyle ims : musicConfigs.getInstrumentMusicStyles()) {
            if (ims.getInstrument() == instrument) {
                styles.add(copy(ims));
            }
        }
        return styles;
    }

    private InstrumentMusicStyle copy(InstrumentMusicStyle ims) {
        // The JSON round trip gives the copy its own arrays, so changing the copy never reaches
        // musicConfigs.
        return gson.fromJson(gson.toJson(ims), InstrumentMusicStyle.class);
    }
}
