/*
 * Binds the shared configuration logic of ConfigHelper to this app's settings layout and fills the
 * settings screen from the saved instrument and music style. The constructor supplies the view
 * ids, so it must finish before initGenericConfigs runs. initGenericConfigs loads the instruments,
 * shows the styles and records the chosen one, lists the reference notes, wires the compatibility
 * button to TestSuite and sets up the reset button.
 */
package com.fennomex.tuner;

import com.fennomex.lib.android.activity.SharedPreferencesHelper;
import com.fennomex.lib.android.activity.FennoMexBaseActivity;
import com.fennomex.lib.android.util.ConfigHelper;
import com.fennomex.vengine.datatype.MusicConfigs.InstrumentMusicStyle;

class TunerConfigHelper extends ConfigHelper {

    TunerConfigHelper(FennoMexBaseActivity activity, SharedPreferencesHelper sharedPreferencesHelper) throws Exception {
        super(activity, sharedPreferencesHelper);

        instrumentRadioGroupId = R.id.instrumentConfig;
        musicStyleRadioGroupId = R.id.musicStyleConfig;
        refNoteConfigLayoutId = R.id.refNoteConfigLayout;
        refNoteHeaderId = R.id.refNoteHeader;
        refNoteLabelId = R.id.refNoteLabel;
        refNoteTooltipId = R.id.refNoteTooltip;
        settingsMusicStyleRefNotesSpinnerId = R.id.settingsMusicStyleRefNotesSpinner;
        runCompatibilityBtnId = R.id.runCompatibilityBtn;
    }

    void initGenericConfigs() throws Exception {
        InstrumentMusicStyle instrumentMusicStyle = sharedPreferencesHelper.getInstrumentMusicStyle();

        loadInstruments(instrumentMusicStyle.getInstrument());
        selectedMusicStyle = displayMusicStyles(instrumentMusicStyle);
        displayRefNotes();
        displayRunCompatibilityTests(TestSuite.class);
        displayResetSettings(R.id.resetSettingsBtn);
    }



}
