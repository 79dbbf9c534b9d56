/*
 * Fragment that shows the detected note centred in a row of up to eleven note labels, each
 * neighbour one MIDI number apart, and colours the centre by how close the reading is.
 * onCreateView inflates the layout and registers the fragment with the activity. init loads the
 * colours and calls adjustLayout, which binds the labels, finds which slots the current layout
 * contains and shows a no-audio state. update redraws the row for each reading, and a
 * configuration change re-inflates the layout and rebinds the labels.
 */
package com.fennomex.tuner.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.TextView;

import com.fennomex.lib.android.activity.FennoMexBaseActivity;
import com.fennomex.tuner.R;
import com.fennomex.tuner.TunerActivity;
import com.fennomex.vengine.datatype.MIDIInfo;
import com.fennomex.vengine.datatype.PitchInfo;
import com.fennomex.vengine.datatype.TunerInfo;
import com.fennomex.vengine.midi.MIDIMappings;

/**
 * Shows the detected note in the middle of a slider of its neighbouring notes.
 */
public class TunerNotesSlider extends Fragment {
    private static final String TAG = "TunerNotesSlider";

    View view;
    Animation anim = null;

    /**
     * First and last slot indices present in the inflated layout; updateSlider touches only the
     * slots between them.
     */
    int startShowSlider = 0;
    int endShowSlider = 10;

    /**
     * Slot 5 holds the current note; slots 0 to 4 hold lower notes and slots 6 to 10 hold higher
     * ones.
     */
    final TextView[] notesSliderObj = new TextView[11];
    int noAudioColor = 0;
    int untunedColor = 0;
    int tunedColor = 0;

    public TunerNotesSlider() {
        Log.v(TAG, "in TunerNotesSlider()");
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        ((TunerActivity)getActivity()).setTunerNotesSlider(this);
        view = inflater.inflate(R.layout.tuner_notes_slider, container, false);
        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Stops the blink on the old centre label before its view is discarded.
        notesSliderObj[5].clearAnimation();
        ViewGroup rootView = (ViewGroup)getView();
        if (rootView != null) {
            rootView.removeAllViewsInLayout();
            LayoutInflater li = getActivity().getLayoutInflater();
            // Re-inflating also registers this fragment with the activity again, and adjustLayout
            // then rebinds the label array to the new views.
            View v = this.onCreateView(li, rootView, null);
            rootView.addView(v);
            try {
                adjustLayout(v);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Must run after onCreateView so that view is set; the colours must be loaded before
     * adjustLayout draws the first state.
     */
    public void init(Animation anim) throws Exception {
        this.anim = anim;
        noAudioColor = getResources().getColor(R.color.noaudio_color);
        untunedColor = getResources().getColor(R.color.untuned_color);
        tunedColor = getResources().getColor(R.color.tuned_color);

        adjustLayout(this.view);
    }

    private void adjustLayout(final View rootView) throws Exception {
        notesSliderObj[0] = rootView.findViewById(R.id.notesSliderLeft5);
        notesSliderObj[1] = rootView.findViewById(R.id.notesSliderLeft4);
        notesSliderObj[2] = rootView.findViewById(R.id.notesSliderLeft3);
        notesSliderObj[3] = rootView.findViewById(R.id.notesSliderLeft2);
        notesSliderObj[4] = rootView.findViewById(R.id.notesSliderLeft1);
        notesSliderObj[5] = rootView.findViewById(R.id.notesSliderCurrent);
        notesSliderObj[6] = rootView.findViewById(R.id.notesSliderRight1);
        notesSliderObj[7] = rootView.findViewById(R.id.notesSliderRight2);
        notesSliderObj[8] = rootView.findViewById(R.id.notesSliderRight3);
        notesSliderObj[9] = rootView.findViewById(R.id.notesSliderRight4);
        notesSliderObj[10] = rootView.findViewById(R.id.notesSliderRight5);

        startShowSlider = 0;
        // A layout may omit outer slots, so scanning from both ends finds the first and last slot
        // that exists. If no slot exists, the defaults 0 and 10 remain.
        for (int idx = 0; idx <= 10; idx++) {
            if (notesSliderObj[idx] != null) {
                startShowSlider = idx;
                break;
            }
        }

        endShowSlider = 10;
        for (int idx = 10; idx >= 0; idx--) {
            if (notesSliderObj[idx] != null) {
                endShowSlider = idx;
                break;
            }
        }

        // Fills the neighbours around an arbitrary note 60, then replaces the centre with the
        // blinking no-audio message.
        updateSlider(60, 0);
        displayNoAudio(false);
    }

    public void update(TunerInfo tunerInfo) throws Exception {
        // A note number of 0 or less means no pitch; the row keeps its last text and only the
        // centre blinks.
        if (tunerInfo.getMidiNoteNumber() > 0) {
            updateSlider(tunerInfo.getMidiNoteNumber(), tunerInfo.getCents());
        } else {
            displayNoAudio(true);
        }
    }

    public void update(PitchInfo pitchInfo) throws Exception {
        if (pitchInfo.getMidiNoteNumber() > 0) {
            updateSlider(pitchInfo.getMIDIInfo().getMidiNoteNumber(), pitchInfo.getCents());
        } else {
            displayNoAudio(true);
        }
    }

    private void updateSlider(int midiNoteNumber, int cents) throws Exception {
        for (int idx = startShowSlider; idx <= endShowSlider; idx++) {
            // Each slot shows the note offset by its distance from the centre; with note 69, slot
            // 0 shows 64 and slot 10 shows 74.
            int newNoteNumber = midiNoteNumber + (idx - 5);
            String divInfo = getSliderDivInfo(MIDIMappings.getInstance().getMidiInfoByMidiNumber(newNoteNumber));
            Spanned dispMsg = Html.fromHtml(divInfo);
            if (idx == 5) {
                // Within 10 cents either way colours the current note as tuned; any larger offset
                // colours it as untuned.
                if (Math.abs(cents) < 10) {
                    // For example, cents of 9 or -9 count as tuned, while 10 or -10 count as
                    // untuned.
                    displayCurrNote(dispMsg, true);
                } else {
                    displayCurrNote(dispMsg, false);
                }
            } else {
                notesSliderObj[idx].setText(dispMsg);
            }
        }
    }

    /**
     * Builds markup for Html.fromHtml: the display name followed by the octave in small subscript.
     */
    private String getSliderDivInfo(MIDIInfo midiInfo) throws Exception {
        StringBuilder dispMsg = new StringBuilder(20);
        dispMsg.append(midiInfo.getDisplayName());
        dispMsg.append("<sub><small>");
        dispMsg.append(midiInfo.getOctaveByRefNote());
        dispMsg.append("</small></sub>");
        return dispMsg.toString();
    }

    private void displayNoAudio(boolean disp) {
        // With false, the centre is reset to the no-audio text, size and colour; with true, only
        // the blink starts and the last note text stays.
        if (!disp) {
            notesSliderObj[5].setText(R.string.noAudio);
            notesSliderObj[5].setTextSize(16);
            notesSliderObj[5].setTextColor(noAudioColor);
        }
        notesSliderObj[5].startAnimation(anim);
    }

    private void displayCurrNote(Spanned dispMsg, boolean isTuned) {
        notesSliderObj[5].setText(dispMsg);
        if (FennoMexBaseActivity.isPhone) {
            notesSliderObj[5].setTextSize(60);
        } else {
            notesSliderObj[5].setTextSize(100);
        }

        if (isTuned) {
            notesSliderObj[5].setTextColor(tunedColor);
        } else {
            notesSliderObj[5].setTextColor(untunedColor);
        }

        // Cancels any no-audio blink now that a note is showing.
        notesSliderObj[5].clearAnimation();
    }

}
