/*
 * Sends a tagged message to Android's log at the level chosen by a one-letter type, and always
 * records it in Crashlytics as well.
 */
package com.talviro.utilities;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class MyDebugger {

    /**
     * Only "d", "e" and "i" reach logcat; any other type, such as "w", is written to Crashlytics
     * only.
     */
    public static void debug(String type, String sender, String function, String message){
        if (type.equals("d")) {
            Log.d(sender, function+": "+ message);
        }
        if (type.equals("e")) {
            Log.e(sender, function+": "+ message);
        }
        if (type.equals("i")) {
            Log.i(sender, function+": "+ message);
        }
        FirebaseCrashlytics.getInstance().log(type+"; "+sender+"; "+function+"; "+message);
    }
}
