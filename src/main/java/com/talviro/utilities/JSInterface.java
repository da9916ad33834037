/*
 * Exposes methods that JavaScript in the app's WebView can call through @JavascriptInterface,
 * covering location, PDF download, Facebook and Google sign-in, sharing, hiding the progress bar
 * and closing the app. Calls from the page arrive on the WebView's bridge thread, so six of the
 * nine methods post their work to WebViewActivity._app_webview_handler and return at once. State
 * is shared through WebViewActivity's static members: the singleton from getInstance, app_webview,
 * app_progressbar and download_pdf_file. Results go back to the page later, either by loading a
 * javascript: URL or through the activity's result handling. Each posted or wrapped body catches
 * any exception and logs it through MyDebugger and Crashlytics.
 */
package com.talviro.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.talviro.R;
import com.talviro.activity.FacebookLogin;
import com.talviro.activity.WebViewActivity;
import com.talviro.service.GPSTracker;

import java.util.List;

public class JSInterface {

    /**
     * Used wherever an Activity is required: the share chooser, the sign-in started for a result,
     * and the lifecycle owner of the sign-out listener.
     */
    private Activity mActivity;
    /**
     * Used for GPS, the package manager, resources, toasts and activity starts that carry
     * FLAG_ACTIVITY_NEW_TASK.
     */
    private Context mContext;

    public JSInterface(Activity a, Context context) {
        this.mActivity = a;
        this.mContext = context;
    }

    /**
     * Gives JavaScript no return value; the page learns the outcome only through a later
     * setCoordinatesFromAndroid call or a permission or settings prompt. If getInstance returns
     * null, nothing happens.
     */
    @JavascriptInterface
    public void getCurrentPosition() {
        WebViewActivity._app_webview_handler.post(() -> {
            try {
                WebViewActivity _webview_activity = WebViewActivity.getInstance();
                if (_webview_activity != null) {
                    if (_webview_activity.hasLocationPermission()){
                        GPSTracker gps = new GPSTracker(mContext);
                        MyDebugger.debug("i", "JSInterface", "hasPermission","hasPermission for gps: true");
                        //check if gps location can get gps
                        // location
                        Location location = gps.getLocation("JSInterface getCurrentPosition getLocation");
                        // Permission is granted here, so a null fix leads to the location settings
                        // prompt rather than to a retry.
                        if (location == null) {
                            MyDebugger.debug("i", "JSInterface", "getCurrentPosition","location is on but cant get location? - show ask window");
                            _webview_activity.showLocationSettingsAlert();
                        } else {
                            //we have new location
                            MyDebugger.debug("i", "JSInterface", "getCurrentPosition","javascript:setCoordinatesFromAndroid('" + gps.getLatitude()+"', '"+gps.getLongitude() + "');");
                            // Coordinates are passed as quoted string arguments, for example
                            // latitude 1.5 and longitude -2.25 give
                            // setCoordinatesFromAndroid('1.5', '-2.25').
                            WebViewActivity.app_webview.loadUrl("javascript:setCoordinatesFromAndroid('" + gps.getLatitude()+"', '"+gps.getLongitude() + "');");
                        }
                    } else {
                        MyDebugger.debug("i", "JSInterface", "getCurrentPosition","location is not on :( - showing ask window");
                        _webview_activity.requestLocationPermission();
                    }
                }
            }  catch (Exception e){
                // Any exception thrown inside the posted task ends up here, whatever its cause,
                // not only a missing activity instance.
                MyDebugger.debug("e", "JSInterface", "getCurrentPosition","can't get main activity instance");
                FirebaseCrashlytics.getInstance().log(e.toString());
            }
        });

    }

    /**
     * The misspelled name is the one JavaScript calls. A download starts only when the host check
     * passes, the URL has an extension and that extension maps to a MIME type containing "pdf".
     */
    @JavascriptInterface
    public void donwloadPDF(final String pdf_url) {
        WebViewActivity._app_webview_handler.post(() -> {
            try {
                // A relative URL has no host, so getHost gives null and the call does nothing. The
                // endsWith test needs the leading dot, so a subdomain of the site passes but a
                // host that only ends in the same letters does not.
                String host = Uri.parse(pdf_url).getHost();
                //only the site's own host or its subdomains
                if (host != null && (host.equals("deals.example") || host.endsWith(".deals.example"))) {
                    // The extension comes from the last path segment with any query or fragment
                    // removed, for example ".../offer.pdf?x=1" gives "pdf".
                    String extension = MimeTypeMap.getFileExtensionFromUrl(pdf_url);
                    if (extension != null) {
                        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                        // The comparison is case-insensitive, so a MIME type such as
                        // "application/pdf" passes whatever its letter case.
                        if (mimeType != null && mimeType.toLowerCase().contains("pdf")) {
                            WebViewActivity _webview_activity = WebViewActivity.getInstance();
                            if (_webview_activity != null) {
                                WebViewActivity.download_pdf_file = pdf_url;    // kept for the download that waits for the storage permission
                                _webview_activity.downloadPDF(pdf_url);
                            }
                        }
                    }
                }
            }  catch (Exception e){
                MyDebugger.debug("e", "JSInterface", "donwloadPDF","can't get download pdf: "+e.toString());
                FirebaseCrashlytics.getInstance().log(e.toString());
            }
        });
    }

    @JavascriptInterface
    public void facebookLogin() {
        WebViewActivity._app_webview_handler.post(() -> {
            try {
                // Facebook is counted as present when any installed package name contains
                // "facebook", and the loop stops at the first match.
                PackageManager pm = mContext.getPackageManager();
                List<PackageInfo> apps = pm.getInstalledPackages(0);
                boolean isFacebookExisting = false;
                for(PackageInfo pi : apps) {
                    if (pi.packageName.contains("facebook")){
                        isFacebookExisting = true;
                        break;
                    }
                }
                if (isFacebookExisting) {
                    Intent facebookLoginIntent = new Intent(mContext, FacebookLogin.class);
                    // NEW_TASK allows the start from a context that is not an activity, and
                    // SINGLE_TOP reuses an instance already on top instead of stacking a second
                    // one.
                    facebookLoginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    mContext.startActivity(facebookLoginIntent);
                } else {
                    MyDebugger.debug("i", "JSInterface", "facebookLogin", "clickFacebookLogin not existing - starting url login ... better not");

                    Toast.makeText(mContext, mContext.getResources().getString(R.string.no_facebook_installed), Toast.LENGTH_LONG).show();
                    return;
                }
            } catch (Exception e){
                MyDebugger.debug("e", "JSInterface", "facebookLogin", "can't login in facebook");
                FirebaseCrashlytics.getInstance().log(e.toString());
            }
        });
    }

    /**
     * Runs on the bridge thread that made the call, not on the handler.
     */
    @JavascriptInterface
    public void facebookLogout() {
        //call without posting in web thread
        FacebookLogin.doLogout();
        MyDebugger.debug("i", "JSInterface", "facebookLogout", "logout from facebook");
    }

    /**
     * Ends the app's own process, so the page gets no reply and nothing after these lines runs.
     */
    @JavascriptInterface
    public void close() {
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    /**
     * Not posted to the handler; the intent is built and started on the bridge thread.
     */
    @JavascriptInterface
    public void shareDeal(String title, String path) {
        try {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT,title);
            // The path is appended directly after the site's base address with no separator added,
            // so a path of "d/15" becomes the base followed by d/15.
            String shareBody = "https://deals.example/"+path;
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
            // The chooser lets the user pick the target app, with a fixed title, and is launched
            // from mActivity.
            this.mActivity.startActivity(Intent.createChooser(sharingIntent, "Сподели чрез"));
        } catch (Exception e){
            MyDebugger.debug("e", "JSInterface", "shareDeal", "can't start intent for share deal");
            FirebaseCrashlytics.getInstance().log(e.toString());
        }
    }

    @JavascriptInterface
    public void hideProgressbar() {
        // Posted so that the visibility change runs on the handler's thread instead of the bridge
        // thread.
        WebViewActivity._app_webview_handler.post(() -> {
            try {
                WebViewActivity.app_progressbar.setVisibility(View.GONE);
            } catch (Exception e){
                MyDebugger.debug("e", "JSInterface", "hideProgressbar","can't hide progressbar");
                FirebaseCrashlytics.getInstance().log(e.toString());
            }
        });
    }

    @JavascriptInterface
    public void googleLogin() {
        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.

        WebViewActivity._app_webview_handler.post(() -> {
            try {
                // The options are rebuilt on every call and ask for an ID token issued for the
                // server client id held in resources, plus the user's email.
                GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken(this.mContext.getResources().getString(R.string.oauth_web_server_client_id))
                        .requestEmail()
                        .build();

                GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(mContext, gso);

                Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                // The result comes back through the activity's onActivityResult with request code
                // RC_SIGN_IN.
                mActivity.startActivityForResult(signInIntent, WebViewActivity.RC_SIGN_IN);
            } catch (Exception e){
                MyDebugger.debug("e", "JSInterface", "googleLogin","can't login in googleLogin");
                FirebaseCrashlytics.getInstance().log(e.toString());
            }
        });
    }

    @JavascriptInterface
    public void googleLogout() {
        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        WebViewActivity._app_webview_handler.post(() -> {
            try {
                // These options match the ones built in googleLogin, so the client signs out the
                // same configuration.
                GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken(this.mContext.getResources().getString(R.string.oauth_web_server_client_id))
                        .requestEmail()
                        .build();

                GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(mContext, gso);

                // Sign-out completes asynchronously, and the listener only logs the result.
                mGoogleSignInClient.signOut()
                        .addOnCompleteListener(mActivity, task -> MyDebugger.debug("i", "JSInterface", "googleLogout","user logged out"));
                // The cache is cleared right away, without waiting for the sign-out task to
                // finish.
                WebViewActivity.clearCache();
            } catch (Exception e){
                MyDebugger.debug("e", "JSInterface", "googleLogout", "can't logout from googleLogin"+e.toString());
                FirebaseCrashlytics.getInstance().log(e.toString());
            }
        });
    }
}
