package com.studio.armens.fakelocation

import android.app.Activity
import android.location.LocationManager
import android.os.Bundle

/**
 * Shows nothing: pushes the stored point once more from the foreground, then finishes.
 */
class SecMockActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MockLocationProvider(LocationManager.GPS_PROVIDER, this).pushLocation()
        MockLocationProvider(LocationManager.NETWORK_PROVIDER, this).pushLocation()
        finish()
    }
}
