package za.co.pelvazo.selfhosted.app

import android.Manifest
import android.app.Application
import android.content.Context
import android.os.Looper
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import za.co.pelvazo.selfhosted.app.state.Device
import za.co.pelvazo.selfhosted.app.state.Staff
import za.co.pelvazo.selfhosted.app.tasks.BackgroundTasks
import za.co.pelvazo.selfhosted.stubs.StubServer

/** What the tests share: the stand-in server the app is pointed at, a fresh State, and waiting. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        val server: StubServer by lazy { StubServer().start() }
        const val IMEI = "356938035643809"
    }

    val app: Application get() = RuntimeEnvironment.getApplication()
    val prefs get() = app.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)

    @Before
    fun pointAtServer() {
        Config.BASE_URL = server.url
        State.device = null
        State.staff = null
        State.gpsLat = 0.0
        State.gpsLong = 0.0
        BackgroundTasks.lastRun = 0
    }

    fun grantAll() = shadowOf(app).grantPermissions(
        Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.RECORD_AUDIO,
        Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.WAKE_LOCK, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE
    )

    /** A device logged in as LoginDevice leaves it (token stored), and a staff member as LoginStaff does. */
    fun logIn(staff: Boolean = true) {
        val deviceToken = server.deviceToken(IMEI)
        prefs.edit().putString(Config.DEVICE_TOKEN, deviceToken).commit()
        State.device = Device(deviceToken)
        if (staff) {
            val userToken = server.staffToken("thandi")
            prefs.edit().putString(Config.USER_TOKEN, userToken).commit()
            State.staff = Staff(userToken)
        }
    }

    /** Runs the main looper until condition holds: the server answers on other threads. */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
