package com.talviro;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.talviro.activity.MainActivity;
import com.talviro.activity.WebViewActivity;
import com.talviro.stubs.MobileApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app under Robolectric as the Android launcher would, and prints what the screen does:
 * mvn -q test -Dtest=StartApp [-Durl=https://deals.example/sofia] [-Dlog=true]
 * Its name is left out of `mvn test`. The mobile API runs on its stand-in (stubs/server).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // With -Dlog=true, Android log lines go to standard output; any other value gives a null
        // stream, which keeps them quiet.
        ShadowLog.stream = "true".equals(System.getProperty("log")) ? System.out : null;
        MobileApiServer api = MobileApiServer.start();
        // a device has its own android id; Robolectric's has none
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c2a91d07e6b48");
        // With no -Durl, the intent is a launcher start. With a url, it is a VIEW intent carrying
        // that link, as when a link opens the app.
        String url = System.getProperty("url");
        Intent intent = url == null
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Setting the class makes the intent explicit, so MainActivity is built whatever action,
        // category or data it carries.
        intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        System.out.println("start: " + intent);

        AppTestBase.catchExit();    // the redirect to an outside browser ends the app with System.exit
        ActivityController<MainActivity> main;
        try {
            // setup runs create, start, resume and visible, so the redirect check in the
            // activity's startup runs inside this try.
            main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        } catch (SecurityException exit) {
            // The activity started just before the exit is the outside browser, and its data is
            // the address it was sent to.
            Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            System.out.println("MainActivity opens an outside browser: " + browser.getData() + ", then " + exit.getMessage());
            return;
        } finally {
            // Clearing the security manager lets later code and the JVM exit in the normal way
            // again.
            System.setSecurityManager(null);
        }
        System.out.println("screen: MainActivity, splash screen shown");

        // The wait is real time, long enough to pass the splash delay. idle then runs what is
        // queued on the main looper, so the next activity has been started before it is read.
        Thread.sleep(2500);    // the splash screen's 2 s
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        System.out.println("screen: MainActivity opens " + next.getComponent().getShortClassName() + " (finishing: " + main.get().isFinishing() + ")");

        // The activity is only created here, so the URL printed next is the one loaded during
        // onCreate, before start and resume.
        ActivityController<WebViewActivity> web = Robolectric.buildActivity(WebViewActivity.class, next).create();
        System.out.println("WebView loads: " + shadowOf(WebViewActivity.app_webview).getLastLoadedUrl());
        System.out.println("user agent: " + WebViewActivity.app_webview.getSettings().getUserAgentString());
        web.start().resume().visible();

        // The stored flag is keyed by the build version, so each build registers its android id
        // once.
        String flag = "android_id_sent_" + WebViewActivity.ua_app_build_version;
        System.out.println("mobile API stand-in got registerandroid: " + api.awaitRegistration("android_id", MainActivity._android_id, 15000));
        // Polls at most 100 times, 100 ms apart, so for about 10 s, until the flag is in the app's
        // shared preferences. If it never arrives, the print shows null.
        for (int i = 0; i < 100 && !WebViewActivity.webview_variables.contains(flag); i++) {
            Thread.sleep(100);
        }
        System.out.println("stored " + flag + " = " + WebViewActivity.webview_variables.getAll().get(flag));
    }
}
