package com.studio.armens.fakelocation.joystick

import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.IBinder
import android.widget.Toast
import com.studio.armens.fakelocation.LocationUtils

class JoystickService : Service() {

    private var location: Location? = null
    private var locationManager: LocationManager? = null

    override fun onCreate() {
        super.onCreate()
        // The manager needs this context before start can build the overlay.
        JoyStickManager.get().init(this)

        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        location = LocationUtils.getLastBestLocation(locationManager, this)

        // A fix at exactly 0.0 in either coordinate counts as none. The joystick is then not
        // shown, and the service stops so that a later launch tries again.
        if (location == null || location!!.latitude == 0.0 || location!!.longitude == 0.0) {
            Toast.makeText(this, "Location not found", Toast.LENGTH_SHORT).show()
            stopSelf()
            return
        }
        // Avoids re-adding the overlay.
        if (!JoyStickManager.get().isStarted()) {
            JoyStickManager.get().start()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs even if start was skipped.
        JoyStickManager.get().stop()
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }
}
