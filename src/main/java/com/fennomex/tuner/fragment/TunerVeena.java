/*
 * Instrument fragment for a seven-string picture that supplies per-string labels and arrow
 * positions to the base guidance logic. init creates one label pair and one layout per open-note
 * mapping row, each tied to the background image, then relies on the base adjustLayout to fill the
 * margins after measurement. initPegGuidance places strings 0 and 1 by left margin only, and
 * strings 2 to 6 at increasing left margins on a shared line at 60 percent of the background
 * height.
 */
package com.fennomex.tuner.fragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.fennomex.tuner.R;
import com.fennomex.tuner.TunerActivity;
import com.fennomex.tuner.ViolinMappings;

/**
 * Animates an arrow that guides the user to loosen or tighten the currently selected string.
 *
 */
public class TunerVeena extends TunerInstrument {
    private static final String TAG = "TunerVeena";

    public TunerVeena() {
        Log.i(TAG, "init TunerVeena");
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        ((TunerActivity)getActivity()).setTunerInstrument(this);
        view = inflater.inflate(R.layout.tuner_veena, container, false);
        return view;
    }

    @Override
    public void init(ViolinMappings violinMappings, Animation blinkAnimation) {
        // Base init must run first so guidanceImage and instrumentBG are bound before they are
        // used below.
        super.init(violinMappings, blinkAnimation);

        String[][] openNoteMappings = violinMappings.getOpenNoteMappings();
        layoutPegs = new RelativeLayout.LayoutParams[openNoteMappings.length];
        detectedOpenString = new Spanned[openNoteMappings.length];
        chosenOpenString = new Spanned[openNoteMappings.length];

        Resources res = getResources();
        for (int counter = 0; counter < openNoteMappings.length; counter++) {
            // The third column of each mapping row fills both label formats.
            String htmlText = res.getString(R.string.detectedStringLabel, openNoteMappings[counter][2]);
            this.detectedOpenString[counter] = Html.fromHtml(htmlText);

            htmlText = res.getString(R.string.chosenStringLabel, openNoteMappings[counter][2]);
            this.chosenOpenString[counter] = Html.fromHtml(htmlText);

            // Each peg layout starts as a copy of the arrow's inflated layout, keeping its size,
            // then gains rules tying it to the background.
            this.layoutPegs[counter] = new RelativeLayout.LayoutParams(guidanceImage.getLayoutParams());
            this.layoutPegs[counter].addRule(RelativeLayout.ALIGN_LEFT, instrumentBG.getId());
            this.layoutPegs[counter].addRule(RelativeLayout.CENTER_HORIZONTAL, instrumentBG.getId());
        }

        // Margins are filled later, once the background has been measured.
        adjustLayout();
    }

    @Override
    protected void initPegGuidance() {
        // Measured width and height are 0 until layout has run, which selects the fixed fallback
        // margins below.
        int topLayoutHeight = instrumentBG.getMeasuredHeight();
        int topLayoutWidth = instrumentBG.getMeasuredWidth();

        int middle;

        int s0LeftMargin;
        int s1LeftMargin;
        int s2LeftMargin;
        int s3LeftMargin;
        int s4LeftMargin;
        int s5LeftMargin;
        int s6LeftMargin;

        int s2TopMargin;
        int s3TopMargin;
        int s4TopMargin;
        int s5TopMargin;
        int s6TopMargin;

        // For a 1000 by 500 background, middle is 300, string 1 gets a left margin of 150 and
        // string 6 gets 250.
        if (topLayoutHeight > 0) {
            middle = (int)(topLayoutHeight * 0.6);
            s0LeftMargin = (int) (topLayoutWidth * 0.01d);
            s1LeftMargin = (int) (topLayoutWidth * 0.15d);
            s2LeftMargin = (int) (topLayoutWidth * 0.01d);
            s2TopMargin = middle;
            s3LeftMargin = (int) (topLayoutWidth * 0.10d);
            s3TopMargin = middle;
            s4LeftMargin = (int) (topLayoutWidth * 0.15d);
            s4TopMargin = middle;
            s5LeftMargin = (int) (topLayoutWidth * 0.20d);
            s5TopMargin = middle;
            s6LeftMargin = (int) (topLayoutWidth * 0.25d);
            s6TopMargin = middle;
        } else {
            // Fallback margins while the background image has not been measured yet
            s0LeftMargin = 10;
            s1LeftMargin = 12;
            s2LeftMargin = 1;
            s2TopMargin = 20;
            s3LeftMargin = 5;
            s3TopMargin = 20;
            s4LeftMargin = 25;
            s4TopMargin = 20;
            s5LeftMargin = 30;
            s5TopMargin = 20;
            s6LeftMargin = 35;
            s6TopMargin = 20;
        }

        // Indices 0 to 6 are written, so the mapping must have at least seven rows or this throws.
        layoutPegs[0].leftMargin = s0LeftMargin;
        layoutPegs[1].leftMargin = s1LeftMargin;
        layoutPegs[2].topMargin = s2TopMargin;
        layoutPegs[2].leftMargin = s2LeftMargin;
        layoutPegs[3].topMargin = s3TopMargin;
        layoutPegs[3].leftMargin = s3LeftMargin;
        layoutPegs[4].topMargin = s4TopMargin;
        layoutPegs[4].leftMargin = s4LeftMargin;
        layoutPegs[5].topMargin = s5TopMargin;
        layoutPegs[5].leftMargin = s5LeftMargin;
        layoutPegs[6].topMargin = s6TopMargin;
        layoutPegs[6].leftMargin = s6LeftMargin;

    }

    @Override
    protected void initFineTunerGuidance() {
        // A new object is made on each call, so a later adjustLayout replaces the rules rather
        // than adding to them.
        this.layoutFineTuner = new RelativeLayout.LayoutParams(guidanceImage.getLayoutParams());
        this.layoutFineTuner.addRule(RelativeLayout.ALIGN_TOP, instrumentBG.getId());
        this.layoutFineTuner.addRule(RelativeLayout.ALIGN_RIGHT, instrumentBG.getId());
    }
}
