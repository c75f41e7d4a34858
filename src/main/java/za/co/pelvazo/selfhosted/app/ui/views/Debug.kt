/*
 * Builds a read-only status screen from the shared State: device details, staff details, uptime in
 * readable form and the configured server address. Device logout asks for confirmation, clears
 * everything through Util and moves to LoginDevice. Staff logout only drops the staff token and
 * redraws the staff line through showStaff, so the screen stays open.
 */
package za.co.pelvazo.selfhosted.app.ui.views

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import za.co.pelvazo.selfhosted.app.Config
import za.co.pelvazo.selfhosted.app.R
import za.co.pelvazo.selfhosted.app.State
import za.co.pelvazo.selfhosted.app.helper.Util

/**
 * Shows the logged-in device and staff member, the uptime and the server address, with a logout
 * for each.
 */
class Debug : AppCompatActivity() {
    private val txtDevice: TextView by lazy { findViewById(R.id.txtDevice) }
    private val txtUser: TextView by lazy { findViewById(R.id.txtUser) }
    private val txtUptime: TextView by lazy { findViewById(R.id.txtUptime) }
    private val txtUrl: TextView by lazy { findViewById(R.id.txtUrl) }
    private val btnDeviceLogout: Button by lazy { findViewById(R.id.btnDeviceLogout) }
    private val btnUserLogout: Button by lazy { findViewById(R.id.btnUserLogout) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_debug)

        val device = State.device
        // loggedIn is read first, as it fills in when the token expires.
        txtDevice.text = if (device != null && device.loggedIn) {
            getString(R.string.device_debug, device.name, device.imei, device.id, device.siteId, device.expires)
        } else {
            getString(R.string.device_not_logged_in)
        }
        showStaff()
        // State.STARTED is treated as epoch milliseconds, and the difference is cut to whole
        // seconds for humanTime; for example, 90500 ms becomes 90.
        txtUptime.text = Util().humanTime((System.currentTimeMillis() - State.STARTED) / 1000)
        txtUrl.text = Config.BASE_URL

        btnDeviceLogout.setOnClickListener {
            Util().showConfirmationDialog(this, {
                Util().fullLogout(this)
                startActivity(Intent(this, LoginDevice::class.java))
                finish()
            }, {})
        }

        btnUserLogout.setOnClickListener {
            State.staff?.logout(this)
            showStaff()
        }
    }

    /**
     * Both onCreate and the staff logout call this, so the line reflects loggedIn, which logout
     * has just set to false.
     */
    private fun showStaff() {
        val staff = State.staff
        txtUser.text = if (staff != null && staff.loggedIn) {
            getString(R.string.user_debug, staff.name, staff.id)
        } else {
            getString(R.string.user_not_logged_in)
        }
    }
}
