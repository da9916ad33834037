package com.talviro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import com.talviro.activity.MainActivity;
import com.talviro.activity.WebViewActivity;
import com.talviro.stubs.MobileApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.security.Permission;

/**
 * Starts the app's screens as the app joins them, with the mobile API on its stand-in. The app
 * keeps its state in statics, which live on from one test to the next: they are set back here.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static final String ANDROID_ID = "5f3c2a91d07e6b48";
    private static final String START_URL = WebViewActivity._last_url;    // read before any test sets it
    protected MobileApiServer api;
    protected Application app;
    protected String loaded;

    @Before
    public void startApp() throws Exception {
        api = MobileApiServer.start();
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        MainActivity._context = app;    // as MainActivity's onCreate sets them on launch
        MainActivity._android_id = ANDROID_ID;
        WebViewActivity._last_url = START_URL;
        WebViewActivity.no_internet_intent = false;
        WebViewActivity.no_internet_button = false;
        WebViewActivity.download_pdf_file = "";
        WebViewActivity.start_rating_ask = true;
        MainActivity.intent_notification_url = "";
    }

    @After
    public void allowExit() {
        System.setSecurityManager(null);
    }

    /** Launches MainActivity, waits out its 2 s splash screen and returns the intent it starts. */
    protected Intent splash(Intent intent) throws InterruptedException {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent.setClass(app, MainActivity.class)).setup();
        Thread.sleep(2200);
        idle();
        return shadowOf(main.get()).getNextStartedActivity();
    }

    /** WebViewActivity as MainActivity.startGrabo starts it; loaded is the page its onCreate loads. */
    protected ActivityController<WebViewActivity> webView(Intent intent) {
        ActivityController<WebViewActivity> web = Robolectric.buildActivity(WebViewActivity.class, intent.setClass(app, WebViewActivity.class)).create();
        loaded = page().getLastLoadedUrl();
        return web.start().postCreate(null).resume().visible();
    }

    protected ActivityController<WebViewActivity> webView() {
        return webView(new Intent());
    }

    protected static ShadowWebView page() {
        return shadowOf(WebViewActivity.app_webview);
    }

    protected static WebView view() {
        return WebViewActivity.app_webview;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** System.exit throws instead, so that the test can see it. */
    protected static void catchExit() {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
    }
}
