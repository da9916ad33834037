package com.talviro.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talviro.activity.MainActivity;
import com.talviro.activity.WebViewActivity;
import com.talviro.service.GPSTracker;
import com.talviro.utilities.AppApi;
import com.talviro.utilities.MyDebugger;

/**
 * The repeating GPS status check that WebViewActivity.onPause schedules every ALARM_GPS minutes.
 */
public class AlarmGPS extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        GPSTracker gps = new GPSTracker(context);
        boolean has_location = gps.getLocation("AlarmGPS onReceive getLocation") != null;
        MyDebugger.debug("i", "AlarmGPS", "onReceive", "has location: " + has_location);

        // the registration is a blocking request, so it runs off the main thread; the values are
        // the ones WebViewActivity gives sendAndroidId
        new Thread(() -> AppApi.sendBackgroundLatLng(MainActivity._android_id, WebViewActivity.ua_app_version, WebViewActivity.ua_device, WebViewActivity._sdk_version)).start();
    }
}
