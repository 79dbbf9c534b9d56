/*
 * Plays a fixed demo of the tuner guidance display. After a background step that only stores the
 * activity, it schedules twelve updates on the UI thread, two seconds apart. Each update writes a
 * label to the comments text and passes the same guidance and number to the instrument view. The
 * order is loosenFineTuner and tightenFineTuner, then loosenPeg and tightenPeg each with 0 to 3,
 * then audioNotDetected and tuned with -1, lasting about 22 seconds in all.
 */
package com.fennomex.tuner;

import android.os.AsyncTask;
import android.os.Handler;

import com.fennomex.vengine.datatype.TunerInfo;

/*
 * Test tuner by showing each type of TunerGuidance in turn, two seconds
 *   apart.
 */
class TestTunerActivity extends AsyncTask<TunerActivity, Void, String> {
    /**
     * This is set in doInBackground and read by every delayed update, so the task must be executed
     * with the activity as its first argument.
     */
    private TunerActivity currActivity = null;

    @Override
    protected String doInBackground(TunerActivity... params) {
        // With no argument, params[0] throws and nothing is scheduled.
        currActivity = params[0];
        return "";
    }

    @Override
    protected void onPostExecute(String s) {
        try {
            // onPostExecute runs on the main thread, so each no-argument Handler posts to the main
            // looper, where view updates are allowed.
            new Handler().postDelayed(() -> {
                currActivity.tunerComments.setText(
                        "TunerInfo.TunerGuidance.loosenFineTuner, 1");
                currActivity.tunerInstrument.update(
                        TunerInfo.TunerGuidance.loosenFineTuner, 1);
            }, 1);
            // Delays step by 2000 ms starting from 1 ms: 1, 2001, 4001 and so on, up to 22001 for
            // the last update.
            new Handler().postDelayed(() -> {
                currActivity.tunerComments.setText(
                        "TunerInfo.TunerGuidance.tightenFineTuner, 1");
                currActivity.tunerInstrument.update(
                        TunerInfo.TunerGuidance.tightenFineTuner, 1);

            }, 2001);
            new Handler().postDelayed(() -> {
                currActivity.tunerComments.setText(
                        "TunerInfo.TunerGuidance.loosenPeg, 0");
                currActivity.tunerInstrument.update(
                        TunerInfo.TunerGuidance.loosenPeg, 0);
            }, 4001);
            new Handler().postDelayed(() -> {
                currActivity.tunerComments.setText(
                        "TunerInfo.TunerGuidance.loosenPeg, 1");
                currActivity.tunerInstrument.update(
                        TunerInfo.TunerGuidance.loosenPeg, 1);

            }, 6001);
            new Handler().postDelayed(() -> {
                currActivity.tunerComments.setText(
                        "TunerInfo.TunerGuidance.loosenPeg, 2");
                currActivity.tunerInstrument.update(
                        TunerInfo.TunerGuidance.loosenPeg, 2);

            }, 8001);
            new Handler().postDelayed(() -> {
                currActivity.tunerComments.setText(
                        "TunerInfo.TunerGuidance.loosenPeg, 3");
                currActivity.tunerInstrument.update(
                        TunerInfo.TunerGuidance.loosenPeg, 3);

            }, 10001);
            new Handler().postDelayed(() -> {
                currActivity.tunerComments.setText(
                        "TunerInfo.TunerGuidance.tightenPeg, 0");
                currActivity.tunerInstrument.update(
                        TunerInfo.TunerGuidance.tightenPeg, 0);

            }, 12001);
            new Handler().postDelayed(() -> {
                currActivity.tunerComments.setText(
                        "TunerInfo.TunerGuidance.tightenPeg, 1");
                currActivity.tunerInstrument.update(
                        TunerInfo.TunerGuidance.tightenPeg, 1);

            }, 14001);
            new Handler().postDelayed(() -> {
                currActivity.tunerComments.setText(
                        "TunerInfo.TunerGuidance.tightenPeg, 2");
                currActivity.tunerInstrument.update(
                        TunerInfo.TunerGuidance.tightenPeg, 2);

            }, 16001);
            new Handler().postDelayed(() -> {
                currActivity.tunerComments.setText(
                        "TunerInfo.TunerGuidance.tightenPeg, 3");
                currActivity.tunerInstrument.update(
                        TunerInfo.TunerGuidance.tightenPeg, 3);

            }, 18001);
            new Handler().postDelayed(() -> {
                currActivity.tunerComments.setText(
                        "TunerInfo.TunerGuidance.audioNotDetected, -1");
                currActivity.tunerInstrument.update(
                        TunerInfo.TunerGuidance.audioNotDetected, -1);

            }, 20001);
            new Handler().postDelayed(()-> {
                currActivity.tunerComments.setText(
                        "TunerInfo.TunerGuidance.tuned, -1");
                currActivity.tunerInstrument.update(
                        TunerInfo.TunerGuidance.tuned, -1);
            }, 22001);
        } catch (Exception e) {
            // This catch covers only the scheduling; an exception inside a delayed update is
            // thrown later, outside this try.
            e.printStackTrace();
        }
    }
}
