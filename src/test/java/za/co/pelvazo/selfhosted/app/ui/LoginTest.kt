/*
 * Drives LoginDevice and LoginStaff against the server held by AppTest and checks what each login
 * leaves behind. That is State.device or State.staff, the token in prefs under Config.DEVICE_TOKEN
 * or Config.USER_TOKEN, and the text a later MainActivity shows. The helpers loginDevice and
 * loginStaff only fill the form and click btnLogin, so each test waits for the outcome itself. A
 * failed login must show its message, enable btnLogin again and leave State empty.
 */
package za.co.pelvazo.selfhosted.app.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.telephony.TelephonyManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import za.co.pelvazo.selfhosted.app.AppTest
import za.co.pelvazo.selfhosted.app.Config
import za.co.pelvazo.selfhosted.app.MainActivity
import za.co.pelvazo.selfhosted.app.R
import za.co.pelvazo.selfhosted.app.State
import za.co.pelvazo.selfhosted.app.ui.views.LoginDevice
import za.co.pelvazo.selfhosted.app.ui.views.LoginStaff

class LoginTest : AppTest() {
    private fun loginDevice(password: String): LoginDevice {
        val activity = Robolectric.buildActivity(LoginDevice::class.java).setup().get()
        activity.findViewById<EditText>(R.id.edtUsername).setText(IMEI)
        activity.findViewById<EditText>(R.id.edtPassword).setText(password)
        activity.click(R.id.btnLogin)
        return activity
    }

    private fun loginStaff(pin: String): LoginStaff {
        logIn(staff = false)
        val activity = Robolectric.buildActivity(LoginStaff::class.java).setup().get()
        activity.findViewById<EditText>(R.id.edtUsername).setText("thandi")
        activity.findViewById<EditText>(R.id.edtPin).setText(pin)
        activity.click(R.id.btnLogin)
        return activity
    }

    @Test
    fun deviceLogsInWithImeiAndPasswordAndMainShowsIt() {
        loginDevice("gate-one")
        // started gives the intent LoginDevice started for MainActivity, and MainActivity is then
        // built from that very intent.
        val main = started(MainActivity::class.java)
        assertEquals(State.device!!.JWT, prefs.getString(Config.DEVICE_TOKEN, null))
        val activity = Robolectric.buildActivity(MainActivity::class.java, main).setup().get()
        assertEquals("Main Gate (IMEI: $IMEI)", activity.findViewById<TextView>(R.id.txtDebug).text.toString())
    }

    @Test
    fun wrongPasswordIsShownAndTheButtonEnabledAgain() {
        val activity = loginDevice("wrong")
        val feedback = activity.findViewById<TextView>(R.id.txtFeedback)
        // While the request runs the feedback reads logging_in; waiting for it to change lets the
        // failed reply land before the checks.
        waitFor { feedback.text.toString() != app.getString(R.string.logging_in) }
        assertEquals(app.getString(R.string.invalid_credentials), feedback.text.toString())
        assertTrue(activity.findViewById<TextView>(R.id.btnLogin).isEnabled)
        assertEquals(null, State.device)
    }

    @Test
    fun deviceLogsInWithItsImei() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        // The permission and the IMEI are both in place before the activity is built, so
        // btnUseIMEI can log in by IMEI; the request log shows that device-auto-login was the
        // endpoint called.
        shadowOf(app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).setImei(IMEI)
        val activity = Robolectric.buildActivity(LoginDevice::class.java).setup().get()
        activity.click(R.id.btnUseIMEI)
        started(MainActivity::class.java)
        assertEquals("Main Gate", State.device!!.name)
        assertTrue(server.requests.contains("POST /api/auth/device-auto-login"))
    }

    @Test
    fun phoneStateGrantedAtThePromptReadsTheImeiAndKeepsItsLogin() {
        shadowOf(app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).setImei(IMEI)
        val activity = Robolectric.buildActivity(LoginDevice::class.java).setup().get()
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        // Here the permission is granted only after creation, and the activity's callback is
        // called directly, as after the system prompt. It must then read State.IMEI and show
        // btnUseIMEI.
        activity.onRequestPermissionsResult(1, arrayOf(Manifest.permission.READ_PHONE_STATE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(IMEI, State.IMEI)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btnUseIMEI).visibility)
    }

    @Test
    fun staffLogsInAndMainShowsWhoIsLoggedIn() {
        val activity = loginStaff("2468")
        // LoginStaff finishes on success, so once it is finishing the staff token is expected in
        // prefs.
        waitFor { activity.isFinishing }
        assertEquals(State.staff!!.JWT, prefs.getString(Config.USER_TOKEN, null))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("Hi Thandi Mokoena, you are logged in", main.findViewById<TextView>(R.id.txtLoggedInUser).text.toString())
    }

    @Test
    fun wrongPinShowsTheServersMessage() {
        val activity = loginStaff("0000")
        val feedback = activity.findViewById<TextView>(R.id.txtFeedback)
        // A re-enabled button marks the end of the failed request, and the feedback holds the
        // server's own message rather than a string of the app.
        waitFor { activity.findViewById<TextView>(R.id.btnLogin).isEnabled }
        assertEquals("Invalid username or PIN for this site", feedback.text.toString())
        assertEquals(null, State.staff)
    }
}
