/*
 * Builds the settings controls at run time and keeps them in step with the saved settings.
 * loadInstruments and displayMusicStyles fill radio groups whose buttons carry enum values as
 * tags; each listener saves the choice, reloads the resulting instrument style from
 * SharedPreferencesHelper into selectedMusicStyle and applies it. applyMusicStyle passes that
 * style to MusicStyleHandler and redraws the reference note panel, whose spinner saves and applies
 * a new note the same way. The view id fields must be set before any display method runs, and
 * selectedMusicStyle must be set before displayRefNotes.
 */
package com.fennomex.lib.android.util;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.fennomex.lib.android.R;
import com.fennomex.lib.android.activity.FennoMexBaseActivity;
import com.fennomex.lib.android.activity.SharedPreferencesHelper;
import com.fennomex.vengine.datatype.MusicConfigs.InstrumentMusicStyle;
import com.fennomex.vengine.datatype.MusicStyle;
import com.fennomex.vengine.datatype.VInstrument;
import com.fennomex.vengine.datatype.ViolinException;
import com.fennomex.vengine.handlers.MusicStyleHandler;

import java.util.Arrays;

/**
 * The settings screen's choices: instrument, music style and reference note, each saved through
 * SharedPreferencesHelper as soon as it is chosen. The subclass sets the view ids.
 */
public class ConfigHelper {
    private static final String TAG = "ConfigHelper";

    protected final FennoMexBaseActivity activity;
    protected final SharedPreferencesHelper sharedPreferencesHelper;
    /**
     * The style shown and applied; each listener replaces it and displayRefNotes reads it.
     */
    protected InstrumentMusicStyle selectedMusicStyle = null;

    protected int instrumentRadioGroupId;
    protected int musicStyleRadioGroupId;
    protected int refNoteConfigLayoutId;
    protected int refNoteHeaderId;
    protected int refNoteLabelId;
    protected int refNoteTooltipId;
    protected int settingsMusicStyleRefNotesSpinnerId;
    protected int runCompatibilityBtnId;

    public ConfigHelper(FennoMexBaseActivity activity, SharedPreferencesHelper sharedPreferencesHelper)
            throws Exception {
        this.activity = activity;
        this.sharedPreferencesHelper = sharedPreferencesHelper;
    }

    protected void loadInstruments(VInstrument.Instrument current) throws Exception {
        RadioGroup group = activity.findViewById(instrumentRadioGroupId);
        // The listener is removed before rebuilding, so checking the current instrument below does
        // not save it again or reapply the style.
        group.setOnCheckedChangeListener(null);
        group.removeAllViews();
        for (VInstrument.Instrument instrument : MusicStyleHandler.getInstance().getInstruments()) {
            RadioButton button = addRadioButton(group, instrument.name(), instrument);
            if (instrument == current) {
                // check needs the button's id, which addRadioButton makes unique.
                group.check(button.getId());
            }
        }
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                try {
                    sharedPreferencesHelper.setInstrument(
                            (VInstrument.Instrument) radioGroup.findViewById(checkedId).getTag());
                    // Reloading through the helper gives the new instrument's saved style, or its
                    // first style when it has no such style, with that style's saved reference
                    // note.
                    selectedMusicStyle = displayMusicStyles(sharedPreferencesHelper.getInstrumentMusicStyle());
                    applyMusicStyle();
                } catch (Exception e) {
                    activity.logError(TAG, new ViolinException("Exception choosing instrument", e), "loadInstruments");
                }
            }
        });
    }

    /**
     * Lists the instrument's styles with the given one checked, and returns it.
     */
    protected InstrumentMusicStyle displayMusicStyles(InstrumentMusicStyle instrumentMusicStyle) throws Exception {
        RadioGroup group = activity.findViewById(musicStyleRadioGroupId);
        group.setOnCheckedChangeListener(null);
        group.removeAllViews();
        // Styles come from the instrument of the given style, and the one with the same music
        // style is checked.
        for (InstrumentMusicStyle ims : MusicStyleHandler.getInstance()
                .getInstrumentMusicStyles(instrumentMusicStyle.getInstrument())) {
            RadioButton button = addRadioButton(group, ims.getName(), ims.getMusicStyle());
            if (ims.getMusicStyle() == instrumentMusicStyle.getMusicStyle()) {
                group.check(button.getId());
            }
        }
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                try {
                    sharedPreferencesHelper.setMusicStyle(
                            (MusicStyle.SupportedMusicStyle) radioGroup.findViewById(checkedId).getTag());
                    // Reloaded rather than built from the tag, so the style picks up its saved
                    // reference note.
                    selectedMusicStyle = sharedPreferencesHelper.getInstrumentMusicStyle();
                    applyMusicStyle();
                } catch (Exception e) {
                    activity.logError(TAG, new ViolinException("Exception choosing music style", e), "displayMusicStyles");
                }
            }
        });
        return instrumentMusicStyle;
    }

    /**
     * The reference note: header, style, tooltip and a spinner of the 12 notes, for the styles
     * that show one; hidden for the others.
     */
    protected void displayRefNotes() throws Exception {
        View layout = activity.findViewById(refNoteConfigLayoutId);
        // Styles that show no reference note hide the whole panel and leave the spinner as it was.
        if (!selectedMusicStyle.isDisplayRefNote()) {
            layout.setVisibility(View.GONE);
            return;
        }
        layout.setVisibility(View.VISIBLE);
        // The header text depends only on whether MusicStyleHandler has note mappings for the
        // style.
        boolean indian = MusicStyleHandler.getNoteMappings(selectedMusicStyle.getMusicStyle()) != null;
        ((TextView) activity.findViewById(refNoteHeaderId)).setText(
                indian ? R.string.refNoteConfigHeaderToast : R.string.refNoteConfigHeaderWestern);
        ((TextView) activity.findViewById(refNoteLabelId)).setText(
                selectedMusicStyle.getInstrument().name() + ", " + selectedMusicStyle.getName());
        ((TextView) activity.findViewById(refNoteTooltipId)).setText(selectedMusicStyle.getRefNoteTooltip());

        Spinner spinner = activity.findViewById(settingsMusicStyleRefNotesSpinnerId);
        // Detached while the adapter and selection are replaced, so setting the selection does not
        // count as a user choice.
        spinner.setOnItemSelectedListener(null);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
                android.R.layout.simple_spinner_dropdown_item, MusicStyleHandler.westernMappings);
        spinner.setAdapter(adapter);
        // A note missing from the list gives indexOf -1, clamped to 0 so the first entry shows;
        // false skips the animation.
        spinner.setSelection(Math.max(0,
                Arrays.asList(MusicStyleHandler.westernMappings).indexOf(selectedMusicStyle.getRefNote())), false);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String refNote = MusicStyleHandler.westernMappings[position];
                // A selection equal to the current note is ignored, so only real changes are saved
                // and applied.
                if (refNote.equals(selectedMusicStyle.getRefNote())) {
                    return;
                }
                // The note is set on the selected style before saving, since setRefNote stores it
                // under that style's id.
                selectedMusicStyle.setRefNote(refNote);
                sharedPreferencesHelper.setRefNote(selectedMusicStyle);
                try {
                    applyMusicStyle();
                } catch (Exception e) {
                    activity.logError(TAG, new ViolinException("Exception choosing reference note", e), "displayRefNotes");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    protected void displayRunCompatibilityTests(final Class<?> testSuiteActivity) {
        activity.findViewById(runCompatibilityBtnId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens whichever activity class the subclass passes in.
                activity.startActivity(new Intent(activity, testSuiteActivity));
            }
        });
    }

    /**
     * The button clears the saved settings and shows the defaults.
     */
    protected void displayResetSettings(int resetSettingsBtnId) {
        activity.findViewById(resetSettingsBtnId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // After clearing, the defaults are read back and every control is rebuilt from
                    // them, then applied, so the screen and the engine match the reset.
                    sharedPreferencesHelper.reset();
                    InstrumentMusicStyle instrumentMusicStyle = sharedPreferencesHelper.getInstrumentMusicStyle();
                    loadInstruments(instrumentMusicStyle.getInstrument());
                    selectedMusicStyle = displayMusicStyles(instrumentMusicStyle);
                    applyMusicStyle();
                } catch (Exception e) {
                    activity.logError(TAG, new ViolinException("Exception resetting settings", e), "displayResetSettings");
                }
            }
        });
    }

    private void applyMusicStyle() throws Exception {
        // The engine is updated before the panel is redrawn for the same style.
        MusicStyleHandler.getInstance().updateMusicStyle(selectedMusicStyle);
        displayRefNotes();
    }

    private RadioButton addRadioButton(RadioGroup group, String text, Object tag) {
        RadioButton button = new RadioButton(activity);
        // generateViewId gives each button a unique id, so RadioGroup.check and findViewById in
        // the listeners find the right button.
        button.setId(View.generateViewId());
        button.setText(text);
        button.setTag(tag);
        group.addView(button);
        return button;
    }
}
