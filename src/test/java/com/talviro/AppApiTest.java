/*
 * Checks the device registration at launch against the mobile API server, together with the
 * per-build flag it stores in webview_variables. The first test expects exactly one registration
 * per android_id across two WebView starts. The second test calls sendAndroidId directly with
 * queued answers, to pin down which answers set the flag, leave it alone or store false.
 */
package com.talviro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talviro.activity.MainActivity;
import com.talviro.activity.WebViewActivity;
import com.talviro.utilities.AppApi;

import org.junit.Test;

import java.util.Map;

/**
 * The device registration at launch, once per build, and the rules of its stored flag.
 */
public class AppApiTest extends AppTestBase {

    /**
     * The key includes ua_app_build_version, so each build has its own flag.
     */
    private static final String FLAG = "android_id_sent_" + WebViewActivity.ua_app_build_version;

    private void send(String android_id) {
        AppApi.sendAndroidId(android_id, WebViewActivity.ua_app_version, WebViewActivity.ua_device, "35");
    }

    @Test
    public void launchRegistersTheDeviceOncePerBuild() throws Exception {
        // A fresh id for each run, so registrations left by other tests can't match the count
        // below.
        MainActivity._android_id = "launch-" + System.nanoTime();
        webView();
        Map<String, String> registration = api.awaitRegistration("android_id", MainActivity._android_id, 10000);
        assertEquals(WebViewActivity.ua_device, registration.get("phone_model"));
        // Polls up to 100 times at 100 ms, about 10 s, because the flag can be written after the
        // request has reached the server.
        for (int i = 0; i < 100 && !WebViewActivity.webview_variables.contains(FLAG); i++) {
            Thread.sleep(100);
        }
        assertTrue(WebViewActivity.webview_variables.getBoolean(FLAG, false));

        webView();
        Thread.sleep(1000);
        // Once the flag is set, the second start must not register the device again.
        assertEquals(1, api.registrations().stream().filter(r -> MainActivity._android_id.equals(r.get("android_id"))).count());
    }

    @Test
    public void aNonOkStatusOrANonJsonTypeLeavesTheFlagAndAnUnreadableAnswerStoresFalse() throws Exception {
        webView();
        WebViewActivity.webview_variables.edit().remove(FLAG).apply();
        // An empty id must leave the flag unset.
        send("");
        assertFalse(WebViewActivity.webview_variables.contains(FLAG));

        api.answerNext("text/html", "<html>{\"status\":\"ok\"}</html>");
        send(ANDROID_ID);
        assertFalse(WebViewActivity.webview_variables.contains(FLAG));

        api.answerNext("application/json; charset=utf-8", "{\"status\":\"ok\"}");
        send(ANDROID_ID);
        assertTrue(WebViewActivity.webview_variables.getBoolean(FLAG, false));
        send("");
        assertTrue(WebViewActivity.webview_variables.getBoolean(FLAG, false));

        // A JSON type with a body that can't be parsed must store false rather than leave the flag
        // missing, or the default true would be read back.
        api.answerNext("application/json", "Service Unavailable");
        send(ANDROID_ID);
        assertFalse(WebViewActivity.webview_variables.getBoolean(FLAG, true));
    }
}
