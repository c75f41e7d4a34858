/*
 * Shows the outcome of an earlier step as a result screen. It reads the state, message, details
 * and options from the launching Intent, stamps the current time, and styles the view by whether
 * state equals "success". If the Intent carries the utility function extra, a utility button
 * replaces the exit button. The only handled utility value, "openBoomGate", sends an authenticated
 * GET through the application's Volley queue and closes the screen once it succeeds.
 */
package za.co.pelvazo.selfhosted.app.ui.views

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest

import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale

import org.json.JSONObject

import za.co.pelvazo.selfhosted.app.Config
import za.co.pelvazo.selfhosted.app.PelvazoApp
import za.co.pelvazo.selfhosted.app.R
import za.co.pelvazo.selfhosted.app.State

class Result : AppCompatActivity() {
    // UI controls
    private val btnExit: Button by lazy {
        findViewById<Button>(R.id.btnExit)!!
    }
    private val btnUtility: Button by lazy {
        findViewById<Button>(R.id.btnUtility)!!
    }

    private val txtMainMessage: TextView by lazy {
        findViewById<TextView>(R.id.txtMainMessage)
    }
    private val txtTimestamp: TextView by lazy {
        findViewById<TextView>(R.id.txtTimestamp)
    }
    private val txtMessageDetails: TextView by lazy {
        findViewById<TextView>(R.id.txtMessageDetails)
    }

    private val imgResult: ImageView by lazy {
        findViewById<ImageView>(R.id.imgResult)
    }

    /**
     * Key of the Intent extra, used both to test for the utility function and to read its value.
     */
    private val utilityFunction = "utilityFunction"
    private var utilityFunctionValue = ""
    /**
     * Stays empty unless the Intent carries "logId". openBoomGate inserts it into the request path
     * as is.
     */
    private var logId: String = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_result)

        //get intent extras
        val i = intent
        val state = i.getStringExtra("state")
        val message = i.getStringExtra("message")
        val messageDetails = i.getStringExtra("messageDetails")
        val hasUtility = i.hasExtra(utilityFunction);
        val autoExit = i.getBooleanExtra("autoExit", false)

        if (i.hasExtra("logId"))
            logId = i.getStringExtra("logId")!!

        if (autoExit) {
            // The exit listener is attached later in this method, but well before the 5000 ms
            // delay ends. performClick then runs finish() even when btnExit is GONE because a
            // utility button is shown.
            Handler(Looper.getMainLooper()).postDelayed({
                btnExit.performClick()
            }, 5000)
        }

        //format current system time
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
        val dateString = sdf.format(Date())

        txtMainMessage.text = message
        txtTimestamp.text = dateString
        txtMessageDetails.text = messageDetails

        //set colors and image based on state
        if (state == "success") {
            imgResult.setImageResource(R.drawable.success)
            txtMainMessage.setTextColor(ContextCompat.getColor(this, R.color.pelvazo_navy))
            txtTimestamp.setTextColor(ContextCompat.getColor(this, R.color.pelvazo_navy))
            txtMessageDetails.background = ContextCompat.getDrawable(this, R.drawable.rounded_corner_ok)
            // Only an exactly empty details string hides the box, and only on success. A null
            // extra leaves the box visible with no text.
            if (messageDetails == "")
                txtMessageDetails.visibility = View.GONE

        } else {
            imgResult.setImageResource(R.drawable.failed)
            txtMainMessage.setTextColor(ContextCompat.getColor(this, R.color.pelvazo_black))
            txtTimestamp.setTextColor(ContextCompat.getColor(this, R.color.pelvazo_black))
            txtMessageDetails.background = ContextCompat.getDrawable(this, R.drawable.rounded_corner_warning)
        }

        //setup Utility button if has a utility function
        if (hasUtility) {
            // With the exit button gone, the screen closes through a successful utility call,
            // autoExit or the system back action.
            btnUtility.visibility = View.VISIBLE
            btnExit.visibility = View.GONE
        } else {
            btnUtility.visibility = View.GONE
        }

        //setup exit button
        btnExit.setOnClickListener {
            finish()
        }

        //set function value for use with Utility button
        if (hasUtility) {
            utilityFunctionValue = i.getStringExtra(utilityFunction)!!
            // Any other value keeps the layout's default label, and clicking it only writes the
            // log line.
            if (utilityFunctionValue == "openBoomGate")
                btnUtility.text = getString(R.string.open_boom_gate)
        }

        //setup Utility button
        btnUtility.setOnClickListener() {
            Log.d("AppLog", "$utilityFunctionValue clicked")
            if (utilityFunctionValue == "openBoomGate")
                openBoomGate()
        }
    }

    private fun openBoomGate() {
        val apiBase = Config.BASE_URL
        // The path is appended straight to Config.BASE_URL, so that base needs its trailing slash.
        // For example, logId "42" gives "<base>api/v1/vehicle-access/open-gate/42/1".
        val url = "${apiBase}api/v1/vehicle-access/open-gate/$logId/1"
        Log.d("AppLog", "Opening boom gate with URL: $url")

        val responseListener = Response.Listener<JSONObject> { response ->
            Log.d("AppLog", "Boom gate opened: $response")
            Toast.makeText(this@Result, "Boom gate opened", Toast.LENGTH_LONG).show()
            // Reuses the exit listener so a successful call closes the screen through the same
            // finish().
            btnExit.performClick()
        }

        // Failures are only logged, so the screen stays open and the utility button can be pressed
        // again.
        val errorListener = Response.ErrorListener { error ->
            Log.e("AppLog", "Error opening boom gate: $error")
        }

        val jsonObjReq = object : JsonObjectRequest(Method.GET, url, null, responseListener, errorListener) {

            /**
             * Passing some request headers
             */
            override fun getHeaders(): MutableMap<String, String> {
                // Volley calls getHeaders when it dispatches the request, so the token is read at
                // send time. State.staff must be non-null by then.
                val headers = HashMap<String, String>()
                headers["Authorization"] = "Bearer " + State.staff!!.JWT
                return headers
            }

        }

        // Adding request to request queue
        (application as PelvazoApp).requestQueue.add(jsonObjReq)

    }
}
