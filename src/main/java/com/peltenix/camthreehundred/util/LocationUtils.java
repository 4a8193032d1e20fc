/*
 * Reports whether the device's location services are on, asking LocationManager on API 28 and
 * later and reading the secure LOCATION_MODE setting on older releases.
 */
package com.peltenix.camthreehundred.util;

import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

public class LocationUtils {

    /**
     * Whether location services are on (from API 28 the connected SSID is readable only then).
     */
    public static boolean isLocationEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            return lm != null && lm.isLocationEnabled();
        }
        // Before API 28 a missing setting falls back to LOCATION_MODE_OFF, so it reads as
        // disabled.
        int mode = Settings.Secure.getInt(context.getContentResolver(),
                Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        return mode != Settings.Secure.LOCATION_MODE_OFF;
    }
}
