/*
 * Instrument fragment for a four-string picture that supplies per-string labels and arrow
 * positions to the base guidance logic. init builds one label pair and one background-aligned
 * layout per open-note mapping row, then calls adjustLayout. adjustLayout defers initPegGuidance
 * and initFineTunerGuidance to a one-shot pre-draw callback. There, strings 0 and 1 get only left
 * margins, while strings 2 and 3 share a top margin at 60 percent of the background height.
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
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.fennomex.tuner.R;
import com.fennomex.tuner.TunerActivity;
import com.fennomex.tuner.ViolinMappings;

/**
 * Animates an arrow that guides the user to loosen or tighten the currently selected string.
 *
 */
public class TunerViolin extends TunerInstrument {
    private static final String TAG = "TunerViolin";

    public TunerViolin() {
        Log.i(TAG, "init TunerViolin");
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        ((TunerActivity)getActivity()).setTunerInstrument(this);
        view = inflater.inflate(R.layout.tuner_violin, container, false);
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

            // Each peg layout copies the arrow's inflated layout, keeping its size, then gains
            // rules tying it to the background.
            this.layoutPegs[counter] = new RelativeLayout.LayoutParams(guidanceImage.getLayoutParams());
            this.layoutPegs[counter].addRule(RelativeLayout.ALIGN_LEFT, instrumentBG.getId());
            this.layoutPegs[counter].addRule(RelativeLayout.CENTER_HORIZONTAL, instrumentBG.getId());
        }

        // Margins are filled later, once the background has been measured.
        adjustLayout();
    }

    @Override
    public void adjustLayout() {
        ViewTreeObserver vto = instrumentBG.getViewTreeObserver();
        // The listener removes itself on the first pre-draw, so the margins are computed once per
        // call, after the background has a size.
        vto.addOnPreDrawListener( new ViewTreeObserver.OnPreDrawListener() {
            public boolean onPreDraw() {
                instrumentBG.getViewTreeObserver().removeOnPreDrawListener(this);
                initPegGuidance();
                initFineTunerGuidance();
                return true;
            }
        });
    }

    @Override
    protected void initPegGuidance() {
        int topMargin;
        // Measured width and height are 0 until layout has run, which selects the fixed fallback
        // margins below.
        int topLayoutHeight = instrumentBG.getMeasuredHeight();
        int topLayoutWidth = instrumentBG.getMeasuredWidth();

        int s0LeftMargin;
        int s1LeftMargin;
        int s2LeftMargin;
        int s3LeftMargin;

        if (topLayoutHeight > 0) {
            // For an 800 by 500 background, string 0 gets a left margin of 120, string 3 gets 96,
            // and strings 2 and 3 sit 300 down.
            s0LeftMargin = (int) (topLayoutWidth * 0.15d);
            s1LeftMargin = (int) (topLayoutWidth * 0.03d);
            s2LeftMargin = (int) (topLayoutWidth * 0.01d);
            s3LeftMargin = (int) (topLayoutWidth * 0.12d);
            topMargin = (int) (topLayoutHeight * 0.6d);
        } else {
            // Fallback margins while the background image has not been measured yet
            s0LeftMargin = 20;
            s1LeftMargin = 10;
            s2LeftMargin = 5;
            s3LeftMargin = 5;
            topMargin = 20;
        }

        // Indices 0 to 3 are written, so the mapping needs at least four rows.
        layoutPegs[0].leftMargin = s0LeftMargin;
        layoutPegs[1].leftMargin = s1LeftMargin;
        layoutPegs[2].topMargin = topMargin;
        layoutPegs[2].leftMargin = s2LeftMargin;
        layoutPegs[3].topMargin = topMargin;
        layoutPegs[3].leftMargin = s3LeftMargin;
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
