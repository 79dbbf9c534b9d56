/*
 * Robolectric tests that drive TunerActivity end to end: launching with a saved instrument and
 * style, live tuning from a tone played through MicrophoneStandIn, target pickers on phone and
 * tablet layouts, menus, dialogs, toasts, rotation and the guidance demo. launch saves the
 * preferences before building the activity and keeps its controller, which close tears down after
 * each test. runUntil waits for work off the main thread, idling the main looper and sleeping
 * briefly until a view shows the wanted state or 20 s pass.
 */
package com.fennomex.tuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.PopupMenu;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.fennomex.lib.android.activity.FennoMexBaseActivity;
import com.fennomex.lib.android.activity.SharedPreferencesHelper;
import com.fennomex.stubs.MicrophoneStandIn;
import com.fennomex.tuner.fragment.TunerGuitar;
import com.fennomex.vengine.datatype.MusicStyle;
import com.fennomex.vengine.datatype.TunerConfig;
import com.fennomex.vengine.datatype.VInstrument;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class TunerActivityTest {
    /**
     * Set by launch and cleared by close; null while no activity is open.
     */
    private ActivityController<TunerActivity> controller;
    private TunerActivity activity;

    /**
     * The preferences are written before buildActivity so that setup already sees the chosen
     * instrument and style.
     */
    private TunerActivity launch(VInstrument.Instrument instrument, MusicStyle.SupportedMusicStyle style) {
        SharedPreferencesHelper prefs = new SharedPreferencesHelper(RuntimeEnvironment.getApplication());
        prefs.setInstrument(instrument);
        prefs.setMusicStyle(style);
        controller = Robolectric.buildActivity(TunerActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    @After
    public void close() {
        // Nulling the controller makes a second call do nothing, as when a test closes the
        // activity itself and @After runs afterwards.
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Each pass checks the condition, runs pending main-looper tasks and sleeps 5 ms of real time;
     * the test fails with "timed out" after 20 s.
     */
    private static void runUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /**
     * Grants the microphone, plays the tone into it and presses Play.
     */
    private void play(double midi, double seconds) {
        // The tone is 44100 Hz mono, and the click finds RECORD_AUDIO already granted.
        MicrophoneStandIn.play(Tones.wav(midi, seconds, 44100, 1));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.findViewById(R.id.playTuner).performClick();
    }

    /**
     * Plays the tone and waits until the meter shows a reading.
     */
    private void playUntilReading(double midi, double seconds) throws InterruptedException {
        play(midi, seconds);
        runUntil(() -> text(R.id.tunerMeterCents).length() > 0);
    }

    /**
     * Presses Stop and waits until Play shows again.
     */
    private void stopUntilPlayShows() throws InterruptedException {
        activity.findViewById(R.id.stopTuner).performClick();
        runUntil(() -> activity.findViewById(R.id.playTuner).getVisibility() == View.VISIBLE);
    }

    /**
     * Chooses in a picker; as on a phone, the listener hears of it at the next layout.
     */
    private void select(int spinnerId, int position) {
        ((Spinner) activity.findViewById(spinnerId)).setSelection(position);
        // Idling lets the selection listener run before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchShowsTheSavedInstrument() {
        launch(VInstrument.Instrument.Guitar, MusicStyle.SupportedMusicStyle.Western);
        // A saved Guitar gives the guitar fragment; its string picker has 8 entries and the
        // generic note picker stays hidden.
        assertTrue(activity.tunerInstrument instanceof TunerGuitar);
        assertEquals("Guitar, Western: the tuner finds the target on its own, or tunes to the one you pick.", text(R.id.tunerConfigsInfoLabel));
        // Before any sound, the current-note label shows the no-audio text.
        assertEquals(activity.getString(R.string.noAudio), text(R.id.notesSliderCurrent));
        assertEquals(8, ((Spinner) activity.findViewById(R.id.configViolinStringSpinner)).getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.tunerConfigGenericNotesFragment).getVisibility());
        // Stop shows right after launch, before any Play click.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.stopTuner).getVisibility());
        // Back leaves the tuner: the first instrument picture is not on the back stack.
        assertEquals(0, activity.getFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void liveTuningFollowsThePitchAndStopBringsPlayBack() throws Exception {
        launch(VInstrument.Instrument.Violin, MusicStyle.SupportedMusicStyle.Western);
        // 68.2 is 0.8 semitones under A4 (69): the nearest note is A4 and 0.8 × 100 = 80 cents
        // flat, shown as -80 with tighten-peg advice.
        playUntilReading(68.2, 5.0);

        assertEquals("A4", text(R.id.notesSliderCurrent));
        assertEquals(activity.getResources().getColor(R.color.untuned_color),
                ((TextView) activity.findViewById(R.id.notesSliderCurrent)).getCurrentTextColor());
        assertEquals("-80 cents", text(R.id.tunerMeterCents));
        assertEquals("Detected the A string", text(R.id.detectedString));
        assertEquals(activity.getString(R.string.tightenPegText), text(R.id.tunerComments));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tunerGuidanceImage).getVisibility());

        long stoppedAt = System.currentTimeMillis();
        stopUntilPlayShows();
        // Stopping must bring Play back within 3 s of real time.
        assertTrue(System.currentTimeMillis() - stoppedAt < 3000);
        assertEquals(View.GONE, activity.findViewById(R.id.stopTuner).getVisibility());
        assertEquals("", text(R.id.tunerMeterCents));
    }

    @Test
    public void deniedRecordPermissionShowsTheFailureAlert() {
        launch(VInstrument.Instrument.Violin, MusicStyle.SupportedMusicStyle.Western);
        // Request code 500 with RECORD_AUDIO denied must show the recording-permission alert.
        activity.onRequestPermissionsResult(500, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.permissionDeniedForRecording),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void missingAudioFileFailsAndBringsPlayBack() throws Exception {
        launch(VInstrument.Instrument.Violin, MusicStyle.SupportedMusicStyle.Western);
        // With audioFilename pointing at a path that does not exist, pressing Play must still end
        // with Play showing and Stop hidden.
        activity.audioFilename = "/no/such/song.wav";
        play(69, 0.1);
        runUntil(() -> activity.findViewById(R.id.playTuner).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.stopTuner).getVisibility());
    }

    @Test
    public void pickersSetTheTargetThatReadingsAreMeasuredAgainst() throws Exception {
        launch(VInstrument.Instrument.Vocal, MusicStyle.SupportedMusicStyle.Western);
        assertFalse(text(R.id.tunerConfigsInfoLabel).contains("string"));
        // Auto: the nearest note.
        playUntilReading(64.2, 2.0);
        assertEquals("E4", text(R.id.notesSliderCurrent));
        assertEquals("+20 cents", text(R.id.tunerMeterCents));
        stopUntilPlayShows();

        // The note pick at index 10 reveals the octave picker, and octave index 4 makes the target
        // A3 (MIDI 57); an A4 tone then reads 12 semitones high, +1200 cents, instead of snapping
        // to the nearest note.
        select(R.id.configGenericNotesSpinner, 10);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tunerConfigGenericOctavesFragment).getVisibility());
        select(R.id.configGenericOctavesSpinner, 4);
        playUntilReading(69, 3.0);
        assertEquals("A3", text(R.id.notesSliderCurrent));
        assertEquals("+1200 cents", text(R.id.tunerMeterCents));
        stopUntilPlayShows();

        SharedPreferencesHelper prefs = new SharedPreferencesHelper(activity);
        prefs.setInstrument(VInstrument.Instrument.Violin);
        // After Violin is saved, request code 220 makes the activity take up the new instrument;
        // the wait covers the tuner stopping and the violin string picker appearing.
        activity.onActivityResult(220, 0, null);
        runUntil(() -> activity.findViewById(R.id.stopTuner).getVisibility() == View.GONE
                && activity.findViewById(R.id.tunerConfigViolinStringsFragment).getVisibility() == View.VISIBLE);
        // String index 5 targets E5 (MIDI 76); the A4 tone is 7 semitones below it and, like the
        // flat reading above, gets tighten-peg advice.
        select(R.id.configViolinStringSpinner, 5);
        playUntilReading(69, 3.0);
        assertEquals("E5", text(R.id.notesSliderCurrent));
        assertEquals("Tuning the E string", text(R.id.detectedString));
        assertEquals(activity.getString(R.string.tightenPegText), text(R.id.tunerComments));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletRowsPickTheTarget() {
        launch(VInstrument.Instrument.Vocal, MusicStyle.SupportedMusicStyle.Western);
        assertFalse(FennoMexBaseActivity.isPhone);
        activity.findViewById(R.id.tunerGenericNoteA).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tunerConfigGenericOctavesFragment).getVisibility());
        activity.findViewById(R.id.tunerGenericOctave3).performClick();
        TunerConfig config = TunerConfig.getInstance();
        assertEquals("A", config.getSelectedNote());
        assertEquals("3", config.getSelectedOctave());
        // Picking a note by hand switches cents to be measured from the selected note.
        assertEquals(VInstrument.CentsCalculationRefType.SelectedNote,
                VInstrument.getInstance().getCentsCalculationRefType());
        // The first activity is closed before the second launch; @After later finds the controller
        // null.
        close();

        launch(VInstrument.Instrument.Violin, MusicStyle.SupportedMusicStyle.Western);
        // For the violin, string row 4 is hidden and row 3 targets E5.
        assertEquals(View.GONE, activity.findViewById(R.id.tunerInstrumentString4).getVisibility());
        activity.findViewById(R.id.tunerInstrumentString3).performClick();
        assertEquals("E", TunerConfig.getInstance().getSelectedNote());
        assertEquals("5", TunerConfig.getInstance().getSelectedOctave());
    }

    @Test
    public void menuOpensAboutContactRateAndSettings() {
        launch(VInstrument.Instrument.Violin, MusicStyle.SupportedMusicStyle.Western);
        // A PopupMenu supplies a real Menu for onCreatePanelMenu to fill; the app's menu has 4
        // items.
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.playTuner)).getMenu();
        assertTrue(activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu));
        assertEquals(4, menu.size());

        shadowOf(activity).clickMenuItem(R.id.action_about);
        assertEquals(activity.getString(R.string.about_text), ((TextView) ShadowAlertDialog.getLatestAlertDialog()
                .findViewById(android.R.id.message)).getText().toString());

        shadowOf(activity).clickMenuItem(R.id.contactAdmin);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an ACTION_SEND intent in its EXTRA_INTENT.
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        shadowOf(activity).clickMenuItem(R.id.rateThisApp);
        assertEquals(activity.getString(R.string.rta_dialog_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        shadowOf(activity).clickMenuItem(R.id.menuSettings);
        assertEquals(TunerPreferenceActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void automaticRatePromptAfterTenLaunches() {
        // Launches 1 to 9 each open and close the activity with no dialog; the 10th launch shows
        // the rate prompt, so the launch count survives each close.
        for (int launch = 1; launch < 10; launch++) {
            launch(VInstrument.Instrument.Violin, MusicStyle.SupportedMusicStyle.Western);
            close();
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        launch(VInstrument.Instrument.Violin, MusicStyle.SupportedMusicStyle.Western);
        assertEquals(activity.getString(R.string.rta_dialog_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void drawerOpensTheChosenScreen() {
        launch(VInstrument.Instrument.Violin, MusicStyle.SupportedMusicStyle.Western);
        ListView drawer = (ListView) activity.findViewById(R.id.navigation_drawer);
        assertEquals("Settings", drawer.getItemAtPosition(1));
        // performItemClick with no view still reaches the drawer's listener for position 1.
        drawer.performItemClick(null, 1, 1);
        assertEquals(TunerPreferenceActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void startToastShowsTheTuningSettings() {
        // No tone is given to the microphone, and RECORD_AUDIO is granted before launch, because
        // the toast is read right after launch with no Play click.
        MicrophoneStandIn.play((byte[]) null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        launch(VInstrument.Instrument.Violin, MusicStyle.SupportedMusicStyle.Carnatic);
        View toast = ShadowToast.getLatestToast().getView();
        assertEquals(activity.getString(R.string.tuning), ((TextView) toast.findViewById(R.id.toastHeader)).getText());
        assertEquals("Violin", ((TextView) toast.findViewById(R.id.tunerToastInstrument)).getText());
        assertEquals("Carnatic", ((TextView) toast.findViewById(R.id.tunerToastMusicStyle)).getText());
        assertEquals(View.VISIBLE, toast.findViewById(R.id.toastRefNoteLayout).getVisibility());
        // Carnatic adds the reference-note row, here Sa = D, and the target reads Auto since
        // nothing was picked.
        assertEquals("Sa = D", ((TextView) toast.findViewById(R.id.tunerToastRefNote)).getText());
        assertEquals("Auto", ((TextView) toast.findViewById(R.id.tunerToastTargetNote)).getText());
    }

    @Test
    public void genericInstrumentShowsTheWelcomeDialog() {
        launch(VInstrument.Instrument.Generic, MusicStyle.SupportedMusicStyle.Western);
        assertEquals(activity.getString(R.string.welcome_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Generic shows only the welcome dialog, with no other dialog beside it.
        assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
    }

    @Test
    public void orientationChangeLaysTheMeterOutAgain() {
        launch(VInstrument.Instrument.Violin, MusicStyle.SupportedMusicStyle.Western);
        View marker = activity.findViewById(R.id.tunerMeterMarker);
        int portrait = ((RelativeLayout.LayoutParams) marker.getLayoutParams()).leftMargin;
        // setQualifiers only changes the resources; configurationChange hands the new
        // configuration to the activity, and idle lets the relayout run.
        RuntimeEnvironment.setQualifiers("+land");
        Configuration landscape = activity.getResources().getConfiguration();
        controller.configurationChange(landscape);
        shadowOf(Looper.getMainLooper()).idle();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        assertNotEquals(portrait, ((RelativeLayout.LayoutParams) marker.getLayoutParams()).leftMargin);
        // In landscape the marker is centred: with a width of 800 px and a 40 px marker, the left
        // margin is (800 − 40) / 2 = 380.
        assertEquals((width - marker.getLayoutParams().width) / 2,
                ((RelativeLayout.LayoutParams) marker.getLayoutParams()).leftMargin);
        // The rotated layout starts again from the no-audio text.
        assertEquals(activity.getString(R.string.noAudio), text(R.id.notesSliderCurrent));
    }

    @Test
    public void guidanceDemoRunsEveryStateOnTheViolin() throws Exception {
        launch(VInstrument.Instrument.Violin, MusicStyle.SupportedMusicStyle.Western);
        new TestTunerActivity().execute(activity);
        // Each wait pass moves the looper clock on by 1 ms so delayed tasks posted by
        // TestTunerActivity can come due, until a comment appears.
        runUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            return text(R.id.tunerComments).length() > 0;
        });
        // After 10 s more of looper time the comment reads loosenPeg, 3 with the picture shown;
        // 12.1 s after that it reads tuned, -1 and the picture is hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10_000));
        assertEquals("TunerInfo.TunerGuidance.loosenPeg, 3", text(R.id.tunerComments));
        View image = activity.findViewById(R.id.tunerGuidanceImage);
        assertEquals(View.VISIBLE, image.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(12_100));
        assertEquals("TunerInfo.TunerGuidance.tuned, -1", text(R.id.tunerComments));
        assertEquals(View.GONE, image.getVisibility());
    }
}
