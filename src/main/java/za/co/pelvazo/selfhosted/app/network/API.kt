/*
 * Sends this device's position and battery state to the server as an authenticated JSON POST,
 * sends a GET with fixed query parameters, and turns a Volley error into a title and detail text.
 * Both requests go through the request queue held by the PelvazoApp application object, so the
 * context passed in must belong to that application. The results of the two requests are only
 * logged. decodeError reports through its callback and returns nothing.
 */
package za.co.pelvazo.selfhosted.app.network

import android.content.Context
import android.util.Log
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import org.json.JSONException
import org.json.JSONObject
import za.co.pelvazo.selfhosted.app.Config
import za.co.pelvazo.selfhosted.app.PelvazoApp
import za.co.pelvazo.selfhosted.app.State
import java.util.HashMap

class API {

    fun sendLocation(context: Context) {
        // Nothing is sent when no device is recorded or its login has lapsed; the later !! reads
        // of State.device depend on this check.
        if (State.device == null || !State.device!!.loggedIn) {
            Log.e("Pelvazo", "State.device is null or login is expired")
            return
        }

        val queue = (context.applicationContext as PelvazoApp).requestQueue

        val url = "${Config.BASE_URL}api/device/device-locations"

        // Fields are read from State when the call is made. A JSONException is only printed, so
        // the request still goes out with whatever fields were put before the failure.
        val jsonBody = JSONObject().apply {
            try {
                put("gps_lat", State.gpsLat)
                put("gps_long", State.gpsLong)
                put("battery_percent", State.BATTERY_PERCENTAGE)
                put("battery_charging", State.BATTERY_CHARGING)
                put("device_id", State.device!!.id)
            } catch (exception: JSONException) {
                exception.printStackTrace()
            }
        }

        val jsonObjReq = object : JsonObjectRequest(
            Method.POST,
            url,
            jsonBody,
            Response.Listener<JSONObject> { response ->
                Log.d("Pelvazo", "LOGIN RESPONSE: " + response)


            },
            Response.ErrorListener { error ->
                Log.e("Pelvazo", "Login error: " + error)
            }
        ) {
            // Volley calls this while preparing the request, so the token sent is whatever
            // State.device holds at that moment.
            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String, String>()
                headers["Authorization"] = "Bearer " + State.device!!.JWT
                return headers
            }
        }

        // Adding to the queue returns at once; the listeners run later, when the response or error
        // arrives.
        queue.add(jsonObjReq)
    }

    fun getRequest(context: Context){


        val params = mapOf("param1" to "value1", "param2" to "value2")
        val baseUrl = "${Config.BASE_URL}?"
        // With the two params this appends "param1=value1&param2=value2" after the "?" in the base
        // URL; keys and values are joined as they are, without URL encoding.
        val url = baseUrl + params.map { "${it.key}=${it.value}" }.joinToString("&")

        val stringRequest = object : StringRequest(Request.Method.GET, url,
            Response.Listener<String> { response ->
                // Handle the response
                Log.d("Pelvazo", "Response: $response")
            },
            Response.ErrorListener { error ->
                // Handle the error
                Log.e("Pelvazo", "Error: $error")
            }) {
            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String, String>()
                headers["Authorization"] = "Bearer YourAuthToken"
                return headers
            }
        }

        // Uses the same application-wide queue as sendLocation.
        val requestQueue: RequestQueue = (context.applicationContext as PelvazoApp).requestQueue
        requestQueue.add(stringRequest)

    }

    @Throws(JSONException::class)
    fun decodeError(
        error: VolleyError,
        callback: (String, String) -> Unit
    ) {
        var message = "Error"
        var messageDetails = ""

        // Only 400, 401, 404 and 500 get their own text. Any other status, or no network response
        // at all, keeps "Error" with empty details unless a later step changes them; for example,
        // a 403 with an empty body gives ("Error", "").
        when (error.networkResponse?.statusCode) {
            400 ->  {
                message = "Bad Request"
                messageDetails = "Please try again"

            }
            401 -> {
                message = "Unauthorized"
                messageDetails = "Please login again"
            }
            404 -> {
                message = "Not Found"
                messageDetails = "Please try again"
            }
            500 -> {
                message = "Server Error"
                messageDetails = "Please try again"
            }
        }

        // Checked after the status, so a timeout overrides any status-based text.
        if (error is TimeoutError) {
            message = "Network Error"
            messageDetails = "Please try again"
        }



        // Extract response data from error
        error.networkResponse?.data?.let { errorData ->
            if (errorData.isNotEmpty()) {
                // The body must parse as a JSON object; otherwise JSONObject throws a
                // JSONException, which leaves this method before the callback is called.
                val errorString = String(errorData, Charsets.UTF_8)
                val errorJson = JSONObject(errorString)
                Log.e("Volley Error", "Error data: $errorString")

                // Retrieve the error message from the error JSON
                messageDetails = errorJson.optString("message", "Unknown error occurred")
            }
        }


        // Runs once on every path that throws no exception.
        callback(message, messageDetails)
    }
}
