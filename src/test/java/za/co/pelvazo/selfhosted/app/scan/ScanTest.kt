/*
 * Checks that both scan activities return a scanned barcode to their caller in one form: RESULT_OK
 * with the text under "barcode" and the raw bytes under "barcodeBytes". ScanWrapper gets the code
 * by starting ZxingScan for a result. NewlandScan gets it from the
 * com.android.action.SEND_SCAN_RESULT broadcast, whose byte extra alone must yield both extras.
 */
package za.co.pelvazo.selfhosted.app.scan

import android.app.Activity
import android.content.Intent
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import za.co.pelvazo.selfhosted.app.AppTest

class ScanTest : AppTest() {
    @Test
    fun scanWrapperReturnsZxingsResult() {
        val wrapper = Robolectric.buildActivity(ScanWrapper::class.java).setup().get()
        val zxingIntent = shadowOf(wrapper).nextStartedActivityForResult.intent
        assertEquals(ZxingScan::class.java.name, zxingIntent.component!!.className)
        val zxing = Robolectric.buildActivity(ZxingScan::class.java, zxingIntent).setup().get()
        val bytes = "8001015009087".toByteArray()
        zxing.answer(Intent().putExtra("SCAN_RESULT", "8001015009087").putExtra("SCAN_RESULT_BYTES", bytes))
        assertTrue(zxing.isFinishing)

        // Each activity is built on its own, so ZxingScan's result code and intent reach the
        // wrapper only through receiveResult. idle then runs what the wrapper posted before its
        // result is read.
        shadowOf(wrapper).receiveResult(zxingIntent, shadowOf(zxing).resultCode, shadowOf(zxing).resultIntent)
        idle()
        assertEquals(Activity.RESULT_OK, shadowOf(wrapper).resultCode)
        assertEquals("8001015009087", shadowOf(wrapper).resultIntent.getStringExtra("barcode"))
        assertArrayEquals(bytes, shadowOf(wrapper).resultIntent.getByteArrayExtra("barcodeBytes"))
    }

    @Test
    fun newlandScanReturnsTheScannersBroadcast() {
        val activity = Robolectric.buildActivity(NewlandScan::class.java).setup().get()
        val bytes = "%MVL1CC09%0157%".toByteArray()
        app.sendBroadcast(
            Intent("com.android.action.SEND_SCAN_RESULT").putExtra("SCAN_STATE", "ok").putExtra("scan_result_one_bytes", bytes)
        )
        idle()
        assertTrue(activity.isFinishing)
        assertEquals("%MVL1CC09%0157%", shadowOf(activity).resultIntent.getStringExtra("barcode"))
        assertArrayEquals(bytes, shadowOf(activity).resultIntent.getByteArrayExtra("barcodeBytes"))
    }
}
