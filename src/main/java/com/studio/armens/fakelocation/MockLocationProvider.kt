package com.studio.armens.fakelocation

import android.content.Context
import android.location.Criteria
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import com.pixplicity.easyprefs.library.Prefs

class MockLocationProvider(private val providerName: String, context: Context) {

    private val mManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    fun pushLocation() {
        val location = Location(providerName)
        location.latitude = Prefs.getDouble("pref_last_latitude", 0.0)
        location.longitude = Prefs.getDouble("pref_last_longitude", 0.0)
        location.accuracy = 1.0F
        location.time = System.currentTimeMillis()
        location.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        // Like LocationThread, any failure, such as the app not being allowed to mock, is swallowed.
        try {
            mManager.addTestProvider(providerName, false, false, false, false, false, false, false, Criteria.POWER_LOW, Criteria.ACCURACY_FINE)
            mManager.setTestProviderEnabled(providerName, true)
            mManager.setTestProviderLocation(providerName, location)
        } catch (ignored: Exception) {

        }
    }
}
