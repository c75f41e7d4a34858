/*
 * Logs a staff member in with username, PIN and the current device's site id, posting to
 * api/auth/staff-login. On success the returned token goes to the "AppPrefs" preferences and
 * State.staff, and the activity finishes, returning to whatever screen launched it. On failure it
 * shows an error message chosen from the status code or the server's JSON body, then re-enables
 * the login button.
 */
package za.co.pelvazo.selfhosted.app.ui.views

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest

import org.json.JSONException
import org.json.JSONObject

import za.co.pelvazo.selfhosted.app.Config
import za.co.pelvazo.selfhosted.app.PelvazoApp
import za.co.pelvazo.selfhosted.app.R
import za.co.pelvazo.selfhosted.app.State
import za.co.pelvazo.selfhosted.app.state.Staff

class LoginStaff : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_staff)

        val edtUsername = findViewById<EditText>(R.id.edtUsername)
        val edtPin = findViewById<EditText>(R.id.edtPin)
        val txtFeedback = findViewById<TextView>(R.id.txtFeedback)
        val btnLogin = findViewById<Button>(R.id.btnLogin)

        val prefs = applicationContext.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
        // One editor is created per activity and reused by every successful response, so changes
        // from each click are applied through it.
        val editor = prefs.edit()

        btnLogin.setOnClickListener {
            txtFeedback.text = getText(R.string.logging_in)
            // Blocks repeat taps while a request is in flight; only the error listener turns it
            // back on.
            btnLogin.isEnabled = false
            val queue = (application as PelvazoApp).requestQueue
            val url =
                "${Config.BASE_URL}api/auth/staff-login"

            val params = JSONObject()
            try {
                params.put("username", edtUsername.text.toString())
                params.put("pin", edtPin.text.toString())
                // When State.device is null, the value is null, and org.json's put with a null
                // value removes the key, so "site_id" is left out of the body.
                params.put("site_id", State.device?.siteId)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            val jsonObjReq = JsonObjectRequest(
                Request.Method.POST, url,
                params, Response.Listener { response ->
                    if (Config.DEBUG) Log.d("AppLog", "LOGIN RESPONSE: $response")
                    try {
                        // A response without a "token" string throws here, which is only printed.
                        // The button then stays disabled and the feedback keeps the logging-in
                        // text.
                        val userToken = response.getString("token")
                        if (Config.DEBUG) Log.d("AppLog", "userToken set to: $userToken")
                        // The token is queued on the editor, State.staff is set in memory, and
                        // then apply writes it asynchronously before the screen closes.
                        editor.putString(Config.USER_TOKEN, userToken)
                        State.staff = Staff(userToken)
                        editor.apply()
                        finish()
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                },
                Response.ErrorListener { error ->
                    Log.e("AppLog", "Login error: $error")
                    txtFeedback.setTextColor(Color.RED)

                    // A timeout carries no networkResponse, so the else branch below skips its let
                    // and this message stays.
                    if (error.toString() == "com.android.volley.TimeoutError") {
                        txtFeedback.text = getString(R.string.network_error)
                    }

                    // Handle error, e.g., inspect the error object and handle it accordingly
                    when (error.networkResponse?.statusCode) {
                        // There is no separate 401 case here. Any status other than 400 shows the
                        // body's "message", or the network error text if the body is not JSON.
                        400 -> {
                            txtFeedback.text = getString(R.string.bad_request)
                        }

                        else -> {
                            // Handle other errors
                            error.networkResponse?.data?.let { errorData ->
                                Log.d("AppLog", "Error data: $errorData")
                                try {
                                    val errorString = String(errorData, Charsets.UTF_8)
                                    val jsonObject = JSONObject(errorString)
                                    // Handle error data
                                    Log.e("Volley Error", "Error data: $errorString")
                                    txtFeedback.text =
                                        jsonObject.optString("message", "Unknown error occurred")
                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                    txtFeedback.text = getString(R.string.network_error)
                                }
                            }
                        }
                    }

                    // Runs after every error path, so the user can retry whatever message was
                    // shown.
                    btnLogin.isEnabled = true
                })
            queue.add(jsonObjReq)

        }

    }
}
