/*
 * Keeps the tuner's settings in one private preferences file: the instrument and music style as
 * enum names, and a reference note per instrument style under a key made of refNote_ and that
 * style's id, so each style remembers its own note. getInstrumentMusicStyle rebuilds the current
 * choice from these through MusicStyleHandler. Every setter writes with commit, so a read right
 * after it sees the new value.
 */
package com.fennomex.lib.android.activity;

import android.content.Context;
import android.content.SharedPreferences;

import com.fennomex.vengine.datatype.MusicConfigs.InstrumentMusicStyle;
import com.fennomex.vengine.datatype.MusicStyle;
import com.fennomex.vengine.datatype.VInstrument;
import com.fennomex.vengine.handlers.MusicStyleHandler;

import java.util.List;

/**
 * Saves the chosen instrument, music style and each style's reference note.
 */
public class SharedPreferencesHelper {
    private static final String PREF_NAME = "FennoMexTuner";
    private static final String KEY_INSTRUMENT = "instrument";
    private static final String KEY_MUSIC_STYLE = "musicStyle";
    private static final String KEY_REF_NOTE = "refNote_";

    private final SharedPreferences pref;

    public SharedPreferencesHelper(Context context) {
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The saved instrument in the saved style (its first style when it has not that one), with
     * the saved reference note; Violin in Western when nothing is saved.
     */
    public InstrumentMusicStyle getInstrumentMusicStyle() throws Exception {
        // valueOf throws IllegalArgumentException when the saved name matches no instrument, and
        // the exception reaches the caller.
        VInstrument.Instrument instrument = VInstrument.Instrument.valueOf(
                pref.getString(KEY_INSTRUMENT, VInstrument.Instrument.Violin.name()));
        String musicStyle = pref.getString(KEY_MUSIC_STYLE, MusicStyle.SupportedMusicStyle.Western.name());

        List<InstrumentMusicStyle> styles = MusicStyleHandler.getInstance().getInstrumentMusicStyles(instrument);
        // Starts from the first style so an instrument without the saved style still gets one;
        // when several styles match, the last one wins.
        InstrumentMusicStyle chosen = styles.get(0);
        for (InstrumentMusicStyle ims : styles) {
            if (ims.getMusicStyle().name().equals(musicStyle)) {
                chosen = ims;
            }
        }
        String refNote = pref.getString(KEY_REF_NOTE + chosen.getId(), null);
        if (refNote != null) {
            chosen.setRefNote(refNote);
        }
        return chosen;
    }

    public void setInstrument(VInstrument.Instrument instrument) {
        pref.edit().putString(KEY_INSTRUMENT, instrument.name()).commit();
    }

    public void setMusicStyle(MusicStyle.SupportedMusicStyle musicStyle) {
        pref.edit().putString(KEY_MUSIC_STYLE, musicStyle.name()).commit();
    }

    public void setRefNote(InstrumentMusicStyle instrumentMusicStyle) {
        pref.edit().putString(KEY_REF_NOTE + instrumentMusicStyle.getId(),
                instrumentMusicStyle.getRefNote()).commit();
    }

    public void reset() {
        // Clears every key, so the next getInstrumentMusicStyle falls back to Violin in Western
        // with no saved note.
        pref.edit().clear().commit();
    }
}
