/*
 * Drives WebViewActivity as its WebView page and JavaScript bridge would, and checks each outcome
 * on Robolectric's shadows. The outcomes are toasts, dialogs, permission requests, alarms,
 * download requests, activity results and the loaded URL. Each test builds the activity through
 * the base class's webView(), then calls either the bridge object registered on the page or the
 * page's chrome client. Permissions start ungranted, and grant() turns them on partway through, so
 * one test covers both the asking path and the granted path. The shared preferences in
 * webview_variables outlive a single activity, and the daily location limit relies on that.
 */
package com.talviro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.widget.TextView;

import com.talviro.activity.MainActivity;
import com.talviro.activity.WebViewActivity;
import com.talviro.utilities.JSInterface;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Keys, location, the background GPS check, the PDF download, file upload, permission dialogs
 * and recreate, started where WebViewActivity and its bridge start them.
 */
public class WebViewActivityTest extends AppTestBase {

    private JSInterface bridge() {
        // The bridge is looked up on the page under ua_app with "Application" replaced by "App".
        // For example, a ua_app of "XApplication" gives the name "XApp".
        return (JSInterface) page().getJavascriptInterface(WebViewActivity.ua_app.replace("Application", "App"));
    }

    private void grant(String permission) {
        // Grants on the application's shadow, so every later permission check in the app sees the
        // permission as granted.
        shadowOf(app).grantPermissions(permission);
    }

    @Test
    public void backGoesBackOrEndsTheAppAndMenuAndSearchToggleTheirSections() throws Exception {
        WebViewActivity activity = webView().get();
        page().pushEntryToHistory("https://deals.example");
        page().pushEntryToHistory("https://deals.example/sofia");
        // The event is null, so these key paths act on the key code alone. With two history
        // entries, back goes back once and reports the key as handled.
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_BACK, null));
        assertEquals(1, page().getGoBackInvocations());

        // Menu and search don't navigate. Each loads a javascript: URL that sets the page's
        // location hash to its section.
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_MENU, null));
        assertTrue(page().getLastLoadedUrl().contains("window.location.hash = '#mainmenu'"));
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_SEARCH, null));
        assertTrue(page().getLastLoadedUrl().contains("window.location.hash = '#search'"));

        // The first back used the only step of history, so this back ends the app. catchExit turns
        // exit(0) into a SecurityException with the message "exit 0".
        catchExit();
        try {
            activity.onKeyUp(KeyEvent.KEYCODE_BACK, null);
            fail("the app goes on with no history left");
        } catch (SecurityException exit) {
            assertEquals("exit 0", exit.getMessage());
        }
    }

    @Test
    public void thePageGetsTheLocationOrTheAppAsksForIt() throws Exception {
        WebViewActivity activity = webView().get();
        // Without the location permission, the bridge call asks for it with
        // LOCATION_PERMISSION_CODE. A denied answer gives the no_location_permission toast.
        bridge().getCurrentPosition();
        idle();
        assertEquals(WebViewActivity.LOCATION_PERMISSION_CODE, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(WebViewActivity.LOCATION_PERMISSION_CODE, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.no_location_permission), ShadowToast.getTextOfLatestToast());

        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        // The fix 42.6977, 23.3219 is the last known GPS location. Once it is granted, the page is
        // called with both values as quoted strings.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(42.6977);
        fix.setLongitude(23.3219);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        bridge().getCurrentPosition();
        idle();
        assertEquals("javascript:setCoordinatesFromAndroid('42.6977', '23.3219');", page().getLastLoadedUrl());
    }

    @Test
    public void withPermissionAndNoFixTheLocationDialogShowsAtMostOnceADay() throws Exception {
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<WebViewActivity> web = webView();
        // Removing the stored time lets the first call show the dialog. Its title tells this
        // dialog apart from the other rationale dialogs.
        WebViewActivity.webview_variables.edit().remove("ask_for_location_min").apply();
        bridge().getCurrentPosition();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.location_dialog_title), ((TextView) dialog.findViewById(R.id.txt_dia)).getText().toString());
        // After showing, the next allowed time is saved more than 86,000,000 ms (about 23.9 h)
        // ahead.
        assertTrue(WebViewActivity.webview_variables.getLong("ask_for_location_min", 0) > System.currentTimeMillis() + 86_000_000L);

        // A second call on the same activity, and another after a fresh activity, both show no new
        // dialog. The stored time still lies ahead and lives in the shared preferences, not in the
        // activity.
        bridge().getCurrentPosition();
        idle();
        web.pause().stop().destroy();
        webView();
        bridge().getCurrentPosition();
        idle();
        assertSame(dialog, ShadowDialog.getLatestDialog());

        // Moving the stored time 1 ms into the past lets the next call show a new dialog.
        WebViewActivity.webview_variables.edit().putLong("ask_for_location_min", System.currentTimeMillis() - 1).apply();
        bridge().getCurrentPosition();
        idle();
        assertFalse(dialog == ShadowDialog.getLatestDialog());
    }

    @Test
    public void thePagesGeolocationPromptIsAllowedOnlyWithThePermission() throws Exception {
        webView();
        AtomicReference<Boolean> allowed = new AtomicReference<>();
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> allowed.set(allow);
        // The page's own geolocation prompt is answered with allow false until the fine location
        // permission is granted, and true after.
        page().getWebChromeClient().onGeolocationPermissionsShowPrompt("https://deals.example", callback);
        assertFalse(allowed.get());
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        page().getWebChromeClient().onGeolocationPermissionsShowPrompt("https://deals.example", callback);
        assertTrue(allowed.get());
    }

    @Test
    public void pausingKeepsOneRepeatingGpsAlarmAndItsFiringRegistersInTheBackground() throws Exception {
        ActivityController<WebViewActivity> web = webView();
        // Pausing twice with a resume between them still leaves exactly one scheduled alarm,
        // repeating every 15 × 60 × 1000 = 900,000 ms.
        web.pause().resume().pause();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertEquals(15 * 60 * 1000L, alarm.interval);

        // A fresh id per run makes awaitRegistration match only the request sent by this alarm
        // firing.
        MainActivity._android_id = "alarm-" + System.nanoTime();
        // Sending the PendingIntent does what the alarm does when it fires. The background
        // registration it starts reports the app version.
        alarm.operation.send();
        idle();
        Map<String, String> registration = api.awaitRegistration("android_id", MainActivity._android_id, 10000);
        assertEquals(WebViewActivity.ua_app_version, registration.get("app_version"));
    }

    @Test
    public void aSitePdfIsDownloadedWithThePagesCookiesOnceStorageIsGranted() throws Exception {
        WebViewActivity activity = webView().get();
        // The cookie is set on the PDF's host, so the download request has to carry it.
        CookieManager.getInstance().setCookie("https://deals.example", "session=abc");
        // Without storage permission, the download is held back and storage is requested. No
        // request reaches DownloadManager yet.
        bridge().donwloadPDF("https://deals.example/vouchers/v-17.pdf");
        idle();
        assertEquals(WebViewActivity.STORAGE_PERMISSION_CODE, shadowOf(activity).getLastRequestedPermission().requestCode);
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(0, shadowOf(downloads).getRequestCount());

        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The permission result starts the held-back download. Its file is named after the URL's
        // last path segment and saved under Downloads, and download_pdf_file is cleared to "".
        activity.onRequestPermissionsResult(WebViewActivity.STORAGE_PERMISSION_CODE, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, shadowOf(downloads).getRequestCount());
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        assertEquals(Uri.parse("https://deals.example/vouchers/v-17.pdf"), shadowOf(request).getUri());
        assertTrue(shadowOf(request).getRequestHeaders().toString().contains("session=abc"));
        assertTrue(shadowOf(request).getDestination().getPath().endsWith(Environment.DIRECTORY_DOWNLOADS + "/v-17.pdf"));
        assertEquals("", WebViewActivity.download_pdf_file);

        // A PDF on another host and a site URL that does not end in .pdf are both skipped, so the
        // count stays at 1.
        bridge().donwloadPDF("https://other.example/v-18.pdf");
        bridge().donwloadPDF("https://deals.example/vouchers/v-18.html");
        idle();
        assertEquals(1, shadowOf(downloads).getRequestCount());

        // The completion broadcast is checked against the request's status. A successful status
        // gives the success toast.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        idle();
        assertEquals("Свалянето на ваучера завърши успешно.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theChosenFileATakenPhotoOrNullOnCancelReachesThePage() throws Exception {
        WebViewActivity activity = webView().get();
        AtomicReference<Uri[]> chosen = new AtomicReference<>();
        ValueCallback<Uri[]> callback = chosen::set;
        // Without storage permission the chooser is refused: it returns false and storage is
        // requested.
        assertFalse(page().getWebChromeClient().onShowFileChooser(view(), callback, null));
        assertEquals(WebViewActivity.STORAGE_PERMISSION_CODE, shadowOf(activity).getLastRequestedPermission().requestCode);

        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With storage permission, a GET_CONTENT chooser starts for FILE_CHOOSER_RESULT. The
        // chosen URI reaches the page's callback as a one-element array.
        assertTrue(page().getWebChromeClient().onShowFileChooser(view(), callback, null));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(WebViewActivity.FILE_CHOOSER_RESULT, chooser.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getAction());
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/1")));
        assertArrayEquals(new Uri[]{Uri.parse("content://media/external/images/1")}, chosen.get());

        // Opening the chooser without the camera permission also asked for the camera.
        assertEquals(WebViewActivity.CAMERA_PERMISSION_CODE, shadowOf(activity).getLastRequestedPermission().requestCode);
        page().getWebChromeClient().onShowFileChooser(view(), callback, null);
        // A cancelled chooser hands null to the callback.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(chosen.get());

        grant(Manifest.permission.CAMERA);
        // The public Pictures folder is created first, so the photo file can be made there.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        page().getWebChromeClient().onShowFileChooser(view(), callback, null);
        chooser = shadowOf(activity).getNextStartedActivityForResult();
        // With the camera granted, the chooser's first initial intent is a camera capture whose
        // EXTRA_OUTPUT is the photo's URI. A RESULT_OK with no data returns that photo.
        Intent camera = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertEquals(1, chosen.get().length);
        assertEquals(photo.getPath(), chosen.get()[0].getPath());
    }

    @Test
    public void eachRationaleDialogShowsItsTextsAndItsButtonsAct() throws Exception {
        WebViewActivity activity = webView().get();
        // Each row holds a permission, the dialog's title and text, and the request code that the
        // yes button must use.
        Object[][] dialogs = {
                {Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.storage_dialog_title, R.string.storage_dialog_text, WebViewActivity.STORAGE_PERMISSION_CODE},
                {Manifest.permission.CAMERA, R.string.camera_dialog_title, R.string.camera_dialog_text, WebViewActivity.CAMERA_PERMISSION_CODE},
                {Manifest.permission.ACCESS_FINE_LOCATION, R.string.location_dialog_title, R.string.location_dialog_text, WebViewActivity.LOCATION_PERMISSION_CODE}};
        // Clears the daily location limit so the location row's dialog is not held back.
        WebViewActivity.webview_variables.edit().remove("ask_for_location_min").apply();
        for (Object[] d : dialogs) {
            // Once Android reports that a rationale should be shown, each request method opens the
            // app's own dialog instead of asking at once.
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale((String) d[0], true);
            if (d[3].equals(WebViewActivity.STORAGE_PERMISSION_CODE)) activity.requestStoragePermission();
            if (d[3].equals(WebViewActivity.CAMERA_PERMISSION_CODE)) activity.requestCameraPermission();
            if (d[3].equals(WebViewActivity.LOCATION_PERMISSION_CODE)) activity.requestLocationPermission();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(app.getString((Integer) d[1]), ((TextView) dialog.findViewById(R.id.txt_dia)).getText().toString());
            assertEquals(app.getString((Integer) d[2]), ((TextView) dialog.findViewById(R.id.txt_dia2)).getText().toString());
            assertEquals(app.getString(R.string.dialog_yes), ((TextView) dialog.findViewById(R.id.btn_yes)).getText().toString());
            dialog.findViewById(R.id.btn_yes).performClick();
            assertFalse(dialog.isShowing());
            assertEquals(d[3], shadowOf(activity).getLastRequestedPermission().requestCode);
        }
        // The no button closes the dialog and asks for nothing, so the last request is still the
        // location one from the loop.
        activity.requestStoragePermission();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_no).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(WebViewActivity.LOCATION_PERMISSION_CODE, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void theWebViewsHistorySurvivesARecreate() throws Exception {
        ActivityController<WebViewActivity> web = webView();
        page().pushEntryToHistory("https://deals.example");
        page().pushEntryToHistory("https://deals.example/varna");
        // After recreate, view() is the new activity's WebView. It still holds both history
        // entries, with the second as the current one.
        web.recreate();
        assertTrue(view().canGoBack());
        assertEquals("https://deals.example/varna", view().copyBackForwardList().getCurrentItem().getUrl());
    }
}
