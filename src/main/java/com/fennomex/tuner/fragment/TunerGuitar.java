/*
 * Guitar variant of the tuner instrument screen. It builds per-string labels and a layout for each
 * tuning peg, then places one guidance image over the instrument picture to show which peg or the
 * fine tuner to turn. It relies on fields not declared here: guidanceImage, instrumentBG,
 * layoutPegs, layoutFineTuner, view and the two label arrays. init sizes the per-string arrays
 * from the mapping and then calls adjustLayout. initPegGuidance and initFineTunerGuidance derive
 * margins from the measured background, and update picks the drawable and layout for each guidance
 * value.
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
import com.fennomex.vengine.datatype.TunerInfo;

public class TunerGuitar extends TunerInstrument{
    private static final String TAG = "TunerGuitar";

    public TunerGuitar(){
        Log.i(TAG, "init TunerGuitar");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        TunerActivity tunerActivity = (TunerActivity)getActivity();
        // Registers this fragment as the activity's instrument view before inflating; the inflated
        // view is kept in the inherited view field.
        tunerActivity.setTunerInstrument(this);

        view = inflater.inflate(R.layout.tuner_guitar, container, false);

        return view;
    }


    @Override
    public void init(final ViolinMappings violinMappings, Animation anim){
        // The loop below uses guidanceImage and instrumentBG, so both must be ready once the
        // superclass init returns.
        super.init(violinMappings, anim);

        String openNoteMappings[][] = violinMappings.getOpenNoteMappings();
        layoutPegs = new RelativeLayout.LayoutParams[openNoteMappings.length];
        detectedOpenString = new Spanned[openNoteMappings.length];
        chosenOpenString = new Spanned[openNoteMappings.length];

        Resources res = getResources();
        for(int index = 0; index < openNoteMappings.length; index ++){
            // Each string name from column 2 is formatted into the detected and chosen label
            // resources and converted from HTML.
            String label = res.getString(R.string.detectedStringLabel, openNoteMappings[index][2]);
            detectedOpenString[index] = Html.fromHtml(label);

            label = res.getString(R.string.chosenStringLabel, openNoteMappings[index][2]);
            chosenOpenString[index] = Html.fromHtml(label);

            // Each peg layout starts as a copy of the guidance image's current params, anchored to
            // the instrument background.
            layoutPegs[index] = new RelativeLayout.LayoutParams(guidanceImage.getLayoutParams());
            layoutPegs[index].addRule(RelativeLayout.ALIGN_LEFT, instrumentBG.getId());
            layoutPegs[index].addRule(RelativeLayout.CENTER_HORIZONTAL, instrumentBG.getId());
        }

        adjustLayout();
    }


    @Override
    protected void initPegGuidance(){
        // Fallback margins, used while the background has not been measured and reports a height
        // of 0.
        int topMargin = 20;

        int fifthPegLeftMargin = 25;
        int fourthPegLeftMargin = 5;
        int sixthPegLeftMargin = 30;
        int firstPegLeftMargin = 10;
        int secondPegLeftMargin = 12;
        int thirdPegLeftMargin = 1;

        int height = instrumentBG.getMeasuredHeight();
        int width = instrumentBG.getMeasuredWidth();
        // For example, height 1000 and width 400 give topMargin 600 and left margins 4, 20 and 40;
        // pegs 3 to 5 reuse those left margins but sit 600 lower.
        if (height > 0 ){

            topMargin = (int)(height * 0.60);

            firstPegLeftMargin = (int)(width * 0.01);
            secondPegLeftMargin = (int)(width * 0.05);
            thirdPegLeftMargin = (int)(width * 0.10);
            fourthPegLeftMargin = firstPegLeftMargin;
            fifthPegLeftMargin = secondPegLeftMargin;
            sixthPegLeftMargin = thirdPegLeftMargin;
        }

        // Indices 0 to 5 are written, so layoutPegs needs at least six entries, which means six
        // mapping rows; only pegs 3 to 5 get a top margin.
        layoutPegs[0].leftMargin = firstPegLeftMargin;
        layoutPegs[1].leftMargin = secondPegLeftMargin;
        layoutPegs[2].leftMargin = thirdPegLeftMargin;

        layoutPegs[3].topMargin = topMargin;
        layoutPegs[3].leftMargin = fourthPegLeftMargin;
        layoutPegs[4].topMargin = topMargin;
        layoutPegs[4].leftMargin = fifthPegLeftMargin;
        layoutPegs[5].topMargin = topMargin;
        layoutPegs[5].leftMargin = sixthPegLeftMargin;
    }


    @Override
    protected void initFineTunerGuidance(){
        // Rebuilt on each call from the guidance image's current params and pinned to the
        // background's top-right corner.
        layoutFineTuner = new RelativeLayout.LayoutParams(guidanceImage.getLayoutParams());
        layoutFineTuner.addRule(RelativeLayout.ALIGN_RIGHT, instrumentBG.getId());
        layoutFineTuner.addRule(RelativeLayout.ALIGN_TOP, instrumentBG.getId());

        // For example, a 400-wide, 1000-high background gives a right margin of 20 and a top
        // margin of 220.
        int rightMargin = (int)(instrumentBG.getMeasuredWidth() * 0.05);
        int topMargin = (int)(instrumentBG.getMeasuredHeight() * 0.22);
        layoutFineTuner.rightMargin = rightMargin;
        layoutFineTuner.topMargin = topMargin;
    }


    @Override
    public void update(TunerInfo.TunerGuidance tunerGuidance, int targetStringIndex) {
        //Show the image unless the guidance hides it below.
        guidanceImage.setVisibility(View.VISIBLE);
        // Guidance values not listed here keep the previous image and position, but the image
        // stays visible.
        switch (tunerGuidance){
            case audioNotDetected:
            case tuned:
                guidanceImage.setVisibility(View.GONE);
                break;

            case tightenFineTuner:
                guidanceImage.setImageResource(R.drawable.tighten_fine_tuner);
                guidanceImage.setLayoutParams(layoutFineTuner);
                break;

            case loosenFineTuner:
                guidanceImage.setImageResource(R.drawable.loosen_fine_tuner);
                guidanceImage.setLayoutParams(layoutFineTuner);
                break;

            case tightenPeg:
                // Strings 0 to 2 use top-peg drawings and 3 upward use bottom-peg drawings,
                // matching the peg rows laid out in initPegGuidance; targetStringIndex must be a
                // valid layoutPegs index.
                if(targetStringIndex <= 2) {
                    guidanceImage.setImageResource(R.drawable.tighten_top_peg);
                }else{
                    guidanceImage.setImageResource(R.drawable.tighten_bottom_peg);
                }
                guidanceImage.setLayoutParams(layoutPegs[targetStringIndex]);
                break;

            case loosenPeg:
                if(targetStringIndex <= 2) {
                    guidanceImage.setImageResource(R.drawable.loosen_top_peg);
                }else{
                    guidanceImage.setImageResource(R.drawable.loosen_bottom_peg);
                }
                guidanceImage.setLayoutParams(layoutPegs[targetStringIndex]);
                break;
        }
    }
}
