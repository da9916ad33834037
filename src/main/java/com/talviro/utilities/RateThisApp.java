/*
 * Decides when to show a rating dialog from three values in the private RateThisApp preferences:
 * the first-start time, a launch count and an opt-out flag. init must store a Config before
 * showRateDialogIfNeeded runs, since that method reads config's fields directly. onStart raises
 * the launch count on each start. The dialog appears only when the app is old enough, the count
 * has reached launchTimes and no opt-out is stored. Rate and no thanks both store the opt-out,
 * while later resets the count.
 */
package com.talviro.utilities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.talviro.R;

/**
 * Asks the user to rate the app once it is installDays old and was launched launchTimes times,
 * until the user rates it or says no thanks.
 */
public class RateThisApp {

    private static final String PREF_NAME = "RateThisApp";
    private static final String KEY_INSTALL_DATE = "rta_install_date";
    private static final String KEY_LAUNCH_TIMES = "rta_launch_times";
    private static final String KEY_OPT_OUT = "rta_opt_out";

    /**
     * Set only by init and shared by every later call to showRateDialogIfNeeded.
     */
    private static Config config;

    public static class Config {
        private final int installDays;
        private final int launchTimes;

        public Config(int installDays, int launchTimes) {
            this.installDays = installDays;
            this.launchTimes = launchTimes;
        }
    }

    public static void init(Config _config) {
        config = _config;
    }

    /**
     * Call on each start of the app: stores the install date on the first start and counts the
     * launches.
     */
    public static void onStart(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // A stored 0 means no install date yet, so only the first start writes one and later
        // starts keep it.
        if (prefs.getLong(KEY_INSTALL_DATE, 0) == 0) {
            editor.putLong(KEY_INSTALL_DATE, System.currentTimeMillis());
        }
        editor.putInt(KEY_LAUNCH_TIMES, prefs.getInt(KEY_LAUNCH_TIMES, 0) + 1);
        editor.apply();
        // apply updates the in-memory preferences at once, so this read already shows the new
        // count.
        MyDebugger.debug("i", "RateThisApp", "onStart", "launch times: " + prefs.getInt(KEY_LAUNCH_TIMES, 0));
    }

    public static void showRateDialogIfNeeded(final Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        long install_date = prefs.getLong(KEY_INSTALL_DATE, 0);
        int launch_times = prefs.getInt(KEY_LAUNCH_TIMES, 0);
        // installDays days of 1000*60*60*24 ms
        boolean old_enough = System.currentTimeMillis() - install_date >= config.installDays * 86400000L;
        MyDebugger.debug("i", "RateThisApp", "showRateDialogIfNeeded", "launch_times: " + launch_times + "; old enough: " + old_enough);
        // Any one of these skips the dialog: an opt-out, an install younger than installDays, or
        // fewer than launchTimes launches. For example, with Config(7, 10), an 8-day-old install
        // at 9 launches returns here.
        if (prefs.getBoolean(KEY_OPT_OUT, false) || !old_enough || launch_times < config.launchTimes) {
            return;
        }

        new AlertDialog.Builder(context)
                .setTitle(R.string.rate_dialog_title)
                .setMessage(R.string.rate_dialog_message)
                .setPositiveButton(R.string.rate_dialog_ok, (dialog, which) -> {
                    // The opt-out is stored before the store is opened, so the app stops asking
                    // even if opening the store fails.
                    prefs.edit().putBoolean(KEY_OPT_OUT, true).apply();
                    try {
                        // If no app handles the market: URI, startActivity throws, and the catch
                        // only logs the error.
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
                    } catch (Exception e) {
                        MyDebugger.debug("e", "RateThisApp", "showRateDialogIfNeeded", "can't open the store: " + e.toString());
                        FirebaseCrashlytics.getInstance().log(e.toString());
                    }
                })
                // later: the launches are counted again from nought
                .setNeutralButton(R.string.rate_dialog_cancel, (dialog, which) -> prefs.edit().putInt(KEY_LAUNCH_TIMES, 0).apply())
                .setNegativeButton(R.string.rate_dialog_no, (dialog, which) -> prefs.edit().putBoolean(KEY_OPT_OUT, true).apply())
                .show();
    }
}
