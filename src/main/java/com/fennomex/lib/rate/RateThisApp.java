/*
 * Decides when to offer a rating prompt and shows it, keeping its state in one private
 * SharedPreferences file. onStart must run on each launch: it records the first-launch time, bumps
 * the launch count and copies install date, count and opt-out flag into static fields.
 * showRateDialogIfNeeded reads only those static fields, so it depends on onStart having run first
 * in the process. The dialog's buttons write back to the same file: accepting or declining sets
 * the opt-out flag, while the neutral button or cancelling erases the date and count so both
 * thresholds start over.
 */
package com.fennomex.lib.rate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.Date;

/*
 * Display "Rate This App" dialog after some conditions have been satisfied.
 *
 * ex.
 *
 * public class SampleActivity extends Activity {
 *     protected void onStart() {
 *         super.onStart();
 *         RateThisApp.onStart(this);
 *         RateThisApp.showRateDialogIfNeeded(this, requestCode);
 *     }
 * }
 *
 */
public class RateThisApp {
    private static final String TAG = RateThisApp.class.getSimpleName();
    public static final boolean DEBUG = false;

    public static final int INSTALL_DAYS = 7; // Minimum # of days after installation before a rating dialog will be shown
    public static final int LAUNCH_TIMES = 10; // Minimum # of app launches before a rating dialog will be shown

    /**
     * These default to the class-load time, zero launches and no opt-out until onStart overwrites
     * them from the stored values.
     */
    private static Date mInstallDate = new Date();
    private static int mLaunchTimes = 0;
    private static boolean mOptOut = false;

    private static final String PREF_NAME = "FennoMexRateThisApp"; // Name of the SharedPreferences filename
    private static final String KEY_INSTALL_DATE = "FennoMex_rta_install_date";
    private static final String KEY_LAUNCH_TIMES = "FennoMex_rta_launch_times";
    private static final String KEY_OPT_OUT = "FennoMex_rta_opt_out";

    public static void onStart(Activity activity) {
        SharedPreferences pref = activity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        // Record the install date on the first launch
        if (pref.getLong(KEY_INSTALL_DATE, 0) == 0L) {
            Date now = new Date();
            editor.putLong(KEY_INSTALL_DATE, now.getTime());
            log("First install: " + now.toString());
        }

        // Increment launch times
        int launch_times = pref.getInt(KEY_LAUNCH_TIMES, 0);
        editor.putInt(KEY_LAUNCH_TIMES, ++launch_times);
        log("Launch times; " + launch_times);

        // commit writes synchronously, and the reads below see the values just put, so the static
        // fields get the incremented count.
        editor.commit();

        mInstallDate = new Date(pref.getLong(KEY_INSTALL_DATE, 0));
        mLaunchTimes = pref.getInt(KEY_LAUNCH_TIMES, 0);
        mOptOut = pref.getBoolean(KEY_OPT_OUT, false);

        printStatus(activity);
    }

    public static void showRateDialogIfNeeded(Activity activity, int requestCode) {
        if (shouldShowRateDialog())
            showRateDialog(activity, requestCode);
    }

    private static boolean shouldShowRateDialog() {
        // Opt-out outranks both thresholds, and after it either threshold alone is enough to show
        // the dialog.
        if (mOptOut)
            return false;

        if (mLaunchTimes >= LAUNCH_TIMES)
            return true;

        // Seven days is 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms; the trailing 1000L makes the
        // last multiplication a long one.
        long threshold = INSTALL_DAYS * 24 * 60 * 60 * 1000L;
        long diff = new Date().getTime() - mInstallDate.getTime();
        return (diff >= threshold);
    }

    public static void showRateDialog(final Activity activity, final int requestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.rta_dialog_title);
        builder.setMessage(R.string.rta_dialog_message);
        builder.setPositiveButton(R.string.rta_dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The package name selects this app's store page, and the outcome of that activity
                // comes back to the caller under requestCode.
                String appId = activity.getPackageName();
                Intent rateIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + appId));

                activity.startActivityForResult(rateIntent, requestCode);
                // Accepting and declining both set the opt-out flag, so shouldShowRateDialog
                // returns false from the next onStart on.
                setOptOut(activity, true);
            }
        });
        builder.setNeutralButton(R.string.rta_dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clearing the date and count restarts both thresholds at the next onStart, while
                // the opt-out flag is kept; the static fields keep their old values until that
                // onStart reloads them.
                clearSharedPreferences(activity);
            }
        });
        builder.setNegativeButton(R.string.rta_dialog_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setOptOut(activity, true);
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                clearSharedPreferences(activity);
            }
        });
        builder.create().show();
    }

    private static void clearSharedPreferences(Activity activity) {
        SharedPreferences pref = activity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(KEY_INSTALL_DATE);
        editor.remove(KEY_LAUNCH_TIMES);
        editor.commit();
    }

    private static void setOptOut(Activity activity, boolean optOut) {
        SharedPreferences pref = activity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(KEY_OPT_OUT, optOut);
        editor.commit();
    }

    private static void printStatus(Activity activity) {
        SharedPreferences pref = activity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        log("*** RateThisApp Status ***");
        log("Install Date: " + new Date(pref.getLong(KEY_INSTALL_DATE, 0)));
        log("Launch Times: " + pref.getInt(KEY_LAUNCH_TIMES, 0));
        log("Opt out: " + pref.getBoolean(KEY_OPT_OUT, false));
    }

    private static void log(String message) {
    }

}
