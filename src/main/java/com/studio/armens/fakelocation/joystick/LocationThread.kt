/*
 * Runs a background looper thread that keeps feeding a stored latitude and longitude into
 * Android's mock-location test provider. Starting the thread registers and enables the test
 * provider; only if that succeeds does it schedule a runnable that writes a fresh Location and
 * reposts itself every 100 ms on the thread's own handler. Stopping clears the pending posts, ends
 * the looper and removes the test providers. Coordinates are read from shared preferences on every
 * tick, so other code moves the position by writing those two keys.
 */
package com.studio.armens.fakelocation.joystick

import android.content.Context
import android.location.Criteria
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Log
import android.widget.Toast
import com.pixplicity.easyprefs.library.Prefs
import java.lang.reflect.Method

class LocationThread(private val mContext: Context, private var mJoyStickManager: JoyStickManager? = null): HandlerThread("LocationThread") {
    var mLocationManager: LocationManager?
    private var mHandler: Handler? = null
    init{
        mLocationManager = mContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The reflective lookup is cached in the companion and shared by all instances; if the
        // method does not exist it stays null.
        if (mMethodMakeComplete == null) {
            try {
                mMethodMakeComplete = Location::class.java.getMethod("makeComplete")
            } catch (ignored: NoSuchMethodException) {

            }
        }
    }

    @Synchronized
    override fun start() {
        super.start()
        val isProviderAdded = addProvider()
        // The handler is created after super.start() because the thread's looper exists only once
        // the thread is running.
        mHandler = Handler(looper)
        // Without the provider there is nothing to push to.
        if (isProviderAdded) {
            mHandler!!.post(mUpdateLocation)
        }
    }

    fun startThread(){
        start()
    }

    fun stopThread(){
        // Assumes start() has already run, since that is where mHandler is assigned.
        mHandler!!.removeCallbacksAndMessages(null)
        try{
            quit()
            interrupt()
        }catch (ignored: Exception){

        }
        mJoyStickManager = null
        removeProvider()
    }

    fun addProvider(): Boolean {
        try {
            // A SecurityException here means the app may not mock locations. Any other exception
            // is swallowed and still returns true.
            mLocationManager?.addTestProvider(provider, false, false, false, false, false, false, false, Criteria.POWER_LOW, Criteria.ACCURACY_FINE)
            val isProviderEnabled = mLocationManager?.isProviderEnabled(provider) ?: throw NullPointerException()
            if (!isProviderEnabled) {
                mLocationManager?.setTestProviderEnabled(provider, true)
            }
        } catch (ex: SecurityException) {
            // The app is not allowed to mock locations: the user is told.
            Toast.makeText(mContext, "Not allowed to mock locations", Toast.LENGTH_LONG).show()
            return false
        } catch (ignored: Exception) {

        }
        return true
    }

    fun removeProvider() {
        // Tries all three standard provider names, not only the one this class registers.
        for (name in MOCK_PROVIDERS) {
            try {
                val isProviderEnabled = mLocationManager?.isProviderEnabled(name) ?: throw NullPointerException()
                if (isProviderEnabled) {
                    mLocationManager?.removeTestProvider(name)
                }
            } catch (ignored: Exception) {

            }
        }
    }

    fun setLocation(){
        val location = Location("")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // The location gets both an elapsed-realtime stamp and a wall-clock time, so
            // setTestProviderLocation accepts it as complete.
            location.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        // With no stored coordinates, this falls back to 0.0, 0.0.
        location.latitude = Prefs.getDouble("pref_last_latitude", 0.0)
        location.longitude = Prefs.getDouble("pref_last_longitude", 0.0)
        location.accuracy = 1.0F
        location.altitude = 1.0
        location.bearing = 360.0F
        location.time = System.currentTimeMillis()
        try {
            location.provider = provider
            mLocationManager?.setTestProviderLocation(provider, location)
        }catch (ex: Exception){
            Log.e("Tag", ex.localizedMessage)
        }

    }

    // Pushes the stored location to the test provider every 100 ms
    private val mUpdateLocation = object : Runnable{
        override fun run() {
            setLocation()
            // Reposting itself keeps the loop going until stopThread clears the handler's queue.
            mHandler!!.postDelayed(this,100)
        }
    }

    /**
     * The mock always targets the network provider.
     */
    val provider: String
        get() = LocationManager.NETWORK_PROVIDER

    companion object{
        private var mMethodMakeComplete: Method? = null
        private val MOCK_PROVIDERS = arrayOf(
            LocationManager.GPS_PROVIDER,
            LocationManager.NETWORK_PROVIDER,
            LocationManager.PASSIVE_PROVIDER
        )

    }


}
