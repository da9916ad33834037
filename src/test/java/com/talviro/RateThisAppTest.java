/*
 * Seeds the RateThisApp preferences with an install age and a launch count, then either starts
 * WebViewActivity or calls showRateDialogIfNeeded, and reads the latest dialog. Starting
 * WebViewActivity counts one more launch, so 9 stored launches become the 10th. The second test
 * checks each threshold, the reset done by the later button and the opt-out stored by no thanks.
 */
package com.talviro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.talviro.activity.WebViewActivity;
import com.talviro.utilities.RateThisApp;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The rating prompt, counted and shown from WebViewActivity's start.
 */
public class RateThisAppTest extends AppTestBase {

    /**
     * One day in milliseconds: 86,400,000.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private SharedPreferences counts(long installed_days_ago, int launches) {
        SharedPreferences prefs = app.getSharedPreferences("RateThisApp", Context.MODE_PRIVATE);
        // Backdates the install date by whole days, so 7 gives now minus 604,800,000 ms.
        prefs.edit().putLong("rta_install_date", System.currentTimeMillis() - installed_days_ago * DAY).putInt("rta_launch_times", launches).apply();
        return prefs;
    }

    @Test
    public void theTenthLaunchOfAWeekOldAppAsksAndRateOpensTheStorePage() throws Exception {
        counts(7, 9);
        WebViewActivity activity = webView().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.rate_dialog_title), shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Rate opens the store page for the app's own package.
        assertEquals("market://details?id=com.talviro", shadowOf(activity).getNextStartedActivity().getDataString());

        counts(30, 50);
        // Even above both thresholds, the opt-out stored by rate prevents a new dialog, so the
        // latest dialog is still the first one.
        RateThisApp.showRateDialogIfNeeded(activity);
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void itWaitsForBothThresholdsLaterCountsAgainAndNoThanksStopsAsking() throws Exception {
        WebViewActivity activity = webView().get();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        SharedPreferences prefs = app.getSharedPreferences("RateThisApp", Context.MODE_PRIVATE);
        // A fresh start stores one launch and an install date within the last day.
        assertEquals(1, prefs.getInt("rta_launch_times", 0));
        assertTrue(prefs.getLong("rta_install_date", 0) > System.currentTimeMillis() - DAY);

        // 6 days with 30 launches, then 8 days with 9 launches: each misses one threshold, so no
        // dialog appears.
        counts(6, 30);
        RateThisApp.showRateDialogIfNeeded(activity);
        counts(8, 9);
        RateThisApp.showRateDialogIfNeeded(activity);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        counts(8, 10);
        RateThisApp.showRateDialogIfNeeded(activity);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        // Later resets the count to 0, and the next start counts 1.
        assertEquals(0, prefs.getInt("rta_launch_times", -1));
        RateThisApp.onStart(activity);
        assertEquals(1, prefs.getInt("rta_launch_times", -1));

        counts(8, 10);
        RateThisApp.showRateDialogIfNeeded(activity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        counts(8, 10);
        RateThisApp.showRateDialogIfNeeded(activity);
        // It is the same instance because no thanks stored the opt-out, so no new dialog was
        // built.
        assertTrue(dialog == ShadowAlertDialog.getLatestAlertDialog());
    }
}
