/*
 * Robolectric tests of the settings screen. Before each test, open() builds a fresh
 * TunerPreferenceActivity, and button() picks choices by clicking the radio button that carries a
 * given label. The tests then check what the screen shows, what SharedPreferencesHelper reads back
 * and which activity is started next. The first test also builds a TunerActivity, so its steps
 * must run in order: the tuner shows the saved choice only after onActivityResult, and again after
 * the restart that pressing back starts.
 */
package com.fennomex.tuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.fennomex.lib.android.activity.SharedPreferencesHelper;
import com.fennomex.vengine.datatype.MusicConfigs.InstrumentMusicStyle;
import com.fennomex.vengine.datatype.MusicStyle;
import com.fennomex.vengine.datatype.VInstrument;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TunerPreferenceActivityTest {
    private TunerPreferenceActivity settings;

    @Before
    public void open() {
        settings = Robolectric.buildActivity(TunerPreferenceActivity.class).setup().get();
    }

    /**
     * Scans the group's children in order and returns the first whose label matches text exactly.
     * A missing label fails the test as "No <label>", and any child that is not a RadioButton
     * would fail the cast.
     */
    private RadioButton button(int groupId, String text) {
        RadioGroup group = (RadioGroup) settings.findViewById(groupId);
        for (int i = 0; i < group.getChildCount(); i++) {
            RadioButton button = (RadioButton) group.getChildAt(i);
            if (button.getText().toString().equals(text)) {
                return button;
            }
        }
        throw new AssertionError("No " + text);
    }

    private String text(int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    @Test
    public void choicesAreSavedAndTheTunerShowsThem() throws Exception {
        TunerActivity tuner = Robolectric.buildActivity(TunerActivity.class).setup().get();

        button(R.id.instrumentConfig, "Guitar").performClick();
        // Guitar offers a single style, so the group holds one button and the reference-note row
        // stays hidden.
        assertEquals(1, ((RadioGroup) settings.findViewById(R.id.musicStyleConfig)).getChildCount());
        assertEquals(View.GONE, settings.findViewById(R.id.refNoteConfigLayout).getVisibility());

        button(R.id.instrumentConfig, "Violin").performClick();
        button(R.id.musicStyleConfig, "Carnatic").performClick();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.refNoteConfigLayout).getVisibility());
        // Before the spinner is touched, the Carnatic violin shows its default reference note, D.
        assertEquals("Sa = D", text(R.id.refNoteTooltip));
        ((Spinner) settings.findViewById(R.id.settingsMusicStyleRefNotesSpinner)).setSelection(4);
        // Runs the main looper's pending work so the spinner's new selection takes effect before
        // the tooltip is read; index 4 is expected to give E, as asserted next.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Sa = E", text(R.id.refNoteTooltip));

        // Reads the preferences back through the helper, so these checks cover what was stored and
        // not only what the screen shows.
        InstrumentMusicStyle saved = new SharedPreferencesHelper(settings).getInstrumentMusicStyle();
        assertEquals(VInstrument.Instrument.Violin, saved.getInstrument());
        assertEquals(MusicStyle.SupportedMusicStyle.Carnatic, saved.getMusicStyle());
        assertEquals("E", saved.getRefNote());

        // Back from the menu's Settings.
        tuner.onActivityResult(220, 0, null);
        // The label joins instrument, style and Sa note, which shows the tuner rebuilt its info
        // from the stored choice.
        assertEquals("Violin, Carnatic (Sa = E): the tuner finds the target on its own, or tunes to the one you pick.",
                ((TextView) tuner.findViewById(R.id.tunerConfigsInfoLabel)).getText().toString());

        // Back starts the tuner afresh.
        settings.onBackPressed();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(TunerActivity.class.getName(), intent.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK must be set so that the restart replaces the old tuner task.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        TunerActivity fresh = Robolectric.buildActivity(TunerActivity.class, intent).setup().get();
        // B3 is Pa, in the octave below Sa = E4.
        assertEquals("Pa3", ((TextView) fresh.findViewById(R.id.notesSliderLeft1)).getText().toString());
    }

    @Test
    public void resetRestoresTheDefaults() throws Exception {
        button(R.id.instrumentConfig, "Vocal").performClick();
        button(R.id.musicStyleConfig, "Hindustani").performClick();
        // Reset is clicked after a non-default pair (Vocal, Hindustani), so each check below can
        // only pass if the defaults were written back.
        settings.findViewById(R.id.resetSettingsBtn).performClick();
        assertTrue(button(R.id.instrumentConfig, "Violin").isChecked());
        assertTrue(button(R.id.musicStyleConfig, "Western").isChecked());
        // Western has no Sa, so the reference-note row is hidden again.
        assertEquals(View.GONE, settings.findViewById(R.id.refNoteConfigLayout).getVisibility());
        assertEquals(VInstrument.Instrument.Violin,
                new SharedPreferencesHelper(settings).getInstrumentMusicStyle().getInstrument());
    }

    @Test
    public void advancedSectionOpensAndClosesWithItsArrow() {
        View section = settings.findViewById(R.id.advancedSettingsCollapsibleLayout);
        TextView header = (TextView) settings.findViewById(R.id.advancedHeader);
        assertEquals(View.GONE, section.getVisibility());
        header.performClick();
        assertEquals(View.VISIBLE, section.getVisibility());
        // Index 2 of the compound drawables is the right one. Drawables are compared by
        // ConstantState because each getDrawable call returns a new object that shares its
        // resource's state.
        assertEquals(settings.getDrawable(android.R.drawable.arrow_up_float).getConstantState(),
                header.getCompoundDrawables()[2].getConstantState());
        header.performClick();
        assertEquals(View.GONE, section.getVisibility());
        assertEquals(settings.getDrawable(android.R.drawable.arrow_down_float).getConstantState(),
                header.getCompoundDrawables()[2].getConstantState());
    }

    @Test
    public void compatibilityButtonOpensTheTestSuite() {
        // Only the class of the recorded intent is checked; TestSuite itself is not run.
        settings.findViewById(R.id.runCompatibilityBtn).performClick();
        assertEquals(TestSuite.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }
}
