/*
 * Drives one marker view and a cents label: init finds the views, takes the screen width and
 * resets; update then recolours, labels and moves the marker for each reading, and the other entry
 * points fall back to the reset state. cents and screenWidth are kept so placeMarker can be rerun
 * when either changes.
 */
package com.fennomex.lib.android.activity;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennomex.lib.android.R;
import com.fennomex.lib.android.util.PixelUtil;
import com.fennomex.vengine.datatype.TunerInfo;
import com.fennomex.vengine.datatype.VInstrument;

import java.util.Locale;

/**
 * The cents meter: a marker placed across tuner_meter_LinearLayout by the cents, from -50 at the
 * left to +50 at the right, green when the recognizer finds it tuned and red otherwise; grey in
 * the middle without audio.
 */
public class TunerMeter {
    public enum Consumer {
        Tuner
    }

    private static final int MAX_CENTS = 50;

    private final Activity activity;
    private View marker = null;
    private TextView centsText = null;
    private int screenWidth = 0;
    private int cents = 0;

    public TunerMeter(Activity activity) {
        this.activity = activity;
    }

    public void init(Consumer consumer) {
        // The views must be found before adjustLayout, because placeMarker reads the marker's
        // layout params.
        marker = activity.findViewById(R.id.tunerMeterMarker);
        centsText = activity.findViewById(R.id.tunerMeterCents);
        adjustLayout(PixelUtil.getScreenWidth(activity));
        initStart();
    }

    /**
     * Back to the "no audio" state.
     */
    public void initStart() {
        cents = 0;
        marker.setBackgroundColor(activity.getResources().getColor(R.color.noaudio_color));
        centsText.setText("");
        placeMarker();
    }

    public void update(TunerInfo tunerInfo) {
        // A MIDI note number under 1 means no note was found, so the meter goes back to the no
        // audio state.
        if (tunerInfo.getMidiNoteNumber() < 1) {
            initStart();
            return;
        }
        // Only the position is clamped: a reading of 73 cents puts the marker at the right edge
        // while the label still reads +73 cents.
        cents = Math.max(-MAX_CENTS, Math.min(MAX_CENTS, tunerInfo.getCents()));
        int color = tunerInfo.getTunerGuidance() == TunerInfo.TunerGuidance.tuned
                ? R.color.tuned_color : R.color.untuned_color;
        marker.setBackgroundColor(activity.getResources().getColor(color));
        centsText.setText(String.format(Locale.US, "%+d cents", tunerInfo.getCents()));
        placeMarker();
    }

    public void stop() {
        initStart();
    }

    public void onInstrumentChanged(VInstrument.Instrument instrument) {
        initStart();
    }

    public void adjustLayout(int screenWidth) {
        this.screenWidth = screenWidth;
        placeMarker();
    }

    private void placeMarker() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) marker.getLayoutParams();
        // travel is half the room left beside the marker: with a 1080 px width and a 20 px marker
        // it is 530, so -50 cents gives a margin of 0, 0 gives 530, +25 gives 795 and +50 gives
        // 1060.
        int travel = Math.max(0, screenWidth - params.width) / 2;
        params.leftMargin = travel + travel * cents / MAX_CENTS;
        marker.setLayoutParams(params);
    }
}
