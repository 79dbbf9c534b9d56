/*
 * Shows a short toast at the bottom of the screen describing the current tuning setup: a header,
 * the instrument, the music style, an optional reference-note row and the target note. The
 * constructor inflates the layout once and keeps its text views. Both public entry points set the
 * header and then call populateData, which fills in the rest and shows a new Toast built on that
 * same layout. Because the views are shared, each call overwrites the text shown by the previous
 * one.
 */
package com.fennomex.tuner;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.fennomex.vengine.datatype.MusicConfigs.InstrumentMusicStyle;
import com.fennomex.vengine.handlers.MusicStyleHandler;

/*
 * Custom toast with header "TUNING" or "TESTING <test case name>".
 * Below that, Current Instrument, Current Music Style, Current Music Style Ref.
 *    Note on current instrument and the target note.
 */
class CustomToast {
    private Activity        activity            = null;
    private View            toastLayout         = null;
    private TextView        toastHeader         = null;
    private TextView        tunerToastInstrument       = null;
    private TextView        tunerToastMusicStyle       = null;
    // ref note label with tooltip display.
    private TextView        toastRefNoteConfigHeader = null;
    private TextView        tunerToastRefNote          = null;
    private TextView        tunerToastTargetNote       = null;

    CustomToast(Activity activity) {
        this.activity = activity;
        // Inflated once here; every later toast reuses this view tree rather than inflating it
        // again.
        toastLayout = activity.getLayoutInflater().inflate(R.layout.toast,
                activity.findViewById(R.id.toast_layout_root));
        toastHeader = toastLayout.findViewById(R.id.toastHeader);

        tunerToastInstrument = toastLayout.findViewById(
                R.id.tunerToastInstrument);
        tunerToastMusicStyle = toastLayout.findViewById(
                R.id.tunerToastMusicStyle);

        toastRefNoteConfigHeader = toastLayout.findViewById(
                R.id.toastRefNoteConfigHeader);
        tunerToastRefNote = toastLayout.findViewById(
                R.id.tunerToastRefNote);

        tunerToastTargetNote = toastLayout.findViewById(
                R.id.tunerToastTargetNote);
    }

    private void populateData(InstrumentMusicStyle instrumentMusicStyle,
                              String targetNote) throws Exception {
        // populate ref note.
        View refNoteLayout = toastLayout.findViewById(R.id.toastRefNoteLayout);
        String refNoteTooltip = MusicStyleHandler.getInstance()
                .getRefNoteTooltip();

        // The reference-note row appears only for a non-empty tooltip; a null or empty one hides
        // it with GONE, so it takes no space.
        if ((null != refNoteTooltip) && (refNoteTooltip.length() != 0)) {
            // Carnatic and Hindustani share one header text, and every other style gets the
            // Western one.
            switch (instrumentMusicStyle.getMusicStyle()) {
                case Carnatic:
                case Hindustani:
                    toastRefNoteConfigHeader.setText(R.string.
                            refNoteConfigHeaderToast);
                    break;
                default:
                    toastRefNoteConfigHeader.setText(R.string.
                            refNoteConfigHeaderWestern);
                    break;
            }
            tunerToastRefNote.setText(refNoteTooltip);
            refNoteLayout.setVisibility(View.VISIBLE);
        } else {
            refNoteLayout.setVisibility(View.GONE);
        }

        // populate instrument config settings.
        tunerToastInstrument.setText(instrumentMusicStyle.getInstrument().
                name());
        tunerToastMusicStyle.setText(instrumentMusicStyle.getName());

        tunerToastTargetNote.setText(targetNote);

        // A new Toast is made per call, but setView attaches the same toastLayout each time.
        Toast toast = new Toast(activity.getApplicationContext());
        toast.setGravity(Gravity.BOTTOM, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(toastLayout);
        toast.show();
    }

    public void show(InstrumentMusicStyle instrumentMusicStyle,
                     String targetNote) throws Exception {
        // The header must be set before populateData, because populateData is what shows the
        // toast.
        toastHeader.setText(R.string.tuning);
        populateData(instrumentMusicStyle, targetNote);
    }

    void showToastForTestcase(String testCaseName,
            InstrumentMusicStyle instrumentMusicStyle, String targetNote)
            throws Exception {
        // The header is the localized testing string, then a space, then the test case name.
        String header = toastLayout.getResources().getString
                (R.string.testing) + " " + testCaseName;
        toastHeader.setText(header);
        populateData(instrumentMusicStyle, targetNote);
    }
}
