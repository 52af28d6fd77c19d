/*
 * Drives the app under Robolectric. Each test launches MainActivity and creates JoystickService
 * from the intent it started. It then clicks or touches the overlay's buttons and checks the
 * stored point, toasts, overlays and the calls that reached the location service. setUp wraps
 * LocationManager's service interface in a proxy that records each test-provider call and can make
 * addTestProvider throw SecurityException. This lets a test see what was pushed and simulate
 * missing mock rights. Pushes that may come from another thread are polled for by pushed.
 */
package com.studio.armens.fakelocation

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.location.LocationManager.NETWORK_PROVIDER
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import com.pixplicity.easyprefs.library.Prefs
import com.studio.armens.fakelocation.joystick.JoyStickManager
import com.studio.armens.fakelocation.joystick.JoyStickView
import com.studio.armens.fakelocation.joystick.JoystickService
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.*
import org.robolectric.util.ReflectionHelpers
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit.MILLISECONDS

@RunWith(RobolectricTestRunner::class)
class JoystickTest {

    /**
     * Every expected coordinate is a multiple of this step, except the literal 48.85015 below.
     * That literal assumes a step of 0.00015, since 48.85 + 0.00015 = 48.85015.
     */
    private val step = JoyStickManager.STEP_DEFAULT
    private lateinit var app: Application
    private lateinit var locationManager: LocationManager
    /**
     * This is null until launch runs, and tearDown destroys whatever service the last launch
     * created.
     */
    private var service: ServiceController<JoystickService>? = null

    // The test-provider calls that reach the location service: method name, then arguments.
    private val calls = CopyOnWriteArrayList<List<Any?>>()
    /**
     * Set mid-test to make later addTestProvider calls throw SecurityException, as Android does
     * when the app is not the chosen mock location app.
     */
    private var mockDenied = false

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        locationManager = app.getSystemService(LocationManager::class.java)!!
        // The real service is kept so every call, recorded or not, still reaches Robolectric's
        // location service.
        val original = ReflectionHelpers.getField<Any>(locationManager, "mService")
        val type = Class.forName("android.location.ILocationManager")
        // Swapping the private mService field lets the test see, and fail, calls the app makes
        // through the public LocationManager API.
        ReflectionHelpers.setField(locationManager, "mService", Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
            if (method.name.contains("TestProvider")) calls.add(listOf(method.name) + args)
            // A denied call is still logged, because recording happens first.
            if (mockDenied && method.name == "addTestProvider") throw SecurityException()
            // Arguments are null for methods without parameters, hence the empty array.
            method.invoke(original, *(args ?: arrayOf()))
        })
    }

    @After
    fun tearDown() {
        service?.destroy()
    }

    /**
     * Caches a fix in the shadow manager, which getLastKnownLocation then returns for that
     * provider. Longitude is always 2.35.
     */
    private fun fix(provider: String, latitude: Double, time: Long) {
        val location = Location(provider)
        location.latitude = latitude
        location.longitude = 2.35
        location.time = time
        shadowOf(locationManager).simulateLocation(location)
    }

    /**
     * Grants fine location so fixes can be read, and optionally seeds a GPS fix at 48.85, 2.35. It
     * then starts the app as the launcher would and checks that the started service is
     * JoystickService.
     */
    private fun launch(withFix: Boolean = true) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        if (withFix) fix(GPS_PROVIDER, 48.85, 1000L)
        Robolectric.buildActivity(MainActivity::class.java).create()
        val intent = shadowOf(app).nextStartedService
        assertEquals(JoystickService::class.java.name, intent.component!!.className)
        // Only create is driven, so the service's onStartCommand never runs in these tests.
        service = Robolectric.buildService(JoystickService::class.java, intent).create()
    }

    /**
     * Lists the views added through the WindowManager, where the overlay appears once shown.
     */
    private fun overlays() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views

    /**
     * single() fails the test if there is no overlay or more than one.
     */
    private fun click(id: Int) = overlays().single().findViewById<View>(id)!!.performClick()

    private fun latitude() = Prefs.getDouble("pref_last_latitude", 0.0)

    private fun longitude() = Prefs.getDouble("pref_last_longitude", 0.0)

    // Whether the point reaches the provider, by a click or within the LocationThread's next 100 ms.
    private fun pushed(provider: String, latitude: Double, longitude: Double): Boolean {
        // First runs queued main-thread work for 100 ms of fake time. It then waits up to about
        // one real second, in 10 ms steps, for a matching call.
        ShadowLooper.idleMainLooper(100, MILLISECONDS)
        repeat(100) {
            // Both the provider argument and the Location's own provider must match, with
            // coordinates equal within 1e-9.
            if (calls.any { it[0] == "setTestProviderLocation" && it[1] == provider && (it[2] as Location).let { it.provider == provider &&
                    Math.abs(it.latitude - latitude) < 1e-9 && Math.abs(it.longitude - longitude) < 1e-9 } }) return true
            Thread.sleep(10)
        }
        return false
    }

    @Test
    fun launchShowsJoystickAndStartsThread() {
        Prefs.putDouble("pref_last_latitude", 40.0)
        launch()
        assertTrue(overlays().single() is JoyStickView)
        // With longitude unset, the pushed point is 40, 0.
        assertTrue(pushed(NETWORK_PROVIDER, 40.0, 0.0))
    }

    @Test
    fun launchWithoutFixOrMockRightsShowsToast() {
        launch(withFix = false)
        assertEquals("Location not found", ShadowToast.getTextOfLatestToast())
        assertTrue(overlays().isEmpty())
        // The service ends itself rather than waiting to be stopped.
        assertTrue(shadowOf(service!!.get()).isStoppedBySelf)
        service!!.destroy()
        // The second launch has a fix but every addTestProvider is refused, so the service must
        // report it and push nothing.
        mockDenied = true
        launch()
        assertEquals("Not allowed to mock locations", ShadowToast.getTextOfLatestToast())
        assertFalse(pushed(NETWORK_PROVIDER, 0.0, 0.0))
    }

    @Test
    fun arrowsMoveStoredPointAndThreadPushesIt() {
        Prefs.putDouble("pref_last_latitude", 40.0)
        Prefs.putDouble("pref_last_longitude", 10.0)
        launch()
        click(R.id.btn_up)
        click(R.id.btn_right)
        // Up raises latitude by one step and right raises longitude by one step.
        assertEquals(40.0 + step, latitude(), 1e-12)
        assertEquals(10.0 + step, longitude(), 1e-12)
        assertTrue(pushed(NETWORK_PROVIDER, 40.0 + step, 10.0 + step))
        click(R.id.btn_down)
        click(R.id.btn_left)
        // Down and left undo them exactly.
        assertEquals(40.0, latitude(), 1e-12)
        assertEquals(10.0, longitude(), 1e-12)
    }

    @Test
    fun holdingArrowRepeatsEveryHalfSecondAndTapClicksOnce() {
        launch()
        val up = overlays().single().findViewById<View>(R.id.btn_up)!!
        // Only the action matters here, so times and coordinates are zero.
        val touch = { action: Int -> up.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0f, 0f, 0)) }
        touch(MotionEvent.ACTION_DOWN)
        // Each pair is fake milliseconds to advance and total clicks expected so far. The first
        // repeat lands at 1000 ms and the next at 1500 ms.
        for ((ms, clicks) in listOf(999L to 0, 1L to 1, 499L to 1, 1L to 2)) {
            ShadowLooper.idleMainLooper(ms, MILLISECONDS)
            assertEquals(clicks * step, latitude(), 1e-12)
        }
        // The hold produced 2 repeats, and this release plus the tap that follows bring the total
        // to 4.
        touch(MotionEvent.ACTION_UP)
        touch(MotionEvent.ACTION_DOWN)
        touch(MotionEvent.ACTION_UP)
        ShadowLooper.idleMainLooper(2000, MILLISECONDS)
        // one click for each release, no more repeats
        assertEquals(4 * step, latitude(), 1e-12)
    }

    @Test
    fun closeRemovesOverlayStopsThreadAndProviders() {
        launch()
        shadowOf(locationManager).setProviderEnabled(GPS_PROVIDER, true)
        shadowOf(locationManager).setProviderEnabled(NETWORK_PROVIDER, true)
        click(R.id.btn_close)
        assertTrue(overlays().isEmpty())
        assertFalse(JoyStickManager.get().isStarted())
        // Both providers must be removed, in any order.
        val removed = calls.filter { it[0] == "removeTestProvider" }.map { it[1] }
        assertTrue(removed.containsAll(listOf(GPS_PROVIDER, NETWORK_PROVIDER)))
        // Cleared so the next check sees only pushes made after close.
        calls.clear()
        assertFalse(pushed(NETWORK_PROVIDER, 0.0, 0.0))
        // The service asked to be stopped, rather than only hiding the overlay.
        assertEquals(JoystickService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service!!.destroy()
        launch()
        // The new overlay must belong to the new service, not be left over from the first run.
        assertSame(service!!.get(), overlays().single().context)
    }

    @Test
    fun methodOnePushesBothProvidersAndOpensSecMockActivity() {
        // Written straight into the same file Prefs uses, selecting mocking method 1.
        app.getSharedPreferences(app.packageName + "_preferences", Context.MODE_PRIVATE).edit().putInt("pref_mocking_method", 1).commit()
        launch()
        click(R.id.btn_up)
        // With no stored point, one up click gives step, 0.
        assertTrue(pushed(GPS_PROVIDER, step, 0.0) && pushed(NETWORK_PROVIDER, step, 0.0))
        // So far GPS has seen exactly one register, enable, set sequence, in that order.
        assertEquals(listOf("addTestProvider", "setTestProviderEnabled", "setTestProviderLocation"), calls.filter { it[1] == GPS_PROVIDER }.map { it[0] })
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(SecMockActivity::class.java.name, intent.component!!.className)

        calls.clear()
        // Creating the activity must push both providers again and finish within that onCreate.
        assertTrue(Robolectric.buildActivity(SecMockActivity::class.java, intent).create().get().isFinishing)
        assertTrue(pushed(GPS_PROVIDER, step, 0.0) && pushed(NETWORK_PROVIDER, step, 0.0))
        mockDenied = true
        click(R.id.btn_up)
        // A refused mock on a later click still reaches the user.
        assertEquals("Not allowed to mock locations", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun setLocationMovesPointToFixOrKeepsItWithout() {
        launch()
        // The seeded GPS fix at 48.85, 2.35 becomes the stored point.
        click(R.id.btn_set_location)
        assertEquals(48.85, latitude(), 1e-12)
        assertEquals(2.35, longitude(), 1e-12)
        click(R.id.btn_up)
        assertEquals(48.85015, latitude(), 1e-9)
        assertTrue(pushed(NETWORK_PROVIDER, 48.85015, 2.35))

        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Without the permission no fix is found, so the stored point must stay where it was.
        click(R.id.btn_set_location)
        assertEquals(48.85015, latitude(), 1e-9)
    }

    @Test
    fun lastBestLocationIsTheNewerFixAndNeedsPermission() {
        fix(GPS_PROVIDER, 1.0, 1000L)
        fix(NETWORK_PROVIDER, 2.0, 2000L)
        // Fixes exist but the permission is not yet granted, so the result is null.
        assertNull(LocationUtils.getLastBestLocation(locationManager, app))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The network fix at time 2000 is newer than the GPS fix at 1000.
        assertEquals(2.0, LocationUtils.getLastBestLocation(locationManager, app)!!.latitude, 0.0)
        fix(GPS_PROVIDER, 3.0, 3000L)
        // A GPS fix at time 3000 now wins.
        assertEquals(3.0, LocationUtils.getLastBestLocation(locationManager, app)!!.latitude, 0.0)
    }
}
