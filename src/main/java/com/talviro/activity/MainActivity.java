/*
 * Shows a splash layout for two seconds, then opens WebViewActivity and finishes itself, passing
 * along any notification id and target URL. On create and on each new intent, a VIEW deep link is
 * rebuilt on the site's fixed host and checked against a list of path patterns. A match only
 * stores the URL for the web view to load. Any other path is opened through a redirect page in the
 * default browser, and the process exits. Static fields hold the context, activity, window,
 * handlers and device id, and startGrabo depends on onCreate having set them.
 */
package com.talviro.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.talviro.R;
import com.talviro.utilities.MyDebugger;

public class MainActivity extends Activity
{
    /**
     * Target that onNewIntent passes to startGrabo. It is replaced by a matching deep link or a
     * notification URL.
     */
    public static String _last_url = "https://deals.example";

    public static Context _context;
    public static Activity _activity;
    public static Handler  _main_handler;
    public static android.view.Window _main_window;
    public static String  _android_id;

    /**
     * Stays 0 unless a notification carrying a non-empty URL sets it in onCreate, and it is handed
     * to startGrabo by the splash thread.
     */
    public static int intent_notification_id;
    /**
     * Starts empty, so startGrabo adds no url extra unless a notification supplied one.
     */
    public static String intent_notification_url   = "";

    /**
     * Built on the main looper when the class loads, so it exists before any instance.
     */
    public static Handler UIHandler                = new Handler(Looper.getMainLooper());
    private static MainActivity _main_activity_instance = null;
    /**
     * Returns the instance most recently created, or null before the first onCreate.
     */
    public static synchronized MainActivity getInstance() {
        return _main_activity_instance;
    }

    public static LinearLayout grabo_splashscreen;
    public RelativeLayout main_layout;

    /**
     * Uses the static _context and _activity, so it must not run before onCreate has set them. A
     * null _url throws at the equals check. The id is added for any value other than -1, so 0 is
     * passed through as an extra. NEW_TASK is required because the activity is started from the
     * application context rather than from an activity.
     */
    public static void startGrabo(int _id, String _url) {
        Intent i = new Intent(_context, WebViewActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if (-1 != _id){
            i.putExtra("notification_id", _id);
        }

        if(!_url.equals("")) {
            i.putExtra("url", _url);
        }

        _context.startActivity(i);
        _activity.finish();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState){
        _main_activity_instance = this;

        _main_window = getWindow();
        // Window features are requested before super.onCreate and setContentView, because the
        // platform rejects them once content has been added.
        _main_window.requestFeature(Window.FEATURE_PROGRESS);
        _main_window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        main_layout = findViewById(R.id.activity_main_layout);
        grabo_splashscreen = findViewById(R.id.splash_screen);

        _context        = getApplicationContext();
        _activity       = this;

        // Secure.ANDROID_ID for this device, user and signing key, kept for use elsewhere.
        _android_id = Settings.Secure.getString(_context.getContentResolver(), Settings.Secure.ANDROID_ID);
        _main_handler = new Handler(_context.getMainLooper());

        //Navbar fix - begin
        int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
        boolean hasMenuKey = ViewConfiguration.get(_context).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);

        // XOR flips the flags instead of setting them. On a device with both a permanent menu key
        // and a back key, fullscreen and sticky immersive turn on if they were off and turn off if
        // they were already on.
        if (hasMenuKey && hasBackKey) {
            uiOptions ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
            uiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        getWindow().getDecorView().setSystemUiVisibility(uiOptions);
        //Navbar fix - end

        //Change status bar color to match
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            android.view.Window window = getWindow();

            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            window.setStatusBarColor(0xFF2E94DB);
        }

        main_layout = findViewById(R.id.activity_main_layout);

        //Handle if open from user request (http(s) or other)
        String intent_action    = getIntent().getAction();
        Uri    intent_data      = getIntent().getData();

        MyDebugger.debug("i", "MainActivity", "onCreate", "intent_action: " + intent_action + "; intent_data: " + intent_data);

        if(intent_action != null && intent_action.equals(Intent.ACTION_VIEW) && intent_data != null) {
            String intent_scheme    = intent_data.getScheme();
            String intent_host      = intent_data.getHost();
            String intent_path      = intent_data.getPath();
            String intent_query     = intent_data.getQuery();
            String intent_fragment  = intent_data.getFragment();

            MyDebugger.debug("i", "MainActivity", "onCreate", "intent_action intent_scheme: " + intent_scheme + "; intent_host: " + intent_host + "; intent_path: " + intent_path + "; intent_query: " + intent_query + "; intent_fragment: " + intent_fragment);

            String candidateNewUrl = intent_scheme + "://deals.example";

            if(intent_path != null && !intent_path.equals("")) {
                candidateNewUrl += intent_path;
            }

            if(intent_query != null && !intent_query.equals("")) {
                candidateNewUrl += "?" + intent_query;
            }

            if(intent_fragment != null && !intent_fragment.equals("")) {
                candidateNewUrl += "#" + intent_fragment;
            }

            // Each pattern must match the whole path, which is why each ends in .* where a prefix
            // is enough. Given the null check, the empty pattern only catches an empty path. The
            // last pattern accepts /pizza-0ab12: the optional prefix is pizza-, then a 0, then
            // ab12, which is four of the allowed three to seven letters or digits.
            if(intent_path != null && (
                    intent_path.matches("^$") || //empty path, update
                            intent_path.matches("^/$") || //main site, update
                            intent_path.matches("^/(places|club|wallet|messages|user/settings|vouchers|grabons|cart|support|blog|help|careers).*") || //site partials, update
                            intent_path.matches("^/(sofia|plovdiv|varna|burgas|ruse|stara-zagora|pleven|sliven|dobrich|shumen|pernik|yambol|haskovo|pazardzik|blagoevgrad|veliko-tarnovo|vratza|gabrovo|asenovgrad|kazanlak|montana|targovishte|lovech|razgrad|bansko|sunny-beach).*") || //location settings, update
                            intent_path.matches("^/travel.*") || //travel pages, update
                            intent_path.matches("^/members/[0-9]+.*") || //member pages, update
                            intent_path.matches("^/([a-z0-9-]+-)?0([a-z0-9]){3,7}.*") //listing pages, update
            )
            ) {
                // This branch writes WebViewActivity._last_url, not this class's field, and then
                // goes on to the splash start.
                WebViewActivity._last_url = candidateNewUrl;
                MyDebugger.debug("i", "MainActivity", "onCreate", "set last url to " + WebViewActivity._last_url + " and do nothing");
            }
            else {
                MyDebugger.debug("i", "MainActivity", "onCreate", "open new browser with url: " + candidateNewUrl);

                // The rebuilt URL travels in the fragment of the redirect page's address.
                String redirectURL = "http://redirect.example/appredir.html#" + candidateNewUrl;

                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(redirectURL));

                Intent resolveIntentGeneric = new Intent(Intent.ACTION_VIEW, Uri.parse(redirectURL));
                // If a default handler resolves, the intent is pinned to that component. If
                // nothing resolves, the intent stays implicit.
                android.content.pm.ResolveInfo ri = getPackageManager().resolveActivity(resolveIntentGeneric, PackageManager.MATCH_DEFAULT_ONLY);

                if (null != ri) {
                    i.setComponent(new ComponentName(ri.activityInfo.applicationInfo.packageName, ri.activityInfo.name));
                }

                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP); // Do not re-launch if already open
                startActivity(i);

                finish();
                // Ends the whole process right after the browser is launched, so the splash thread
                // below never starts.
                System.exit(0);
            }
        }

        //Handle if open from notification with id
        Intent _intent = getIntent();
        if (_intent.getExtras() != null) {
            // Defaults to -1 when the extra is missing, and -1 means there is no notification to
            // cancel.
            int notification_id = _intent.getExtras().getInt("notification_id", -1);
            String notification_url = _intent.getStringExtra("url");

            if (-1 != notification_id) {
                MyDebugger.debug("i", "MainActivity", "onCreate", "notification found with id #" + notification_id);
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                if(notificationManager != null) {
                    notificationManager.cancel(notification_id);
                }
            }

            // Only a non-empty URL replaces the stored id and URL. An id without a URL cancels its
            // notification but leaves intent_notification_id unchanged.
            if(notification_url != null && !notification_url.equals("")) {
                MyDebugger.debug("i", "MainActivity", "onCreate", "notification wants to redirect to " + notification_url);
                intent_notification_id = notification_id;
                intent_notification_url = notification_url;
            }
        }

        Thread splash_screen_thread = new Thread() {
            @Override
            public void run() {
                try {
                    // wait must be called while holding the thread's own monitor. Nothing calls
                    // notify, so it simply returns after the 2000 ms timeout.
                    synchronized (this) {
                        wait(2000);
                        runOnUiThread(() -> {
                            // Runs on the UI thread because it starts an activity and changes view
                            // visibility.
                            startGrabo(intent_notification_id, intent_notification_url);
                            grabo_splashscreen.setVisibility(View.GONE);
                        });
                    }
                } catch (Exception e) {
                    // An interrupt or any failure in the wait is logged, and WebViewActivity is
                    // then never started from this thread.
                    FirebaseCrashlytics.getInstance().log(e.toString());
                }
            }
        };
        splash_screen_thread.start();
    }

    @Override
    protected void onNewIntent(Intent new_intent) {
        super.onNewIntent(new_intent);

        MyDebugger.debug("i", "MainActivity", "onNewIntent", "init function");

        // Makes the getIntent calls below return the new intent instead of the one that created
        // the activity.
        setIntent(new_intent);

        //Handle if open from notification with id
        Intent _intent = getIntent();
        // Stays 0 when the intent has no extras, and becomes -1 when there are extras but no id.
        // Both values reach startGrabo at the end.
        int notification_id = 0;
        if (_intent.getExtras() != null) {
            notification_id = _intent.getExtras().getInt("notification_id", -1);
            if (-1 != notification_id) {
                MyDebugger.debug("i", "MainActivity", "onNewIntent", "notification found with id #" + notification_id);
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                if(notificationManager != null) {
                    notificationManager.cancel(notification_id);
                }
            }
        }

        //Handle if open from user request
        boolean has_openurl      = false;
        String intent_action    = getIntent().getAction();
        Uri    intent_data      = getIntent().getData();

        MyDebugger.debug("i", "MainActivity", "onNewIntent", "intent_action: " +intent_action + "; intent_data: " + intent_data);

        if(intent_action != null && intent_action.equals(Intent.ACTION_VIEW) && intent_data != null) {
            String intent_scheme    = intent_data.getScheme();
            String intent_host      = intent_data.getHost();
            String intent_path      = intent_data.getPath();
            String intent_query     = intent_data.getQuery();
            String intent_fragment  = intent_data.getFragment();

            MyDebugger.debug("i", "MainActivity", "onNewIntent", "intent_scheme: " + intent_scheme +"intent_host: " + intent_host+ "intent_path: " + intent_path+ "intent_query: " + intent_query+ "; intent_fragment: " + intent_fragment);

            String candidateNewUrl = intent_scheme + "://deals.example";

            if(intent_path != null && !intent_path.equals("")){
                candidateNewUrl += intent_path;
            }

            if(intent_query != null && !intent_query.equals("")){
                candidateNewUrl += "?" + intent_query;
            }

            if(intent_fragment != null && !intent_fragment.equals("")){
                candidateNewUrl += "#" + intent_fragment;
            }

            if(intent_path != null && (
                    intent_path.matches("^$") || //empty path, update
                            intent_path.matches("^/$") || //main site, update
                            intent_path.matches("^/(places|club|wallet|messages|user/settings|vouchers|grabons|cart|support|blog|help|careers).*") || //site partials, update
                            intent_path.matches("^/(sofia|plovdiv|varna|burgas|ruse|stara-zagora|pleven|sliven|dobrich|shumen|pernik|yambol|haskovo|pazardzik|blagoevgrad|veliko-tarnovo|vratza|gabrovo|asenovgrad|kazanlak|montana|targovishte|lovech|razgrad|bansko|sunny-beach).*") || //location settings, update
                            intent_path.matches("^/travel.*") || //travel pages, update
                            intent_path.matches("^/members/[0-9]+.*") || //member pages, update
                            intent_path.matches("^/([a-z0-9-]+-)?0([a-z0-9]){3,7}.*") //listing pages, update
            )
            ) {
                // Unlike onCreate, this writes this class's _last_url, which startGrabo receives
                // below.
                _last_url = candidateNewUrl;
                MyDebugger.debug("i", "MainActivity", "onNewIntent", "set last url to " + _last_url + " and do nothing");
                has_openurl = true;
            }
            else {
                MyDebugger.debug("i", "MainActivity", "onNewIntent", "open new browser with url: " + candidateNewUrl);

                String redirectURL = "http://redirect.example/appredir.html#" + candidateNewUrl;

                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(redirectURL));

                Intent resolveIntentGeneric = new Intent(Intent.ACTION_VIEW, Uri.parse(redirectURL));
                android.content.pm.ResolveInfo ri = getPackageManager().resolveActivity(resolveIntentGeneric, PackageManager.MATCH_DEFAULT_ONLY);

                if (null != ri) {
                    i.setComponent(new ComponentName(ri.activityInfo.applicationInfo.packageName, ri.activityInfo.name));
                }

                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP); // Do not re-launch if already open
                startActivity(i);

                finish();
                // Exits the process, so none of the steps below run for a non-matching link.
                System.exit(0);
            }
        }

        String notification_url = _intent.getStringExtra("url");
        // A notification URL replaces any deep link stored just above, because it is checked
        // afterwards.
        if(notification_url != null && !notification_url.equals("")) {
            MyDebugger.debug("i", "MainActivity", "onNewIntent", "notification wants to redirect to " + notification_url);
            _last_url = notification_url;
            has_openurl = true;
        }

        // Both a link and a notification URL force a restart of WebViewActivity. Otherwise a
        // minimized web view is left as it is, and WebViewActivity is started again with the
        // current _last_url only when it is not minimized.
        if(!has_openurl && WebViewActivity.is_minimized) {
            MyDebugger.debug("i", "MainActivity", "onNewIntent", "app was minimized, do nothing");
        }
        else {
            startGrabo(notification_id, _last_url);
        }
    }
}
