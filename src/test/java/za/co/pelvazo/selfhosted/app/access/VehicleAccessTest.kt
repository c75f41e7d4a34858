/*
 * Exercises vehicle check-in and check-out against the test server. It covers driving-licence and
 * licence-disc scans, the reason and destination lists, attached media, and the error paths for
 * missing scans, an unknown vehicle and a refused token. Scanner, camera and recorder results are
 * fed back with answer, each as the extras the screens read. The server's recorded logs then show
 * which fields and files were sent. Uploaded copies are expected to disappear once the server has
 * them.
 */
package za.co.pelvazo.selfhosted.app.access

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast
import za.co.pelvazo.selfhosted.app.AppTest
import za.co.pelvazo.selfhosted.app.R
import za.co.pelvazo.selfhosted.app.state.Device
import za.co.pelvazo.selfhosted.app.State
import za.co.pelvazo.selfhosted.app.ui.views.Result
import java.io.File

class VehicleAccessTest : AppTest() {
    /**
     * Each media file holds the 100 bytes 0 to 99, so the server records a size of 100 for it.
     */
    private fun media(name: String) = File(app.filesDir, name).apply { writeBytes(ByteArray(100) { it.toByte() }) }

    /** Submit before any scan: the toast, and Submit shown again; then both scans and Submit once more. */
    private fun Activity.submitBeforeAndAfterScans(disc: String) {
        // The first Submit, with no scans, only shows a toast and keeps the button visible. The
        // second Submit runs after both scans, and the caller asserts its outcome.
        click(R.id.btnSubmit)
        assertEquals("Please scan ID and vehicle", ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, findViewById<View>(R.id.btnSubmit).visibility)
        click(R.id.btnScanID)
        answer(Intent().putExtra("barcode", "8001015009087").putExtra("barcodeBytes", "8001015009087".toByteArray()))
        click(R.id.btnScanVehicle)
        // A disc result carries only the text barcode, with no bytes extra.
        answer(Intent().putExtra("barcode", disc))
        click(R.id.btnSubmit)
    }

    @Test
    fun checksInWithScansReasonDestinationAndMedia() {
        logIn()
        val activity = Robolectric.buildActivity(CheckInVehicle::class.java).setup().get()
        val reason = activity.findViewById<Spinner>(R.id.spinReason)
        val destination = activity.findViewById<Spinner>(R.id.spinDestination1)
        // Both lists load asynchronously, so the test waits for both adapters before reading their
        // items.
        waitFor { reason.adapter != null && destination.adapter != null }
        // site 1: vehicle-access reasons, and top-level vehicle-access destinations only
        assertEquals(listOf("Select Reason", "Delivery", "Visitor"), (0 until reason.adapter.count).map { reason.adapter.getItem(it) })
        assertEquals(listOf("Select Destination", "Warehouse", "Reception"), (0 until destination.adapter.count).map { destination.adapter.getItem(it) })

        activity.click(R.id.btnScanID)
        val scan = licenceScan("S", "DLAMINI", "M", "8001015009087", "31/12/2030", "CERT42")
        // ISO-8859-1 maps each byte to exactly one char, so the binary licence survives as text
        // next to the raw bytes.
        activity.answer(Intent().putExtra("barcode", String(scan, Charsets.ISO_8859_1)).putExtra("barcodeBytes", scan))
        // The ID field shows the name, then the ID number on a second line, and the licence's
        // photo is shown as well.
        assertEquals("S DLAMINI \n8001015009087", activity.findViewById<TextView>(R.id.edtId).text.toString())
        assertNotNull(activity.findViewById<ImageView>(R.id.imgIdPhoto).drawable)
        activity.click(R.id.btnScanVehicle)
        activity.answer(Intent().putExtra("barcode", vehicleDisc))
        assertEquals("CA123456 \nWhite TOYOTA COROLLA", activity.findViewById<TextView>(R.id.edtVehicle).text.toString())
        // a disc that is not valid keeps the vehicle shown, and that one is sent
        activity.click(R.id.btnScanVehicle)
        // "%XX1%" is not a valid disc, so the vehicle from the previous scan stays on screen and
        // is the one submitted.
        activity.answer(Intent().putExtra("barcode", "%XX1%"))
        reason.choose("Delivery")
        destination.choose("Warehouse")
        activity.click(R.id.btnTakePhoto)
        val photo = media("photo.jpg")
        activity.answer(Intent().putExtra("filePath", photo.path))
        // The counter shows one photo against a limit of ten.
        assertEquals("1 of 10 photos", activity.findViewById<TextView>(R.id.txtPhotoCount).text.toString())
        activity.click(R.id.btnRecordVoiceNote)
        activity.answer(Intent().putExtra("voiceNoteFile", media("note.3gp").path))
        activity.click(R.id.btnRecordVideo)
        // The video and its subtitle file come back together in one result.
        activity.answer(Intent().putExtra("video", media("video.mp4").path).putExtra("subtitle", media("video.srt").path))
        val before = server.vehicleLogs.size

        activity.click(R.id.btnSubmit)
        val result = started(Result::class.java)
        assertEquals("success", result.getStringExtra("state"))
        assertEquals("Check In Successful", result.getStringExtra("message"))
        val log = server.vehicleLogs[before]
        assertEquals("CA123456", log.json["registration"].asString)
        // Delivery and Warehouse both map to id 1 on the server.
        assertEquals(1, log.json["access_reason_id"].asInt)
        assertEquals(1, log.json["access_destination_id"].asInt)
        assertEquals("8001015009087", log.json["id_number"].asString)
        assertEquals(7, log.json["staff_id"].asInt)
        // Files are sent in this order; id_photo comes from the licence scan, not from filesDir.
        assertEquals(listOf("photos[0]", "id_photo", "voice_note", "video", "subtitle"), log.files.keys.toList())
        assertEquals(100, log.files["photos[0]"])
        // The photo file is deleted once it has been submitted.
        waitFor { !photo.exists() }
    }

    @Test
    fun checksOutAnExpiredDiscThatWasCheckedIn() {
        logIn()
        // An open check-in for CA123456 is created on the server first, so there is something to
        // check out.
        vehicleCheckedIn("CA123456")
        val activity = Robolectric.buildActivity(CheckOutVehicle::class.java).setup().get()
        activity.click(R.id.btnScanID)
        val scan = licenceScan("S", "DLAMINI", "M", "8001015009087", "31/12/2030", "CERT42")
        activity.answer(Intent().putExtra("barcode", String(scan, Charsets.ISO_8859_1)).putExtra("barcodeBytes", scan))
        activity.click(R.id.btnScanVehicle)
        // A past expiry date marks the disc as expired, but check-out still accepts it and shows
        // it in red.
        activity.answer(Intent().putExtra("barcode", vehicleDisc.replace("2030-03-31", "2020-03-31")))
        val vehicle = activity.findViewById<TextView>(R.id.edtVehicle)
        assertEquals("CA123456 (Disk Expired)\nWhite TOYOTA COROLLA", vehicle.text.toString())
        assertEquals(Color.RED, vehicle.currentTextColor)
        // a disc that is not valid keeps the vehicle shown, and that one is sent
        activity.click(R.id.btnScanVehicle)
        activity.answer(Intent().putExtra("barcode", "%XX1%"))

        activity.click(R.id.btnSubmit)
        assertEquals("Check Out Successful", started(Result::class.java).getStringExtra("message"))
        assertEquals("CA123456", server.vehicleCheckouts.last().json["registration"].asString)
        assertTrue(server.vehicleCheckouts.last().files.containsKey("id_photo"))
        // the ID photo's temporary copy is gone once the server has it
        waitFor { app.cacheDir.list()!!.none { it.startsWith("id_photo") } }
    }

    @Test
    fun checkOutNeedsBothScansThenShowsTheServersMessageForAVehicleNeverCheckedIn() {
        logIn()
        Robolectric.buildActivity(CheckOutVehicle::class.java).setup().get()
            .submitBeforeAndAfterScans(vehicleDisc.replace("CA123456", "GP999999"))
        val result = started(Result::class.java)
        assertEquals("error", result.getStringExtra("state"))
        // The server's text reaches Result as messageDetails, alongside the error state.
        assertEquals("No open check-in for GP999999", result.getStringExtra("messageDetails"))
    }

    @Test
    fun submitNeedsBothScansThenAReason() {
        logIn()
        val activity = Robolectric.buildActivity(CheckInVehicle::class.java).setup().get()
        activity.submitBeforeAndAfterScans(vehicleDisc)
        assertEquals("Please select a reason for entry", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun aTokenTheServerRefusesEndsOnTheErrorScreen() {
        logIn()
        // Replacing the last two characters of the JWT makes the server refuse it. The screen's
        // first fetch therefore fails and ends on Result.
        State.device = Device(State.device!!.JWT.dropLast(2) + "xx")
        Robolectric.buildActivity(CheckInVehicle::class.java).setup()
        val result = started(Result::class.java)
        assertEquals("error", result.getStringExtra("state"))
        assertTrue(result.getStringExtra("message")!!.startsWith("Error fetching"))
    }
}
