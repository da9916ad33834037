/*
 * Manages a WebView's navigation, loading indicator and error handling through static state held
 * in WebViewActivity. Page start and finish show or hide the shared progress bar, and the one-shot
 * no_internet_button flag keeps it hidden for the next start. Each link is first checked for
 * connectivity: the site's own hosts and a set of payment hosts load inside the WebView and are
 * stored in _last_url, while other URLs go to the system as ACTION_VIEW intents, with a fallback
 * for each scheme. Connection-type errors show the no-internet message unless no_internet_intent
 * is set or the URL looks like an asset, tracker or API call. The URL and error callbacks each
 * come as a legacy overload and a newer overload with matching logic.
 */
package com.talviro.webview;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.talviro.R;
import com.talviro.activity.MainActivity;
import com.talviro.activity.WebViewActivity;
import com.talviro.utilities.ConnectionDetector;
import com.talviro.utilities.MyDebugger;

/**
 * Keeps no fields of its own; every piece of shared state is a static member of WebViewActivity,
 * so one instance can serve any WebView.
 */
public class WebViewController extends WebViewClient {

    @Override
    public void onPageStarted(WebView view, String URL, Bitmap favicon) {
        //after the no internet button the loader icon stays hidden
        if (WebViewActivity.no_internet_button) {
            // Reset right away so the flag only hides the loader for the single page start that
            // follows the no-internet button; later starts show it again.
            WebViewActivity.no_internet_button = false;
            if (WebViewActivity.app_progressbar != null) WebViewActivity.app_progressbar.setVisibility(View.GONE);
        } else {
            if (WebViewActivity.app_progressbar != null) WebViewActivity.app_progressbar.setVisibility(View.VISIBLE);
        }
        // The framework callback runs last, after the loader state is set.
        super.onPageStarted(view, URL, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Hidden on every finish, whether the load succeeded or failed, so a failed page does not
        // leave the loader spinning.
        if (WebViewActivity.app_progressbar != null) WebViewActivity.app_progressbar.setVisibility(View.GONE);
        super.onPageFinished(view, url);
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Legacy overload for platforms before N. Returning false lets the WebView load the URL
        // itself; returning true means the URL was handled here and the WebView does nothing.
        MyDebugger.debug("i", "WebViewController", "deprecation shouldOverrideUrlLoading", "url: " + url);

        Uri uri = Uri.parse(url);

        // Connectivity is checked before any routing, so an offline tap never launches an external
        // app and instead shows the no-internet message.
        ConnectionDetector detector = new ConnectionDetector(view.getContext());
        if (detector.have_internet()) {
            // Schemes such as mailto: or geo: have no host, so they skip both inline checks and go
            // straight to the intent hand-off.
            if (uri.getHost() != null) {
                // The site host and its subdomains load inline. The payment branch below also
                // accepts subdomains, except for one host that matches only on its exact name and
                // a single path.
                if (isHostOrSubdomain(uri.getHost(), "deals.example")) {
                    // The loader is shown here, at navigation time, so it appears before
                    // onPageStarted fires.
                    if (WebViewActivity.app_progressbar != null) WebViewActivity.app_progressbar.setVisibility(View.VISIBLE);

                    //save last url
                    WebViewActivity._last_url = url;

                    return false;
                } else if (isHostOrSubdomain(uri.getHost(), "epay.bg") || isHostOrSubdomain(uri.getHost(), "transcard.bg") || isHostOrSubdomain(uri.getHost(), "paypal.com") || isHostOrSubdomain(uri.getHost(), "borica.bg") || (uri.getHost().equals("mdpay.fibank.bg") && "/ecomm/ClientHandler".equals(uri.getPath()))) {
                    //load in webview CART
                    MyDebugger.debug("i", "WebViewController", "deprecation shouldOverrideUrlLoading", "CART: " + url + "; webview: " + view + "; UA: " + view.getSettings().getUserAgentString());

                    //save last url
                    WebViewActivity._last_url = url;

                    // Payment pages stay in the WebView, not an outside browser, so the flow can
                    // return to the site in the same session.
                    return false;
                }
            }

            // asks the OS to handle the intent of this URL, e.g. open the Google Maps app or a SMS app
            try {
                // Every URL not kept inline reaches this point, including ordinary web links to
                // other hosts, which open in whatever app the system picks.
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                view.getContext().startActivity(intent);
            } catch (android.content.ActivityNotFoundException e) {
                switch (uri.getScheme()) {
                    case "bitcoin":
                        //The phone has no Bitcoin app installed
                        Toast.makeText(view.getContext(), MainActivity._context.getResources().getString(R.string.no_bitcoin_installed), Toast.LENGTH_LONG).show();
                        break;
                    case "mailto":
                        //no mail app installed
                        Toast.makeText(view.getContext(), MainActivity._context.getResources().getString(R.string.no_mail_installed), Toast.LENGTH_LONG).show();
                        break;
                    case "fb-messenger":
                        //no facebook messenger app installed
                        Toast.makeText(view.getContext(), MainActivity._context.getResources().getString(R.string.no_messenger_installed), Toast.LENGTH_LONG).show();
                        break;
                    case "viber":
                        //no viber app installed
                        Toast.makeText(view.getContext(), MainActivity._context.getResources().getString(R.string.no_viber_installed), Toast.LENGTH_LONG).show();
                        break;
                    // This scheme opens a store listing for the matching app rather than showing a
                    // message.
                    case "epaybg": {
                        //open google play for epay app
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=bg.epay.app"));
                        view.getContext().startActivity(intent);
                        break;
                    }
                    case "geo": {
                        //open map in google maps
                        // geo:lat,lng with an optional ?query: the query goes first, then ll=lat,lng
                        String[] parts = uri.getEncodedSchemeSpecificPart().split("\\?");
                        // Worked example: geo:42.69,23.32?q=cafe splits into "42.69,23.32" and
                        // "q=cafe", giving "...maps/?q=cafe&ll=42.69,23.32"; geo:42.69,23.32 alone
                        // gives "...maps/?ll=42.69,23.32".
                        String neworder = "http://maps.google.com/maps/?" + (parts.length > 1 ? parts[1] + "&" : "") + "ll=" + parts[0];
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(neworder));
                        view.getContext().startActivity(intent);
                        break;
                    }
                    default:
                        // Schemes not listed get no message for the user; the exception is only
                        // logged.
                        FirebaseCrashlytics.getInstance().log(e.toString());
                        break;
                }
            }
            // Returns true even when no app accepted the intent, so the WebView never tries to
            // load a non-web scheme itself.
            return true;
        } else {
            WebViewActivity.showNoInternetMessage("deprecation shouldOverrideUrlLoading", url);
            // While offline the message is shown and false is returned, so the WebView still
            // proceeds with the load.
            return false;
        }
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Overload for N and later; the URL comes from the request rather than a string, but the
        // routing is the same as the legacy version.
        Uri uri = request.getUrl();
        String request_url = uri.toString();
        MyDebugger.debug("i", "WebViewController", "TargetApi shouldOverrideUrlLoading", "url: " + request_url);

        ConnectionDetector detector = new ConnectionDetector(view.getContext());
        if (detector.have_internet()) {
            if (uri.getHost() != null) {
                if (isHostOrSubdomain(uri.getHost(), "deals.example")) {
                    if (WebViewActivity.app_progressbar != null) WebViewActivity.app_progressbar.setVisibility(View.VISIBLE);

                    //save last url
                    WebViewActivity._last_url = request_url;

                    return false;
                } else if (isHostOrSubdomain(uri.getHost(), "epay.bg") || isHostOrSubdomain(uri.getHost(), "transcard.bg") || isHostOrSubdomain(uri.getHost(), "paypal.com") || isHostOrSubdomain(uri.getHost(), "borica.bg") || (uri.getHost().equals("mdpay.fibank.bg") && "/ecomm/ClientHandler".equals(uri.getPath()))) {
                    //load in webview CART
                    MyDebugger.debug("i", "WebViewController", "shouldOverrideUrlLoading", "CART: " + request_url + "; webview: " + view + "; UA: " + view.getSettings().getUserAgentString());

                    //save last url
                    WebViewActivity._last_url = request_url;

                    return false;
                }
            }

            // asks the OS to handle the intent of this URL, e.g. open the Google Maps app or a SMS app
            try {
                // Parses the string form again, which gives the same URI as uri above.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(request_url));
                view.getContext().startActivity(intent);
            } catch (android.content.ActivityNotFoundException e) {
                switch (Uri.parse(request_url).getScheme()) {
                    case "bitcoin":
                        //The phone has no Bitcoin app installed
                        Toast.makeText(view.getContext(), MainActivity._context.getResources().getString(R.string.no_bitcoin_installed), Toast.LENGTH_LONG).show();
                        break;
                    case "mailto":
                        //no mail app installed
                        Toast.makeText(view.getContext(), MainActivity._context.getResources().getString(R.string.no_mail_installed), Toast.LENGTH_LONG).show();
                        break;
                    case "fb-messenger":
                        //no facebook messenger app installed
                        Toast.makeText(view.getContext(), MainActivity._context.getResources().getString(R.string.no_messenger_installed), Toast.LENGTH_LONG).show();
                        break;
                    case "viber":
                        //no viber app installed
                        Toast.makeText(view.getContext(), MainActivity._context.getResources().getString(R.string.no_viber_installed), Toast.LENGTH_LONG).show();
                        break;
                    case "epaybg": {
                        //open google play for epay app
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=bg.epay.app"));
                        view.getContext().startActivity(intent);
                        break;
                    }
                    case "geo": {
                        //open map in google maps
                        // geo:lat,lng with an optional ?query: the query goes first, then ll=lat,lng
                        String[] parts = uri.getEncodedSchemeSpecificPart().split("\\?");
                        String neworder = "http://maps.google.com/maps/?" + (parts.length > 1 ? parts[1] + "&" : "") + "ll=" + parts[0];
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(neworder));
                        view.getContext().startActivity(intent);
                        break;
                    }
                    default:
                        FirebaseCrashlytics.getInstance().log(e.toString());
                        break;
                }
            }
            return true;
        } else {
            WebViewActivity.showNoInternetMessage("TargetApi shouldOverrideUrlLoading", request_url);
            return false;
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        //cart bug: reload the page
        if (errorCode == ERROR_UNKNOWN && description.equals("net::ERR_CACHE_MISS") && failingUrl.equals("https://deals.example/cart")) {
            // An ERR_CACHE_MISS on exactly the cart URL is treated as a glitch and retried with a
            // reload instead of showing the offline message. Matching is by exact string, so a
            // trailing slash or query string does not match.
            MyDebugger.debug("i", "WebViewController", "deprecation onReceivedError", "visa cart bug");
            view.stopLoading();
            view.reload();
        } else if (!WebViewActivity.no_internet_intent) {
            //stop loading the failed page
            try {
                // In this legacy overload the stop runs for any failing URL, subresources
                // included, because this callback gives no main-frame flag.
                view.stopLoading();
            } catch(Exception e) {
                FirebaseCrashlytics.getInstance().log(e.toString());
            }

            MyDebugger.debug("i", "WebViewController", "deprecation onReceivedError", "WebView: " + view.toString() + "; WebResourceRequest URL: " + failingUrl);
            MyDebugger.debug("i", "WebViewController", "deprecation onReceivedError", "#" + errorCode + ": " + description);

            // Only these four codes can raise the no-internet message; any other error code is
            // only logged.
            if ((errorCode == ERROR_UNKNOWN) || (errorCode == ERROR_HOST_LOOKUP) || (errorCode == ERROR_CONNECT) || (errorCode == ERROR_TIMEOUT)) {
                //skip bad internet checks for css, images, js and other
                if (failingUrl.matches(".*(\\.css|\\.doc|\\.gif|\\.htm|\\.html|\\.ico|\\.jpeg|\\.jpg|\\.js|\\.pdf|\\.php|\\.png|\\.xml|\\.woff|\\.webp).*")) {
                    MyDebugger.debug("i", "WebViewController", "deprecation onReceivedError", "AJAX SKIP");
                } else if (failingUrl.matches(".*(ajax).*")) {
                    MyDebugger.debug("i", "WebViewController", "deprecation onReceivedError", "AJAX SKIP");
                } else if (failingUrl.matches(".*(ads|adserver|analytics|api|cdn|collect|cookie|doubleclick|embed|event|extreme-dm|impression|pagead|pageview|payload|pixel|player|redir|rtb|sdk|static|status|stream|svg|ytimg).*")) {
                    MyDebugger.debug("i", "WebViewController", "deprecation onReceivedError", "AJAX SKIP");
                } else if (failingUrl.matches(".*(adnxs|adspirit|bidswitch|criteo|facebook|gemius|google|openx|nexage|pubmatic|rubicon|rtbhouse|sociomantic|taboola|vbox|yahoo|yield|youtube).*")) {
                    MyDebugger.debug("i", "WebViewController", "deprecation onReceivedError", "AJAX SKIP");
                } else {
                    // The message appears only when the URL matched none of the four skip
                    // patterns.
                    WebViewActivity.showNoInternetMessage("deprecation onReceivedError", failingUrl);
                }
            }
        }

        // The framework handler runs after every branch, including the cart reload.
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Overload for M and later; the code and description are unpacked so the checks below
        // mirror the legacy overload.
        int errorCode = error.getErrorCode();
        String description = error.getDescription().toString();

        //cart bug: reload the page
        if (errorCode == ERROR_UNKNOWN && description.equals("net::ERR_CACHE_MISS") && request.getUrl().toString().equals("https://deals.example/cart")) {
            MyDebugger.debug("i", "WebViewController", "TargetApi onReceivedError", "visa cart bug");
            view.stopLoading();
            view.reload();
        } else if (!WebViewActivity.no_internet_intent) {
            //stop loading the failed page; a failed subresource leaves its page loading
            try {
                // Unlike the legacy overload, only a main-frame failure stops the page, so a
                // broken image or script does not cancel the page around it.
                if (request.isForMainFrame()) view.stopLoading();
            } catch(Exception e) {
                FirebaseCrashlytics.getInstance().log(e.toString());
            }

            MyDebugger.debug("i", "WebViewController", "TargetApi onReceivedError", "WebView: " + view.toString() + "; WebResourceRequest Method: " + request.getMethod() + "; WebResourceRequest Headers: " + request.getRequestHeaders() + "; WebResourceRequest URL: " + request.getUrl());
            MyDebugger.debug("i", "WebViewController", "TargetApi onReceivedError", "#" + errorCode + ": " + description);

            // The same four codes and the same skip patterns as the legacy overload decide whether
            // the message appears.
            if ((errorCode == ERROR_UNKNOWN) || (errorCode == ERROR_HOST_LOOKUP) || (errorCode == ERROR_CONNECT) || (errorCode == ERROR_TIMEOUT)) {
                //get the url for processing
                String url = request.getUrl().toString();

                //skip bad internet checks for css, images, js and other
                if (url.matches(".*(\\.css|\\.doc|\\.gif|\\.htm|\\.html|\\.ico|\\.jpeg|\\.jpg|\\.js|\\.pdf|\\.php|\\.png|\\.xml|\\.woff|\\.webp).*")) {
                    MyDebugger.debug("i", "WebViewController", "onReceivedError", "AJAX SKIP");
                } else if (url.matches(".*(ajax).*")) {
                    MyDebugger.debug("i", "WebViewController", "onReceivedError", "AJAX SKIP");
                } else if (url.matches(".*(ads|adserver|analytics|api|cdn|collect|cookie|doubleclick|embed|event|extreme-dm|impression|pagead|pageview|payload|pixel|player|redir|rtb|sdk|static|status|stream|svg|ytimg).*")) {
                    MyDebugger.debug("i", "WebViewController", "onReceivedError", "AJAX SKIP");
                } else if (url.matches(".*(adnxs|adspirit|bidswitch|criteo|facebook|gemius|google|openx|nexage|pubmatic|rubicon|rtbhouse|sociomantic|taboola|vbox|yahoo|yield|youtube).*")) {
                    MyDebugger.debug("i", "WebViewController", "onReceivedError", "AJAX SKIP");
                } else {
                    // The message names the failing URL, which may be a subresource and not the
                    // page address.
                    WebViewActivity.showNoInternetMessage("TargetApi onReceivedError", url);
                }
            }
        }
        // As in the legacy overload, the framework handler is called on every path.
        super.onReceivedError(view, request, error);
    }

    /**
     * Returns true when host is exactly domain or ends with "." plus domain. Only host is
     * lowercased, so domain must be passed in lowercase. For "deals.example",
     * "shop.deals.example" matches but "xdeals.example" does not, because the dot is required.
     */
    private static boolean isHostOrSubdomain(String host, String domain) {
        // Locale.ROOT keeps the lowercasing the same on every device, because some locales map
        // letters such as "I" to a different lowercase form.
        String h = host.toLowerCase(java.util.Locale.ROOT);
        return h.equals(domain) || h.endsWith("." + domain);
    }
}
