package com.talviro.service;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.talviro.utilities.MyDebugger;

/**
 * Reads the device's location from LocationManager: the last known GPS fix, else the network one.
 * Without the fine location permission there is no location.
 */
public class GPSTracker {

    private final Context _context;
    private Location location;    // the location from the last getLocation call

    public GPSTracker(Context context) {
        this._context = context;
    }

    /**
     * @param caller  who asks, for the log
     * @return  the location, or null without the permission or a fix
     */
    public Location getLocation(String caller) {
        location = null;
        if (ContextCompat.checkSelfPermission(_context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            MyDebugger.debug("i", "GPSTracker", "getLocation", caller + "; no location permission");
            return null;
        }
        try {
            LocationManager location_manager = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);
            if (location_manager != null) {
                location = location_manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (location == null) {
                    location = location_manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
            }
        } catch (Exception e) {
            MyDebugger.debug("e", "GPSTracker", "getLocation", caller + "; can't get location: " + e.toString());
            FirebaseCrashlytics.getInstance().log(e.toString());
        }
        MyDebugger.debug("i", "GPSTracker", "getLocation", caller + "; location: " + location);
        return location;
    }

    public double getLatitude() {
        return location != null ? location.getLatitude() : 0;
    }

    public double getLongitude() {
        return location != null ? location.getLongitude() : 0;
    }
}
