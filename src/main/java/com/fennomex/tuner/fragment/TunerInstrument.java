/*
 * Base fragment that turns each TunerInfo reading into an overlay on an instrument picture: an
 * arrow drawable placed at a string's peg or at the fine tuner, a detected-string label and a
 * short text hint. onActivityCreated calls init, which binds views from the activity. Subclasses
 * extend init to build the per-string label and layout arrays, then call adjustLayout, whose
 * one-shot pre-draw listener fills the peg and fine-tuner margins once the background is measured.
 * update(TunerInfo) then drives both the arrow and the text on every reading. A private test mode
 * can replace real readings with generated ones that cycle through the strings.
 */
package com.fennomex.tuner.fragment;

import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Spanned;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennomex.tuner.R;
import com.fennomex.tuner.TunerActivity;
import com.fennomex.tuner.ViolinMappings;
import com.fennomex.vengine.datatype.PitchInfo;
import com.fennomex.vengine.datatype.TunerInfo;
import com.fennomex.vengine.datatype.VInstrument;
import com.fennomex.vengine.midi.MIDIMappings;

import java.util.Locale;

/**
 * Animates an arrow that guides the user to loosen or tighten the currently selected string.
 *
 */
public class TunerInstrument extends Fragment {
    /**
     * Used to blank tunerComments when there is no hint to show.
     */
    protected static final String emptyString = "";

    protected VInstrument vInstrument;
    protected ImageView guidanceImage = null;
    protected ImageView instrumentBG = null;
    protected TextView tunerComments = null;
    protected TextView detectedString = null;
    protected Animation blinkAnimation = null;
    /**
     * Per-string labels indexed by the current string id; subclasses size these and layoutPegs
     * from the same mapping, so one index is valid for all three arrays.
     */
    protected Spanned[] detectedOpenString;
    protected Spanned[] chosenOpenString;
    protected RelativeLayout.LayoutParams[] layoutPegs;
    /**
     * Shared by both fine-tuner arrows and stays null until the first pre-draw pass of
     * adjustLayout.
     */
    protected RelativeLayout.LayoutParams layoutFineTuner;

    protected View view;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Assumes the hosting activity is a TunerActivity; the cast fails otherwise.
        ViolinMappings violinMappings = ((TunerActivity)getActivity()).getViolinMappings();
        this.init(violinMappings, TunerActivity.getAnimation());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A configuration change can alter the background's measured size, so the peg margins are
        // recomputed on the next draw.
        adjustLayout();
    }

    /**
     * Sets the drawable according to the TunerGuidance
     */
    public void update(TunerInfo.TunerGuidance tunerGuidance, int stringIdx) {
        // The arrow is made visible first so every non-tuned case shows it; the tuned case then
        // hides it again.
        guidanceImage.setVisibility(View.VISIBLE);
        switch (tunerGuidance) {
            case tuned:
                guidanceImage.setVisibility(View.GONE);
                break;
            case tightenPeg:
                // String ids 0 and 1 use the top-peg drawings and all higher ids use the
                // bottom-peg ones; stringIdx must be a valid index into layoutPegs.
                if (stringIdx <= 1) {
                    guidanceImage.setImageResource(R.drawable.tighten_top_peg);
                } else {
                    guidanceImage.setImageResource(R.drawable.tighten_bottom_peg);
                }
                guidanceImage.setLayoutParams(layoutPegs[stringIdx]);
                break;
            case loosenPeg:
                if (stringIdx <= 1) {
                    guidanceImage.setImageResource(R.drawable.loosen_top_peg);
                } else {
                    guidanceImage.setImageResource(R.drawable.loosen_bottom_peg);
                }
                guidanceImage.setLayoutParams(layoutPegs[stringIdx]);
                break;
            // Fine-tuner guidance ignores stringIdx and always uses the single shared
            // layoutFineTuner.
            case loosenFineTuner:
                guidanceImage.setImageResource(R.drawable.loosen_fine_tuner);
                guidanceImage.setLayoutParams(layoutFineTuner);
                break;
            case tightenFineTuner:
                guidanceImage.setImageResource(R.drawable.tighten_fine_tuner);
                guidanceImage.setLayoutParams(layoutFineTuner);
                break;
        }
    }

    public void init(ViolinMappings violinMappings, Animation blinkAnimation) {
        vInstrument = VInstrument.getInstance();
        this.blinkAnimation = blinkAnimation;
        // Views are looked up on the activity, not on this fragment's own view, so they must
        // already be attached to the activity when onActivityCreated runs.
        guidanceImage = getActivity().findViewById(R.id.tunerGuidanceImage);
        instrumentBG = getActivity().findViewById(R.id.tunerGuidanceBGImage);
        tunerComments = getActivity().findViewById(R.id.tunerComments);
        detectedString = getActivity().findViewById(R.id.detectedString);
    }

    /**
     * These hooks run from adjustLayout's pre-draw callback, where subclasses fill layoutPegs and
     * layoutFineTuner.
     */
    protected void initPegGuidance() {
    }

    protected void initFineTunerGuidance() {
    }

    public void adjustLayout() {
        ViewTreeObserver vto = instrumentBG.getViewTreeObserver();
        // The background has no measured size before its first draw, so the margins are deferred
        // to a pre-draw callback. The callback unregisters itself so it runs once per adjustLayout
        // call, and returning true lets that frame draw.
        vto.addOnPreDrawListener( new ViewTreeObserver.OnPreDrawListener() {
            public boolean onPreDraw() {
                instrumentBG.getViewTreeObserver().removeOnPreDrawListener(this);
                initPegGuidance();
                initFineTunerGuidance();
                return true;
            }
        });
    }

    public void update(TunerInfo tunerInfo) {
        // In test mode the real reading is discarded and replaced by a generated one.
        if (testMode) {
            tunerInfo = testInstrumentPegs();
        }
        update(tunerInfo.getTunerGuidance(), tunerInfo.getCurrentStringId());
        updateTunerComments(tunerInfo);
    }

    protected void updateTunerComments(TunerInfo tunerInfo) {
        // A MIDI note number below 1 means no pitch was detected. Existing text is kept but set to
        // blink, and the no-audio message is shown only if the comment area was empty.
        if (tunerInfo.getMidiNoteNumber() < 1) {
            if (detectedString.getText().length() > 0) {
                detectedString.setAnimation(blinkAnimation);
            }
            if (tunerComments.getText().length() == 0) {
                tunerComments.setText(R.string.noAudio);
            }
            tunerComments.setAnimation(blinkAnimation);
        } else {
            int stringIdx = tunerInfo.getCurrentStringId();
            VInstrument.CentsCalculationRefType centsCalcRefType = vInstrument.getCentsCalculationRefType();
            // SelectedNote shows the chosen-string label, while OpenStrings and AllMidiNotes both
            // show the detected-string label.
            switch (centsCalcRefType) {
                case SelectedNote:
                    detectedString.setText(chosenOpenString[stringIdx]);
                    break;
                case OpenStrings:
                    detectedString.setText(detectedOpenString[stringIdx]);
                    break;
                case AllMidiNotes:
                    detectedString.setText(detectedOpenString[stringIdx]);
                    break;
            }

            // No comments are displayed for All Midi notes
            if (centsCalcRefType == VInstrument.CentsCalculationRefType.AllMidiNotes) {
                tunerComments.setText(emptyString);
            } else {
                switch (tunerInfo.getTunerGuidance()) {
                    case tightenPeg:
                        tunerComments.setText(R.string.tightenPegText);
                        break;
                    case loosenPeg:
                        tunerComments.setText(R.string.loosenPegText);
                        break;
                    case loosenFineTuner:
                    case tightenFineTuner:
                    case tuned:
                    default:
                        tunerComments.setText(emptyString);
                        break;
                }
            }

            // A valid reading stops any blinking started by an earlier no-audio reading.
            detectedString.clearAnimation();
            tunerComments.clearAnimation();
        }

        // Test mode overwrites the hint with the generated description, so the cycled guidance can
        // be read on screen.
        if (testMode) {
            tunerComments.setText(tunerInfo.getTunerGuidanceText());
        }
    }

    private boolean testMode = false;
    private int testCount = 0;
    private int testCurrStringId = 0;
    private int stringDuration = 0;
    private TunerInfo testTunerInfo;
    /**
     * Produces a fixed 440 Hz reading on MIDI note 69. Its guidance is loosenPeg for the first
     * half of each string's window and tightenPeg for the rest. With stringDuration 20, counts 0
     * to 9 loosen and 10 to 20 tighten. At count 21 the counter resets and the string id advances,
     * wrapping at layoutPegs.length, so each string gets 21 calls.
     */
    private TunerInfo testInstrumentPegs() {
        if (testTunerInfo == null) {
            PitchInfo pitchInfo = new PitchInfo(440.0d, 0.9d, -0.6d, 0.0d);
            pitchInfo.setMIDIInfo(MIDIMappings.getInstance().getMidiInfoByMidiNumber(69));
            testTunerInfo = new TunerInfo(pitchInfo);
            testTunerInfo.setCurrentStringId(testCurrStringId);
            stringDuration = 20;
        }

        if (testCount > stringDuration) {
            testCount = 0;
            testCurrStringId++;
            if (testCurrStringId >= layoutPegs.length) {
                testCurrStringId = 0;
            }
        }
        testTunerInfo.setCurrentStringId(testCurrStringId);

        String comments;
        if (testCount < (stringDuration * 0.5d)) {
            testTunerInfo.setTunerGuidance(TunerInfo.TunerGuidance.loosenPeg);
            comments = String.format(Locale.US, "loosenPeg Str: %d testCount: %d",testCurrStringId, testCount);
        } else {
            testTunerInfo.setTunerGuidance(TunerInfo.TunerGuidance.tightenPeg);
            comments = String.format(Locale.US, "tightenPeg Str: %d testCount: %d",testCurrStringId, testCount);
        }

        testTunerInfo.setUserGuidanceText(comments);
        testCount++;
        return testTunerInfo;
    }
}
