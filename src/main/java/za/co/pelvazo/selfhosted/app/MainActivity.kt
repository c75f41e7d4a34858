package za.co.pelvazo.selfhosted.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.util.Log
import android.view.MotionEvent
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import za.co.pelvazo.selfhosted.app.State.device
import za.co.pelvazo.selfhosted.app.State.staff
import za.co.pelvazo.selfhosted.app.access.Direction
import za.co.pelvazo.selfhosted.app.helper.Util
import za.co.pelvazo.selfhosted.app.tasks.BackgroundTasks
import za.co.pelvazo.selfhosted.app.ui.views.Debug
import za.co.pelvazo.selfhosted.app.ui.views.LoginDevice
import za.co.pelvazo.selfhosted.app.ui.views.LoginStaff

class MainActivity : AppCompatActivity() {
    // UI Components
    private val logInOutButton: Button by lazy { findViewById(R.id.btnLogInOut) }         // Button to toggle login/logout
    private val userDetails: TextView by lazy { findViewById(R.id.txtLoggedInUser) }      // TextView to display logged-in user's name
    private val debug: TextView by lazy { findViewById(R.id.txtDebug) }                   // TextView for debug information
    private val vehicleAccessButton: ImageButton by lazy { findViewById(R.id.VehicleAccessButton) }  // ImageButton for vehicle access when logged in
    private val personAccessButton: ImageButton by lazy { findViewById(R.id.personAccessButton) }    // ImageButton for person access when logged in

    // State
    private var isLoggedIn: Boolean = true  // Tracks the current login state of the user


    private var mCounter = 0
    private val mHandler = Handler(Looper.getMainLooper())

    private val mResetCounter = Runnable {
        mCounter = 0
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return when (event.actionMasked) {
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL,
                -> {
                // The reset is scheduled only on the first tap, so five taps must land within 3
                // seconds of it. Slower taps start a new count.
                if (mCounter == 0) {
                    mHandler.postDelayed(mResetCounter, 3000)  // After 3 seconds reset the counter.
                }
                // ACTION_CANCEL is counted the same as a finished tap.
                mCounter++
                if (mCounter == 5) {  // After 5 counts load debug.
                    // Cancel the pending reset so it cannot clear a count that starts again right
                    // after this.
                    mHandler.removeCallbacks(mResetCounter)
                    mCounter = 0
                    Log.i(Config.TAG, "Entering Debug")

                    val debug = Intent(this, Debug::class.java)
                    startActivity(debug)
                }
                // Returning false leaves the tap unconsumed.
                false
            }

            else -> super.onTouchEvent(event)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        checkAndRequestPermissions()

        // Set up click listeners for the login/logout button and access buttons
        logInOutButton.setOnClickListener {
            Log.d(Config.TAG, "logInOut clicked")
            if (isLoggedIn) {
                logout()
            } else {
                val intent = Intent(this, LoginStaff::class.java)
                startActivity(intent)
            }
        }

        vehicleAccessButton.setOnClickListener {
            Log.d(Config.TAG, "vehicle clicked")
            // Check if the user is logged in
            checkLogin()
            if (isLoggedIn) {
                val intent = Intent(this, Direction::class.java).apply {
                    putExtra("module", "vehicle")
                }
                startActivity(intent)
            } else {
                val intent = Intent(this, LoginStaff::class.java)
                startActivity(intent)
            }
        }

        personAccessButton.setOnClickListener {
            Log.d(Config.TAG, "person clicked")
            // Check if the user is logged in
            checkLogin()
            if (isLoggedIn) {
                val intent = Intent(this, Direction::class.java).apply {
                    putExtra("module", "person")
                }
                startActivity(intent)
            } else {
                val intent = Intent(this, LoginStaff::class.java)
                startActivity(intent)
            }
        }

        // Device name and IMEI are shown only when a device is registered. Otherwise the text
        // keeps its layout value.
        if (device != null) {
            debug.text = getString(R.string.device_name_imei, device!!.name, device!!.imei)
        }
    }

    /**
     * A missing or logged-out device ends the whole session and leaves for LoginDevice. A
     * logged-in device without a logged-in staff member only switches the UI to the logged-out
     * state.
     */
    private fun checkLogin() {
        Log.d(Config.TAG, "checkLogin")
        if (device != null) {
            if (device!!.loggedIn) {
                if (staff != null) {
                    if (staff!!.loggedIn) {
                        loggedIn()
                    } else {
                        loggedOut()
                    }
                } else {
                    loggedOut()
                }
            } else {
                deviceLogout()
            }
        } else {
            deviceLogout()
        }
    }

    private fun deviceLogout() {
        Util().fullLogout(this)
        val intent = Intent(this, LoginDevice::class.java)
        startActivity(intent)
        // Finishing removes this screen, so Back from LoginDevice cannot return to a screen with
        // no device.
        finish()
        return
    }

    // Function to handle the logged out state
    private fun loggedOut() {
        logInOutButton.text = getText(R.string.fa_login)  // Change button text to "Login"
        vehicleAccessButton.visibility = GONE            // Hide vehicle access button
        personAccessButton.visibility = GONE             // Hide person access button
        userDetails.text = getText(R.string.please_login)
        isLoggedIn = false                               // Set login state to false
    }

    // Function to handle the logged in state
    private fun loggedIn() {
        logInOutButton.text = getText(R.string.fa_logout) // Change button text to "Logout"
        vehicleAccessButton.visibility = VISIBLE          // Show vehicle access button
        personAccessButton.visibility = VISIBLE           // Show person access button
        val formattedString = getString(
            R.string.logged_in_as,
            staff!!.name
        )
        val spannableString = SpannableString(formattedString)
        // Bold runs from index 3 up to and including the first comma. For example, a comma at
        // index 10 bolds characters 3 to 10. Without a comma the text stays plain.
        val startIndex = formattedString.indexOf(",")
        if (startIndex != -1) {
            spannableString.setSpan(StyleSpan(Typeface.BOLD), 3, startIndex + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        userDetails.text = spannableString  // Display the logged-in user's name
        isLoggedIn = true                                   // Set login state to true
    }


    // Function to handle user logout
    private fun logout() {
        Log.d(Config.TAG, "logout")
        // Reached only while isLoggedIn is true, which loggedIn() sets after staff was checked
        // non-null.
        staff!!.logout(this)
        // Clearing staff makes the next checkLogin show the logged-out state.
        staff = null
        loggedOut()                                        // Set UI to reflect logged out state
        Toast.makeText(this, "Logged out", Toast.LENGTH_SHORT).show()  // Show a toast message to confirm logout
    }

    override fun onResume() {
        super.onResume()
        val lastRun = if (BackgroundTasks.lastRun != 0L) {
            // Background service has run at least once
            val formatted = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(
                Date(BackgroundTasks.lastRun)
            )
            // 5*60*1000 = 300000 ms. The tasks are started from here when the last run is over
            // five minutes old. A lastRun of 0 means never run and does not trigger this.
            if(BackgroundTasks.lastRun < System.currentTimeMillis()-5*60*1000) {
                BackgroundTasks.run(this)
            }
            formatted
        } else {
            // Background service has not run yet
            "Not set!"
        }
        Log.d(Config.TAG, "Background service last run @ $lastRun")

        // Runs on every return to this screen, so a login or logout made elsewhere shows up here.
        checkLogin()                                    // Call to check the user's login state
        handleWebSocket()
    }

    private fun checkAndRequestPermissions() {
        val permissions = arrayOf(
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )

        // Check if all permissions are already granted
        val allPermissionsGranted = permissions.all {
            ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED
        }

        // If not, request permission
        if (!allPermissionsGranted) {
            // Request code 1 is matched in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, permissions, 1) // Request permissions
        }
    }

    private fun handleWebSocket() {
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // If the request is for permissions
        if (requestCode == 1) {
            // An empty result array, as from a cancelled request, counts as all granted, so no
            // toast is shown.
            val allPermissionsGranted = grantResults.all { it == PackageManager.PERMISSION_GRANTED }
            if (!allPermissionsGranted) {
                // Inform user to allow permissions in app settings
                Toast.makeText(this, "Some permissions were denied", Toast.LENGTH_LONG).show()
            }
        }
    }
}
