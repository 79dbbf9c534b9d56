/*
 * Lets the user choose what the tuner measures against: all notes, the instrument's open strings
 * detected automatically, or one specific string from the ViolinMappings table. On a phone the
 * choices live in a spinner. On a tablet they are separate text views with one highlighted,
 * tracked by previousSelected. Both paths call onTargetStringChanged with AllMidiNotes,
 * OpenStrings, or SelectedNote plus columns 3 and 4 of the chosen mapping row; columns 1 and 2
 * only build the labels. update rebuilds the labels from the current mapping and music style and
 * resets the choice to open-string auto-detect, and init calls it once the layout type is known.
 */
package com.fennomex.tuner.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.fennomex.tuner.R;
import com.fennomex.tuner.TunerActivity;
import com.fennomex.tuner.ViolinMappings;
import com.fennomex.vengine.datatype.MusicConfigs.InstrumentMusicStyle;
import com.fennomex.vengine.datatype.VInstrument;
import com.fennomex.vengine.datatype.ViolinException;
import com.fennomex.vengine.handlers.MusicStyleHandler;

import java.util.ArrayList;
import java.util.List;

public class TunerConfigInstrumentStrings extends Fragment implements View.OnClickListener
        , AdapterView.OnItemSelectedListener {

    private static final String TAG = "TunerViolinStrings";
    private static final String DETECT_ALL_NOTES = "Detect All Notes";
    private static final String AUTO_DETECT = "Auto Detect Open Strings";
    Spinner configViolinStringsSpinner = null;
    TextView detectAllNotesConfig = null;
    TextView autoDetectConfig = null;
    /**
     * Tablet views for up to seven strings; entry i shows mapping row i, and onClick matches the
     * tapped view against this array by reference.
     */
    TextView[] configInstrumentStrings = null;
    /**
     * The highlighted tablet option; it is cleared before a new one is highlighted so only one
     * appears selected.
     */
    TextView previousSelected = null;
    TunerActivity currActivity = null;
    /**
     * Supplies the string table; rows are read by column, with 1 and 2 used for labels and 3 and 4
     * for the values sent to the activity.
     */
    ViolinMappings violinMappings = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        TunerActivity tunerActivity = (TunerActivity)getActivity();
        // Registers this fragment with the activity before inflating, so the activity can call
        // init on it later.
        tunerActivity.setTunerConfigInstrumentStrings(this);

        return inflater.inflate(R.layout.tuner_config_violin_strings, container, false);
    }


    /**
     * Must run after the fragment layout is attached, since views are found through the activity;
     * exceptions from update and the mapping lookups pass straight to the caller.
     */
    public void init(final TunerActivity tunerActivity
            , final ViolinMappings violinMappings) throws Exception{
        currActivity = tunerActivity;
        this.violinMappings = violinMappings;

        //If Spinner is initialized, then current displayed screen is android phone.
        configViolinStringsSpinner = tunerActivity.findViewById(R.id.configViolinStringSpinner);
        if (configViolinStringsSpinner != null){
            update();
        }else{
            // The array is only allocated on the tablet path; on phones it stays null and no
            // string cells are wired.
            configInstrumentStrings = new TextView[7];
            initTablet();
        }
    }



    private void initTablet() throws Exception{
        configInstrumentStrings[0] = currActivity.findViewById(R.id.tunerInstrumentString0);
        configInstrumentStrings[1] = currActivity.findViewById(R.id.tunerInstrumentString1);
        configInstrumentStrings[2] = currActivity.findViewById(R.id.tunerInstrumentString2);
        configInstrumentStrings[3] = currActivity.findViewById(R.id.tunerInstrumentString3);
        configInstrumentStrings[4] = currActivity.findViewById(R.id.tunerInstrumentString4);
        configInstrumentStrings[5] = currActivity.findViewById(R.id.tunerInstrumentString5);
        configInstrumentStrings[6] = currActivity.findViewById(R.id.tunerInstrumentString6);

        detectAllNotesConfig = currActivity.findViewById(R.id.tunerInstrumentStringDetectAllNotes);
        autoDetectConfig = currActivity.findViewById(R.id.tunerInstrumentStringNoSelection);

        //Hide the text views for strings the instrument doesn't have.
        for (int index = violinMappings.getOpenNoteMappings().length; index <= 6; index ++){
            // For example, with a four-row mapping, slots 4, 5 and 6 are hidden and slots 0 to 3
            // remain for the strings.
            configInstrumentStrings[index].setVisibility(View.GONE);
        }

        // Labels and listeners are set only after every slot in the array has been looked up.
        update();
    }


    /**
     * Can be called again to rebuild labels from the current mapping and music style; each call
     * also puts the selection back on open-string auto-detect.
     */
    public void update() throws Exception{
        String openNoteMappings[][] = violinMappings.getOpenNoteMappings();

        InstrumentMusicStyle instrumentMusicStyle =
                MusicStyleHandler.getInstance().getCurrentInstrumentMusicStyle();
        String instrumentName = instrumentMusicStyle.getInstrument().name();


        if (configViolinStringsSpinner != null){
            List<Spanned> violinStrings = new ArrayList<Spanned>();
            // Entry order fixes the positions read in onItemSelected: 0 is all notes, 1 is
            // auto-detect, and 2 onward are the mapping rows in order.
            violinStrings.add(Html.fromHtml(DETECT_ALL_NOTES));
            violinStrings.add(Html.fromHtml(instrumentName + " open strings - " + AUTO_DETECT));
            for(String row[] : openNoteMappings){
                String label = row[2] + " string set to " + row[1];
                violinStrings.add(Html.fromHtml(label));
            }

            // The listener is detached while the adapter is replaced, and item 1 is selected
            // without animation before the listener is reattached.
            configViolinStringsSpinner.setOnItemSelectedListener(null);
            ArrayAdapter<Spanned> dataAdapter = new ArrayAdapter<Spanned>(currActivity,
                            android.R.layout.simple_spinner_dropdown_item, violinStrings);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            configViolinStringsSpinner.setAdapter(dataAdapter);
            configViolinStringsSpinner.setSelection(1, false);
            configViolinStringsSpinner.setOnItemSelectedListener(this);

        } else {

            // index follows the mapping row, so row i labels configInstrumentStrings[i], and the
            // rows must not outnumber the seven views.
            int index = 0;
            for(String row[] : openNoteMappings){
                String label;
                switch (instrumentMusicStyle.getMusicStyle()){
                    case Western:
                        // The label goes through Html.fromHtml, so the br tag puts the note on a
                        // second line inside the cell.
                        label = row[2] + " string <br>set to " + row[1];
                        break;

                    default:
                        label = row[2] + " string <br>set to " + row[1];
                }
                configInstrumentStrings[index].setText(Html.fromHtml(label));
                configInstrumentStrings[index].setOnClickListener(this);
                index ++;
            }

            detectAllNotesConfig.setText(DETECT_ALL_NOTES);
            detectAllNotesConfig.setSelected(false);
            detectAllNotesConfig.setOnClickListener(this);

            autoDetectConfig.setText(AUTO_DETECT);
            // On the first call nothing is highlighted yet, hence the null check.
            if (previousSelected != null) {
                previousSelected.setSelected(false);
            }
            autoDetectConfig.setSelected(true);
            autoDetectConfig.setOnClickListener(this);
            previousSelected = autoDetectConfig;
        }
    }




    @Override
    public void onClick(View v) {
        try {

            TextView selected = (TextView) v;
            previousSelected.setSelected(false);
            previousSelected = selected;
            previousSelected.setSelected(true);

            Log.i(TAG, "Violin string: " + selected.getText());

            String selectedStr = selected.getText().toString();
            // The two fixed options are recognised by their text; any other tapped cell is treated
            // as a string cell and found by reference below.
            if (selectedStr.compareTo(DETECT_ALL_NOTES) == 0) {
                currActivity.onTargetStringChanged(
                        VInstrument.CentsCalculationRefType.AllMidiNotes, "", "");
            } else if (selectedStr.compareTo(AUTO_DETECT) == 0) {
                currActivity.onTargetStringChanged(VInstrument.CentsCalculationRefType.OpenStrings, "", "");
            } else {
                String openNoteMappings[][] = violinMappings.getOpenNoteMappings();
                // Because cell i shows mapping row i, the matching cell index selects the row
                // whose columns 3 and 4 are sent.
                for (int index = 0; index < configInstrumentStrings.length; index++) {
                    if (selected == configInstrumentStrings[index]) {
                        String row[] = openNoteMappings[index];
                        currActivity.onTargetStringChanged(
                                VInstrument.CentsCalculationRefType.SelectedNote, row[3], row[4]);
                        break;
                    }
                }
            }
        } catch (Exception e){
            // Failures are wrapped with context and passed to the activity's error log rather than
            // thrown from the click handler.
            ViolinException ve =
                    new ViolinException ("Exception while setting instrument strings.", e);
            currActivity.logError(TAG, ve, "TunerConfigInstrumentStrings::onClick");
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        try {
            Log.i(TAG, "Violin string: " + parent.getItemAtPosition (position).toString ());

            if(position == 0){
                currActivity.onTargetStringChanged(
                        VInstrument.CentsCalculationRefType.AllMidiNotes, "", "");
            }else if (position == 1){
                currActivity.onTargetStringChanged(VInstrument.CentsCalculationRefType.OpenStrings, "", "");
            } else{
                String openNoteMappings[][] = violinMappings.getOpenNoteMappings();
                // Subtracts the two fixed entries; for example position 4 picks mapping row 2.
                int selectedIndex = position - 2;
                String row[] = openNoteMappings[selectedIndex];
                currActivity.onTargetStringChanged(
                        VInstrument.CentsCalculationRefType.SelectedNote, row[3], row[4]);
            }

        } catch (Exception e){
            ViolinException ve = new ViolinException ("Exception while setting instrument strings.", e);
            currActivity.logError(TAG, ve, "TunerConfigInstrumentStrings::onItemSelected");
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        Log.i(TAG, "No violin string selected");
    }
}
