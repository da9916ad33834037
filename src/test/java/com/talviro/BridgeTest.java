/*
 * Calls the page's JavaScript bridge, found under the name the app registers, and checks what each
 * call starts or loads in the WebView. Facebook login first needs the Facebook app installed, then
 * runs through FacebookLogin, and its result comes back as a javascript: call. Google login goes
 * through the activity's RC_SIGN_IN result. Both logouts clear the WebView cache. Share, hiding
 * the progress bar and close are checked last, with close caught through catchExit.
 */
package com.talviro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.talviro.activity.FacebookLogin;
import com.talviro.activity.WebViewActivity;
import com.talviro.utilities.JSInterface;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Facebook and Google login and logout, share, progress bar and close, called on the bridge as
 * the page calls it.
 */
public class BridgeTest extends AppTestBase {

    private JSInterface bridge() {
        // The bridge is registered under ua_app with "Application" replaced by "App", so
        // "XApplication" becomes "XApp".
        return (JSInterface) page().getJavascriptInterface(WebViewActivity.ua_app.replace("Application", "App"));
    }

    @Test
    public void facebookLoginHandsTheTokenToThePageAndLogoutClearsIt() throws Exception {
        webView();
        bridge().facebookLogin();
        idle();
        // Without the Facebook package the call shows a toast and starts nothing.
        assertEquals(app.getString(R.string.no_facebook_installed), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        // Installing this package in the shadow package manager makes the Facebook app count as
        // installed.
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(app.getPackageManager()).installPackage(facebook);
        bridge().facebookLogin();
        idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(FacebookLogin.class.getName(), started.getComponent().getClassName());

        ActivityController<FacebookLogin> login = Robolectric.buildActivity(FacebookLogin.class, started).setup();
        // In setup, FacebookLogin starts the login screen for a result; the test answers that
        // request as the SDK's screen would.
        ShadowActivity.IntentForResult screen = shadowOf(login.get()).getNextStartedActivityForResult();
        shadowOf(login.get()).receiveResult(screen.intent, Activity.RESULT_OK, new Intent()
                .putExtra(CallbackManager.EXTRA_USER_ID, "1017").putExtra(CallbackManager.EXTRA_TOKEN, "EAAB'x")
                .putExtra(CallbackManager.EXTRA_EXPIRES, 1_900_000_000_000L));
        assertTrue(login.get().isFinishing());
        idle();
        String call = page().getLastLoadedUrl();
        // The apostrophe in the token must arrive escaped as \' so that the javascript: string
        // stays a valid literal. Only the prefix up to expiresIn is compared, because that value
        // isn't fixed.
        assertTrue(call, call.startsWith("javascript:fblogin_handle_response({status: 'connected', authResponse: {userID: '1017', accessToken: 'EAAB\\'x', expiresIn: '"));

        login = Robolectric.buildActivity(FacebookLogin.class, started).setup();
        // An OK result with no token extras must still finish the screen.
        shadowOf(login.get()).receiveResult(shadowOf(login.get()).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        assertTrue(login.get().isFinishing());

        bridge().facebookLogout();
        idle();
        // Logout must clear the SDK's current token and the WebView cache.
        assertNull(AccessToken.getCurrentAccessToken());
        assertTrue(page().wasClearCacheCalled());
    }

    @Test
    public void googleLoginHandsTheAccountToThePageAndLogoutSignsOut() throws Exception {
        WebViewActivity activity = webView().get();
        bridge().googleLogin();
        idle();
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        // The sign-in screen must be started with RC_SIGN_IN and the server client id from
        // resources.
        assertEquals(WebViewActivity.RC_SIGN_IN, screen.requestCode);
        assertEquals(app.getString(R.string.oauth_web_server_client_id), screen.intent.getStringExtra(GoogleSignIn.EXTRA_SERVER_CLIENT_ID));

        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, new Intent()
                .putExtra(GoogleSignIn.EXTRA_ID_TOKEN, "eyJ.id").putExtra(GoogleSignIn.EXTRA_EMAIL, "ivan@mail.example")
                .putExtra(GoogleSignIn.EXTRA_DISPLAY_NAME, "Иван Петров").putExtra(GoogleSignIn.EXTRA_PHOTO_URL, "https://img.example/i.png"));
        idle();
        // The id token, email, name and photo URL are passed to the page in that order, followed
        // by true and a reload callback.
        assertEquals("javascript:googlelogin_handle_response2('eyJ.id', 'ivan@mail.example', 'Иван Петров', 'https://img.example/i.png', true, function(){ window.location.reload(); });", page().getLastLoadedUrl());

        String before = page().getLastLoadedUrl();
        bridge().googleLogin();
        idle();
        // A cancelled sign-in must load nothing new in the page.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(before, page().getLastLoadedUrl());

        bridge().googleLogin();
        idle();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putExtra(GoogleSignIn.EXTRA_ID_TOKEN, "eyJ.id2").putExtra(GoogleSignIn.EXTRA_EMAIL, "maria@mail.example").putExtra(GoogleSignIn.EXTRA_DISPLAY_NAME, "Мария"));
        idle();
        // With no photo URL, the fourth argument is an empty string.
        assertTrue(page().getLastLoadedUrl().contains("'Мария', '', true"));

        bridge().googleLogout();
        idle();
        assertTrue(page().wasClearCacheCalled());
        // The Google logout is confirmed through the JSInterface log tag, because the sign-out
        // itself isn't observable here.
        assertTrue(ShadowLog.getLogsForTag("JSInterface").stream().anyMatch(l -> l.msg.equals("googleLogout: user logged out")));
    }

    @Test
    public void shareOffersTheDealsSiteUrlHideProgressbarHidesItAndCloseEndsTheApp() throws Exception {
        webView();
        bridge().shareDeal("Спа уикенд", "spa-weekend-0ab12c");
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Спа уикенд", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // The shared text is the site URL with the slug as its path.
        assertEquals("https://deals.example/spa-weekend-0ab12c", share.getStringExtra(Intent.EXTRA_TEXT));

        // The bar is made visible first so that hiding it can be seen.
        WebViewActivity.app_progressbar.setVisibility(View.VISIBLE);
        bridge().hideProgressbar();
        idle();
        assertEquals(View.GONE, WebViewActivity.app_progressbar.getVisibility());

        // close calls System.exit(0), which catchExit turns into a SecurityException that carries
        // the status.
        catchExit();
        try {
            bridge().close();
            fail("the app goes on");
        } catch (SecurityException exit) {
            assertEquals("exit 0", exit.getMessage());
        }
    }
}
