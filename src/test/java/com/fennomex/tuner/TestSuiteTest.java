/*
 * Robolectric tests of the TestSuite screen and of TunerTestCase scoring. The first test hands
 * every asset under sample-songs to MediaStandIn and grants audio permissions. It then runs all
 * cases through the suite's dialogs and polls until a results dialog replaces the info dialog. The
 * second feeds hand-built TunerInfo readings to a case parsed from JSON and checks validate; the
 * third checks the alert for a denied read request.
 */
package com.fennomex.tuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import com.fennomex.lib.android.activity.TestCase;
import com.fennomex.lib.android.activity.TestSuiteHelper;
import com.fennomex.lib.android.util.AndroidFileHelper;
import com.fennomex.stubs.MediaStandIn;
import com.fennomex.vengine.datatype.PitchInfo;
import com.fennomex.vengine.datatype.TunerConfig;
import com.fennomex.vengine.datatype.TunerInfo;
import com.fennomex.vengine.midi.MIDIMappings;
import com.fennomex.vengine.transform.AudioReader;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class TestSuiteTest {

    /**
     * Reads a dialog's body text through the platform's android.R.id.message view.
     */
    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void runsEveryCaseThroughTheFileReaderAndTheRecognizer() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        MediaStandIn.installDecoder();
        File songs = AndroidFileHelper.getFennoMexSampleSongsFolder(app);
        for (String name : app.getAssets().list("sample-songs")) {
            try (InputStream in = app.getAssets().open("sample-songs/" + name)) {
                // Each asset's bytes go to MediaStandIn under the path it would have in the sample
                // songs folder; nothing is written to disk at this step.
                MediaStandIn.addWav(new File(songs, name).getPath(), in.readAllBytes());
            }
        }
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_MEDIA_AUDIO);

        TestSuite suite = Robolectric.buildActivity(TestSuite.class).setup().get();
        // The sample file must be on disk once the activity has been set up.
        assertTrue(new File(songs, "violin_a4.wav").exists());
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(message(info).startsWith("5 Tuner test cases"));
        info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Polls for up to 60 s of real time, idling the main looper and sleeping 10 ms so other
        // threads can progress; it also stops as soon as the latest dialog is no longer the info
        // dialog.
        long deadline = System.currentTimeMillis() + 60_000;
        while (ShadowAlertDialog.getLatestAlertDialog() == info && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        String results = message(ShadowAlertDialog.getLatestAlertDialog());
        // Passing results as the assertion message shows the whole summary when the counts are
        // wrong.
        assertTrue(results, results.startsWith("Passed: 5, Failed: 0"));
    }

    /**
     * Builds a reading at the pitch of midi, labelled with the MIDIInfo for target; e.g. midi
     * 69.17 with target 69 is 17 cents sharp of A4.
     */
    private static TunerInfo reading(double midi, int target) {
        PitchInfo pitchInfo = new PitchInfo(Tones.frequency(midi), 0.9d, -10.0d, 0.0d);
        pitchInfo.setMIDIInfo(MIDIMappings.getInstance().getMidiInfoByMidiNumber(target));
        return new TunerInfo(pitchInfo);
    }

    @Test
    public void validateRoundsTheMeanCentsAndFailsAWrongExpectation() throws Exception {
        TestSuite suite = Robolectric.buildActivity(TestSuite.class).setup().get();
        TestSuiteHelper helper = new TestSuiteHelper(suite, AudioReader.ReaderUsage.Tuner, TunerConfig.getInstance());
        String json = "{\"instrumentMusicStyleId\": \"ViolinWestern\", \"primaryDisplayNoteName\": \"A\","
                + " \"primaryMidiNum\": 69, \"roundedAvgCents\": %d}";
        // Two readings sit 17 and 19 cents above A4 (mean 18), and one sits exactly on B4 (71); an
        // expectation of 20 must pass and one of 0 must fail.
        for (int expected : new int[]{20, 0}) {
            TunerTestCase testCase = new Gson().fromJson(String.format(json, expected), TunerTestCase.class);
            testCase.init(helper);
            testCase.updateTuningInfo(reading(69.17, 69));
            testCase.updateTuningInfo(reading(69.19, 69));
            testCase.updateTuningInfo(reading(71.0, 71));
            assertEquals(expected == 20 ? TestCase.TestCaseResult.Passed : TestCase.TestCaseResult.Failed,
                    testCase.validate());
        }
        // A case that got no readings fails even when it expects 0 cents.
        TunerTestCase silent = new Gson().fromJson(String.format(json, 0), TunerTestCase.class);
        silent.init(helper);
        assertEquals(TestCase.TestCaseResult.Failed, silent.validate());
    }

    @Test
    public void deniedReadPermissionShowsItsAlert() {
        TestSuite suite = Robolectric.buildActivity(TestSuite.class).setup().get();
        // Request code 502 with READ_MEDIA_AUDIO denied must show the reading-files alert.
        suite.onRequestPermissionsResult(502, new String[]{Manifest.permission.READ_MEDIA_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(suite.getString(R.string.permissionDeniedForReadingFiles),
                message(ShadowAlertDialog.getLatestAlertDialog()));
    }
}
