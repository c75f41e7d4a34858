/*
 * Logs a device in to the server, either with a passkey built from the device identity or with a
 * typed username and password. Both buttons build a JSON body and hand it to loginToServer, which
 * adds the shared telemetry fields and picks the endpoint from the automatic flag. A successful
 * response stores the returned token in the "AppPrefs" preferences and in State.device, then
 * replaces this screen with MainActivity. Permission handling runs in onCreate before the
 * listeners are set, and may hide the IMEI button through hideUseIMEIButton.
 */
package za.co.pelvazo.selfhosted.app.ui.views

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest

import java.math.BigInteger
import java.security.MessageDigest

import org.json.JSONException
import org.json.JSONObject

import za.co.pelvazo.selfhosted.app.Config
import za.co.pelvazo.selfhosted.app.MainActivity
import za.co.pelvazo.selfhosted.app.PelvazoApp
import za.co.pelvazo.selfhosted.app.R
import za.co.pelvazo.selfhosted.app.State
import za.co.pelvazo.selfhosted.app.helper.Util
import za.co.pelvazo.selfhosted.app.state.Device

class LoginDevice : AppCompatActivity() {

    /**
     * Views are looked up lazily on first access, so none of these may be read before
     * setContentView in onCreate has run.
     */
    private val btnUseIMEI: Button by lazy { findViewById(R.id.btnUseIMEI) }
    private val btnLogin: Button by lazy { findViewById(R.id.btnLogin) }
    private val txtFeedback: TextView by lazy { findViewById(R.id.txtFeedback) }
    private val edtUsername: EditText by lazy { findViewById(R.id.edtUsername) }
    private val edtPassword: EditText by lazy { findViewById(R.id.edtPassword) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_device)

        // Check and request permissions
        checkAndRequestPermissions()

        btnUseIMEI.setOnClickListener {
            Log.e("AppLog", "btnUseIMEI clicked")

            // The range is inclusive, so the suffix is always four digits. It is sent in plain
            // form as "number" alongside the hash built from it.
            val rand = (1000..9999).random()
            // Joined with hyphens, e.g. rand 4821 gives DEVICE_TYPE-IMEI-4821-APP_VERSION, and
            // only its MD5 hex is sent.
            val passKey =
                State.DEVICE_TYPE + "-" + State.IMEI + "-" + rand.toString() + "-" + State.APP_VERSION
            val md5PassKey = md5(passKey)

            Log.e("AppLog", "passKey generated")

            val params = JSONObject()
            params.put("imei", State.IMEI)
            params.put("pass_key", md5PassKey)
            params.put("number", rand.toString())

            // Unlike the manual button, this path does not disable btnUseIMEI or show progress
            // text.
            loginToServer(true, params)
        }

        btnLogin.setOnClickListener {
            // Disabled until the request fails; on success the activity finishes, so it is never
            // re-enabled there.
            btnLogin.isEnabled = false
            txtFeedback.text = getString(R.string.logging_in)

            val imei = edtUsername.text.toString()
            val password = edtPassword.text.toString()

            val params = JSONObject()
            params.put("imei", imei)
            params.put("password", password)

            loginToServer(false, params)
        }
    }

    /**
     * Mutates the caller's params in place before sending. The automatic flag picks the endpoint
     * and decides whether a failure re-enables btnLogin.
     */
    private fun loginToServer( automatic: Boolean, params: JSONObject) {
        val queue = (application as PelvazoApp).requestQueue


        params.put("app_version", State.APP_VERSION)
            .put("device_type", State.DEVICE_TYPE)
            .put("gps_long", State.gpsLong)
            .put("gps_lat", State.gpsLat)
            .put("battery_percent", State.BATTERY_PERCENTAGE)
            .put("battery_charging", State.BATTERY_CHARGING)


        var url =
            "${Config.BASE_URL}api/auth/"
        // automatic true posts to api/auth/device-auto-login, false to api/auth/device-login, both
        // under Config.BASE_URL.
        url += if (automatic) "device-auto-login" else "device-login"

        Log.e("AppLog", "LOGIN URL: $url" )

        val jsonObjReq = JsonObjectRequest(
            Request.Method.POST, url,
            params, Response.Listener { response ->
                Log.d("AppLog", "LOGIN RESPONSE received")
                try {
                    // A 2xx response without a "token" string throws JSONException, which is only
                    // printed, so the user stays on this screen with no feedback change.
                    val deviceToken = response.getString("token")
                    Log.d("AppLog", "deviceToken set")

                    // Saved under Config.DEVICE_TOKEN with apply, which writes asynchronously;
                    // State.device is set in memory right after, so MainActivity can use it at
                    // once.
                    val prefs = applicationContext.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
                    val editor = prefs.edit()
                    editor.putString(Config.DEVICE_TOKEN, deviceToken)
                    editor.apply()

                    State.device = Device(deviceToken)

                    val intent = Intent(this@LoginDevice, MainActivity::class.java)
                    startActivity(intent)
                    // Removes this login screen from the back stack, so Back from MainActivity
                    // does not return here.
                    finish()

                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            },
            Response.ErrorListener { error ->
                Log.e("AppLog", "Login error: $error")
                txtFeedback.setTextColor(Color.RED)

                // Matches only when the error's string form is exactly this class name. A timeout
                // has no networkResponse, so the when below falls to else, skips the let, and
                // leaves this message in place.
                if (error.toString() == "com.android.volley.TimeoutError") {
                    txtFeedback.text = getString(R.string.network_error)
                }

                // Handle error, e.g., inspect the error object and handle it accordingly
                when (error.networkResponse?.statusCode) {
                    // 400 and 401 get fixed strings. Any other status shows the server's JSON
                    // "message" if the body parses, otherwise the network error text.
                    400 -> {
                        txtFeedback.text = getString(R.string.bad_request)
                    }
                    401 -> {
                        txtFeedback.text = getString(R.string.invalid_credentials)
                    }
                    else -> {
                        // Handle other errors
                        error.networkResponse?.data?.let { errorData ->
                            try {
                                // A body that is empty or not JSON makes the JSONObject
                                // constructor throw, which lands in the catch below.
                                val errorString = String(errorData, Charsets.UTF_8)
                                val jsonObject = JSONObject(errorString)
                                // Handle error data
                                Log.e("Volley Error", "Error data: $errorString")
                                txtFeedback.text = jsonObject.optString("message", "Unknown error occurred")
                            } catch (e: JSONException) {
                                e.printStackTrace()
                                txtFeedback.text = getString(R.string.network_error)
                            }
                        }
                    }
                }

                // Only the manual path re-enables its button, because the automatic path never
                // disabled anything.
                if (!automatic) {
                    btnLogin.isEnabled = true
                }
            })
        queue.add(jsonObjReq)
    }

    /**
     * Request code 1 ties this request to the check in onRequestPermissionsResult. If
     * READ_PHONE_STATE is already granted, the IMEI lookup and button check run at once; otherwise
     * they wait for the user's answer.
     */
    private fun checkAndRequestPermissions() {
        val permissions = arrayOf(Manifest.permission.READ_PHONE_STATE)
        val allPermissionsGranted =
            permissions.all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }

        if (!allPermissionsGranted) {
            ActivityCompat.requestPermissions(this, permissions, 1)
        } else {
            // Permissions are already granted
            Util().getIMEI(applicationContext)
            hideUseIMEIButton()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty grantResults, as happens when the request is cancelled, makes all() true, so
        // the granted branch runs.
        if (requestCode == 1) {
            val allPermissionsGranted = grantResults.all { it == PackageManager.PERMISSION_GRANTED }
            if (allPermissionsGranted) {
                Toast.makeText(
                    this,
                    "All permissions were granted",
                    Toast.LENGTH_LONG
                ).show()
                Util().getIMEI(applicationContext)
                hideUseIMEIButton()
            } else {
                Toast.makeText(
                    this,
                    "Some permissions were denied",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * Hides the IMEI button only while State.IMEI is still null after the lookup; otherwise it is
     * left as the layout set it.
     */
    private fun hideUseIMEIButton() {
        if (State.IMEI == null) {
            btnUseIMEI.visibility = View.GONE
        }
    }

    // Helper function to calculate MD5 hash of a string
    private fun md5(input: String): String {
        // BigInteger drops leading zero bytes, so padStart restores the full 32 hex digits, e.g. a
        // 31-digit result gains one leading '0'.
        val md = MessageDigest.getInstance("MD5")
        val digest = md.digest(input.toByteArray())
        // Convert the byte array into a hexadecimal string
        return BigInteger(1, digest).toString(16).padStart(32, '0')
    }
}
