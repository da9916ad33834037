/*
 * Starts a login that asks for read access to the public profile and email as soon as the activity
 * is created, and passes the resulting token's user id, token string and expiry on to
 * WebViewActivity. The login result comes back through onActivityResult, which must forward to the
 * CallbackManager for the registered callback to fire. Success hands the values on and closes this
 * activity, while cancel or error only closes it. The static doLogout needs no instance: it posts
 * a cache clear to the web view's handler and logs out of the SDK.
 */
package com.talviro.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.talviro.utilities.MyDebugger;

import java.util.Arrays;

public class FacebookLogin extends Activity
{
    /**
     * Created in onCreate and read in onActivityResult, so it must exist before any login result
     * arrives.
     */
    private CallbackManager callbackManager;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The SDK is initialized before the callback manager is created and before the login is
        // started.
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));

        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {

                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        MyDebugger.debug("i", "FacebookLogin", "onCreate", "onSuccess");
                        try {
                            // Reads the SDK's current token rather than the one carried by
                            // loginResult.
                            AccessToken accessToken = AccessToken.getCurrentAccessToken();
                            if(accessToken != null) {
                                String userId = accessToken.getUserId();
                                String tokenKey = accessToken.getToken();
                                String expiresAt = accessToken.getExpires().toString();

                                // If the token is null or any of the three values is empty,
                                // nothing is passed on and finish is not called from this
                                // callback.
                                if(!userId.equals("") && !tokenKey.equals("") && !expiresAt.equals("")) {
                                    loginFacebookUser(userId, tokenKey, expiresAt);
                                }
                            }
                        }
                        catch(Exception e) {
                            // Any exception while reading the token, such as a null expiry date,
                            // is logged to Crashlytics and the activity stays open.
                            MyDebugger.debug("e", "FacebookLogin", "onCreate", "onSuccess; can't get access token: " + e.toString());
                            FirebaseCrashlytics.getInstance().log(e.toString());
                        }
                    }

                    @Override
                    public void onCancel() {
                        MyDebugger.debug("i", "FacebookLogin", "onCreate", "onCancel");
                        finish();
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        MyDebugger.debug("i", "FacebookLogin", "onCreate", "onError");
                        finish();
                    }
                });
    }

    /**
     * Closes this activity right after WebViewActivity.loginFacebookUser returns.
     */
    public void loginFacebookUser(String _userId, String _tokenKey, String _expiresAt) {
        MyDebugger.debug("i", "FacebookLogin", "loginFacebookUser", "Log in and finish");
        WebViewActivity.loginFacebookUser(_userId, _tokenKey, _expiresAt);
        finish();
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding, none of the callbacks registered in onCreate are invoked.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onPause(){
        super.onPause();
    }

    @Override protected void onDestroy(){
        super.onDestroy();
    }

    public static void doLogout() {
        // Needs WebViewActivity._app_webview_handler to be set. The cache clear runs later on that
        // handler's thread, while logOut below runs at once on the caller's thread.
        WebViewActivity._app_webview_handler.post(() -> {
            try {
                WebViewActivity.clearCache();
            }
            catch(Exception e) {
                MyDebugger.debug("e", "FacebookLogin", "doLogout", "can't clear cache");
                FirebaseCrashlytics.getInstance().log(e.toString());
            }
        });

        MyDebugger.debug("i", "FacebookLogin", "doLogout", "logout from facebook");
        LoginManager.getInstance().logOut();
    }
}
