package za.co.pelvazo.selfhosted.app

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Spinner
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import za.co.pelvazo.selfhosted.app.state.Device
import za.co.pelvazo.selfhosted.app.state.Staff
import za.co.pelvazo.selfhosted.app.tasks.BackgroundTasks
import za.co.pelvazo.selfhosted.stubs.StubServer
import java.io.ByteArrayOutputStream
import java.time.Duration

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

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun Activity.click(id: Int) {
        findViewById<View>(id).performClick()
        idle()
    }

    /** Chooses the item as a user would: the app hears of it after the next layout pass. */
    fun Spinner.choose(item: String) {
        setSelection((0 until adapter.count).first { adapter.getItem(it) == item }, false)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    /** Answers the activity this one started for a result, as Android would. */
    fun Activity.answer(data: Intent?, resultCode: Int = Activity.RESULT_OK) {
        shadowOf(this).receiveResult(shadowOf(this).nextStartedActivityForResult.intent, resultCode, data)
        idle()
    }

    /** The next activity of this class that the app starts, once it has. */
    fun started(cls: Class<*>): Intent {
        var found: Intent? = null
        waitFor {
            while (found == null) {
                val next = shadowOf(app).nextStartedActivity ?: break
                if (next.component?.className == cls.name) found = next
            }
            found != null
        }
        return found!!
    }

    /** An open vehicle check-in on the server, as CheckInVehicle leaves it; gives its log id. */
    fun vehicleCheckedIn(registration: String): Int {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("vac_log", JSONObject().put("registration", registration).toString()).build()
        val request = Request.Builder().url(server.url + "api/device/vehicle-access-logs")
            .addHeader("Authorization", "Bearer " + server.deviceToken(IMEI)).post(body).build()
        return JSONObject(OkHttpClient().newCall(request).execute().body!!.string()).getInt("data")
    }

    /** A 720-byte SA driving licence scan in the dldecrypt stand-in's layout (stubs/native/dldecrypt.c). */
    fun licenceScan(vararg text: String): ByteArray {
        val out = ByteArrayOutputStream()
        out.write("DLS1".toByteArray())
        text.forEach { out.write(it.length); out.write(it.toByteArray()) }
        // sdkwrap's layout: width 4, height 3, then 12 grey pixels
        val photo = byteArrayOf(0, 4, 0, 3) + ByteArray(12) { (it * 20).toByte() }
        out.write(1)
        out.write(0)
        out.write(photo.size)
        out.write(photo)
        return out.toByteArray().copyOf(720)
    }

    val vehicleDisc = "%MVL1CC09%0157%4024A07X%1%4024012345JR%CA123456%ND12345%Hatch back%TOYOTA%COROLLA%White%AHTKB3CE402345678%1NZ1234567%2030-03-31%"
}
