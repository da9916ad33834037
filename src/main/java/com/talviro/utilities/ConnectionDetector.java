/*
 * Reports whether the context's active network is a mobile or Wi-Fi connection, using the legacy
 * NetworkInfo API.
 */
package com.talviro.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class ConnectionDetector {
    private final Context _context;
    public ConnectionDetector(Context context) {
        this._context = context;
    }

    /**
     * Only the connection type is checked, not whether the network reaches the internet. An active
     * Ethernet network, no active network, or any exception all give false.
     */
    public boolean have_internet() {

        int[] networkTypes = {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI};
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                for (int networkType : networkTypes) {
                    if (activeNetwork != null && activeNetwork.getType() == networkType)
                        return true;
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().log(e.toString());
            return false;
        }
        return false;
    }

}
