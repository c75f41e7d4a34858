/*
 * Serves as the launch screen. It shows the stored logo, then checks the runtime permissions on
 * create and on every resume, asking for them at most once per instance. When all are granted, it
 * records the start time, starts the foreground service, and reads the saved tokens to open either
 * the main screen or device login, finishing itself either way.
 */
package za.co.pelvazo.selfhosted.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import za.co.pelvazo.selfhosted.app.State.device
import za.co.pelvazo.selfhosted.app.State.staff
import za.co.pelvazo.selfhosted.app.helper.Util
import za.co.pelvazo.selfhosted.app.services.ForegroundService
import za.co.pelvazo.selfhosted.app.state.Device
import za.co.pelvazo.selfhosted.app.state.Staff
import za.co.pelvazo.selfhosted.app.ui.views.LoginDevice

class StartupActivity : AppCompatActivity() {

    companion object {
        const val PERMISSIONS_REQUEST_CODE = 1
    }

    /** Asked once per screen: a denial brings onResume back, and asking again would loop. */
    private var permissionsRequested = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_startup_acitivity)

        Util().setImage(this, R.id.imgLogo, "logo.png")

        // Quits when opened from the launcher icon while this task already has other activities
        // below it, so the user returns to the running task and the startup flow does not begin
        // again.
        if (!isTaskRoot
            && intent.hasCategory(Intent.CATEGORY_LAUNCHER)
            && intent.action != null
            && intent.action.equals(Intent.ACTION_MAIN)
        ) {
            Log.e(Config.TAG, "Houston we have a problem")
            finish()
            return
        }

        // Now check permissions and perform other actions
        checkAndRequestPermissions()
    }

    override fun onResume() {
        super.onResume() // Always call the superclass's method first
        // Re-check permissions when the activity resumes (comes back to the foreground)
        checkAndRequestPermissions()
    }

    /**
     * Checks each permission in turn and stops at the first missing one, and only a full pass
     * leads on to the service and routing.
     */
    private fun checkAndRequestPermissions() {
        val permissions = arrayOf(
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.WAKE_LOCK
        )

        // The results of these calls are not used, so the array stays unchanged
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            permissions.plus(Manifest.permission.FOREGROUND_SERVICE)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            permissions.plus(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            permissions.plus(Manifest.permission.FOREGROUND_SERVICE_LOCATION)
        }
        // Check if each permission is granted
        var allPermissionsGranted = true

        for (permission in permissions) {
            val isGranted = ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
            if (!isGranted) {
                Log.d("PermissionCheck", "Permission not granted: $permission")
                allPermissionsGranted = false
                break
            }
        }

        if (allPermissionsGranted) {
            Log.d("PermissionCheck", "All permissions are granted.")
        } else {
            Log.d("PermissionCheck", "Not all permissions are granted.")
        }

        // If permissions are not granted, request them
        if (!allPermissionsGranted) {
            Log.e(Config.TAG, "Not all permissions granted")
            // The flag stays true for this instance, so after a denial the resume that follows the
            // dialog only logs, and the user stays on this screen.
            if (!permissionsRequested) {
                permissionsRequested = true
                ActivityCompat.requestPermissions(this, permissions, PERMISSIONS_REQUEST_CODE)
            }
        }
        else {
            State.STARTED = System.currentTimeMillis()
            Log.d(Config.TAG, "First run, starting services")
            val serviceIntent = Intent(this, ForegroundService::class.java)

            // On API 26 and later, a service started this way must call startForeground soon after
            // starting, or the system stops the app.
            ContextCompat.startForegroundService(this, serviceIntent)
            getConfig()
        }
    }


    /**
     * Chooses the next screen from the saved tokens. Only a logged-in device reaches MainActivity,
     * and every other case goes to LoginDevice.
     */
    private fun getConfig() {
        // Fetch preferences for device and user tokens
        val prefs = applicationContext.getSharedPreferences("AppPrefs", MODE_PRIVATE)
        val deviceToken = prefs.getString(Config.DEVICE_TOKEN, "")!!
        val userToken = prefs.getString(Config.USER_TOKEN, "")!!

        // Check if deviceToken exists
        if (deviceToken != "") {
            // If deviceToken exists, init device
            device = Device(deviceToken)
        }
        // When no device token is saved, device keeps any earlier value, because this method only
        // reassigns it and never clears it.
        if (device != null && device!!.loggedIn) {
            // An empty user token leaves staff as it was, and MainActivity shows the logged-out
            // state while staff is null.
            if (userToken != "") {
                staff = Staff(userToken)
            }
            // Device is logged in, go to the main screen
            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
            finish()
            return
        }
        val intent = Intent(this, LoginDevice::class.java)
        startActivity(intent)
        finish()
        return
    }
}
