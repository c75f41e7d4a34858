/*
 * Checks the main screen for a logged-in device. It covers how the staff member is shown and
 * logged out, where the two access buttons lead, and where a missing staff or device login sends
 * the user. It also covers the hidden debug screen. Each test calls logIn, once with staff =
 * false, and then builds MainActivity through Robolectric. It then clicks views and reads the next
 * started activity, the stored preferences, toasts and the shared State.
 */
package za.co.pelvazo.selfhosted.app

import android.graphics.Typeface
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import za.co.pelvazo.selfhosted.app.access.CheckInVehicle
import za.co.pelvazo.selfhosted.app.access.CheckOutPerson
import za.co.pelvazo.selfhosted.app.access.Direction
import za.co.pelvazo.selfhosted.app.state.Device
import za.co.pelvazo.selfhosted.app.ui.views.Debug
import za.co.pelvazo.selfhosted.app.ui.views.LoginDevice
import za.co.pelvazo.selfhosted.app.ui.views.LoginStaff
import androidx.appcompat.app.AlertDialog

class MainActivityTest : AppTest() {
    /**
     * setup runs create, start, resume and visible, so every view is laid out before the tests
     * click on it.
     */
    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun showsTheStaffMemberInBoldAndLogsOut() {
        logIn()
        val activity = main()
        val user = activity.findViewById<TextView>(R.id.txtLoggedInUser).text as Spanned
        // single() fails unless there is exactly one StyleSpan, so only the name with its trailing
        // comma is bold.
        val bold = user.getSpans(0, user.length, StyleSpan::class.java).single()
        assertEquals(Typeface.BOLD, bold.style)
        assertEquals("Thandi Mokoena,", user.subSequence(user.getSpanStart(bold), user.getSpanEnd(bold)).toString())

        activity.click(R.id.btnLogInOut)
        assertNull(prefs.getString(Config.USER_TOKEN, null))
        assertEquals("Logged out", ShadowToast.getTextOfLatestToast())
        assertEquals("Login", activity.findViewById<TextView>(R.id.btnLogInOut).text.toString())
        // After logout the same button reads Login and the vehicle access button is hidden; a
        // second click then opens LoginStaff.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.VehicleAccessButton).visibility)
        activity.click(R.id.btnLogInOut)
        started(LoginStaff::class.java)
    }

    @Test
    fun accessButtonsOpenDirectionAndItsChoice() {
        logIn()
        val activity = main()
        activity.click(R.id.VehicleAccessButton)
        // Direction is rebuilt from the intent MainActivity started, so the extras that choose
        // vehicle or person carry over and btnIn leads to CheckInVehicle.
        val vehicle = Robolectric.buildActivity(Direction::class.java, started(Direction::class.java)).setup().get()
        vehicle.click(R.id.btnIn)
        started(CheckInVehicle::class.java)
        activity.click(R.id.personAccessButton)
        val person = Robolectric.buildActivity(Direction::class.java, started(Direction::class.java)).setup().get()
        person.click(R.id.btnOut)
        started(CheckOutPerson::class.java)
        // Direction finishes once it has started its choice, so going back does not return to it.
        assertTrue(person.isFinishing)
    }

    @Test
    fun withoutStaffAccessLeadsToLoginStaffAndWithoutDeviceToLoginDevice() {
        // Without staff login, an access button leads to LoginStaff instead of Direction.
        logIn(staff = false)
        main().click(R.id.VehicleAccessButton)
        started(LoginStaff::class.java)

        // A token with a lifetime of -60 seconds is already expired, so the device is not logged
        // in. Opening main then starts LoginDevice, finishes the main screen and removes the
        // stored device token.
        State.device = Device(server.deviceToken(IMEI, lifetimeSeconds = -60))
        assertFalse(State.device!!.loggedIn)
        val activity = main()
        started(LoginDevice::class.java)
        assertTrue(activity.isFinishing)
        assertNull(prefs.getString(Config.DEVICE_TOKEN, null))
    }

    @Test
    fun fiveTapsOpenDebugWhichLogsOutStaffThenDevice() {
        logIn()
        val activity = main()
        // Five ACTION_UP events sent to the activity stand for five taps, and the fifth opens
        // Debug.
        repeat(5) { activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0)) }
        val debug = Robolectric.buildActivity(Debug::class.java, started(Debug::class.java)).setup().get()
        val device = debug.findViewById<TextView>(R.id.txtDevice).text.toString()
        // Only the prefix is compared, because the expiry after it depends on when the token was
        // issued.
        assertTrue(device, device.startsWith("Device: Main Gate\nIMEI: $IMEI\nID: 1\nSite: 1\nToken expires: "))
        assertEquals("Staff: Thandi Mokoena\nID: 7", debug.findViewById<TextView>(R.id.txtUser).text.toString())
        assertEquals(server.url, debug.findViewById<TextView>(R.id.txtUrl).text.toString())

        debug.click(R.id.btnUserLogout)
        assertEquals("Staff not logged in", debug.findViewById<TextView>(R.id.txtUser).text.toString())
        // Staff logout on the debug screen leaves the device logged in and removes only the user
        // token.
        assertTrue(State.device!!.loggedIn)
        assertNull(prefs.getString(Config.USER_TOKEN, null))

        debug.click(R.id.btnDeviceLogout)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        started(LoginDevice::class.java)
        assertNull(State.device)
        assertTrue(prefs.all.isEmpty())
    }
}
