/*
 * Runs the person check-in flow from the main screen, through Direction, to CheckInPerson. The
 * form is filled from a scanned ID card, and the test then checks what the test server logged and
 * the later check-out. The reason and destination lists arrive asynchronously, so spinner waits
 * for each adapter before anything is chosen. The second test shows that a missing reason is
 * caught on the screen before anything is sent.
 */
package za.co.pelvazo.selfhosted.app.access

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast
import za.co.pelvazo.selfhosted.app.AppTest
import za.co.pelvazo.selfhosted.app.MainActivity
import za.co.pelvazo.selfhosted.app.R
import za.co.pelvazo.selfhosted.app.ui.views.Result
import java.io.File

class PersonAccessTest : AppTest() {
    /**
     * Pipe-separated card fields; the fifth, 8001015009087, is the ID number checked after each
     * scan.
     */
    private val idCard = "DLAMINI|SIPHO JOHN|M|RSA|8001015009087|01 JAN 1980|RSA|Citizen|10 MAR 2019|"

    /**
     * Returns the spinner only once its adapter is set, because choosing earlier would find no
     * items.
     */
    private fun CheckInPerson.spinner(id: Int): Spinner = findViewById<Spinner>(id).also { spinner ->
        waitFor { spinner.adapter != null }
    }

    private fun checkInPerson(): CheckInPerson {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.click(R.id.personAccessButton)
        val direction = Robolectric.buildActivity(Direction::class.java, started(Direction::class.java)).setup().get()
        direction.click(R.id.btnIn)
        val activity = Robolectric.buildActivity(CheckInPerson::class.java, started(CheckInPerson::class.java)).setup().get()
        activity.click(R.id.btnScanID)
        // The scan result carries the barcode both as text and as its bytes, and both are
        // supplied.
        activity.answer(Intent().putExtra("barcode", idCard).putExtra("barcodeBytes", idCard.toByteArray()))
        assertEquals("8001015009087", activity.findViewById<TextView>(R.id.edtId).text.toString())
        return activity
    }

    @Test
    fun checksInAPersonWhoCanThenCheckOut() {
        logIn()
        val activity = checkInPerson()
        val reason = activity.spinner(R.id.spinReason)
        val destination = activity.spinner(R.id.spinDestination1)
        // site 1: people-access reasons, and top-level people-access destinations only
        assertEquals(listOf("Select Reason", "Visitor", "Interview"), (0 until reason.adapter.count).map { reason.adapter.getItem(it) })
        assertEquals(listOf("Select Destination", "Reception", "Offices"), (0 until destination.adapter.count).map { destination.adapter.getItem(it) })
        reason.choose("Interview")
        destination.choose("Offices")
        activity.click(R.id.btnTakePhoto)
        val photo = File(app.filesDir, "photo.jpg").apply { writeBytes(ByteArray(64)) }
        activity.answer(Intent().putExtra("filePath", photo.path))
        val before = server.peopleLogs.size

        activity.click(R.id.btnSubmit)
        assertEquals("Check In Successful", started(Result::class.java).getStringExtra("message"))
        val log = server.peopleLogs[before]
        assertEquals("8001015009087", log.json["id_number"].asString)
        assertEquals("ID Card ZA", log.json["id_type"].asString)
        // The names chosen reach the server as ids: Interview is reason 3 and Offices is
        // destination 4.
        assertEquals(3, log.json["access_reason_id"].asInt)
        assertEquals(4, log.json["access_destination_id"].asInt)
        // The 64-byte photo is uploaded once, under photos[0], and the map records its size.
        assertEquals(mapOf("photos[0]" to 64), log.files)

        val checkOut = Robolectric.buildActivity(CheckOutPerson::class.java).setup().get()
        // a scan backed out of leaves the button to scan again
        checkOut.click(R.id.btnScanID)
        // answer with null and RESULT_CANCELED stands for backing out of the scanner.
        checkOut.answer(null, Activity.RESULT_CANCELED)
        assertTrue(checkOut.findViewById<View>(R.id.btnScanID).isEnabled)
        checkOut.click(R.id.btnScanID)
        checkOut.answer(Intent().putExtra("barcode", idCard).putExtra("barcodeBytes", idCard.toByteArray()))
        checkOut.click(R.id.btnSubmit)
        assertEquals("Check Out Successful", started(Result::class.java).getStringExtra("message"))
        // Check-out closes the same log entry that check-in opened.
        assertFalse(log.open)
    }

    @Test
    fun submitWithoutAReasonShowsItsToastAndKeepsTheForm() {
        logIn()
        val activity = checkInPerson()
        activity.spinner(R.id.spinReason)
        activity.click(R.id.btnSubmit)
        assertEquals("Please select a reason for entry", ShadowToast.getTextOfLatestToast())
        // Submit stays visible and the screen stays open, so the user can pick a reason and send
        // again.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btnSubmit).visibility)
        assertFalse(activity.isFinishing)
    }
}
