/*
 * Checks how the WebView's client handles navigation and load errors, and how the offline screen
 * opens and closes. Hand-made WebResourceRequest and WebResourceError objects feed the client
 * directly. Results are read from the static fields of WebViewActivity, the page shadow, toasts
 * and the activities the application started. A test can switch the connection off or on through
 * ConnectivityManager's shadow. The offline screen is shown at most once while it is alive.
 */
package com.talviro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talviro.activity.NoInternetIntent;
import com.talviro.activity.WebViewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/**
 * In-app navigation and the offline screen, through the WebView's own client.
 */
public class WebViewControllerTest extends AppTestBase {

    private static WebResourceRequest request(String url) {
        return request(url, true);
    }

    /**
     * The fake request is always a GET with a gesture, no redirect and no headers. Only the URL
     * and whether it is for the main frame vary.
     */
    private static WebResourceRequest request(String url, boolean main_frame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return main_frame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private static WebResourceError error(int code, String description) {
        return new WebResourceError() {
            public int getErrorCode() { return code; }
            public CharSequence getDescription() { return description; }
        };
    }

    private static WebViewClient client() {
        return page().getWebViewClient();
    }

    private void offline() {
        // A null active network makes the app see no connection at all.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private Intent nextStarted() {
        // Each call takes the next started activity off the application's list, and returns null
        // once the list is empty.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void sitePagesAndPaymentsLoadInPlaceAndOtherUrlsGoToAnOutsideApp() throws Exception {
        webView();
        // The bar is hidden first, so the assert below shows that the in-place load made it
        // visible.
        WebViewActivity.app_progressbar.setVisibility(View.GONE);
        // Site pages load in the WebView, so the client returns false and records the URL in
        // _last_url.
        assertFalse(client().shouldOverrideUrlLoading(view(), request("https://m.deals.example/cart")));
        assertEquals("https://m.deals.example/cart", WebViewActivity._last_url);
        assertEquals(View.VISIBLE, WebViewActivity.app_progressbar.getVisibility());

        // On the payment host, only this ClientHandler path stays in the app. Any other path there
        // goes to an outside app.
        assertFalse(client().shouldOverrideUrlLoading(view(), request("https://mdpay.fibank.bg/ecomm/ClientHandler")));
        assertEquals("https://mdpay.fibank.bg/ecomm/ClientHandler", WebViewActivity._last_url);

        assertTrue(client().shouldOverrideUrlLoading(view(), request("https://mdpay.fibank.bg/other")));
        assertEquals("https://mdpay.fibank.bg/other", nextStarted().getDataString());
        // A host that only ends in the site's name is still an outside URL, and outside URLs leave
        // _last_url unchanged.
        assertTrue(client().shouldOverrideUrlLoading(view(), request("https://xdeals.example/")));
        assertEquals("https://xdeals.example/", nextStarted().getDataString());
        assertEquals("https://mdpay.fibank.bg/ecomm/ClientHandler", WebViewActivity._last_url);
    }

    @Test
    public void aUrlNoAppTakesGetsItsFallback() throws Exception {
        webView();
        // only a browser is installed
        ComponentName browser = new ComponentName("org.browser", "org.browser.Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        web.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        // With checkActivities on, starting an intent that no installed activity accepts throws
        // ActivityNotFoundException, as it would on a device.
        shadowOf(app).checkActivities(true);

        String[][] cases = {
                {"bitcoin:1BoatSLRHtKNngkdXEeobR76b53LETtpyT", app.getString(R.string.no_bitcoin_installed)},
                {"mailto:info@deals.example", app.getString(R.string.no_mail_installed)},
                {"fb-messenger://user/1", app.getString(R.string.no_messenger_installed)},
                {"viber://chat?number=1", app.getString(R.string.no_viber_installed)}};
        // Each of these schemes, with no app to take it, ends in its own toast instead of starting
        // anything.
        for (String[] c : cases) {
            assertTrue(client().shouldOverrideUrlLoading(view(), request(c[0])));
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
        }
        // An unhandled epaybg link opens that app's Play Store page.
        assertTrue(client().shouldOverrideUrlLoading(view(), request("epaybg://pay?id=1")));
        assertEquals("https://play.google.com/store/apps/details?id=bg.epay.app", nextStarted().getDataString());
        // The geo coordinates become ll and a q query is kept. For example,
        // geo:42.69,23.32?q=Sofia becomes ?q=Sofia&ll=42.69,23.32, and without q only ll is sent.
        assertTrue(client().shouldOverrideUrlLoading(view(), request("geo:42.69,23.32?q=Sofia")));
        assertEquals("http://maps.google.com/maps/?q=Sofia&ll=42.69,23.32", nextStarted().getDataString());
        assertTrue(client().shouldOverrideUrlLoading(view(), request("geo:42.69,23.32")));
        assertEquals("http://maps.google.com/maps/?ll=42.69,23.32", nextStarted().getDataString());
        // The older String overload of shouldOverrideUrlLoading takes the same geo path.
        assertTrue(client().shouldOverrideUrlLoading(view(), "geo:42.15,24.75"));
        assertEquals("http://maps.google.com/maps/?ll=42.15,24.75", nextStarted().getDataString());
        // The toast cases and the fallbacks above started nothing else.
        assertNull(nextStarted());
    }

    @Test
    public void noConnectionOrAFailingPageOpensTheOfflineScreenOnce() throws Exception {
        webView();
        // The array lets the anonymous WebView count its stopLoading calls.
        int[] stops = {0};
        WebView frame = new WebView(app) {
            @Override
            public void stopLoading() {
                stops[0]++;
            }
        };
        // An error on a sub-resource, not the main frame, is ignored and loading is not stopped.
        client().onReceivedError(frame, request("https://deals.example/static/app.css", false), error(WebViewClient.ERROR_CONNECT, "net::ERR_CONNECTION_REFUSED"));
        assertEquals(0, stops[0]);
        client().onReceivedError(view(), request("https://deals.example/ajax/cities"), error(WebViewClient.ERROR_TIMEOUT, "net::ERR_TIMED_OUT"));
        client().onReceivedError(view(), request("https://www.googletagmanager.com/gtm"), error(WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED"));
        // A main-frame error while the device is online stops that frame's loading. None of these
        // errors opens the offline screen.
        client().onReceivedError(frame, request("https://deals.example/sofia"), error(WebViewClient.ERROR_BAD_URL, "net::ERR_INVALID_URL"));
        assertTrue(stops[0] > 0);
        assertNull(nextStarted());

        int reloads = page().getReloadInvocations();
        // A cache-miss error reloads the page instead.
        client().onReceivedError(view(), request("https://deals.example/cart"), error(WebViewClient.ERROR_UNKNOWN, "net::ERR_CACHE_MISS"));
        assertTrue(page().getReloadInvocations() > reloads);
        assertNull(nextStarted());

        offline();
        // Offline, navigation still returns false, and the offline screen is started.
        assertFalse(client().shouldOverrideUrlLoading(view(), request("https://deals.example/sofia")));
        Intent offline = nextStarted();
        assertEquals(NoInternetIntent.class.getName(), offline.getComponent().getClassName());
        ActivityController<NoInternetIntent> screen = Robolectric.buildActivity(NoInternetIntent.class, offline).setup();

        // While that screen is alive, a new error does not start a second one.
        client().onReceivedError(view(), request("https://deals.example/sofia"), error(WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED"));
        assertNull(nextStarted());

        // Once it is destroyed, the next error opens the offline screen again.
        screen.destroy();
        client().onReceivedError(view(), request("https://deals.example/sofia"), error(WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED"));
        assertEquals(NoInternetIntent.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void theOfflineScreenGoesBackToTheSiteOnceTheConnectionIsBack() throws Exception {
        webView();
        WebViewActivity._last_url = "https://deals.example/plovdiv";
        offline();
        ActivityController<NoInternetIntent> screen = Robolectric.buildActivity(NoInternetIntent.class).setup();
        // Retry while still offline keeps the screen open and shows the no_internet_still toast.
        screen.get().findViewById(R.id.no_internet_retry).performClick();
        assertFalse(screen.get().isFinishing());
        assertEquals(app.getString(R.string.no_internet_still), ShadowToast.getTextOfLatestToast());

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        // Once connected, retry closes the screen and reloads the last in-app URL in the WebView.
        screen.get().findViewById(R.id.no_internet_retry).performClick();
        assertTrue(screen.get().isFinishing());
        assertEquals("https://deals.example/plovdiv", page().getLastLoadedUrl());

        WebViewActivity.app_progressbar.setVisibility(View.VISIBLE);
        // Just after that reload, the first page start hides the progress bar. The next one shows
        // it again.
        client().onPageStarted(view(), "https://deals.example/plovdiv", null);
        assertEquals(View.GONE, WebViewActivity.app_progressbar.getVisibility());
        client().onPageStarted(view(), "https://deals.example/plovdiv", null);
        assertEquals(View.VISIBLE, WebViewActivity.app_progressbar.getVisibility());
    }
}
