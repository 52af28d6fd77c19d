/*
 * Singleton that moves a fake location from an on-screen joystick. start reads the last saved
 * coordinates. It starts a LocationThread unless the mocking method preference is 1, and it shows
 * the overlay view. stop ends the thread and drops the view. Each arrow click rereads the saved
 * point from preferences, shifts it by STEP_DEFAULT degrees and writes it back. With method 1, the
 * point is also pushed to the GPS and network mock providers. init must run before start, because
 * later calls use the stored context with !!.
 */
package com.studio.armens.fakelocation.joystick

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import com.pixplicity.easyprefs.library.Prefs
import com.studio.armens.fakelocation.LocationUtils
import com.studio.armens.fakelocation.MockLocationProvider
import com.studio.armens.fakelocation.SecMockActivity

class JoyStickManager private constructor() : IJoyStickPresenter {

    private var mContext: Context? = null
    private var mJoyStickView: JoyStickView? = null
    private var mLocationThread: LocationThread? = null
    private var isStarted = false
    private fun setStarted(started: Boolean) {
        this.isStarted = started
    }

    /**
     * Rebuilt from preferences by start and by every arrow click, so each move continues from the
     * saved coordinates rather than from this field.
     */
    private var currentLocPoint: LocPoint? = null


    companion object {

        // step in degrees applied on each arrow click
        var STEP_DEFAULT = 0.00015

        @SuppressLint("StaticFieldLeak")
        private val INSTANCE = JoyStickManager()

        fun get(): JoyStickManager {
            return INSTANCE
        }
    }

    fun isStarted(): Boolean {
        return isStarted
    }

    fun init(context: Context) {
        mContext = context

    }


    fun start() {
        currentLocPoint = this.getCurrentPosition()
        if (Prefs.getInt("pref_mocking_method", 0) != 1) {
            // A thread that is still alive is reused, so calling start again does not spawn a
            // second one.
            if (mLocationThread == null || !mLocationThread!!.isAlive) {
                mLocationThread = LocationThread(mContext!!.applicationContext, this)
                mLocationThread!!.startThread()
            }
        }
        showJoyStick()
        isStarted = true
    }

    fun stop() {
        if (mLocationThread != null) {
            mLocationThread?.stopThread()
            mLocationThread = null
        }
        hideJoyStick()
        // The view holds the context that built it, so the next start builds a new one.
        mJoyStickView = null
        isStarted = false
    }

    private fun showJoyStick() {
        if (mJoyStickView == null) {
            mJoyStickView = JoyStickView(mContext!!)
            mJoyStickView!!.setJoyStickPresenter(this)
        }

        // This guard keeps the same view from being added to the window twice.
        if (!mJoyStickView!!.isShowing) {
            mJoyStickView?.addToWindow()
        }
    }

    private fun hideJoyStick() {
        if (mJoyStickView != null) {
            if (mJoyStickView!!.isShowing) {
                mJoyStickView?.removeFromWindow()
            }
        }
    }

    override fun onArrowUpClick() {
        currentLocPoint = this.getCurrentPosition()
        // Up and down change latitude; left and right change longitude.
        currentLocPoint!!.latitude += STEP_DEFAULT
        startMockService()
    }

    override fun onArrowDownClick() {
        currentLocPoint = this.getCurrentPosition()
        currentLocPoint!!.latitude -= STEP_DEFAULT
        startMockService()
    }

    override fun onArrowLeftClick() {
        currentLocPoint = this.getCurrentPosition()
        currentLocPoint!!.longitude -= STEP_DEFAULT
        startMockService()
    }

    override fun onArrowRightClick() {
        currentLocPoint = this.getCurrentPosition()
        currentLocPoint!!.longitude += STEP_DEFAULT
        startMockService()
    }

    override fun onSetLocationClick() {
        // Moves the point to the device's best last-known fix. Without one nothing changes.
        val location = LocationUtils.getLastBestLocation(mContext!!.getSystemService(Context.LOCATION_SERVICE) as LocationManager, mContext!!) ?: return
        currentLocPoint = LocPoint(location.latitude, location.longitude)
        startMockService()
    }

    override fun onCloseClick() {
        stop()
        // Ends the service too, so that launching the app again shows the joystick.
        mContext?.stopService(Intent(mContext, JoystickService::class.java))
    }

    /**
     * Coordinates that were never saved read as 0.0, 0.0.
     */
    private fun getCurrentPosition() : LocPoint {
        return LocPoint(Prefs.getDouble("pref_last_latitude", 0.0), Prefs.getDouble("pref_last_longitude", 0.0))
    }

    private fun startMockService() {

        // Saving here lets the next click, or the next start, continue from this point.
        if (currentLocPoint != null) {
            Prefs.putDouble("pref_last_latitude", currentLocPoint!!.latitude)
        }

        if (currentLocPoint != null) {
            Prefs.putDouble("pref_last_longitude", currentLocPoint!!.longitude)
        }

        // With method 1, no LocationThread was started, so each move pushes the location here. The
        // preferences are written first because pushLocation receives no coordinates.
        // SecMockActivity is then opened.
        if (Prefs.getInt("pref_mocking_method", 0) == 1) {
            val mockGPSProvider = MockLocationProvider(LocationManager.GPS_PROVIDER, mContext!!)
            val mockNetworkProvider = MockLocationProvider(LocationManager.NETWORK_PROVIDER, mContext!!)
            mockGPSProvider.pushLocation()
            mockNetworkProvider.pushLocation()
            val intent = Intent(mContext, SecMockActivity::class.java)
            // NEW_TASK is needed because mContext comes from init, which the service calls with
            // itself, and a service is not an activity. EXCLUDE_FROM_RECENTS keeps the activity
            // out of the recent-apps list.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
            mContext?.startActivity(intent)
        }

    }
}
