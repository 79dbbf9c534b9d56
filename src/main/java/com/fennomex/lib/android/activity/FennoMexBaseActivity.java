/*
 * Gives each screen of the app a common base: onCreate records whether the device counts as a
 * phone, preferences come from one lazily built SharedPreferencesHelper, and errors and info go to
 * the Android log. Permission requests go through requestPermission, which either asks the system
 * or, when the permission is already held, calls onRequestPermissionsResult itself. A subclass
 * therefore handles both outcomes in that one callback, checking the answer with the hasPermission
 * methods. The meter, the about and welcome dialogs, music style changes and drawer navigation
 * live here so every screen calls them the same way.
 */
package com.fennomex.lib.android.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.fennomex.lib.android.R;
import com.fennomex.vengine.datatype.MusicConfigs.InstrumentMusicStyle;
import com.fennomex.vengine.datatype.VConfig;
import com.fennomex.vengine.datatype.ViolinException;
import com.fennomex.vengine.handlers.MusicStyleHandler;
import com.google.gson.JsonObject;

/**
 * Base of the app's screens: permissions, preferences, logging, the meter and the dialogs they
 * share.
 */
public abstract class FennoMexBaseActivity extends FragmentActivity
        implements ActivityCompat.OnRequestPermissionsResultCallback {
    private static final String TAG = "FennoMexBaseActivity";
    /**
     * Request codes let onRequestPermissionsResult tell the answers apart; each request method
     * passes its own one.
     */
    protected static final int RECORD_AUDIO_REQUEST = 500;
    protected static final int READ_EXTERNAL_STORAGE_REQUEST = 501;
    protected static final int READ_MEDIA_AUDIO_REQUEST = 502;

    public enum AppType {
        tuner
    }

    // Phone layouts unless the smallest width reaches 600dp (layout-sw600dp).
    public static boolean isPhone = true;

    protected AppType appType;
    /**
     * Built with the activity before its views exist; TunerMeter.init looks the views up, so it
     * has to wait until the layout is set.
     */
    protected TunerMeter tunerMeter = new TunerMeter(this);
    private SharedPreferencesHelper sharedPreferencesHelper = null;
    private AlertDialog otherInstrumentsDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Static, so every screen reads the value written by the latest onCreate: a 600dp-wide
        // tablet gives false, a 360dp phone gives true.
        isPhone = getResources().getConfiguration().smallestScreenWidthDp < 600;
    }

    public abstract VConfig getVConfig();

    /**
     * Created on first use and then kept, so all callers share one helper over the same
     * preferences file.
     */
    public SharedPreferencesHelper getSharedPreferencesHelper() {
        if (sharedPreferencesHelper == null) {
            sharedPreferencesHelper = new SharedPreferencesHelper(this);
        }
        return sharedPreferencesHelper;
    }

    public void logError(String tag, ViolinException ve, String where) {
        // The log line reads where, a colon and the exception's message, followed by its stack
        // trace.
        Log.e(tag, where + ": " + ve.getMessage(), ve);
    }

    public void logInfo(JsonObject info) {
        Log.i(TAG, info.toString());
    }

    public static void onAbout(Activity activity, String aboutText) {
        new AlertDialog.Builder(activity, R.style.MyDialog)
                .setTitle(activity.getApplicationInfo().loadLabel(activity.getPackageManager()))
                .setMessage(aboutText)
                .setPositiveButton(R.string.alert_ok_button, null)
                .show();
    }

    /**
     * The blink of the "no audio" text.
     */
    public static Animation getAnimation() {
        // Alpha goes from 0 to 1 in 500 ms and back again, forever, so one full blink takes a
        // second.
        Animation blink = new AlphaAnimation(0.0f, 1.0f);
        blink.setDuration(500);
        blink.setRepeatMode(Animation.REVERSE);
        blink.setRepeatCount(Animation.INFINITE);
        return blink;
    }

    public void requestRecordAudioPermission() {
        requestPermission(Manifest.permission.RECORD_AUDIO, RECORD_AUDIO_REQUEST);
    }

    public void requestReadAudioFilePermission() {
        // From API level 33 audio files need READ_MEDIA_AUDIO; older levels ask for
        // READ_EXTERNAL_STORAGE, each with its own request code.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermission(Manifest.permission.READ_MEDIA_AUDIO, READ_MEDIA_AUDIO_REQUEST);
        } else {
            requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE_REQUEST);
        }
    }

    /**
     * A permission already held is answered at once, as the system would answer the request.
     */
    private void requestPermission(String permission, int requestCode) {
        String[] permissions = {permission};
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            // Same request code and a single PERMISSION_GRANTED result, so the subclass's callback
            // cannot tell this from a system answer.
            onRequestPermissionsResult(requestCode, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        } else {
            ActivityCompat.requestPermissions(this, permissions, requestCode);
        }
    }

    public boolean hasPermissionForRecording(String[] permissions, int[] grantResults) {
        return isGranted(permissions, grantResults, Manifest.permission.RECORD_AUDIO);
    }

    public boolean hasPermissionForReadingFiles(String[] permissions, int[] grantResults) {
        // Either permission counts, so one handler serves the request made on any API level.
        return isGranted(permissions, grantResults, Manifest.permission.READ_EXTERNAL_STORAGE)
                || isGranted(permissions, grantResults, Manifest.permission.READ_MEDIA_AUDIO);
    }

    private static boolean isGranted(String[] permissions, int[] grantResults, String permission) {
        // The loop stops at the shorter array, so an empty result array, as the system gives when
        // the request is interrupted, yields false; only the first entry naming the permission is
        // checked.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (permission.equals(permissions[i])) {
                return grantResults[i] == PackageManager.PERMISSION_GRANTED;
            }
        }
        return false;
    }

    /**
     * The welcome dialog of the Generic instrument, shown once while it is open.
     */
    public void showOtherInstrumentsDialog() {
        // Keeping the last dialog lets a repeated call while it is up do nothing instead of
        // stacking a second one.
        if (otherInstrumentsDialog != null && otherInstrumentsDialog.isShowing()) {
            return;
        }
        otherInstrumentsDialog = new AlertDialog.Builder(this, R.style.MyDialog)
                .setTitle(R.string.welcome_title)
                .setMessage(R.string.generic_welcome_text)
                .setPositiveButton(R.string.alert_ok_button, null)
                .show();
    }

    protected void onMusicStyleChanged(InstrumentMusicStyle instrumentMusicStyle) {
        try {
            MusicStyleHandler.getInstance().updateMusicStyle(instrumentMusicStyle);
        } catch (Exception e) {
            logError(TAG, new ViolinException("Exception onMusicStyleChanged", e), "onMusicStyleChanged");
        }
    }

    /**
     * Opens the app's screen whose label is the given one.
     */
    public void onNavigationDrawerItemSelected(String label) {
        try {
            PackageManager packageManager = getPackageManager();
            // GET_ACTIVITIES fills in the package's declared activities, whose labels are compared
            // as the user sees them; the first match is started and no match does nothing.
            ActivityInfo[] activities = packageManager.getPackageInfo(getPackageName(),
                    PackageManager.GET_ACTIVITIES).activities;
            for (ActivityInfo activityInfo : activities) {
                if (label.equals(activityInfo.loadLabel(packageManager).toString())) {
                    startActivity(new Intent().setClassName(this, activityInfo.name));
                    return;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            logError(TAG, new ViolinException("No screen for " + label, e), "onNavigationDrawerItemSelected");
        }
    }
}
