/*
 * Tests of the music-style singleton. apply() looks up a style by id, optionally overrides its
 * reference note and makes the style current. MusicStyleHandler, MIDIMappings, VInstrument and
 * TunerConfig are all reached through getInstance(), so each assertion reads the state left by the
 * latest apply(), and the order of calls within a test matters.
 */
package com.fennomex.vengine.handlers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.fennomex.vengine.datatype.MIDIInfo;
import com.fennomex.vengine.datatype.MusicConfigs.InstrumentMusicStyle;
import com.fennomex.vengine.datatype.TunerConfig;
import com.fennomex.vengine.datatype.VInstrument;
import com.fennomex.vengine.datatype.ViolinException;
import com.fennomex.vengine.midi.MIDIMappings;

import org.junit.Test;

public class MusicStyleHandlerTest {

    /**
     * A null refNote keeps the style's own note. The change stays in the shared instance for later
     * tests, including RecognizerTest, which calls this method.
     */
    static MusicStyleHandler apply(String id, String refNote) throws Exception {
        MusicStyleHandler handler = MusicStyleHandler.getInstance();
        InstrumentMusicStyle ims = handler.getInstrumentMusicStyleById(id);
        if (refNote != null) {
            ims.setRefNote(refNote);
        }
        handler.updateMusicStyle(ims);
        return handler;
    }

    private static MIDIInfo midi(int number) {
        return MIDIMappings.getInstance().getMidiInfoByMidiNumber(number);
    }

    @Test
    public void namesAndOctavesOfAMidiNumberInEachStyle() throws Exception {
        // MIDI 69 is 440 Hz whatever style is set.
        assertEquals(440.0d, midi(69).getFrequency(), 1e-9);
        apply("VocalWestern", null);
        assertEquals("A", midi(69).getDisplayName());
        assertEquals(4, midi(69).getOctaveByRefNote());
        // By the usual MIDI count of n/12 - 1, note 11 is 0 - 1 = -1.
        assertEquals(-1, midi(11).getMidiOctave());

        apply("VocalCarnatic", "D");
        // With Sa = D4 (MIDI 62), note 69 lies seven semitones up, which is Pa, still in octave 4.
        assertEquals("Pa", midi(69).getDisplayName());
        assertEquals(4, midi(69).getOctaveByRefNote());
        // C#4 is the last note below Sa = D4, so it belongs to octave 3.
        assertEquals("Ni3", midi(61).getDisplayName());
        assertEquals(3, midi(61).getOctaveByRefNote());

        apply("VocalHindustani", "D");
        // MIDI 63 (D#) is one semitone above Sa = D, named re; its C-based pitch class is 3.
        assertEquals("re", midi(63).getDisplayName());
        assertEquals(3, MusicStyleHandler.getInstance().getPitchClass("re"));
    }

    @Test
    public void indianOpenStringsAndTooltipFollowTheReferenceNote() throws Exception {
        MusicStyleHandler handler = apply("ViolinCarnatic", "E");
        // With Sa = E, the strings are B3, E4, B4 and E5, alternating Pa and Sa, unlike the
        // Western G3, D4, A4, E5 below.
        assertArrayEquals(new int[]{59, 64, 71, 76}, VInstrument.getInstance().getMidiForOpenStrings());
        assertEquals("Sa = E", handler.getRefNoteTooltip());

        apply("ViolinWestern", null);
        assertArrayEquals(new int[]{55, 62, 69, 76}, VInstrument.getInstance().getMidiForOpenStrings());
        // Western has no Sa, so the tooltip is empty.
        assertEquals("", handler.getRefNoteTooltip());

        apply("VeenaCarnatic", null);
        assertEquals(7, VInstrument.getInstance().getMidiForOpenStrings().length);
    }

    @Test
    public void tunerConfigDefaultsToTheStylesTarget() throws Exception {
        TunerConfig config = TunerConfig.getInstance();
        apply("GuitarWestern", null);
        config.setCentsCalculationRefType(VInstrument.CentsCalculationRefType.SelectedNote);
        config.setSelectedNote("E");
        // init() replaces the SelectedNote target and clears the note, falling back to the style's
        // own target: open strings for the guitar and all MIDI notes for the clarinet.
        config.init();
        assertEquals(VInstrument.CentsCalculationRefType.OpenStrings, config.getCentsCalculationRefType());
        assertEquals("", config.getSelectedNote());

        apply("ClarinetWestern", null);
        config.init();
        assertEquals(VInstrument.CentsCalculationRefType.AllMidiNotes, config.getCentsCalculationRefType());
    }

    @Test(expected = ViolinException.class)
    public void unknownStyleIdIsRefused() throws Exception {
        MusicStyleHandler.getInstance().getInstrumentMusicStyleById("BanjoWestern");
    }
}
