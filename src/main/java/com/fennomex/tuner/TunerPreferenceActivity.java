package com.fennomex.tuner;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennomex.lib.android.activity.FennoMexBaseActivity;
import com.fennomex.vengine.datatype.TunerConfig;
import com.fennomex.vengine.datatype.VConfig;
import com.fennomex.vengine.datatype.ViolinException;

/**
 * Tuner settings screen. The advanced section starts collapsed, and the header click expands or
 * collapses it, keeping the header arrow in step.
 */
public class TunerPreferenceActivity extends FennoMexBaseActivity {

    static final private String TAG = "TunerPreferenceActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Any failure during setup is logged through logError instead of being thrown, so the
        // screen can remain partly initialised.
        try {
            Log.i(TAG, "Starting onCreate...");

            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

            appType = AppType.tuner;
            setContentView(R.layout.tuner_settings);

            TunerConfigHelper configHelper = new TunerConfigHelper(this, getSharedPreferencesHelper());
            configHelper.initGenericConfigs();

            RelativeLayout advancedSettingsCollapsibleLayout =
                    findViewById(R.id.advancedSettingsCollapsibleLayout);
            // A layout without the collapsible section skips hiding it. The header lookup below is
            // not guarded, so a missing header throws and lands in the catch.
            if (advancedSettingsCollapsibleLayout != null) {
                advancedSettingsCollapsibleLayout.setVisibility(View.GONE);
            }

            /**
             * changing the right drawable icons (arrows) to correspond to state of the collapsible layout
             * down arrow when hidden, up arrow when shown
              */
            TextView advancedHeader = findViewById(R.id.advancedHeader);
            // The arrow must match the collapsed state set just above.
            advancedHeader.setCompoundDrawablesWithIntrinsicBounds(
                    /*pass 0 for the left drawable*/                                 0,
                    /*pass 0 for the top drawable*/                                  0,
                    /*down arrow android icon on right when collapsed*/              android.R.drawable.arrow_down_float,
                    /*pass 0 for the bottom drawable*/                               0
            );

        } catch (Exception e) {

            ViolinException tunerException = new ViolinException("Exception TunerPreferenceActivity", e);
            this.logError(TAG, tunerException, "OnCreate");
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, TunerActivity.class);
        // CLEAR_TASK with NEW_TASK replaces the whole task with a fresh TunerActivity instead of
        // returning to an older instance. finish() then closes this screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        this.finish();
    }


    /**
     * Header click handler. isShown() is also false when an ancestor is hidden, and in that case
     * this branch expands.
     */
    public void toggleAdvancedHeader(View view) {

        RelativeLayout advancedSettingsCollapsibleLayout =
                findViewById(R.id.advancedSettingsCollapsibleLayout);

        TextView advancedHeader = findViewById(R.id.advancedHeader);

        if (advancedSettingsCollapsibleLayout != null) {

            if(advancedSettingsCollapsibleLayout.isShown()) {

                slide_up(this, advancedSettingsCollapsibleLayout);
                advancedSettingsCollapsibleLayout.setVisibility(View.GONE);

                /**
                 * changing the right drawable icons (arrows) to correspond to state of the collapsible layout
                 * down arrow when hidden, up arrow when shown
                 */
                advancedHeader.setCompoundDrawablesWithIntrinsicBounds(
                    /*pass 0 for the left drawable*/                                 0,
                    /*pass 0 for the top drawable*/                                  0,
                    /*down arrow android icon on right when collapsed*/              android.R.drawable.arrow_down_float,
                    /*pass 0 for the bottom drawable*/                               0
                );

            } else {

                // The view must be VISIBLE before the slide starts, or the animation has nothing
                // drawn to run on.
                advancedSettingsCollapsibleLayout.setVisibility(View.VISIBLE);
                slide_down(this, advancedSettingsCollapsibleLayout);

                /**
                 * changing the right drawable icons (arrows) to correspond to state of the collapsible layout
                 * down arrow when hidden, up arrow when shown
                 */
                advancedHeader.setCompoundDrawablesWithIntrinsicBounds(
                    /*pass 0 for the left drawable*/						0,
                    /*pass 0 for the top drawable*/						0,
                    /*up arrow android icon on right when expanded*/		    android.R.drawable.arrow_up_float,
                    /*pass 0 for the bottom drawable*/						0
                );
            }
        }
    }

    /**
     * A null animation or null view does nothing. clearAnimation() stops a slide that is still
     * running, so the new one starts from its beginning.
     */
    public static void slide_down(Context ctx, View v){

        Animation a = AnimationUtils.loadAnimation(ctx, R.anim.slide_down);

        if(a != null){
            a.reset();
            if(v != null){
                v.clearAnimation();
                v.startAnimation(a);
            }
        }
    }

    public static void slide_up(Context ctx, View v){

        Animation a = AnimationUtils.loadAnimation(ctx, R.anim.slide_up);

        if(a != null){
            a.reset();
            if(v != null){
                v.clearAnimation();
                v.startAnimation(a);
            }
        }
    }

    @Override
    public VConfig getVConfig() {
        return TunerConfig.getInstance();
    }

}
