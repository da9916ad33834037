package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

/**
 * Stand-in for the Facebook SDK's login manager. The login screen is the Facebook app's, which is
 * not here: the login starts it for a result and signs nobody in by itself; only a RESULT_OK
 * result with the CallbackManager extras makes a current AccessToken.
 */
public class LoginManager {

    public static final String ACTION_LOGIN = "com.facebook.login.LOGIN";
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final int LOGIN_REQUEST_CODE = 0xface;

    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions));
        activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(LOGIN_REQUEST_CODE, (resultCode, data) -> {
            if (resultCode == Activity.RESULT_CANCELED) {
                callback.onCancel();
            } else if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra(CallbackManager.EXTRA_TOKEN) != null) {
                AccessToken token = new AccessToken(data.getStringExtra(CallbackManager.EXTRA_TOKEN),
                        data.getStringExtra(CallbackManager.EXTRA_USER_ID),
                        new Date(data.getLongExtra(CallbackManager.EXTRA_EXPIRES, 0)));
                AccessToken.setCurrentAccessToken(token);
                callback.onSuccess(new LoginResult());
            } else {
                callback.onError(new FacebookException("login result holds no access token"));
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
