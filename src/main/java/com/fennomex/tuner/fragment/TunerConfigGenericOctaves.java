/*
 * Lets the user pick a target octave, 0 through 8 or automatic, and reports each choice to the
 * activity as a SelectedNote reference, with the octave as a string or empty for automatic. init
 * looks for the spinner in the activity. If the spinner exists it fills it with the choices;
 * otherwise it wires ten tappable text views and tracks the highlighted one in previousSelected.
 * Both paths end in onTargetOctaveChanged, and getSelectedVal reads the same value back on demand.
 * onCreateView must run first so the activity holds this fragment, and init must run before any
 * click, selection, hide or show, since those use currActivity.
 */
package com.fennomex.tuner.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import com.fennomex.vengine.datatype.VInstrument;
import com.fennomex.vengine.datatype.ViolinException;

import java.util.ArrayList;
import java.util.List;

public class TunerConfigGenericOctaves extends Fragment implements View.OnClickListener
                                                                    , AdapterView.OnItemSelectedListener {

    private static final String TAG = "TunerGenericOctaves";
    private static final String AUTO = "Auto";
    private static final String TARGET_OCTAVE = "Target Octave - ";
    Spinner configGenericOctavesSpinner = null;
    /**
     * Tablet cells: indices 0 to 8 hold octaves 0 to 8, and index 9 holds the Auto cell.
     */
    TextView[] configOctaves = null;
    /**
     * The highlighted tablet cell; onClick clears its selected state before moving the highlight,
     * so only one cell appears selected at a time.
     */
    TextView previousSelected = null;
    TunerActivity currActivity = null;

    public TunerConfigGenericOctaves() {
        // Sized for nine octave cells plus the Auto cell; initTablet fills every slot.
        configOctaves = new TextView[10];
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        TunerActivity tunerActivity = (TunerActivity)getActivity();
        // Registers this fragment with the activity so the activity can later call init, hide and
        // show on it.
        tunerActivity.setTunerConfigGenericOctaves(this);

        return inflater.inflate(R.layout.tuner_config_generic_octaves, container, false);
    }


    public void init(final TunerActivity tunerActivity){
        currActivity = tunerActivity;

        //If Spinner is initialized, then current displayed screen is android phone.
        configGenericOctavesSpinner = tunerActivity.findViewById(R.id.configGenericOctavesSpinner);
        if (configGenericOctavesSpinner != null){
            initPhone();
        }else{
            initTablet();
        }

        // Starts hidden whichever layout was found; show makes it visible again.
        hide();
    }

    private void initTablet(){

        configOctaves[0] = currActivity.findViewById(R.id.tunerGenericOctave0);
        configOctaves[1] = currActivity.findViewById(R.id.tunerGenericOctave1);
        configOctaves[2] = currActivity.findViewById(R.id.tunerGenericOctave2);
        configOctaves[3] = currActivity.findViewById(R.id.tunerGenericOctave3);
        configOctaves[4] = currActivity.findViewById(R.id.tunerGenericOctave4);
        configOctaves[5] = currActivity.findViewById(R.id.tunerGenericOctave5);
        configOctaves[6] = currActivity.findViewById(R.id.tunerGenericOctave6);
        configOctaves[7] = currActivity.findViewById(R.id.tunerGenericOctave7);
        configOctaves[8] = currActivity.findViewById(R.id.tunerGenericOctave8);

        configOctaves[9] = currActivity.findViewById(R.id.tunerGenericOctaveNoSelection);

        // Stops before the last slot, so indices 0 to 8 get their own index as label and index 9
        // is left for Auto.
        for (int index = 0; index < configOctaves.length - 1; index ++){
            configOctaves[index].setText(String.valueOf(index));
            configOctaves[index].setOnClickListener(this);
        }

        configOctaves[9].setText(AUTO);
        // Auto starts highlighted, matching the empty octave that getSelectedVal returns before
        // any click.
        configOctaves[9].setSelected(true);
        configOctaves[9].setOnClickListener(this);
        previousSelected = configOctaves[9];
    }


    private void initPhone(){
        List<String> targetOctaves = new ArrayList<String>();
        // Auto goes first, so spinner position 0 means automatic and position n maps to octave n -
        // 1.
        targetOctaves.add(TARGET_OCTAVE + AUTO);

        for (int index = 0; index < 9; index ++){
            targetOctaves.add(TARGET_OCTAVE + String.valueOf(index));
        }

        // The listener is detached while the adapter is replaced and reattached afterwards.
        configGenericOctavesSpinner.setOnItemSelectedListener(null);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(currActivity,
                android.R.layout.simple_spinner_dropdown_item, targetOctaves);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        configGenericOctavesSpinner.setAdapter(dataAdapter);
        configGenericOctavesSpinner.setOnItemSelectedListener(this);
    }


    @Override
    public void onClick(View v) {
        try {
            // Only the tablet cells register this listener, so v is one of the configOctaves views
            // and previousSelected was set by initTablet.
            TextView selected = (TextView) v;
            previousSelected.setSelected(false);
            previousSelected = selected;
            previousSelected.setSelected(true);

            Log.i(TAG, "Selected Octave: " + selected.getText().toString());

            String selectedTargetStr = previousSelected.getText().toString();
            // A cell's text is the octave itself, so it is passed on directly; only the Auto label
            // becomes the empty string.
            if (selectedTargetStr.compareTo(AUTO) == 0) {
                currActivity.onTargetOctaveChanged(
                        VInstrument.CentsCalculationRefType.SelectedNote, "");
            } else {
                currActivity.onTargetOctaveChanged(
                        VInstrument.CentsCalculationRefType.SelectedNote, selectedTargetStr);
            }
        }catch (Exception e){
            // Any failure is wrapped and handed to the activity's error log instead of propagating
            // out of the click handler.
            ViolinException ve = new ViolinException(e);
            currActivity.logError(TAG, ve, "Exception in TunerConfigGenericOctaves::onClick");
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        try {

            Log.i(TAG, "Selected Octave: " + parent.getItemAtPosition (position).toString ());

            // Position 0 is Auto; otherwise the first entry is skipped, so for example position 5
            // yields octave "4".
            if(position == 0) {
                currActivity.onTargetOctaveChanged(
                        VInstrument.CentsCalculationRefType.SelectedNote, "");
            } else {
                currActivity.onTargetOctaveChanged(
                        VInstrument.CentsCalculationRefType.SelectedNote, String.valueOf(position - 1));
            }
        }catch (Exception e){
            ViolinException ve = new ViolinException(e);
            currActivity.logError(TAG, ve, "Exception in TunerConfigGenericOctaves::onItemSelected");
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        Log.i(TAG, "************* onClick: Nothing selected for violin string");
    }

    /**
     * Reads the current choice without waiting for a callback: spinner position 3 gives "2" and
     * position 0 gives "", while on tablets the highlighted cell's text is returned, with Auto
     * mapped to "".
     */
    public String getSelectedVal(){
        String selectedTargetStr;
        if(configGenericOctavesSpinner!=null) {
            int selectedPos = configGenericOctavesSpinner.getSelectedItemPosition();
            if (selectedPos == 0) {
                selectedTargetStr = "";
            } else {
                selectedTargetStr = String.valueOf(selectedPos - 1);
            }
        } else if(previousSelected == null){
            selectedTargetStr="";
        } else {
            selectedTargetStr = previousSelected.getText().toString();
            if(selectedTargetStr.compareTo(AUTO) == 0) {
                selectedTargetStr = "";
            }
        }

        return selectedTargetStr;
    }

    public void hide(){
        // Both hide and show do nothing if the fragment container is not in the current layout.
        View fragmentView = currActivity.findViewById(R.id.tunerConfigGenericOctavesFragment);
        if(fragmentView != null) {
            fragmentView.setVisibility(View.GONE);
        }
    }

    public void show(){
        View fragmentView = currActivity.findViewById(R.id.tunerConfigGenericOctavesFragment);
        if(fragmentView != null) {
            fragmentView.setVisibility(View.VISIBLE);
        }
    }
}
