/*
 * Splits a JWT on dots, Base64url-decodes the first two segments and parses them into the header
 * and body JSON objects; either stays null if its text is not valid JSON. Callers then read claims
 * with getBodyValue and getBodyObject. isExpired checks the exp claim against the clock and, as a
 * side effect, stores a readable expiry date in expires.
 */
package za.co.pelvazo.selfhosted.app.helper

import android.util.Base64
import android.util.Log

import org.json.JSONException
import org.json.JSONObject

import za.co.pelvazo.selfhosted.app.Config

import java.util.Date

class JWT (token: String){

    private var header: JSONObject? = null;
    private var body: JSONObject? = null;

    var expires ="";


    init {

        // A token with fewer than two segments makes parts[1] throw an index exception, so the
        // object is never built.
        val parts = token.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

        val headerStr = getJson(parts[0])
        val bodyStr = getJson(parts[1])

        if(Config.DEBUG) Log.d("Pelvazo", "HEADER: $headerStr")
        if(Config.DEBUG) Log.d("Pelvazo", "BODY: $bodyStr")

        try {
            header= JSONObject(headerStr)
        } catch (e: JSONException) {
            Log.e("Pelvazo","Error processing JWT header from: $headerStr")
        }

        try {
            body= JSONObject(bodyStr)

        } catch (e: JSONException) {
            Log.e("Pelvazo","Error processing JWT body from: $bodyStr")
        }

    }


    /**
     * URL_SAFE expects the '-' and '_' alphabet that JWT segments use; the bytes become text in
     * the platform default charset.
     */
    private fun getJson(strEncoded: String): String {
        val decodedBytes = Base64
            .decode(strEncoded, Base64.URL_SAFE)
        return String(decodedBytes)
    }



    /**
     * exp is in seconds, so it is multiplied by 1000 before comparing with milliseconds. Example:
     * an exp 90061 seconds ahead logs "1 days 1 hours 1 minutes 1 seconds". The result stays true
     * when exp is absent or not a number, and body!! throws if the body failed to parse.
     */
    fun isExpired() : Boolean {
        var isExpired = true;
        if (body!!.has("exp")) {
            try { // Check for expiration
                val exp = body!!.getLong("exp")
                val expiresInSeconds = (exp * 1000 - System.currentTimeMillis()) / 1000
                val expiresDate = Date(exp * 1000)
                expires = expiresDate.toString()
                if(Config.DEBUG) Log.d(
                    "Pelvazo",
                    "JWT Expires: " + expiresDate + " +/- " + Util().humanTime(expiresInSeconds) + "s time"
                )
                isExpired = exp * 1000 < System.currentTimeMillis()
            } catch (e: JSONException) {
            }
        }

        return isExpired

    }

    /**
     * Returns null for a missing key; throws JSONException if the key holds something other than
     * an object.
     */
    @Throws(JSONException::class)
    fun getBodyObject(key: String): JSONObject? {
        return if (body!!.has(key)) {
            body!!.getJSONObject(key)
        } else {
            null
        }
    }

    /**
     * Returns an empty string for a missing key or a null JSON value.
     */
    fun getBodyValue(key: String): String {
        var value = ""
        try {
            value = body!!.getString(key)
        } catch (e: JSONException) {
        }
        return value
    }

    fun logDetails(){

        if(header != null){
            Log.d("Pelvazo", "HEADER: $header")
        }

        if(body != null){
            Log.d("Pelvazo", "BODY: $body")
            // Calling isExpired here also refreshes expires.
            Log.d("Pelvazo", "JWT Expired: ${isExpired()}")
        }
    }
}
