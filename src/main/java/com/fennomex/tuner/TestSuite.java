/*
 * Runs a suite of tuner test cases in the tuner screen, feeding each case a bundled audio file
 * instead of live input. Engine start-up is turned into a permission request. Once file access is
 * granted, the sample songs are copied out of the assets and the suite is loaded and shown, and
 * only then does the inherited initialization run with the first case's file. Each time the tuner
 * stops, the current case is validated and the next one is started on the UI thread; results are
 * gathered when no cases remain or the user stops the run. The stopTest flag, set by the stop
 * button, gates both tuning updates and this chaining.
 */
package com.fennomex.tuner;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.fennomex.lib.android.activity.TestCases;
import com.fennomex.lib.android.activity.TestSuiteHelper;
import com.fennomex.lib.android.util.AndroidFileHelper;
import com.fennomex.vengine.datatype.TunerConfig;
import com.fennomex.vengine.datatype.TunerInfo;
import com.fennomex.vengine.datatype.ViolinException;
import com.fennomex.vengine.handlers.MusicStyleHandler;
import com.fennomex.vengine.transform.AudioReader;

import java.lang.reflect.Type;

/*
 * Runs the tuner test cases against the bundled sample songs and gathers
 *   the results. The toastHeader will say testing <test case name>.
 */
public class TestSuite extends TunerActivity {
    private static final String TAG = "TestSuite";

    TestSuiteHelper testSuiteHelper;
    /**
     * This is set by onStopTunerBtnClicked and reset when a suite starts. While it is true, tuning
     * updates are dropped and the next stop gathers results instead of moving to the next case.
     */
    private boolean stopTest = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onVEngineInitialized() {
        // The inherited start-up is held back until file access is granted and the suite is
        // loaded; see callSuperOnVEngineInitialized.
        requestReadAudioFilePermission();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Both file-read requests are handled alike; any other code goes to the superclass.
            case READ_EXTERNAL_STORAGE_REQUEST:
            case READ_MEDIA_AUDIO_REQUEST: {
                // On denial a non-cancelable alert is shown, no suite is loaded and the held-back
                // inherited initialization is not run.
                if (!hasPermissionForReadingFiles(permissions, grantResults)) {
                    new AlertDialog.Builder(TestSuite.this, R.style.MyDialog)
                            .setTitle(R.string.alert_title_failure)
                            .setMessage(R.string.permissionDeniedForReadingFiles)
                            .setPositiveButton(R.string.alert_ok_button, null)
                            .setCancelable(false)
                            .show();
                    return;
                }

                try {
                    AndroidFileHelper.copyAllFilesFromAsset(
                            "sample-songs",
                            AndroidFileHelper.getFennoMexSampleSongsFolder(this),
                            getAssets(), this);

                    stopTest = false;
                    testSuiteHelper = new TestSuiteHelper(this,
                            AudioReader.ReaderUsage.Tuner,
                            TunerConfig.getInstance());
                    // The anonymous TypeToken subclass keeps the full generic type
                    // TestCases<TunerTestCase> at run time for deserialization.
                    Type type = new TypeToken<TestCases<TunerTestCase>>(){}.getType();
                    testSuiteHelper.loadTestSuite(type, false);

                    testSuiteHelper.displayTestSuiteInfo(new TestSuiteHelper.TestSuiteListener() {
                        @Override
                        public void onPostInit() throws Exception {
                            // This runs after the suite info is displayed, and it is where the
                            // first case's audio file is chosen and the inherited initialization
                            // finally runs.
                            callSuperOnVEngineInitialized();
                        }
                    }, false);
                } catch (ViolinException violinException) {
                    logError(TAG, violinException, "onRequestPermissionsResult.");
                } catch (Exception e) {
                    logError(TAG, new ViolinException("Exception while reading file flat-file-test-cases.json", e),
                            "onRequestPermissionsResult.");
                }

                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
    }

    private void callSuperOnVEngineInitialized() throws Exception {
        audioFilename = initForTestCase();
        super.onVEngineInitialized();
    }

    protected String initForTestCase() throws Exception {
        TunerTestCase tunerTestCase = (TunerTestCase)testSuiteHelper.getCurrTestCase();
        tunerTestCase.init(testSuiteHelper);
        // The file name depends on whether the helper loaded the suite for training.
        return tunerTestCase.getFullAudioFileName(this, testSuiteHelper.isForTraining());
    }

    @Override
    synchronized public void onUpdateTuningInfo(TunerInfo tunerInfo) {
        if (!stopTest) {
            super.onUpdateTuningInfo(tunerInfo);

            TunerTestCase tunerTestCase = (TunerTestCase) testSuiteHelper.getCurrTestCase();
            tunerTestCase.updateTuningInfo(tunerInfo);
        }
    }

    @Override
    public void onStoppedEvent(boolean keepRunning) {
        super.onStoppedEvent(keepRunning);

        // A user stop ends the suite with the results so far; otherwise the current case is
        // validated and the helper advances.
        if (stopTest) {
            testSuiteHelper.gatherResults();
        } else {
            TunerTestCase tunerTestCase = (TunerTestCase) testSuiteHelper.getCurrTestCase();
            tunerTestCase.validate();
            testSuiteHelper.initNextTestCase();
            if (testSuiteHelper.hasMoreTestCases()) {
                // The next case starts on the UI thread, which picks its file before calling the
                // play-button handler.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            audioFilename = initForTestCase();
                            onPlayTunerBtnClicked();
                        } catch (Exception e) {
                            Log.e(TAG, "Exception in CaptureTestCase. " + e.getMessage());
                            e.printStackTrace();
                            // The suite ends here with the results so far.
                            testSuiteHelper.gatherResults();
                        }
                    }
                });
            } else {
                testSuiteHelper.gatherResults();
            }
        }
    }

    @Override
    protected void onStopTunerBtnClicked(final boolean releaseResources) throws ViolinException {
        // The flag is set before the superclass call, so it is already true for any tuning update
        // or stop event that follows.
        stopTest = true;
        super.onStopTunerBtnClicked(releaseResources);
    }

    @Override
    protected void showCustomToast() {
        // No toast is shown once the helper has run out of cases.
        if (!testSuiteHelper.hasMoreTestCases())
            return;

        if (customToast == null)
            customToast = new CustomToast(this);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TunerTestCase tunerTestCase = (TunerTestCase) testSuiteHelper.getCurrTestCase();
                try {
                    customToast.showToastForTestcase(tunerTestCase.getTestCaseName(),
                            MusicStyleHandler.getInstance().getCurrentInstrumentMusicStyle(),
                            selectedTargetNote);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

}
