/*
 * Tests the network layer against the test server: shared request handling for location reports,
 * the mapping of errors to messages, and a plain GET. decode captures the message and details pair
 * that decodeError hands to its callback. response wraps a status and a body in a VolleyError.
 */
package za.co.pelvazo.selfhosted.app.network

import com.android.volley.NetworkDispatcher
import com.android.volley.NetworkResponse
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import za.co.pelvazo.selfhosted.app.AppTest

class ApiTest : AppTest() {
    private fun decode(error: VolleyError): Pair<String, String> {
        var decoded: Pair<String, String>? = null
        API().decodeError(error) { message, details -> decoded = message to details }
        return decoded!!
    }

    private fun response(status: Int, body: String) = VolleyError(NetworkResponse(status, body.toByteArray(), false, 0, emptyList()))

    @Test
    fun locationReportsShareOneRequestQueue() {
        logIn()
        // Counting Volley NetworkDispatcher threads shows that a second API instance reuses the
        // existing queue instead of starting new dispatchers.
        fun dispatchers() = Thread.getAllStackTraces().keys.count { it is NetworkDispatcher }
        val before = server.locations.size
        API().sendLocation(app)
        val threads = dispatchers()
        API().sendLocation(app)
        waitFor { server.locations.size == before + 2 }
        assertEquals(threads, dispatchers())
    }

    @Test
    fun decodeErrorMapsStatusTimeoutAndBody() {
        assertEquals("Not Found" to "No vehicle access log 9", decode(response(404, """{"message":"No vehicle access log 9"}""")))
        assertEquals("Unauthorized" to "Please login again", decode(response(401, "")))
        // A status with no specific mapping and no message falls back to a generic error.
        assertEquals("Error" to "Unknown error occurred", decode(response(418, "{}")))
        assertEquals("Network Error" to "Please try again", decode(TimeoutError()))
        // A body that is not JSON makes decodeError throw JSONException instead of calling back.
        assertThrows(JSONException::class.java) { decode(response(500, "<html>")) }
    }

    @Test
    fun getRequestGetsTheConfiguredServerWithItsParams() {
        API().getRequest(app)
        // Waits until the server logs a GET of its root with both params in this order.
        waitFor { server.requests.contains("GET /?param1=value1&param2=value2") }
    }
}
