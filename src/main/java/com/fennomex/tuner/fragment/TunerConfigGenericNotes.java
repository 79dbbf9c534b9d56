/*
 * Lets the user pick a target note for the tuner, or Auto for none, and passes each choice to the
 * hosting TunerActivity through onTargetNoteChanged: AllMidiNotes with an empty note for Auto, or
 * SelectedNote with the note name. A phone layout uses a spinner whose first item is Auto, and a
 * tablet layout uses thirteen note views whose last is Auto. onCreateView registers the fragment
 * with the activity, and init must run once the layout's views can be found. The octave fragment
 * is shown only while a specific note is chosen.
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
import com.fennomex.tuner.ViolinMappings;
import com.fennomex.vengine.datatype.VInstrument;
import com.fennomex.vengine.datatype.ViolinException;

import java.util.ArrayList;
import java.util.List;

public class TunerConfigGenericNotes extends Fragment implements
        View.OnClickListener, AdapterView.OnItemSelectedListener {

    static final private String TAG = "TunerConfigGenericNotes";
    static final private String TARGET_NOTE = "Target Note - ";
    static final public String AUTO = "Auto";
 
    /**
     * Non-null only in the phone layout; every method checks it to decide which layout is active.
     */
    Spinner configGenericNotesSpinner = null;
    /**
     * Tablet note views: slots 0 to 11 take the mapped note names and slot 12 is the Auto view.
     */
    TextView configNotes[] = null;
    /**
     * The tablet view currently marked as selected; it starts as the Auto view and is null until
     * initTablet runs.
     */
    TextView previousSelected = null;
    TunerActivity currActivity = null;

    public TunerConfigGenericNotes() {
        // Hold references to textviews
        configNotes = new TextView[13];
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        
        // The cast means this fragment can only be hosted by TunerActivity.
        TunerActivity tunerActivity = (TunerActivity) this.getActivity();
        tunerActivity.setTunerConfigGenericNotes(this);

        return inflater.inflate(R.layout.tuner_config_generic_notes, container, false);
    }

    public void init(TunerActivity currActivity, ViolinMappings vMappings) throws Exception {

        this.currActivity = currActivity;

        this.configGenericNotesSpinner = this.currActivity.findViewById(R.id.configGenericNotesSpinner);

        // The phone layout has a spinner, the tablet layout has a row of note views
        if (this.configGenericNotesSpinner != null) {
            initPhone(vMappings);
        } else {
            initTablet(vMappings);
        }
    }

    private void initTablet (ViolinMappings vMappings) throws Exception {

        // This order decides which view gets which name in update, since mapping index i goes to
        // slot i.
        int index = 0; // Index into text notes

        this.configNotes[index++] = this.currActivity.findViewById(R.id.tunerGenericNoteC);
        this.configNotes[index++] = this.currActivity.findViewById(R.id.tunerGenericNoteCSharp);
        this.configNotes[index++] = this.currActivity.findViewById(R.id.tunerGenericNoteD);
        this.configNotes[index++] = this.currActivity.findViewById(R.id.tunerGenericNoteDSharp);
        this.configNotes[index++] = this.currActivity.findViewById(R.id.tunerGenericNoteE);
        this.configNotes[index++] = this.currActivity.findViewById(R.id.tunerGenericNoteF);
        this.configNotes[index++] = this.currActivity.findViewById(R.id.tunerGenericNoteFSharp);
        this.configNotes[index++] = this.currActivity.findViewById(R.id.tunerGenericNoteG);
        this.configNotes[index++] = this.currActivity.findViewById(R.id.tunerGenericNoteGSharp);
        this.configNotes[index++] = this.currActivity.findViewById(R.id.tunerGenericNoteA);
        this.configNotes[index++] = this.currActivity.findViewById(R.id.tunerGenericNoteASharp);
        this.configNotes[index++] = this.currActivity.findViewById(R.id.tunerGenericNoteB);
        this.configNotes[index++] = this.currActivity.findViewById(R.id.tunerGenericNotesNoSelection);

        // Runs before the Auto text is set, so Auto keeps slot 12 when the mappings hold at most
        // 12 names; a 14th name would run past the 13-slot array.
        this.update(vMappings);

        this.configNotes[index-1].setText(AUTO);
        // This is needed to set the view initially to indicate initial selection
        this.configNotes[index-1].setSelected(true);
        // update only adds listeners to the mapped note views, so the Auto view gets its listener
        // here.
        this.configNotes[index-1].setOnClickListener(this);

        this.previousSelected = configNotes[index-1];
    }

    private void initPhone(ViolinMappings vMappings) throws Exception {

        // This builds the same list as update, and the adapter set below replaces the one update
        // installs.
        List<String> spinnerArray =  new ArrayList<String>();
        spinnerArray.add(TARGET_NOTE + AUTO);
        for (String note : vMappings.getNoteMappings()) {
            spinnerArray.add(TARGET_NOTE + note);
        }

        this.update(vMappings);

        // The listener is removed while the adapter and the initial Auto selection are set up, and
        // it is attached again at the end.
        this.configGenericNotesSpinner.setOnItemSelectedListener(null);

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this.currActivity,
                                                                            android.R.layout.simple_spinner_dropdown_item,
                                                                            spinnerArray);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        this.configGenericNotesSpinner.setAdapter(spinnerArrayAdapter);
        // Position 0 is Auto, and false asks for no animation.
        this.configGenericNotesSpinner.setSelection(0, false);

        this.configGenericNotesSpinner.setOnItemSelectedListener(this);

    }

    public void update(ViolinMappings vMappings) throws Exception {

        String[] noteMappings = vMappings.getNoteMappings();

        // The phone path rebuilds the whole list and resets the selection to Auto, so any earlier
        // choice is lost.
        if (this.configGenericNotesSpinner != null) {
            List<String> spinnerArray =  new ArrayList<String>();
            spinnerArray.add(TARGET_NOTE + AUTO);

            for (String note : noteMappings) {
                spinnerArray.add(TARGET_NOTE + note);
            }

            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this.currActivity,
                                                                            android.R.layout.simple_spinner_dropdown_item,
                                                                            spinnerArray);
            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            this.configGenericNotesSpinner.setAdapter(spinnerArrayAdapter);
            this.configGenericNotesSpinner.setSelection(0);
        }
        else {
            // The tablet path writes names in order from slot 0; slots past the end of the
            // mappings keep their old text.
            int ix = 0;
            for (String note: noteMappings) {
                this.configNotes[ix++].setText(note);
                this.configNotes[ix-1].setOnClickListener(this);
            }
        }
    }

    @Override
    public void onClick(View v) {
        try {

            TextView selectedTextView = (TextView) v;
            // The old view is deselected before the new one is selected, so only one view shows as
            // selected. previousSelected must already be set by initTablet.
            this.previousSelected.setSelected(false);
            this.previousSelected = selectedTextView;
            selectedTextView.setSelected(true);

            Log.i(TAG, "Selected Note: " + selectedTextView.getText());

            String selectedNote = this.previousSelected.getText().toString();

            // A view's text is the note name itself, so Auto is recognised by its text.
            if (selectedNote.compareTo(AUTO) == 0) {
                this.currActivity.onTargetNoteChanged(VInstrument.CentsCalculationRefType.AllMidiNotes, "");
                currActivity.getTunerConfigGenericOctaves().hide();
            } else {
                currActivity.getTunerConfigGenericOctaves().show();
                this.currActivity.onTargetNoteChanged(VInstrument.CentsCalculationRefType.SelectedNote, selectedNote);
            }

        } catch (Exception e) {
            ViolinException tunerException = new ViolinException(e);
            this.currActivity.logError(TAG, tunerException, "Exception in TunerConfigGenericNotes::onClick");
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos,
            long id) {
        try {
            Log.i(TAG, "Selected Note: " + parent.getItemAtPosition(pos).toString());

            String selectedNote;

            // Spinner position 0 is the Auto entry.
            if (pos == 0) {
                selectedNote = "";
                this.currActivity.onTargetNoteChanged(VInstrument.CentsCalculationRefType.AllMidiNotes, selectedNote);
                currActivity.getTunerConfigGenericOctaves().hide();
            } else {
                // Strips the prefix, so "Target Note - D" gives "D".
                selectedNote = parent.getItemAtPosition(pos).toString().substring(TARGET_NOTE.length());
                this.currActivity.onTargetNoteChanged(VInstrument.CentsCalculationRefType.SelectedNote, selectedNote);
                currActivity.getTunerConfigGenericOctaves().show();
            }

        } catch (Exception e) {
            ViolinException tunerException = new ViolinException(e);
            this.currActivity.logError(TAG, tunerException, "Exception in TunerConfigGenericNotes::onItemSelected");
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        Log.i(TAG, "************* onClick: Nothing selected for violin string");
    }

    /**
     * Returns the chosen note name, or an empty string for Auto in either layout, or before the
     * tablet views are set up.
     */
    public String getSelectedVal() {

        if (this.configGenericNotesSpinner != null) {
            int pos = this.configGenericNotesSpinner.getSelectedItemPosition();
            if (pos == 0) {
                return "";
            } else {
                return this.configGenericNotesSpinner.getItemAtPosition(pos).toString().substring(TARGET_NOTE.length());
            }
        } else {
            if (this.previousSelected == null) return "";
            String selectedNote = this.previousSelected.getText().toString();
            if (selectedNote.compareTo(AUTO) == 0) {
                return "";
            } else {
                return selectedNote;
            }
        }
    }

    /**
     * The octaves are hidden along with this fragment only when its view is found in the layout.
     */
    public void hide() {
        View fragmentView = this.currActivity.findViewById(R.id.tunerConfigGenericNotesFragment);
        if (fragmentView != null) {
            fragmentView.setVisibility(View.GONE);
            this.currActivity.getTunerConfigGenericOctaves().hide();
        }
    }

    public void show() {
        View fragmentView = this.currActivity.findViewById(R.id.tunerConfigGenericNotesFragment);
        if (fragmentView != null) {
            fragmentView.setVisibility(View.VISIBLE);
        }
        // Octave visibility follows the current choice even when the fragment's own view was not
        // found.
        if (this.getSelectedVal().compareTo("") == 0) {
            this.currActivity.getTunerConfigGenericOctaves().hide();

        }else {
            this.currActivity.getTunerConfigGenericOctaves().show();
        }
    }
}
