/*
 * Runs the tuner screen: it loads the saved instrument and music style, builds the instrument
 * fragment and picker widgets, and wires the play and stop buttons to a pitch recognizer that an
 * audio reader feeds. Pressing play resets the meter and asks for the record permission. When that
 * result arrives with RECORD_AUDIO_REQUEST, the activity logs the settings, shows a toast and
 * starts a ReaderAsyncTask that reads the microphone or audioFilename into the shared recognizer.
 * Engine callbacks then redraw the slider, meter and instrument fragment, or restore the buttons
 * when reading stops. The note, octave and string pickers write into the TunerConfig singleton and
 * push it to the recognizer. Leaving the screen stops the recognizer with its resources released.
 */
package com.fennomex.tuner;

import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.fennomex.lib.android.activity.FennoMexBaseActivity;
import com.fennomex.lib.android.activity.TunerMeter;
import com.fennomex.lib.android.plugin.AndroidAudioFileReader;
import com.fennomex.lib.android.plugin.AndroidPlugin;
import com.fennomex.lib.android.plugin.ReaderAsyncTask;
import com.fennomex.lib.android.util.PixelUtil;
import com.fennomex.lib.rate.RateThisApp;
import com.fennomex.tuner.fragment.TunerConfigGenericNotes;
import com.fennomex.tuner.fragment.TunerConfigGenericOctaves;
import com.fennomex.tuner.fragment.TunerConfigInstrumentStrings;
import com.fennomex.tuner.fragment.TunerGuitar;
import com.fennomex.tuner.fragment.TunerInstrument;
import com.fennomex.tuner.fragment.TunerNotesSlider;
import com.fennomex.tuner.fragment.TunerVeena;
import com.fennomex.tuner.fragment.TunerViolin;
import com.fennomex.vengine.datatype.MusicConfigs.InstrumentMusicStyle;
import com.fennomex.vengine.datatype.MusicStyle;
import com.fennomex.vengine.datatype.TunerConfig;
import com.fennomex.vengine.datatype.TunerInfo;
import com.fennomex.vengine.datatype.VConfig;
import com.fennomex.vengine.datatype.VInstrument;
import com.fennomex.vengine.datatype.ViolinException;
import com.fennomex.vengine.datatype.event.TunerEventListener;
import com.fennomex.vengine.handlers.MusicStyleHandler;
import com.fennomex.vengine.handlers.Recognizer;
import com.fennomex.vengine.transform.AudioReader;

public class TunerActivity extends FennoMexBaseActivity
        implements ActivityCompat.OnRequestPermissionsResultCallback, NavigationDrawerFragment.NavigationDrawerCallbacks, TunerEventListener {
    private static final String TAG = "TunerActivity";
    /**
     * When null, audio comes from the microphone; otherwise this path is handed to the reader as a
     * local file source.
     */
    String audioFilename;
    /**
     * Label shown by showCustomToast: "Auto" when no note is picked, otherwise the note with its
     * octave appended, e.g. note "A" with octave "4" gives "A4".
     */
    protected String selectedTargetNote = "Auto";
    /**
     * Created together with the recognizer in onCreateBackground, and only while this is null, so
     * an existing recognizer is reused rather than rebuilt.
     */
    protected AndroidPlugin androidPlugin = null;
    /**
     * Stays null until onCreateBackground creates it; onStopTunerBtnClicked checks for null, but
     * the target pickers call it directly.
     */
    protected Recognizer recognizer = null;
    /**
     * The three picker fields start null and are filled through the setters near the end of the
     * class; onCreateBackground calls init on each, so they must be set before onCreate reaches
     * it.
     */
    protected TunerConfigGenericNotes tunerConfigGenericNotes = null;
    protected TunerConfigGenericOctaves tunerConfigGenericOctaves = null;
    protected TunerConfigInstrumentStrings tunerConfigInstrumentStrings = null;
    /**
     * The fragment currently placed in tunerInstrumentFragment; initTunerInstrumentFragment
     * compares its exact class to decide whether a new fragment is needed.
     */
    protected TunerInstrument tunerInstrument = null;
    protected TextView tunerComments = null;
    protected TextView detectedString = null;
    protected TunerNotesSlider tunerNotesSlider;
    protected Animation blinkAnimation = null;
    protected CustomToast customToast = null;
    protected Button playTuner = null;
    protected Button stopTuner = null;
    /**
     * One request code serves every screen opened from here (settings, mail chooser, rate dialog),
     * so onActivityResult handles all of them the same way.
     */
    private static final int RETURN_TO_TUNER_ACTIVITY = 220;
    protected ViolinMappings violinMappings;
    private static final String emptyString = "";

    /**
     * A failure while building the mappings or the blink animation is logged, not rethrown, so
     * construction still finishes.
     */
    public TunerActivity() {
        try {
            violinMappings = new ViolinMappings();
            blinkAnimation = getAnimation();
        } catch (Exception ve) {
            logError(TAG, new ViolinException("Exception while initializing tuner", ve), "OnCreate");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The instrument fragment is added with init true before onCreateBackground runs, so the
        // later onInstrumentChanged call finds a fragment of the same class and commits no second
        // transaction. For Violin, the first call creates TunerViolin and adds it, and the second
        // leaves it in place.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tuner_activity);

        appType = AppType.tuner;

        try {
            Log.d(TAG, "****************Tuner onCreate event fired**********...");

            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            tunerComments = findViewById(R.id.tunerComments);
            detectedString = findViewById(R.id.detectedString);

            InstrumentMusicStyle instrumentMusicStyle = getSharedPreferencesHelper().getInstrumentMusicStyle();
            this.initTunerInstrumentFragment(instrumentMusicStyle.getInstrument(), true);

            onCreateBackground();
            Log.i(TAG, "End of OnCreate...");
        } catch (Exception e) {
            logError(TAG, new ViolinException("Exception while initializing tuner", e), "OnCreate");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.tuner_menu, menu);
        return true;
    }

    /**
     * Each action that opens another screen passes RETURN_TO_TUNER_ACTIVITY, so coming back
     * reloads preferences and restarts the tuner; unknown items go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i(TAG, "Menu: " + item.getItemId());
        switch (item.getItemId()) {
            case R.id.action_about:
                FennoMexBaseActivity.onAbout(TunerActivity.this, getString(R.string.about_text));
                break;
            case R.id.contactAdmin:
                // Sends through a chooser so the user picks the mail app; the text/html type
                // decides which apps are offered.
                Intent contactAdminIntent = new Intent(Intent.ACTION_SEND);
                contactAdminIntent.putExtra(Intent.EXTRA_SUBJECT, "FennoMex user...");
                contactAdminIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@tuner-app.example"});
                contactAdminIntent.setType("text/html");
                startActivityForResult(Intent.createChooser(contactAdminIntent, "Choose email account"), RETURN_TO_TUNER_ACTIVITY);
                break;
            case R.id.rateThisApp:
                RateThisApp.showRateDialog(TunerActivity.this, RETURN_TO_TUNER_ACTIVITY);
                break;
            case R.id.menuSettings:
                Intent intent = new Intent();
                intent.setClass(TunerActivity.this, TunerPreferenceActivity.class);
                startActivityForResult(intent, RETURN_TO_TUNER_ACTIVITY);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Picking the Tuner entry while already on this screen does nothing; any other label is
     * handled by the base class.
     */
    @Override
    public void onNavigationDrawerItemSelected(String label)
    {
        if(label.compareTo("Tuner") != 0)
        {
            super.onNavigationDrawerItemSelected(label);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // resultCode is ignored, so even a cancelled settings screen reloads the saved instrument
        // and style, reapplies them and then simulates a play press. Other request codes are
        // dropped.
        if (requestCode == RETURN_TO_TUNER_ACTIVITY) {

            try {
                Log.d(TAG, "****************onActivityResult fired**********...");

                InstrumentMusicStyle instrumentMusicStyle = getSharedPreferencesHelper().getInstrumentMusicStyle();

                onMusicStyleChanged(instrumentMusicStyle);

                // Goes through the button's own listener, so errors during play are logged there
                // rather than in this catch.
                playTuner.callOnClick();

            } catch (Exception ve) {
                logError(TAG, new ViolinException("Exception onActivityResult", ve), "OnCreate");
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Log.d(TAG, "****************Tuner onResume event fired**********...");
    }

    @Override
    public void onPause() {
        // Stops the recognizer with resources released before the base class pauses; onStop and
        // onDestroy repeat the same call, and with a null recognizer it does nothing.
        try {
            onStopTunerBtnClicked(true);
            super.onPause();
        } catch (ViolinException ve) {
            logError(TAG, ve, "onPause");
        }
    }

    @Override
    public void onStop() {
        try {
            onStopTunerBtnClicked(true);
            super.onStop();
        } catch (ViolinException ve) {
            logError(TAG, ve, "onStop");
        }
    }

    @Override
    protected void onDestroy() {
        try {
            onStopTunerBtnClicked(true);
            super.onDestroy();
        } catch (ViolinException ve) {
            logError(TAG, ve, "onDestroy");
        }
        Log.d(TAG, "****************onDestroy event fired...");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The meter size depends on screen width, which is final only after the new layout pass.
        // The listener runs on the next global layout and then removes itself, so each
        // configuration change triggers a single adjustLayout.
        super.onConfigurationChanged(newConfig);
        final RelativeLayout relativeLayout = findViewById(R.id.tuner_meter_LinearLayout);
        ViewTreeObserver vto = relativeLayout.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                tunerMeter.adjustLayout(PixelUtil.getScreenWidth(TunerActivity.this));
                relativeLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Granted: log the settings, show the toast and start reading audio. Denied: stop the
        // recognizer with resources released and show an alert that cannot be cancelled. A
        // ViolinException is logged as is; any other exception is wrapped first.
        try {
            // Only the record request starts the tuner; every other code goes to the base class.
            if (requestCode == RECORD_AUDIO_REQUEST) {
                if (hasPermissionForRecording(permissions, grantResults)) {
                    // Taken from MusicStyleHandler rather than from preferences, so it reflects
                    // the last updateMusicStyle call.
                    InstrumentMusicStyle instrumentMusicStyle = MusicStyleHandler.getInstance().getCurrentInstrumentMusicStyle();
                    JsonObject preferences = new JsonObject();
                    // Instrument, MusicStyle, refNote.
                    preferences.addProperty("instrument", instrumentMusicStyle.getInstrument().name());
                    preferences.addProperty("musicStyle", instrumentMusicStyle.getMusicStyle().name());
                    String refNote = instrumentMusicStyle.getRefNote();
                    // A null ref note is logged as an empty string, so the JSON always carries all
                    // three fields.
                    preferences.addProperty("refNote", refNote != null ? refNote : "");
                    preferences.addProperty("logVersion", 3);
                    Log.i(TAG, preferences.toString());
                    logInfo(preferences);

                    // The toast shows selectedTargetNote, so it reflects the last note, octave or
                    // string pick.
                    showCustomToast();
                    // The reader feeds the shared recognizer, reports to this activity as its
                    // listener, and reads the same TunerConfig singleton that the pickers edit.
                    final ReaderAsyncTask readerAsync = new ReaderAsyncTask(TunerActivity.this, AudioReader.ReaderUsage.Tuner, recognizer, this, TunerConfig.getInstance());
                    readerAsync.setReaderAsyncInitListener(new ReaderAsyncTask.ReaderAsyncInitListener() {
                        @Override
                        public void initReaderForPlaying(AndroidAudioFileReader reader) {
                        }

                        @Override
                        public void onFailure(AndroidAudioFileReader.FileReaderInitListener.ActionType actionType, ViolinException ve) {
                            // A reader that fails to start is reported like a full stop:
                            // onStoppedEvent(false) brings back the play button and stops the
                            // meter.
                            logError(TAG, ve, "Reader initialization failed for " + actionType);
                            onStoppedEvent(false);
                        }
                    });
                    // A null audioFilename selects the microphone; a set path is read as a local
                    // file instead.
                    if (audioFilename == null) {
                        readerAsync.doInBackground(AudioReader.AudioSrc.Microphone, null);
                    } else {
                        readerAsync.doInBackground(AudioReader.AudioSrc.LocalFile, audioFilename);
                    }
                } else {
                    // The stop button was already swapped in by onPlayTunerBtnClicked, so
                    // releasing the recognizer here comes before the alert; the alert's OK button
                    // has no listener and only dismisses it.
                    onStopTunerBtnClicked(true);
                    new AlertDialog.Builder(TunerActivity.this, R.style.MyDialog)
                            .setTitle(R.string.alert_title_failure)
                            .setMessage(R.string.permissionDeniedForRecording)
                            .setPositiveButton(R.string.alert_ok_button, null)
                            .setCancelable(false)
                            .show();
                }
            } else {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        } catch (ViolinException ve) {
            logError(TAG, ve, "Exception in onRequestPermissionsResult");
        } catch (Exception e) {
            ViolinException ve = new ViolinException("Exception while starting Tuner. ", e);
            logError(TAG, ve, "Exception in onRequestPermissionsResult");
        }
    }

    private void onCreateBackground() throws Exception {
        // Order matters here. The style goes to MusicStyleHandler and the mappings before the
        // pickers are initialised with those mappings. Then onInstrumentChanged and
        // onMusicStyleChanged set fragment visibility and the info label. Only after that are the
        // buttons looked up and the recognizer created.
        InstrumentMusicStyle instrumentMusicStyle = getSharedPreferencesHelper().getInstrumentMusicStyle();

        MusicStyleHandler.getInstance().updateMusicStyle(instrumentMusicStyle);
        violinMappings.setMusicStyle(instrumentMusicStyle);

        tunerConfigGenericNotes.init(TunerActivity.this, violinMappings);
        tunerConfigGenericOctaves.init(TunerActivity.this);
        tunerConfigInstrumentStrings.init(TunerActivity.this, violinMappings);
        tunerNotesSlider.init(blinkAnimation);
        tunerMeter.init(TunerMeter.Consumer.Tuner);

        // Update ui.
        onInstrumentChanged(instrumentMusicStyle.getInstrument());
        onMusicStyleChanged(instrumentMusicStyle);

        playTuner = findViewById(R.id.playTuner);
        stopTuner = findViewById(R.id.stopTuner);

        /***************************Tuner Event Listeners*********************************/
        playTuner.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Any failure on play is logged, wrapped when needed, so it never leaves the click
                // handler.
                try {
                    onPlayTunerBtnClicked();

                } catch (ViolinException ve) {
                    logError(TAG, ve, "Exception in playTuner onClick.");
                } catch (Exception e) {
                    ViolinException ve = new ViolinException(e);
                    logError(TAG, ve, "Exception in playTuner onClick.");
                }
            }
        });

        stopTuner.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // Passing false keeps the recognizer's resources for a later play; only the
                    // lifecycle exits pass true.
                    onStopTunerBtnClicked(false);
                } catch (ViolinException ve) {
                    logError(TAG, ve, "Stop button clicked");
                }
            }
        });

        //Engine initialize
        TunerConfig.getInstance();
        // Guarded by androidPlugin, so a repeated onCreateBackground would keep the existing
        // recognizer and plugin.
        if (androidPlugin == null) {
            recognizer = new Recognizer(Recognizer.RecognizerUsage.TUNER);
            androidPlugin = new AndroidPlugin();
            androidPlugin.init(this);
        }
    }

    /**
     * Shared by the stop button (false) and the lifecycle exits (true). A missing recognizer is a
     * no-op, and any failure from stop is rethrown as a ViolinException for the caller to log.
     */
    protected void onStopTunerBtnClicked(boolean releaseResources) throws ViolinException {
        try {
            Log.i(TAG, "Stop Tuner button clicked...");
            if (recognizer != null) {
                recognizer.stop(releaseResources);
            }
        } catch (Exception e) {
            throw new ViolinException("Exception while stopping Tuner. ", e);
        }
    }

    protected void onPlayTunerBtnClicked() throws Exception {
        // Only prepares the UI and asks for permission; the audio read itself starts in
        // onRequestPermissionsResult. The buttons swap here, so stop is visible while the request
        // is pending.
        tunerMeter.initStart();

        tunerComments.setText(emptyString);
        detectedString.setText(emptyString);
        playTuner.setVisibility(View.GONE);
        stopTuner.setVisibility(View.VISIBLE);

        requestRecordAudioPermission();
    }

    /**
     * Shows the string pickers and the instrument fragment for string instruments and the generic
     * note picker for everything else. The container views are null-checked because findViewById
     * may not find them in the current layout.
     */
    private void onInstrumentChanged(final VInstrument.Instrument _instrument) {
        View tunerConfigViolinStringsFragment = findViewById(R.id.tunerConfigViolinStringsFragment);
        View tunerInstrumentFragment = findViewById(R.id.tunerInstrumentFragment);

        // Passing false means a change of fragment class replaces the old fragment and goes on the
        // back stack; the same class commits nothing.
        initTunerInstrumentFragment(_instrument, false);

        // For Guitar, Veena and Violin the note picker is hidden and both containers shown; for
        // Vocal, Clarinet or any other value it is the reverse.
        switch (_instrument) {
            case Guitar:
            case Veena:
            case Violin:
                tunerConfigGenericNotes.hide();
                if (tunerConfigViolinStringsFragment != null) {
                    tunerConfigViolinStringsFragment.setVisibility(View.VISIBLE);
                }
                if (tunerInstrumentFragment != null) {
                    tunerInstrumentFragment.setVisibility(View.VISIBLE);
                }
                break;
            case Vocal:
            default:
                tunerConfigGenericNotes.show();
                if (tunerConfigViolinStringsFragment != null) {
                    tunerConfigViolinStringsFragment.setVisibility(View.GONE);
                }
                if (tunerInstrumentFragment != null) {
                    tunerInstrumentFragment.setVisibility(View.GONE);
                }
                break;
        }

        tunerMeter.onInstrumentChanged(_instrument);
    }

    @Override
    protected void onMusicStyleChanged(final InstrumentMusicStyle instrumentMusicStyle) {
        try {
            MusicStyleHandler.getInstance().updateMusicStyle(instrumentMusicStyle);
        } catch (Exception e) {
            ViolinException ve = new ViolinException("Exception onMusicStyleChanged", e);
            logError(TAG, ve, "OnCreate");
        }
        TunerConfig.getInstance().init();
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    onInstrumentChanged(instrumentMusicStyle.getInstrument());
                    violinMappings.setMusicStyle(instrumentMusicStyle);
                    TextView tunerConfigsInfoLabel = findViewById(R.id.tunerConfigsInfoLabel);
                    String instrumentName = instrumentMusicStyle.getInstrument().name();
                    Resources resources = getResources();
                    // Picks the info label format. Clarinet always includes the ref note tooltip.
                    // Vocal and the string instruments use the string formats, and other
                    // instruments use the non-string formats. In both groups, Carnatic or
                    // Hindustani adds the tooltip as a third argument. For example, Violin with
                    // Carnatic gives tunerConfigsInfoCarnaticString with the instrument name,
                    // style name and tooltip.
                    switch (instrumentMusicStyle.getInstrument()) {
                        case Clarinet:
                            tunerConfigsInfoLabel.setText(resources.getString(R.string.tunerConfigsInfoClarinet, instrumentName, instrumentMusicStyle.getName(), MusicStyleHandler.getInstance().getRefNoteTooltip()));
                            break;
                        case Vocal:
                        case Guitar:
                        case Veena:
                        case Violin:
                            if (instrumentMusicStyle.getMusicStyle() == MusicStyle.SupportedMusicStyle.Carnatic || instrumentMusicStyle.getMusicStyle() == MusicStyle.SupportedMusicStyle.Hindustani) {
                                tunerConfigsInfoLabel.setText(resources.getString(R.string.tunerConfigsInfoCarnaticString, instrumentName, instrumentMusicStyle.getName(), MusicStyleHandler.getInstance().getRefNoteTooltip()));
                            } else {
                                tunerConfigsInfoLabel.setText(resources.getString(R.string.tunerConfigsInfoString, instrumentName, instrumentMusicStyle.getName()));
                            }
                            break;
                        default:
                            if (instrumentMusicStyle.getMusicStyle() == MusicStyle.SupportedMusicStyle.Carnatic || instrumentMusicStyle.getMusicStyle() == MusicStyle.SupportedMusicStyle.Hindustani) {
                                tunerConfigsInfoLabel.setText(resources.getString(R.string.tunerConfigsInfoCarnaticNonString, instrumentName, instrumentMusicStyle.getName(), MusicStyleHandler.getInstance().getRefNoteTooltip()));
                            } else {
                                tunerConfigsInfoLabel.setText(resources.getString(R.string.tunerConfigsInfoNonString, instrumentName, instrumentMusicStyle.getName()));
                            }
                            break;
                    }
                    // Refreshed last so the pickers see the mappings that were given the new style
                    // just above.
                    tunerConfigGenericNotes.update(violinMappings);
                    tunerConfigInstrumentStrings.update();

                } catch (Exception e) {
                    ViolinException ve = new ViolinException(e);
                    logError(TAG, ve, "Exception in onMusicStyleChanged.");
                }
            }
        });
    }

    /**
     * Builds the toast label from the picked note and the current octave, then pushes the choice
     * to the recognizer. With note "A" and octave "4", the label is "A4" but the config stores "A"
     * and "4" separately. An empty note gives "Auto", with an empty octave sent to the config.
     */
    public void onTargetNoteChanged(final VInstrument.CentsCalculationRefType refType, final String _selectedTargetNote) {
        String selectedOctave;
        if (_selectedTargetNote.length() == 0) {
            selectedTargetNote = "Auto";
            selectedOctave = "";
        } else {
            selectedOctave = tunerConfigGenericOctaves.getSelectedVal();
            if (selectedOctave.length() == 0) {
                selectedTargetNote = _selectedTargetNote;
            } else {
                selectedTargetNote = _selectedTargetNote + selectedOctave;
            }
        }

        TunerConfig tunerConfig = TunerConfig.getInstance();
        tunerConfig.setCentsCalculationRefType(refType);
        tunerConfig.setSelectedNote(_selectedTargetNote);
        tunerConfig.setSelectedOctave(selectedOctave);
        try {
            // Failures from the recognizer, including one that does not exist yet, are caught and
            // logged.
            recognizer.updateTargetPitch(tunerConfig);
        } catch (Exception e) {
            ViolinException ve = new ViolinException("Exception in onTargetNoteChanged", e);
            logError(TAG, ve, "OnCreate");
        }
    }

    /**
     * Mirrors onTargetNoteChanged with the roles swapped: the note comes from the generic notes
     * picker and the octave is the argument. The local selectedTargetNote shadows the field, so
     * the field is written through this, and the config gets the picker's note even when it is
     * empty.
     */
    public void onTargetOctaveChanged(final VInstrument.CentsCalculationRefType refType, final String _selectedTargetOctave) {
        String selectedTargetNote = tunerConfigGenericNotes.getSelectedVal();
        if (selectedTargetNote.length() == 0) {
            this.selectedTargetNote = "Auto";
        } else if (_selectedTargetOctave.length() == 0) {
            this.selectedTargetNote = selectedTargetNote;
        } else {
            this.selectedTargetNote = selectedTargetNote + _selectedTargetOctave;
        }

        TunerConfig tunerConfig = TunerConfig.getInstance();
        tunerConfig.setCentsCalculationRefType(refType);
        tunerConfig.setSelectedNote(selectedTargetNote);
        tunerConfig.setSelectedOctave(_selectedTargetOctave);

        try {
            recognizer.updateTargetPitch(tunerConfig);
        } catch (Exception e) {
            ViolinException ve = new ViolinException("Exception in onTunerOctaveChanged", e);
            logError(TAG, ve, "OnCreate");
        }
    }

    /**
     * Used by the string picker, which supplies both note and octave. Empty note gives "Auto",
     * empty octave gives the bare note, otherwise the two are joined; the config receives them
     * separately.
     */
    public void onTargetStringChanged(final VInstrument.CentsCalculationRefType refType, final String _selectedTargetNote,
                                      final String selectedOctave) {
        if (_selectedTargetNote.length() == 0) {
            selectedTargetNote = "Auto";
        } else if (selectedOctave.length() == 0) {
            selectedTargetNote = _selectedTargetNote;
        } else {
            selectedTargetNote = _selectedTargetNote + selectedOctave;
        }

        TunerConfig tunerConfig = TunerConfig.getInstance();
        tunerConfig.setCentsCalculationRefType(refType);
        tunerConfig.setSelectedNote(_selectedTargetNote);
        tunerConfig.setSelectedOctave(selectedOctave);
        try {
            recognizer.updateTargetPitch(tunerConfig);
        } catch (Exception e) {
            ViolinException ve = new ViolinException("Exception in onTunerOctaveChanged", e);
            logError(TAG, ve, "OnCreate");
        }
    }

    @Override
    public void onVEngineInitialized() {
        // Switches to the running state on the main thread and reruns onPlayTunerBtnClicked, which
        // resets the meter and asks for the record permission again. The rate-app check runs on
        // the calling thread right after posting.
        runOnUiThread(new Runnable() {
                          public void run() {
                              try {
                                  playTuner.setVisibility(View.GONE);
                                  stopTuner.setVisibility(View.VISIBLE);
                                  onPlayTunerBtnClicked();
                              } catch (ViolinException ve) {
                                  logError(TAG, ve, "Exception in onVEngineInitialized.");
                              } catch (Exception e) {
                                  ViolinException ve = new ViolinException(e);
                                  logError(TAG, ve, "Exception in onVEngineInitialized.");
                              }
                          }
                      }
        );
        RateThisApp.onStart(TunerActivity.this);
        RateThisApp.showRateDialogIfNeeded(TunerActivity.this, RETURN_TO_TUNER_ACTIVITY);
    }

    @Override
    public synchronized void onUpdateTuningInfo(final TunerInfo tunerInfo) {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // Reads the instrument from the VInstrument singleton, not from preferences,
                    // so it follows whatever the engine currently uses.
                    VInstrument.Instrument instrument = VInstrument.getInstance().getInstrument();

                    tunerNotesSlider.update(tunerInfo);
                    tunerMeter.update(tunerInfo);
                    switch (instrument) {
                        case Guitar:
                        case Veena:
                        case Violin:
                            tunerInstrument.update(tunerInfo);
                            break;
                        default:
                            // A MIDI note number below 1 is treated as no detected pitch. For
                            // example, 0 shows noAudio, set only if the text is empty so it is not
                            // reset on every update, and makes it blink. Any real note clears
                            // both.
                            if (tunerInfo.getMidiNoteNumber() < 1) {
                                if (tunerComments.getText().length() == 0) {
                                    tunerComments.setText(R.string.noAudio);
                                }
                                tunerComments.setAnimation(blinkAnimation);
                            } else {
                                tunerComments.setText("");
                                tunerComments.clearAnimation();
                            }
                            break;
                    }
                } catch (Exception e) {
                    ViolinException ve = new ViolinException(e);
                    logError(TAG, ve, "Exception in onUpdateTuningInfo.");
                }
            }
        });
    }

    protected void showCustomToast() throws Exception {
        // Created on first use and reused afterwards.
        if (customToast == null) {
            customToast = new CustomToast(this);
        }
        customToast.show(MusicStyleHandler.getInstance().getCurrentInstrumentMusicStyle(), selectedTargetNote);
    }

    @Override
    public void onStoppedEvent(boolean keepRunning) {
        // With keepRunning true nothing changes. Otherwise, on the main thread, play is shown
        // again, stop is hidden and the meter stops.
        if (!keepRunning) {
            runOnUiThread(new Runnable() {
                public void run() {
                    playTuner.setVisibility(View.VISIBLE);
                    stopTuner.setVisibility(View.GONE);
                    tunerMeter.stop();
                }
            });
        }
    }

    /**
     * Creates the fragment for Violin, Guitar or Veena only when the current one has a different
     * exact class. It is added on the first call (init true) or replaced later. Generic shows a
     * dialog instead, and any other instrument leaves tunerInstrument as it was and commits
     * nothing.
     */
    private void initTunerInstrumentFragment(VInstrument.Instrument instrument, boolean init) {
        boolean replace = true;
        switch (instrument) {
            case Violin:
                if (tunerInstrument != null && tunerInstrument.getClass() == TunerViolin.class) {
                    replace = false;
                } else {
                    tunerInstrument = new TunerViolin();
                }
                break;
            case Guitar:
                if (tunerInstrument != null && tunerInstrument.getClass() == TunerGuitar.class) {
                    replace = false;
                } else {
                    tunerInstrument = new TunerGuitar();
                }
                break;
            case Veena:
                if (tunerInstrument != null && tunerInstrument.getClass() == TunerVeena.class) {
                    replace = false;
                } else {
                    tunerInstrument = new TunerVeena();
                }
                break;
            case Generic:
                // Generic never gets a fragment; it only triggers the welcome dialog on each call.
                showWelcomeMessage();
                replace = false;
                break;
            default:
                replace = false;
                // For supported instruments which don't have corresponding fragments.
                break;
        }

        if (replace) {
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            // The first placement must be an add because the container is still empty; replace is
            // used for later swaps.
            if (init) {
                fragmentTransaction.add(R.id.tunerInstrumentFragment, tunerInstrument);
            } else {
                fragmentTransaction.replace(R.id.tunerInstrumentFragment, tunerInstrument);
                // Each swap goes on the back stack, so Back pops the previous instrument fragment
                // before it leaves the activity; the first add is not, so Back never empties it.
                fragmentTransaction.addToBackStack(null);
            }
            fragmentTransaction.commit();
        }
    }

    public void setTunerConfigInstrumentStrings(TunerConfigInstrumentStrings _tunerConfigInstrumentStrings) {
        tunerConfigInstrumentStrings = _tunerConfigInstrumentStrings;
    }

    public void setTunerInstrument(TunerInstrument _tunerInstrument) {
        tunerInstrument = _tunerInstrument;
    }

    public TunerConfigGenericOctaves getTunerConfigGenericOctaves() {
        return tunerConfigGenericOctaves;
    }

    public void setTunerConfigGenericOctaves(TunerConfigGenericOctaves _tunerConfigGenericOctaves) {
        tunerConfigGenericOctaves = _tunerConfigGenericOctaves;
    }

    public void setTunerConfigGenericNotes(TunerConfigGenericNotes _tunerConfigGenericNotes) {
        tunerConfigGenericNotes = _tunerConfigGenericNotes;
    }

    public ViolinMappings getViolinMappings() {
        return violinMappings;
    }

    private void showWelcomeMessage() {
        // The dialog is skipped when this activity is a TestSuite instance, so runs under that
        // subclass are not blocked by it.
        if (!(this instanceof TestSuite)) {
            showOtherInstrumentsDialog();
        }
    }
    public void setTunerNotesSlider(TunerNotesSlider tunerNotesSlider) {
        this.tunerNotesSlider = tunerNotesSlider;
    }

    @Override
    public VConfig getVConfig() {
        return TunerConfig.getInstance();
    }
}
