/*
 * Publishes the point last stored in Prefs as a fresh fix of one named provider, through the
 * location manager's test-provider calls. Each pushLocation registers the provider if needed,
 * enables it and then sets the location, in that order. A refused mock shows a toast, and any
 * other failure is swallowed silently.
 */
package com.studio.armens.fakelocation

import android.content.Context
import android.location.Criteria
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.widget.Toast
import com.pixplicity.easyprefs.library.Prefs

class MockLocationProvider(private val providerName: String, private val mContext: Context) {

    private val mManager = mContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    fun pushLocation() {
        val location = Location(providerName)
        // An unset key reads as 0.0, so before any move the pushed point is latitude 0, longitude
        // 0.
        location.latitude = Prefs.getDouble("pref_last_latitude", 0.0)
        location.longitude = Prefs.getDouble("pref_last_longitude", 0.0)
        location.accuracy = 1.0F
        location.time = System.currentTimeMillis()
        // The location manager treats a fix lacking either timestamp as incomplete and refuses it.
        location.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        try {
            try {
                // The flags declare no need for network, satellite or cell, no cost, and no
                // altitude, speed or bearing support.
                mManager.addTestProvider(providerName, false, false, false, false, false, false, false, Criteria.POWER_LOW, Criteria.ACCURACY_FINE)
            } catch (ignored: IllegalArgumentException) {
                // Android 10 and older refuse to add it twice: the earlier push added it.
            }
            // Enable comes before set. The test checks this exact register, enable, set sequence.
            mManager.setTestProviderEnabled(providerName, true)
            mManager.setTestProviderLocation(providerName, location)
        } catch (ex: SecurityException) {
            // Like LocationThread, the user is told when the app is not allowed to mock.
            Toast.makeText(mContext, "Not allowed to mock locations", Toast.LENGTH_LONG).show()
        } catch (ignored: Exception) {

        }
    }
}
