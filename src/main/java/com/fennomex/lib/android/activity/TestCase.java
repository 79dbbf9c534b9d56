package com.fennomex.lib.android.activity;

import android.content.Context;

import com.fennomex.lib.android.util.AndroidFileHelper;

import java.io.File;

/**
 * One case of the compatibility test suite, as read from flat-file-test-cases.json.
 */
public abstract class TestCase {
    public enum TestCaseResult {
        NotRun, Passed, Failed
    }

    private String testCaseName;
    private String audioFileName;
    private String instrumentMusicStyleId;
    private String refNote;
    private int repetitions = 1;
    protected TestCaseResult testCaseResult = TestCaseResult.NotRun;

    public TestCase() {
    }

    /**
     * A copy of the case for its repetition number reps.
     */
    protected TestCase(TestCase in, int reps) {
        this.testCaseName = reps > 1 ? in.testCaseName + " #" + reps : in.testCaseName;
        this.audioFileName = in.audioFileName;
        this.instrumentMusicStyleId = in.instrumentMusicStyleId;
        this.refNote = in.refNote;
        this.repetitions = reps;
    }

    public abstract TestCase clone(int reps);

    int getRepetitions() {
        return repetitions;
    }

    public String getTestCaseName() {
        return testCaseName;
    }

    public String getInstrumentMusicStyleId() {
        return instrumentMusicStyleId;
    }

    public String getRefNote() {
        return refNote;
    }

    public TestCaseResult getTestCaseResult() {
        return testCaseResult;
    }

    /**
     * The audio file in the sample-songs folder, or in the training-input folder for training.
     */
    public String getFullAudioFileName(Context context, boolean forTraining) throws Exception {
        File folder = forTraining ? AndroidFileHelper.getFennoMexTrainingInputFolder(context)
                : AndroidFileHelper.getFennoMexSampleSongsFolder(context);
        return new File(folder, audioFileName).getAbsolutePath();
    }
}
