package com.talviro.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.talviro.R;
import com.talviro.receiver.AlarmGPS;
import com.talviro.service.GPSTracker;
import com.talviro.utilities.AppApi;
import com.talviro.utilities.JSInterface;
import com.talviro.utilities.MyDebugger;
import com.talviro.utilities.RateThisApp;
import com.talviro.webview.WebViewController;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The single screen hosting the site in a WebView. Most state is static so that the static helpers
 * below, and other classes, can reach the current WebView, handler and context without holding an
 * instance.
 */
public class WebViewActivity extends Activity {
	/* Variables for the webview */
	public static WebView app_webview;
	public WebSettings app_webview_settings;
	public static Handler _app_webview_handler;
	public static ProgressBar app_progressbar;
	public static Context _context;
	public static Activity _activity;
	public static SharedPreferences webview_variables;
	
	/* Variables for the file download */
	public static String download_pdf_file = "";
	
	/* Variables for the File Upload dialog */
	public String mCM;
	public ValueCallback<Uri> mUM;
	public ValueCallback<Uri[]> mUMA;
	public static final int FILE_CHOOSER_RESULT = 4;

	/**
	 * Request code for the Google sign-in result in onActivityResult. It must differ from
	 * FILE_CHOOSER_RESULT, because both results arrive in the same method.
	 */
	public static final int RC_SIGN_IN = 9001;
	

	/* Variables for the User Agent */
	public static String ua_device = android.os.Build.MANUFACTURER + " - " + android.os.Build.MODEL;
	public static String ua_system = "Android OS";
	public static String ua_system_version = Build.VERSION.RELEASE;
	public static String ua_app = "GraboApplication";
	public static String ua_app_version = "3.4.4";
	public static int ua_app_build_version = 123;
	public static String _sdk_version;

	/* Permission request codes and the GPS Tracker */
	public static final int LOCATION_PERMISSION_CODE = 1;
	/**
	 * The permission request codes must stay distinct. onRequestPermissionsResult routes on them.
	 */
	public static final int STORAGE_PERMISSION_CODE = 2;
	public static final int CAMERA_PERMISSION_CODE = 3;
	public static GPSTracker _gps_tracker;
	
	/* Public variables */
	public static Boolean is_minimized = false;    // tracks if the application is minimized, or not

	private static WebViewActivity _web_activity_instance = null;

	public static int ALARM_GPS = 15;    // GPS alarm interval in minutes
	public static boolean no_internet_button = false;
	public static boolean no_internet_intent = false;    // tracks if the NoInternetIntent is opened
	public static String _last_url = "https://deals.example";
	public static boolean start_rating_ask = true;    // tracks if we need to call the rating dialog
	public static boolean create_rating_ask = true;    // tracks if we need to init the rating dialog
	/**
	 * Returns the activity from the most recent onCreate, or null before the first one.
	 */
	public static synchronized WebViewActivity getInstance() {return _web_activity_instance; }


	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The statics are assigned before anything else, because the static helpers (login,
		// clearCache, showNoInternetMessage) read them.
		_web_activity_instance = this;
		_context = getApplicationContext();
		_activity = this;
		
		_sdk_version = String.valueOf(android.os.Build.VERSION.SDK_INT);    // getting phone api version

		// The handler is bound to the main looper, so anything posted to it runs on the UI thread
		// whatever thread posts it.
		_app_webview_handler = new Handler(_context.getMainLooper());

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);

		// These preferences are private to this activity and hold the android-id flag and the next
		// allowed location prompt time.
		webview_variables = getPreferences(Context.MODE_PRIVATE);

		/********************************
		 * SETTING THE APP PROGRESSBAR
		 *******************************/
		app_progressbar = findViewById(R.id.app_webview_progressbar);
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && (app_progressbar != null)) {
			app_progressbar.getIndeterminateDrawable().setColorFilter(0xffd3e9f8, android.graphics.PorterDuff.Mode.MULTIPLY);
		}
		
		/********************************
		 * MAIN APP WEBVIEW INITIALIZATION
		 *******************************/
		app_webview = findViewById(R.id.app_webview);
		app_webview.setWebViewClient(new WebViewController());    // here we set webview to control our webpages when in app
		app_webview.setWebChromeClient(new WebChromeController());    // here we set webview chrome
		app_webview.addJavascriptInterface(new JSInterface(_activity, _context), "GraboApp");  // register JS comunication

		/***********************************************************
		 * WEBVIEW SETTINGS
		 **********************************************************/
		app_webview_settings = app_webview.getSettings();
		app_webview_settings.setJavaScriptEnabled(true);    // to enable the javascript in our WebView
		app_webview_settings.setAllowFileAccess(false);

        app_webview_settings.setDomStorageEnabled(true);    // enable HTML5 DOM storage
        app_webview_settings.setDatabaseEnabled(true);

		app_webview_settings.setGeolocationEnabled(true);
		app_webview_settings.setGeolocationDatabasePath(getFilesDir().getPath());    // location services

		String def_user_agent = app_webview_settings.getUserAgentString();    // getting the default User Agent
		// Example of the final string: "<default UA> /// App:GraboApplication; device:<maker> -
		// <model>; system:Android OS; ...; appBuildVersion:123; androidId:<id>;". The default
		// agent is kept in front of the app fields.
		String user_agent = "App:" + ua_app + "; device:" + ua_device + "; system:" + ua_system + "; systemVersion:" + ua_system_version + "; appVersion:" + ua_app_version + "; appBuildVersion:" + ua_app_build_version + "; androidId:" + MainActivity._android_id + ";"; 
		user_agent = def_user_agent + " /// " + user_agent;    // setting the User Agent
		app_webview.getSettings().setUserAgentString(user_agent);

		// disable long clicks on the webview
		app_webview.setOnLongClickListener(v -> true);
		app_webview.setLongClickable(false);

		Intent webintent = getIntent();    // getting the intent which started this activity

		if (webintent.getExtras() != null) {
			// A notification_id of -1 means the extra is absent, so nothing is cancelled.
			int notification_id = webintent.getExtras().getInt("notification_id", -1);
			String url_from_data = webintent.getStringExtra("url");
			if (-1 != notification_id) {
				MyDebugger.debug("i", "WebViewActivity", "onCreate", "notification found with id #" + notification_id);

				NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				if (notificationManager != null) {
					notificationManager.cancel(notification_id);   // cancel this notification
				}
			}
			// Only https URLs on the app's own host are accepted. Any other url leaves _last_url
			// as it was.
			if ((url_from_data != null) && (!url_from_data.equals("")) && isAppUrl(url_from_data)) {
				MyDebugger.debug("i", "WebViewActivity", "onCreate", "notification wants to redirect to " + url_from_data);
				_last_url = url_from_data;    // set the new url
			}
		}
		// With saved state, onRestoreInstanceState restores the WebView history instead. A url
		// from the intent is then stored but not loaded here.
		if (savedInstanceState == null) {
			app_webview.loadUrl(_last_url);    // loading the webpage
		}

		// init the rating dialog only once
		MyDebugger.debug("i", "WebViewActivity", "onCreate", "create_rating_ask: " + create_rating_ask);
		// create_rating_ask is static, so the rating config is built once per process and not on
		// every recreate.
		if (create_rating_ask) {
			RateThisApp.init (new RateThisApp.Config (7, 10));
			create_rating_ask = false;
		}

		// send the android id once per build version
		String sended_id_name = "android_id_sent_" + ua_app_build_version;
		if (webview_variables.getBoolean(sended_id_name, false)) {
			MyDebugger.debug("i", "Webctivity", "onCreate", sended_id_name + " is sent");
		} else {
			MyDebugger.debug("i", "WebActivity", "onCreate", "sending android id");
			// The order must match doInBackground: id, app version, device, sdk version.
			new sendAndroidId().execute(new String[] {MainActivity._android_id, ua_app_version, ua_device, _sdk_version});
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		MyDebugger.debug("i", "WebViewActivity", "onStart", "start the app");

		// Static flag: the rating check runs on the first start of the process only.
		if (start_rating_ask) {
			RateThisApp.onStart (this);  // start of app
			RateThisApp.showRateDialogIfNeeded(this);
			start_rating_ask = false;
		}
	}
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        MyDebugger.debug("i", "WebViewActivity", "onSaveInstanceState", "save the app state");
        app_webview.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        MyDebugger.debug("i", "WebViewActivity", "onRestoreInstanceState", "resume the app state");
        app_webview.restoreState(savedInstanceState);
    }

	@Override
	public void onStop() {
	    super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MyDebugger.debug("i", "WebViewActivity", "onPause", "pause the app");
		app_webview.pauseTimers();    // to disable all WebViews from spending CPU effort and battery
        app_webview.onPause();     // to disable the WebView
		is_minimized = true;

		// schedule the repeating GPS status check
		Intent gps_intent = new Intent(getApplicationContext(), AlarmGPS.class);

		int flags;
		flags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? PendingIntent.FLAG_IMMUTABLE : 0;

		// Both getBroadcast calls use request code 0 and the same intent, so they refer to the
		// same PendingIntent; the first only looks it up (FLAG_NO_CREATE), the second makes it.
		// Cancelling it before setRepeating keeps a single GPS alarm across pauses.
		boolean isWorking = (PendingIntent.getBroadcast(getApplicationContext(), 0, gps_intent, flags | PendingIntent.FLAG_NO_CREATE) != null);
		
		PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, gps_intent, flags);

		AlarmManager manager = (AlarmManager) getSystemService(ALARM_SERVICE);
		if (manager != null) {
			MyDebugger.debug("i", "WebViewActivity", "onPause", "is alarm running: " + isWorking);
			if (isWorking) {
				MyDebugger.debug("i", "WebViewActivity", "onPause", "Alarm is already running, canceling");
				manager.cancel(pendingIntent);
			}
			// Example: 60000 ms * 15 = 900000 ms, which is 15 minutes. The first trigger is
			// immediate, since the start time is now.
			long delay = 60000L * ALARM_GPS;
			manager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), delay, pendingIntent);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MyDebugger.debug("i", "WebViewActivity", "onResume", "resume the app");
		app_webview.resumeTimers();
        app_webview.onResume();
        
        // wake up the javascript side of the page
        app_webview.loadUrl("javascript: (function(){ window.location.hash = '#'; })();");

		// set the fullscreen flags after a short delay
		_app_webview_handler.postDelayed(() -> getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN), 100);

        is_minimized = false;
	}

	/**
	 * Requires onCreate to have set app_webview. Below API 21 cookies are kept; only the cache,
	 * form data and history are cleared.
	 */
	public static void clearCache() {
		MyDebugger.debug("i", "WebViewActivity", "clearCache", "Clearing web cache");
		CookieManager cookieManager = CookieManager.getInstance();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			cookieManager.removeAllCookies(value -> MyDebugger.debug("i", "removeAllCookies", "onReceiveValue", "Cookie removed: " + value));
		}
		// true also deletes the cached files on disk, not only the memory cache.
		app_webview.clearCache(true);
		app_webview.clearFormData();
		app_webview.clearHistory();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {    // tracks the BACK button
			if (app_webview.canGoBack()) {
				app_webview.goBack();
				return true;
			} else {
				MyDebugger.debug("i", "WebViewActivity", "onKeyUp", "CANT GO BACK - EXIT!");
				// With no history left, the whole process ends. All static flags start fresh on
				// the next launch.
				System.exit(0);
			}
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			// The MENU and SEARCH keys toggle the page hash between their section and '#'. The
			// page reacts to the hash.
			app_webview.loadUrl("javascript: (function(){ if (window.location.hash == '#mainmenu') { window.location.hash = '#'; } else { window.location.hash = '#mainmenu'; } })();");
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			app_webview.loadUrl("javascript: (function(){ if (window.location.hash == '#search') { window.location.hash = '#'; } else { window.location.hash = '#search'; } })();");
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Checks whether a url points to the application's own https site
	 * @param   url  the url to check
	 * @return  true if the url belongs to the application's site
	 */
	private static boolean isAppUrl (String url) {
		Uri uri = Uri.parse(url);
		String host = uri.getHost();
		// A null host or any scheme other than https is rejected.
		if (!"https".equalsIgnoreCase(uri.getScheme()) || (host == null)) {
			return false;
		}
		host = host.toLowerCase(Locale.ROOT);
		// Example: "deals.example" and "m.deals.example" pass. "notdeals.example" fails, because the
		// suffix test needs the leading dot.
		return host.equals("deals.example") || host.endsWith(".deals.example");
	}

	/**
	 * Escapes a value for use inside a single-quoted JavaScript string
	 * @param   value  the value to escape
	 * @return  the escaped value
	 */
	private static String jsEscape (String value) {
		// Backslashes are escaped first. Otherwise the backslashes added for quotes would be
		// doubled again. Example: it's becomes it\'s. Raw line breaks would end a single-quoted JS
		// literal, so they become \n and \r.
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}

	/**
	 * If the login WebView does the login via Facebook, it will call this method
	 * @param   user_id  the returned user id
	 * @param   signedRequest  the returned access token
	 * @param   expiresIn  the returned when the token expires
	 */
	public static void loginFacebookUser (String user_id, String signedRequest, String expiresIn) {
		// All three values must be non-null, since equals is called on them. An empty value posts
		// nothing. The script runs through the main-looper handler because loadUrl must be called
		// on the UI thread.
		if ((_app_webview_handler != null) && (!user_id.equals("")) && (!signedRequest.equals("")) && (!expiresIn.equals(""))) {
			_app_webview_handler.post(() -> app_webview.loadUrl("javascript:fblogin_handle_response({status: 'connected', authResponse: {userID: '" + jsEscape(user_id) + "', accessToken: '" + jsEscape(signedRequest) + "', expiresIn: '" + jsEscape(expiresIn) + "'}}, true, function(){ window.location.reload(); });"));
		}
	}
	
	/**
	 * If the login WebView does the login via Google, it will call this method
	 * @param   token  the returned user token
	 * @param   email  the returned users email
	 * @param   full_name  the returned users full name
	 * @param   pic_url  the returned users pic url
	 */
	public static void loginGoogleUser (String token, String email, String full_name, Uri pic_url) {
		// token, email and full_name must be non-null, and an empty one posts nothing. An account
		// without a profile photo has no pic_url: the page gets ''. The page callback reloads the
		// page after handling the login.
		if ((_app_webview_handler != null) && (!token.equals("")) && (!email.equals("")) && (!full_name.equals(""))) {
			_app_webview_handler.post(() -> app_webview.loadUrl("javascript:googlelogin_handle_response2('" + jsEscape(token) + "', '" + jsEscape(email) + "', '" + jsEscape(full_name) + "', '" + jsEscape(pic_url == null ? "" : pic_url.toString()) + "', true, function(){ window.location.reload(); });"));
		}
	}

	/**
	 * Checks whether the location permission is granted.
	 */
	public boolean hasLocationPermission () {
		return ContextCompat.checkSelfPermission(_context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}
	public void requestLocationPermission () {
		// ask for the permission
		if (ActivityCompat.shouldShowRequestPermissionRationale(_activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
			MyDebugger.debug("i", "WebViewActivity", "requestLocationPermission", "shouldShowRequestPermissionRationale - show alert");
			showLocationSettingsAlert();
		} else {
			MyDebugger.debug("i", "WebViewActivity", "requestLocationPermission", "Show request permission dialog");
			ActivityCompat.requestPermissions(_activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_CODE);
		}
	}
	/**
	 * Per-instance flag, so a recreated activity may ask again once the stored time has passed.
	 */
	boolean asked_for_gps_location = false;
	public void showLocationSettingsAlert () {
		if ((_activity != null) && (_context != null)) {
			long ask_for_location_min = webview_variables.getLong("ask_for_location_min", 0);
			MyDebugger.debug("i", "WebViewActivity", "showLocationSettingsAlert", "ask_for_location_min: " + ask_for_location_min + "; asked_for_gps_location: " + asked_for_gps_location);
			// Two gates apply: at most one prompt per activity instance, and none before the
			// stored time.
			if ((asked_for_gps_location == false) && (ask_for_location_min <= System.currentTimeMillis())) {
				MyDebugger.debug("i", "WebViewActivity", "showLocationSettingsAlert", "show ask dialog!");
				if (!_activity.isFinishing() && !this.isFinishing()) {
					// Get the AlertDialog layout
					final Dialog dialog = new Dialog(_activity, R.style.Theme_Dialog);
					dialog.setContentView(R.layout.dialog_layout);
					((TextView) dialog.findViewById(R.id.txt_dia)).setText(_context.getString(R.string.location_dialog_title));
					((TextView) dialog.findViewById(R.id.txt_dia2)).setText(_context.getString(R.string.location_dialog_text));

					dialog.findViewById(R.id.btn_yes).setOnClickListener(v -> {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							ActivityCompat.requestPermissions(_activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_CODE);
						} else {
							// On-click of Yes button, we need to start the device GPS setting Activity
							Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							_activity.startActivity(intent);
						}
						dialog.dismiss();
					});
					dialog.findViewById(R.id.btn_no).setOnClickListener(v -> dialog.dismiss());
					dialog.show();
				}
				// The next prompt is allowed 1000*60*60*24 = 86,400,000 ms (24 hours) later. This
				// is stored even when the dialog was skipped because the activity was finishing.
				webview_variables.edit().putLong("ask_for_location_min", (System.currentTimeMillis() + 1000 * 60 * 60 * 24)).apply();
				asked_for_gps_location = true;
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		//Checking the request code of our request
		if (requestCode == LOCATION_PERMISSION_CODE) {
			if (_gps_tracker == null) {
				// The tracker is created whether or not the permission was granted.
				_gps_tracker = new GPSTracker(_context);
			}
			//If permission is granted
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				MyDebugger.debug("i", "WebViewActivity", "onRequestPermissionsResult", "Location permission granted");
			} else {    //Displaying a toast if permission is not granted
				MyDebugger.debug("i", "WebViewActivity", "onRequestPermissionsResult", "Location permission denied");
				Toast.makeText(_context, getString(R.string.no_location_permission), Toast.LENGTH_LONG).show();
			}
		}
		if (requestCode == STORAGE_PERMISSION_CODE) {
			//If permission is granted
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				MyDebugger.debug("i", "WebViewActivity", "onRequestPermissionsResult", "Storage permission granted");

				// A download deferred by requestStoragePermission is retried from
				// download_pdf_file, not from the url passed earlier. Callers set it before
				// calling downloadPDF.
				if (!download_pdf_file.equals("")) {
					downloadPDF(download_pdf_file);
				}
			} else {    //Displaying a toast if permission is not granted
				MyDebugger.debug("i", "WebViewActivity", "onRequestPermissionsResult", "Storage permission denied");
				Toast.makeText(_context, getString(R.string.no_storage_permission), Toast.LENGTH_LONG).show();
			}
		}
		if (requestCode == CAMERA_PERMISSION_CODE) {
			//If permission is granted
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				MyDebugger.debug("i", "WebViewActivity", "onRequestPermissionsResult", "Camera permission granted");
			} else {    //Displaying a toast if permission is not granted
				MyDebugger.debug("i", "WebViewActivity", "onRequestPermissionsResult", "Camera permission denied");
				Toast.makeText(_context, getString(R.string.no_camera_permission), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Sends the android id to the API in the background
	 */
	private static class sendAndroidId extends AsyncTask<String, Void, Void> {
		/**
		 * params are id, app version, device and sdk version, in the order built in onCreate.
		 */
		protected Void doInBackground(String... params) {
			AppApi.sendAndroidId(params[0], params[1], params[2], params[3]);
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
	}

	/**
	 * Result for Google login and the file chooser
	 * @param	result returned result from intent                
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent result) {
		super.onActivityResult(requestCode, resultCode, result);

		if (requestCode == RC_SIGN_IN) {
			Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(result);

			if (task.isSuccessful()) {
				GoogleSignInAccount acct = task.getResult();
				String user_name = acct.getDisplayName();
				String email_address = acct.getEmail();
				Uri user_pic = acct.getPhotoUrl();
				loginGoogleUser(acct.getIdToken(), email_address, user_name, user_pic);

			}
		}

		/*******************
		 * File Uploader
		*******************/
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// On API 21+, results stays null unless the chooser returned RESULT_OK. null tells the
			// page the selection was cancelled.
			Uri[] results = null;    // check that the response is a good one
			if (resultCode == Activity.RESULT_OK) {
				if (requestCode == FILE_CHOOSER_RESULT) {
					if (null == mUMA) {
						return;
					}
					if (result == null) {
						//if there is not data, then we may have taken a photo
						if (mCM != null) {
							// mCM holds the photo path when the result carries no data.
							results = new Uri[]{Uri.parse(mCM)};
						}
					} else {
						String dataString = result.getDataString();
						if (dataString != null) {
							results = new Uri[]{Uri.parse(dataString)};
						}
					}
				}
			}
			// Any result that reaches here on API 21+, including RC_SIGN_IN, answers and clears a
			// pending mUMA. The callback gets exactly one value.
			if (mUMA != null) {
				mUMA.onReceiveValue(results);
			}
			mUMA = null;
		} else {
			if (requestCode == FILE_CHOOSER_RESULT) {
				if (null == mUM) {
					return;
				}
				// A cancelled or empty result is passed on as null.
				Uri result_uri = result == null || resultCode != RESULT_OK ? null : result.getData();
				mUM.onReceiveValue(result_uri);
				mUM = null;
			}
		}
	}

	/**
	 * This will download a PDF to the downloads file
	 * @param url  The PDF file URL
	 */
	public void downloadPDF(String url) {
		if (hasStoragePermission()) {
			try {
				// getting the real file name
				String url_split[] = url.split("/");
				// The file name is the last path segment. Example: ".../v/abc.pdf?x=1" gives
				// "abc.pdf?x=1", so a query string stays in the name.
				String file_name = url_split[url_split.length - 1];

				String cookies = CookieManager.getInstance().getCookie(url);
				// the file we put in /download folder, named file_name
				DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
				request.allowScanningByMediaScanner();
				request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
				request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, file_name);
				DownloadManager manager = (DownloadManager) _context.getSystemService(Context.DOWNLOAD_SERVICE);

				if (manager != null) {
					// Sends the WebView session cookies, so the server sees the same login as the
					// page.
					request.addRequestHeader("Cookie", cookies);

					final long download_id = manager.enqueue(request);

					// track the downloads
					BroadcastReceiver onComplete = new BroadcastReceiver () {
						public void onReceive(Context ctx, Intent intent) {

							DownloadManager myDownloadManager = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
							DownloadManager.Query query = new DownloadManager.Query ();
							// ACTION_DOWNLOAD_COMPLETE fires for every download, so the query is
							// narrowed to this download's id.
							query.setFilterById(download_id);
							if (myDownloadManager != null) {
								Cursor c = myDownloadManager.query(query);
								int column = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
								if (c.moveToFirst()) {
									if (c.getInt(column) == DownloadManager.STATUS_SUCCESSFUL) {
										Toast.makeText(_context, "Свалянето на ваучера завърши успешно.", Toast.LENGTH_LONG).show();
									}
									if (c.getInt(column) == DownloadManager.STATUS_FAILED) {
										Toast.makeText(_context, "Възникна проблем със свалянето на файла. Опитайте отново.", Toast.LENGTH_LONG).show();
									}
									MyDebugger.debug("i", "WebViewController", "BroadcastReceiver", "download_id: " + download_id);
									if (c.getInt(column) == DownloadManager.STATUS_SUCCESSFUL || c.getInt(column) == DownloadManager.STATUS_FAILED) {
										_context.unregisterReceiver(this);    // this download has ended
									}
								}
								c.close();
							}
						}
					};
					// A new receiver is registered for each download, until that download ends.
					_context.registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

					// Cleared after enqueueing, so a later storage grant does not download the
					// same file again.
					download_pdf_file = "";    // resets the download pdf file
				}
			} catch (Exception e) {
				Toast.makeText(_context, "Възникна проблем със свалянето на файла. Опитайте отново.", Toast.LENGTH_LONG).show();
				FirebaseCrashlytics.getInstance().log(e.toString());
			}

		} else {
			requestStoragePermission();
		}
	}

	//Creating an image file
	private File createImageFile () throws IOException {
		// Names look like "img_yyyyMMdd_HHmmss_" plus the random part createTempFile adds, then
		// ".jpg".
		@SuppressLint("SimpleDateFormat") String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "img_" + timeStamp + "_";
		File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		return File.createTempFile(imageFileName, ".jpg", storageDir);

	}

	/**
	 * functions that check whether the storage and camera permissions are granted.
	 */
	public boolean hasStoragePermission() {
		return ContextCompat.checkSelfPermission(_context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}
	public boolean hasCameraPermission() {
		return ContextCompat.checkSelfPermission(_context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * functions that request the currently required permission or display a dialog to the user.
	 */
	public void requestStoragePermission () {

		if (ActivityCompat.shouldShowRequestPermissionRationale(_activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			MyDebugger.debug("i", "WebViewActivity", "requestStoragePermission", "shouldShowRequestPermissionRationale - show alert");
			showStorageSettingsAlert();
		} else {
			MyDebugger.debug("i", "WebViewActivity", "requestStoragePermission", "Show request permission dialog");
			ActivityCompat.requestPermissions(_activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_PERMISSION_CODE);
		}
	}
	public void requestCameraPermission () {

		if (ActivityCompat.shouldShowRequestPermissionRationale(_activity, Manifest.permission.CAMERA)) {
			MyDebugger.debug("i", "WebViewActivity", "requestCameraPermission", "shouldShowRequestPermissionRationale - show alert");
			showCameraSettingsAlert();
		} else {
			MyDebugger.debug("i", "WebViewActivity", "requestCameraPermission", "Show request permission dialog");
			ActivityCompat.requestPermissions(_activity, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_CODE);
		}
	}

	/**
	 * function that displays an alert requesting the user to give the app the storage permission.
	 */
	public void showStorageSettingsAlert() {
		if ((_activity != null) && (_context != null)) {
			// Get the AlertDialog layout
			final Dialog dialog = new Dialog(_activity, R.style.Theme_Dialog);
			dialog.setContentView(R.layout.dialog_layout);
			((TextView) dialog.findViewById(R.id.txt_dia)).setText(_context.getString(R.string.storage_dialog_title));
			((TextView) dialog.findViewById(R.id.txt_dia2)).setText(_context.getString(R.string.storage_dialog_text));

			dialog.findViewById(R.id.btn_yes).setOnClickListener(v -> {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					ActivityCompat.requestPermissions(_activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_PERMISSION_CODE);
				} else {
					// On-click of Yes button, we start the application details settings Activity
					Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					_activity.startActivity(intent);
				}
				dialog.dismiss();
			});
			dialog.findViewById(R.id.btn_no).setOnClickListener(v -> dialog.dismiss());
			dialog.show();
		}
	}
	public void showCameraSettingsAlert() {
		if ((_activity != null) && (_context != null)) {
			// Get the AlertDialog layout
			final Dialog dialog = new Dialog(_activity, R.style.Theme_Dialog);
			dialog.setContentView(R.layout.dialog_layout);
			((TextView) dialog.findViewById(R.id.txt_dia)).setText(_context.getString(R.string.camera_dialog_title));
			((TextView) dialog.findViewById(R.id.txt_dia2)).setText(_context.getString(R.string.camera_dialog_text));

			dialog.findViewById(R.id.btn_yes).setOnClickListener(v -> {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					ActivityCompat.requestPermissions(_activity, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_CODE);
				} else {
					// On-click of Yes button, we start the application details settings Activity
					Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					_activity.startActivity(intent);
				}
				dialog.dismiss();
			});
			dialog.findViewById(R.id.btn_no).setOnClickListener(v -> dialog.dismiss());
			dialog.show();
		}
	}

	public static void showNoInternetMessage (String function_name, String url) {
		// This method only reads no_internet_intent. It does not set it.
		if (no_internet_intent) {    // prevents intents stacking when Internet is not avaialbe
			MyDebugger.debug("i", "WebViewActivity", "showNoInternetMessage", "function: " + function_name + ";" + " no internet intent is active; url: " + url);
		} else {
			if (app_progressbar != null) {    // just to disable this pbar if needed
				app_progressbar.setVisibility(ProgressBar.GONE);
			}

			Intent offline_intent = new Intent(_context, NoInternetIntent.class);
			// _context is the application context, and starting an activity from a non-activity
			// context requires FLAG_ACTIVITY_NEW_TASK.
			offline_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			_context.startActivity(offline_intent);
		}
	}
	
	/**
	 *  TRACKING THE APP WEBVIEW
	 */
	class WebChromeController extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView webView, int p) {
			// the page progress is not tracked here
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			// The origin is allowed only when the app holds fine location. retain=false means the
			// page is asked again next time.
			callback.invoke(origin, hasLocationPermission(), false);
		}

		@Override
		public boolean onConsoleMessage(ConsoleMessage cm) {
			MyDebugger.debug("i", "WebChromeController", "onConsoleMessage", cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId());
			// Returning true marks the message as handled after it is logged.
			return true;
		}

		public void openFileChooser(ValueCallback<Uri> uploadMsg) {
			WebViewActivity _webc_instance =  WebViewActivity.getInstance();
			_webc_instance.mUM = uploadMsg;
			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			i.addCategory(Intent.CATEGORY_OPENABLE);
			i.setType("image/*");

			_webc_instance.startActivityForResult(Intent.createChooser(i, "File Chooser"), WebViewActivity.FILE_CHOOSER_RESULT);
		}

		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
			WebViewActivity _webc_instance =  WebViewActivity.getInstance();
			_webc_instance.mUM = uploadMsg;
			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			i.addCategory(Intent.CATEGORY_OPENABLE);
			i.setType("image/*");
			_webc_instance.startActivityForResult( Intent.createChooser( i, "File Browser" ), WebViewActivity.FILE_CHOOSER_RESULT );
		}

		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
			WebViewActivity _webc_instance =  WebViewActivity.getInstance();
			_webc_instance.mUM = uploadMsg;
			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			i.addCategory(Intent.CATEGORY_OPENABLE);
			i.setType("image/*");
			_webc_instance.startActivityForResult( Intent.createChooser( i, "File Chooser" ), WebViewActivity.FILE_CHOOSER_RESULT );
		}

		@Override
		public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
			WebViewActivity _webc_instance =  WebViewActivity.getInstance();
			boolean has_storage = _webc_instance.hasStoragePermission();
			if (has_storage) {
				MyDebugger.debug("i", "WebViewActivity", "onShowFileChooser", "HAS YES");
				// make sure there is no existing message
				if (_webc_instance.mUMA != null) {
					// A pending callback is answered with null first. An unanswered callback keeps
					// the WebView from opening another chooser.
					_webc_instance.mUMA.onReceiveValue(null);
				}
				_webc_instance.mUMA = filePathCallback;
				Intent in = new Intent(Intent.ACTION_GET_CONTENT);
				in.addCategory(Intent.CATEGORY_OPENABLE);
				in.setType("image/*");
				in.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
				// With the camera permission the camera is offered too, and its photo goes to mCM.
				_webc_instance.mCM = null;
				if (_webc_instance.hasCameraPermission()) {
					try {
						File photo_file = _webc_instance.createImageFile();
						_webc_instance.mCM = "file:" + photo_file.getAbsolutePath();
						Intent camera_intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo_file));
						in = Intent.createChooser(in, "Image Chooser").putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera_intent});
					} catch (IOException e) {
						MyDebugger.debug("e", "WebViewActivity", "onShowFileChooser", "can't create the photo file: " + e.toString());
						FirebaseCrashlytics.getInstance().log(e.toString());
					}
				} else {
					_webc_instance.requestCameraPermission();
				}
				// The chooser result is routed back through onActivityResult with
				// FILE_CHOOSER_RESULT.
				startActivityForResult(in, WebViewActivity.FILE_CHOOSER_RESULT);
			} else {
				_webc_instance.requestStoragePermission();
				MyDebugger.debug("i", "WebViewActivity", "onShowFileChooser", "HAS NO");
				// Returning false means filePathCallback will not be called. The page must trigger
				// the chooser again after the permission is granted.
				return false;
			}
			return true;
		}
	}
}
