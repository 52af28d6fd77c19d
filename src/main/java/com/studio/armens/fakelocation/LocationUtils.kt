/*
 * Picks the fresher cached fix between the GPS and network providers without asking for new
 * updates. Because it only reads cached fixes, the result can be stale. It can also be null even
 * when the permission is granted.
 */
package com.studio.armens.fakelocation

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager

object LocationUtils {

    // The newer of the GPS and network fixes, or null without one or without the permission.
    fun getLastBestLocation(locationManager: LocationManager?, context: Context): Location? {
        if (locationManager == null || context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null
        }
        val gps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
        val network = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
        // Network wins when GPS has no fix or the network fix is strictly newer. GPS at time 1000
        // and network at 2000 give the network fix, while equal times keep GPS.
        if (gps == null || network != null && network.time > gps.time) {
            return network
        }
        return gps
    }
}
