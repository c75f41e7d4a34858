/*
 * Builds Result with chosen extras and checks its look for "success" and "error". It also checks
 * that autoExit closes it after five seconds. Finally, the openBoomGate utility button must ask
 * the server to open the gate for logId and finish only when the server knows that log.
 */
package za.co.pelvazo.selfhosted.app.ui

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import za.co.pelvazo.selfhosted.app.AppTest
import za.co.pelvazo.selfhosted.app.R
import za.co.pelvazo.selfhosted.app.ui.views.Result
import java.time.Duration

class ResultTest : AppTest() {
    private fun result(vararg extras: Pair<String, Any>): Result {
        val intent = Intent(app, Result::class.java)
        // Booleans go in as booleans and every other value as its string, so an Int logId reaches
        // Result as text.
        extras.forEach { (name, value) -> if (value is Boolean) intent.putExtra(name, value) else intent.putExtra(name, value.toString()) }
        return Robolectric.buildActivity(Result::class.java, intent).setup().get()
    }

    @Test
    fun successAndErrorLookDifferent() {
        val success = result("state" to "success", "message" to "Check In Successful", "messageDetails" to "")
        assertEquals(R.drawable.success, shadowOf(success.findViewById<ImageView>(R.id.imgResult).drawable).createdFromResId)
        assertEquals(ContextCompat.getColor(app, R.color.pelvazo_navy), success.findViewById<TextView>(R.id.txtMainMessage).currentTextColor)
        // An empty messageDetails hides the details line, and with no utilityFunction btnUtility
        // is hidden too.
        assertEquals(View.GONE, success.findViewById<View>(R.id.txtMessageDetails).visibility)
        assertEquals(View.GONE, success.findViewById<View>(R.id.btnUtility).visibility)

        val error = result("state" to "error", "message" to "Server Response", "messageDetails" to "No open check-in")
        assertEquals(R.drawable.failed, shadowOf(error.findViewById<ImageView>(R.id.imgResult).drawable).createdFromResId)
        assertEquals(ContextCompat.getColor(app, R.color.pelvazo_black), error.findViewById<TextView>(R.id.txtMainMessage).currentTextColor)
        assertEquals("No open check-in", error.findViewById<TextView>(R.id.txtMessageDetails).text.toString())
        error.click(R.id.btnExit)
        assertTrue(error.isFinishing)
    }

    @Test
    fun autoExitClosesAfterFiveSeconds() {
        val activity = result("state" to "success", "message" to "Done", "autoExit" to true)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900))
        assertFalse(activity.isFinishing)
        // 4900 ms is too early and 5100 ms is past, so the timer falls within that 200 ms window
        // around five seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun openBoomGateOpensAKnownLogAndClosesOnlyThen() {
        logIn()
        val unknown = result("state" to "success", "message" to "Done", "utilityFunction" to "openBoomGate", "logId" to 99999)
        assertEquals("Open boom gate", unknown.findViewById<TextView>(R.id.btnUtility).text.toString())
        // With a utility button shown, btnExit is hidden.
        assertEquals(View.GONE, unknown.findViewById<View>(R.id.btnExit).visibility)
        unknown.click(R.id.btnUtility)
        waitFor { server.requests.contains("GET /api/v1/vehicle-access/open-gate/99999/1") }
        // Once the request is logged the test allows 200 ms for the reply to arrive, then idles.
        // An unknown log id must leave Result open.
        Thread.sleep(200)
        idle()
        assertFalse(unknown.isFinishing)

        // vehicleCheckedIn gives the id of a check-in the server holds, so this open-gate call is
        // expected to finish Result.
        val logId = vehicleCheckedIn("CA777777")
        val known = result("state" to "success", "message" to "Done", "utilityFunction" to "openBoomGate", "logId" to logId)
        known.click(R.id.btnUtility)
        waitFor { known.isFinishing }
    }
}
