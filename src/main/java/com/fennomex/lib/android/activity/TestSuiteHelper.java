/*
 * Runs the compatibility suite in steps that the caller drives: loadTestSuite fills the case list
 * and resets the index, and displayTestSuiteInfo lets the user start the run through the listener.
 * The caller then loops with hasMoreTestCases, getCurrTestCase and initNextTestCase, applying each
 * case's settings with setMusicStyle. gatherResults reads the results the cases hold once the run
 * is done. The list and the index are shared by all these calls, so a new load restarts the run.
 */
package com.fennomex.lib.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.fennomex.lib.android.R;
import com.fennomex.lib.android.util.AndroidFileHelper;
import com.fennomex.vengine.datatype.MusicConfigs.InstrumentMusicStyle;
import com.fennomex.vengine.datatype.VConfig;
import com.fennomex.vengine.datatype.ViolinException;
import com.fennomex.vengine.transform.AudioReader;
import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads the compatibility test cases, steps through them and shows the results.
 */
public class TestSuiteHelper {
    private static final String TAG = "TestSuiteHelper";
    private static final String TEST_CASES_FILE = "flat-file-test-cases.json";

    public interface TestSuiteListener {
        void onPostInit() throws Exception;
    }

    private final FennoMexBaseActivity activity;
    private final AudioReader.ReaderUsage readerUsage;
    private final VConfig vConfig;
    private final List<TestCase> testCases = new ArrayList<>();
    /**
     * Index into testCases of the case under way; it equals the list size once all cases have run.
     */
    private int currTestCase = 0;
    private boolean forTraining = false;

    public TestSuiteHelper(FennoMexBaseActivity activity, AudioReader.ReaderUsage readerUsage, VConfig vConfig) {
        this.activity = activity;
        this.readerUsage = readerUsage;
        this.vConfig = vConfig;
    }

    /**
     * Reads the cases from the assets, each cloned once per repetition.
     */
    public void loadTestSuite(Type type, boolean forTraining) throws Exception {
        this.forTraining = forTraining;
        // Gson cannot build the abstract TestCase, so type must name a TestCases of a concrete
        // subclass.
        TestCases<? extends TestCase> loaded = new Gson().fromJson(
                AndroidFileHelper.readFile(activity.getAssets(), TEST_CASES_FILE), type);
        testCases.clear();
        currTestCase = 0;
        for (TestCase testCase : loaded.getTestCases()) {
            // rep counts from 1 up to the case's repetitions, so a case with 3 adds three entries
            // and one with 0 adds none.
            for (int rep = 1; rep <= testCase.getRepetitions(); rep++) {
                testCases.add(testCase.clone(rep));
            }
        }
    }

    /**
     * Shows what will run; Run calls the listener's onPostInit.
     */
    public void displayTestSuiteInfo(final TestSuiteListener testSuiteListener, boolean forTraining) {
        StringBuilder message = new StringBuilder();
        // Uses the forTraining argument, not the field set by loadTestSuite; with 10 cases,
        // training and a frame size of 4096 the header reads 10, the reader usage, test cases for
        // training, 4096 samples a frame, then one case name a line.
        message.append(testCases.size()).append(" ").append(readerUsage).append(" test cases")
                .append(forTraining ? " for training" : "").append(", ")
                .append(vConfig.getFftBufferSize()).append(" samples a frame:");
        for (TestCase testCase : testCases) {
            message.append("\n").append(testCase.getTestCaseName());
        }
        new AlertDialog.Builder(activity, R.style.MyDialog)
                .setTitle(R.string.test_suite_label)
                .setMessage(message.toString())
                .setPositiveButton("Run", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Errors from starting the run are logged instead of thrown, since the
                            // click handler cannot pass them on.
                            testSuiteListener.onPostInit();
                        } catch (Exception e) {
                            activity.logError(TAG, new ViolinException("Exception starting the test suite", e), "displayTestSuiteInfo");
                        }
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    public TestCase getCurrTestCase() {
        // Call only while hasMoreTestCases is true; past the end ArrayList.get throws
        // IndexOutOfBoundsException.
        return testCases.get(currTestCase);
    }

    public void initNextTestCase() {
        currTestCase++;
    }

    public boolean hasMoreTestCases() {
        return currTestCase < testCases.size();
    }

    public boolean isForTraining() {
        return forTraining;
    }

    /**
     * Saves and applies the case's instrument, style and reference note, as the settings do.
     */
    public void setMusicStyle(InstrumentMusicStyle instrumentMusicStyle) {
        SharedPreferencesHelper sharedPreferencesHelper = activity.getSharedPreferencesHelper();
        // Writing all three settings first makes the saved choice match the one applied by
        // onMusicStyleChanged, so the settings screen shows the case's choice afterwards.
        sharedPreferencesHelper.setInstrument(instrumentMusicStyle.getInstrument());
        sharedPreferencesHelper.setMusicStyle(instrumentMusicStyle.getMusicStyle());
        sharedPreferencesHelper.setRefNote(instrumentMusicStyle);
        activity.onMusicStyleChanged(instrumentMusicStyle);
    }

    /**
     * Shows the passed and failed counts with each case's result.
     */
    public void gatherResults() {
        int passed = 0;
        int failed = 0;
        final StringBuilder details = new StringBuilder();
        for (TestCase testCase : testCases) {
            // NotRun cases count in neither total but still appear in the list.
            if (testCase.getTestCaseResult() == TestCase.TestCaseResult.Passed) {
                passed++;
            } else if (testCase.getTestCaseResult() == TestCase.TestCaseResult.Failed) {
                failed++;
            }
            details.append("\n").append(testCase.getTestCaseName()).append(": ").append(testCase.getTestCaseResult());
        }
        final String summary = "Passed: " + passed + ", Failed: " + failed;
        // The dialog is posted to the UI thread, so gatherResults can be called from another
        // thread, such as the one that ran the cases.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity, R.style.MyDialog)
                        .setTitle(R.string.test_suite_label)
                        .setMessage(summary + details)
                        .setPositiveButton(R.string.alert_ok_button, null)
                        .show();
            }
        });
    }
}
