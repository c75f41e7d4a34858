/*
 * Covers the startup screen: copying and showing the logo, starting the foreground service, asking
 * for permissions, and routing to LoginDevice or MainActivity depending on the stored device
 * token. The tests that check routing call grantAll before create. The permission test shows that
 * without those grants the screen asks and waits.
 */
package za.co.pelvazo.selfhosted.app

import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import za.co.pelvazo.selfhosted.app.services.ForegroundService
import za.co.pelvazo.selfhosted.app.ui.views.LoginDevice
import java.io.File

class StartupActivityTest : AppTest() {
    @Test
    fun showsLogoThenStartsServiceAndLoginDeviceWithoutToken() {
        grantAll()
        val activity = Robolectric.buildActivity(StartupActivity::class.java).create().get()

        // The logo is copied into filesDir before it is shown, and the bitmap shown is 48 pixels
        // wide.
        assertTrue(File(app.filesDir, "logo.png").exists())
        val logo = activity.findViewById<ImageView>(R.id.imgLogo).drawable as BitmapDrawable
        assertEquals(48, logo.bitmap.width)
        assertEquals("1.0.0", State.APP_VERSION)
        // With every permission granted and no token, create alone starts the service and
        // LoginDevice and finishes the startup screen.
        assertEquals(ForegroundService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(LoginDevice::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
        assertEquals("Please login", app.getString(R.string.please_login))
    }

    @Test
    fun permissionsAreAskedForOnceThenStartsWhenGrantedOnReturn() {
        val controller = Robolectric.buildActivity(StartupActivity::class.java).setup()
        val request = shadowOf(controller.get()).lastRequestedPermission
        assertNotNull(request)
        // denied: the answer resumes the screen, which asks no more
        controller.pause().resume()
        // assertSame shows that the last request is the same object, so resuming after a denial
        // made no new request.
        assertSame(request, shadowOf(controller.get()).lastRequestedPermission)
        // granted in the settings, then back
        grantAll()
        controller.pause().resume()
        // Once permissions are granted, the next resume carries on to LoginDevice without being
        // asked again.
        assertEquals(LoginDevice::class.java.name, shadowOf(controller.get()).nextStartedActivity.component!!.className)
    }

    @Test
    fun aStoredDeviceTokenLeadsToMainWithStaffRestoredUntilItExpires() {
        grantAll()
        logIn()
        // State is emptied so that startup has to restore both the device and the staff member
        // from the stored tokens.
        State.device = null
        State.staff = null
        Robolectric.buildActivity(StartupActivity::class.java).create()
        started(MainActivity::class.java)
        assertEquals("Main Gate", State.device!!.name)
        assertEquals("Thandi Mokoena", State.staff!!.name)

        State.staff = null
        // commit writes the token before the next create reads it. A lifetime of -1 second makes
        // the token expired, so startup goes to LoginDevice and leaves staff unset.
        prefs.edit().putString(Config.DEVICE_TOKEN, server.deviceToken(IMEI, lifetimeSeconds = -1)).commit()
        Robolectric.buildActivity(StartupActivity::class.java).create()
        started(LoginDevice::class.java)
        assertNull(State.staff)
    }
}
