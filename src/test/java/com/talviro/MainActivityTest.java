/*
 * Follows the launch path: MainActivity's splash starts WebViewActivity, and then the WebView's
 * first URL, user agent and bridge are checked. Deep links are tested both on a cold start and
 * through onNewIntent. A link outside the allowed paths is sent to a redirect page and the app
 * exits. A notification tap cancels its notification and opens its URL only when that URL is on
 * the site.
 */
package com.talviro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.talviro.activity.MainActivity;
import com.talviro.activity.WebViewActivity;
import com.talviro.utilities.JSInterface;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.Set;

/**
 * Launch, deep links and a notification's tap, from MainActivity to the WebView.
 */
public class MainActivityTest extends AppTestBase {

    @Test
    public void launchOpensTheStartPageWithTheAppsUserAgentAndBridge() throws Exception {
        Intent started = splash(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());

        webView(started);
        String agent = view().getSettings().getUserAgentString();
        // The user agent must end with the app name, the device and the android id that startApp
        // set.
        assertTrue(agent, agent.matches(".+ /// App:" + WebViewActivity.ua_app + "; device:.+; androidId:" + ANDROID_ID + ";"));
        // the page calls the bridge by the app's name in the user agent, "...Application" as "...App"
        Map<String, Object> bridges = ReflectionHelpers.getField(page(), "javascriptInterfaces");
        // ShadowWebView keeps the added interfaces in a private map, read here by reflection to
        // check that exactly one is registered.
        assertEquals(Set.of(WebViewActivity.ua_app.replace("Application", "App")), bridges.keySet());
        assertTrue(bridges.values().iterator().next() instanceof JSInterface);
        // A plain launch loads the start page.
        assertEquals("https://deals.example", loaded);
    }

    @Test
    public void deepLinkToASitePathOpensItOnColdStartAndThroughOnNewIntent() throws Exception {
        ActivityController<WebViewActivity> web = webView(splash(new Intent(Intent.ACTION_VIEW, Uri.parse("https://deals.example/sofia/restaurants?p=2"))));
        assertEquals("https://deals.example/sofia/restaurants?p=2", loaded);
        // Pausing puts the WebView in the background, as happens before a second link arrives.
        web.pause();

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        // A link sent to a running MainActivity arrives through onNewIntent.
        main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://deals.example/members/42")));
        webView(shadowOf(main.get()).getNextStartedActivity());
        assertEquals("https://deals.example/members/42", loaded);
    }

    @Test
    public void deepLinkToAnyOtherPathGoesToTheRedirectPage() throws Exception {
        catchExit();
        try {
            // MainActivity exits during setup, so this call never returns normally.
            Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://deals.example/about-us"), app, MainActivity.class)).setup();
            fail("the app goes on");
        } catch (SecurityException exit) {
            assertEquals("exit 0", exit.getMessage());
        }
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The redirect page receives the whole link after a #.
        assertEquals("http://redirect.example/appredir.html#https://deals.example/about-us", browser.getDataString());
    }

    @Test
    public void notificationTapCancelsItAndOpensOnlyASiteUrl() throws Exception {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications.notify(1, new Notification());
        Intent tap = new Intent().putExtra("notification_id", 1).putExtra("url", "https://deals.example/travel/greece");
        webView(splash(tap));
        // The tap's notification_id 1 cancels the notification that was posted under id 1.
        assertEquals(0, shadowOf(notifications).size());
        assertEquals("https://deals.example/travel/greece", loaded);

        // A URL on another host is not opened, so the loaded page stays the one from the first
        // tap.
        webView(splash(new Intent().putExtra("notification_id", 1).putExtra("url", "https://other.example/travel")));
        assertEquals("https://deals.example/travel/greece", loaded);
    }
}
