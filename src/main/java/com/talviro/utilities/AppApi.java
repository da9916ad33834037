/*
 * Provides blocking HTTP helpers built on one lazily created, shared OkHttp client. executeHttpGet
 * performs a GET and returns the body and content type as strings in a map. sendAndroidId and
 * sendBackgroundLatLng each call it with device details against the registration endpoint and
 * parse a JSON reply. Both record the outcome in WebViewActivity.webview_variables under a key
 * that includes the app build code. These two methods report results only through that stored flag
 * and the logs, not through return values or exceptions.
 */
package com.talviro.utilities;

import android.net.Uri;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.talviro.activity.WebViewActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class AppApi {

    /**
     * Built on first use and then reused for every request, so all calls share its connection pool
     * and timeouts.
     */
    private static OkHttpClient OkHTTPClient = null;

    /**
     * Blocking, so it must not run on the main thread. The returned map always holds "body" and
     * "type". If the request fails, its exception is logged and thrown to the caller, as are
     * exceptions from building the request or reading the body.
     */
    public static Map<String, String> executeHttpGet(String url)  throws Exception
    {
        // Only spaces are escaped here, for example "a b" becomes "a%20b". Callers must encode
        // query values themselves, as the registration methods do with Uri.encode.
        url = url.replace(" ", "%20");

        //set connection timeout to 30 seconds
        if(OkHTTPClient == null)
        {
            OkHttpClient.Builder this_client_builded = new OkHttpClient.Builder();
            // Each timeout applies separately: to connecting, to each write and to each read, not
            // to the call as a whole.
            this_client_builded.connectTimeout(30, TimeUnit.SECONDS);
            this_client_builded.writeTimeout(30, TimeUnit.SECONDS);
            this_client_builded.readTimeout(30, TimeUnit.SECONDS);
            OkHTTPClient = this_client_builded.build();
        }

        Request get_request = new Request.Builder()
                .url(url)
                .build();

        String Response_string = null;
        Response Response_okhttp = null;
        Map<String, String> response_map = new HashMap<String, String>();

        MyDebugger.debug("i", "AppApi", "executeHttpGet", "url: "+url);

        // add empty containers
        response_map.put("body","");
        // Pre-filled so callers get "" rather than null for both keys when the response has no
        // body.
        response_map.put("type","");

        try {
            // execute runs synchronously on the calling thread. HTTP error statuses such as 404 do
            // not throw; their body and type are returned like any other response.
            Response_okhttp = OkHTTPClient.newCall(get_request).execute();
        }
        catch (Exception e)
        {
            MyDebugger.debug("e", "AppApi", "executeHttpGet", "Response_string: "+e.toString());
            throw e;
        }

        if(Response_okhttp != null)
        {
            if(Response_okhttp.body() != null)
            {
                // string() reads the whole body into memory and closes it. contentType() below
                // only uses header data, so calling it afterwards still works.
                Response_string = Response_okhttp.body().string();

                response_map.put("body",Response_string);

                // String.valueOf turns a missing Content-Type into the text "null", which fails
                // the JSON prefix checks in callers. A present one is kept in full, for example
                // "application/json; charset=utf-8".
                String Response_type = String.valueOf(Response_okhttp.body().contentType());
                response_map.put("type",Response_type);
            }

            MyDebugger.debug("i", "AppApi", "executeHttpGet", "Response_string: "+response_map.get("body")+"; Response_type: "+response_map.get("type"));

        }
        return response_map;

    }

    /**
     * Sends the device details without a push token. The stored flag is true only when the server
     * answers status "ok". It is set false when parsing or the request fails, and left unchanged
     * when the status is not "ok" or the reply is not JSON.
     */
    public static void sendAndroidId(String this_android_id, String this_app_version, String this_phone_model, String this_sdk_version)
    {
        //checking for nulls:
        if(this_android_id == null)
        {
            MyDebugger.debug("i", "AppApi", "sendAndroidId", "android_id is null");
            this_android_id = "";
        }
        if(this_app_version == null)
        {
            MyDebugger.debug("i", "AppApi", "sendAndroidId", "app_version is null");
            this_app_version = "";
        }
        if(this_phone_model == null)
        {
            MyDebugger.debug("i", "AppApi", "sendAndroidId", "phone_model is null");
            this_phone_model = "";
        }
        if(this_sdk_version == null)
        {
            MyDebugger.debug("i", "AppApi", "sendAndroidId", "sdk_version is null");
            this_sdk_version = "";
        }

        Integer app_versionCode = WebViewActivity.ua_app_build_version;
        if(app_versionCode == null)
        {
            MyDebugger.debug("i", "AppApi", "sendAndroidId", "ua_app_build_version is null");
            app_versionCode = 0;
        }

        // For example, build code 57 gives the key "android_id_sent_57". A new app build therefore
        // starts with no stored flag.
        String tag_for_version = "android_id_sent_" + app_versionCode;

        // try to register android id
        try
        {
            Map<String, String> result_from_api = AppApi.executeHttpGet("https://shop.example/mobile_api/registerandroid/?noSessionStart=1" +
                    "&android_id="+Uri.encode(this_android_id)+"" +
                    "&app_version="+Uri.encode(this_app_version)+"" +
                    "&phone_model="+Uri.encode(this_phone_model)+"" +
                    "&sdk_version="+Uri.encode(this_sdk_version));
            MyDebugger.debug("i", "AppApi", "sendAndroidId", "register_satus: "+result_from_api.get("body"));
            if (result_from_api != null && (result_from_api.get("type").startsWith("application/json") ||  result_from_api.get("type").startsWith("application/javascript")))
            {
                MyDebugger.debug("i", "AppApi", "sendAndroidId", "type is json: "+result_from_api.get("type"));

                // A body that is not a JSON object throws here. That exception is caught by the
                // outer handler, which stores false.
                JSONObject jObject = new JSONObject(result_from_api.get("body"));
                try
                {
                    if(jObject.getString("status").equals("ok"))
                    {
                        MyDebugger.debug("i", "AppApi", "sendAndroidId", "status is OK, updated!");
                        // apply() updates the in-memory preferences at once and writes to disk in
                        // the background.
                        WebViewActivity.webview_variables.edit().putBoolean(tag_for_version,true).apply();
                    }
                    else
                    {
                        MyDebugger.debug("i", "AppApi", "sendAndroidId", "status is NOT OK, not updated!");
                    }
                }
                catch(Exception e)
                {
                    // error handling - not OK
                    WebViewActivity.webview_variables.edit().putBoolean(tag_for_version,false).apply();
                    FirebaseCrashlytics.getInstance().log(e.toString());
                }

            }
            else
            {
                // error - type is not json
                MyDebugger.debug("i", "AppApi", "sendAndroidId", "type is not json: "+result_from_api.get("type"));
            }
        }
        catch(Exception e)
        {
            // error - server
            MyDebugger.debug("e", "AppApi", "sendAndroidId", "sending android_id broke: "+e.toString());
            WebViewActivity.webview_variables.edit().putBoolean(tag_for_version,false).apply();
            FirebaseCrashlytics.getInstance().log(e.toString());
        }

    }

    /**
     * Builds the same registration query as sendAndroidId from the four given strings, with no
     * other parameters. It records the outcome under the same "android_id_sent_" key with the same
     * true, false or unchanged rules, and logs under the "sendAndroidId" tag.
     */
    public static void sendBackgroundLatLng(String this_android_id, String this_app_version, String this_phone_model, String this_sdk_version)
    {
        //checking for nulls:
        if(this_android_id == null)
        {
            MyDebugger.debug("i", "AppApi", "sendAndroidId", "android_id is null");
            this_android_id = "";
        }
        if(this_app_version == null)
        {
            MyDebugger.debug("i", "AppApi", "sendAndroidId", "app_version is null");
            this_app_version = "";
        }
        if(this_phone_model == null)
        {
            MyDebugger.debug("i", "AppApi", "sendAndroidId", "phone_model is null");
            this_phone_model = "";
        }
        if(this_sdk_version == null)
        {
            MyDebugger.debug("i", "AppApi", "sendAndroidId", "sdk_version is null");
            this_sdk_version = "";
        }

        Integer app_versionCode = WebViewActivity.ua_app_build_version;
        if(app_versionCode == null)
        {
            MyDebugger.debug("i", "AppApi", "sendAndroidId", "ua_app_build_version is null");
            app_versionCode = 0;
        }

        String tag_for_version = "android_id_sent_" + app_versionCode;

        // try to register android id
        try
        {
            Map<String, String> result_from_api = AppApi.executeHttpGet("https://shop.example/mobile_api/registerandroid/?noSessionStart=1" +
                    "&android_id="+Uri.encode(this_android_id)+"" +
                    "&app_version="+Uri.encode(this_app_version)+"" +
                    "&phone_model="+Uri.encode(this_phone_model)+"" +
                    "&sdk_version="+Uri.encode(this_sdk_version));
            MyDebugger.debug("i", "AppApi", "sendAndroidId", "register_satus: "+result_from_api.get("body"));
            if (result_from_api != null && (result_from_api.get("type").startsWith("application/json") ||  result_from_api.get("type").startsWith("application/javascript")))
            {
                MyDebugger.debug("i", "AppApi", "sendAndroidId", "type is json: "+result_from_api.get("type"));

                JSONObject jObject = new JSONObject(result_from_api.get("body"));
                try
                {
                    if(jObject.getString("status").equals("ok"))
                    {
                        MyDebugger.debug("i", "AppApi", "sendAndroidId", "status is OK, updated!");
                        WebViewActivity.webview_variables.edit().putBoolean(tag_for_version,true).apply();
                    }
                    else
                    {
                        MyDebugger.debug("i", "AppApi", "sendAndroidId", "status is NOT OK, not updated!");
                    }
                }
                catch(Exception e)
                {
                    // error handling - not OK
                    WebViewActivity.webview_variables.edit().putBoolean(tag_for_version,false).apply();
                    FirebaseCrashlytics.getInstance().log(e.toString());
                }

            }
            else
            {
                // error - type is not json
                MyDebugger.debug("i", "AppApi", "sendAndroidId", "type is not json: "+result_from_api.get("type"));
            }
        }
        catch(Exception e)
        {
            // error - server
            MyDebugger.debug("e", "AppApi", "sendAndroidId", "sending android_id broke: "+e.toString());
            WebViewActivity.webview_variables.edit().putBoolean(tag_for_version,false).apply();
            FirebaseCrashlytics.getInstance().log(e.toString());
        }

    }

}
