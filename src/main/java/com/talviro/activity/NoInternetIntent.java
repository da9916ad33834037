/*
 * Shows an offline screen whose retry button reloads the last page once the connection is back. It
 * raises WebViewActivity's static no_internet_intent flag in onCreate and lowers it in onDestroy.
 * A retry with a connection sets no_internet_button, reloads _last_url in the shared WebView and
 * finishes the screen; a retry without one only shows a toast and the screen stays open.
 */
package com.talviro.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.talviro.R;
import com.talviro.utilities.ConnectionDetector;
import com.talviro.utilities.MyDebugger;

/**
 * The no-internet screen that WebViewActivity.showNoInternetMessage opens. While it is open
 * WebViewActivity.no_internet_intent is true, so the screens don't stack.
 */
public class NoInternetIntent extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_internet);
        WebViewActivity.no_internet_intent = true;

        findViewById(R.id.no_internet_retry).setOnClickListener(v -> {
            if (new ConnectionDetector(this).have_internet()) {
                MyDebugger.debug("i", "NoInternetIntent", "onClick", "internet is back, loading " + WebViewActivity._last_url);
                // the loader stays hidden on the next page start
                WebViewActivity.no_internet_button = true;
                WebViewActivity.app_webview.loadUrl(WebViewActivity._last_url);
                // Finishing runs onDestroy, which sets no_internet_intent back to false.
                finish();
            } else {
                MyDebugger.debug("i", "NoInternetIntent", "onClick", "still no internet");
                Toast.makeText(this, getString(R.string.no_internet_still), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        WebViewActivity.no_internet_intent = false;
    }
}
