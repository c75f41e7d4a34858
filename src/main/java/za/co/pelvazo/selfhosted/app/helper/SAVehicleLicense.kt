/*
 * Parses a percent-delimited vehicle licence barcode into registration, make, model, colour, VIN
 * and expiry in the constructor. Barcodes starting with %MVL or %LC are read at the same fixed
 * positions and marked valid; anything else leaves every field null and isValid false. checkExpiry
 * then sets isDiskExpired from the yyyy-MM-dd expiry, and summary joins the fields for display.
 */
package za.co.pelvazo.selfhosted.app.helper

import android.util.Log

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import za.co.pelvazo.selfhosted.app.Config

class SAVehicleLicense(private val barcode: String) {
    var vehicleRegistration: String? = null
    var vehicleMake: String? = null
    var vehicleModel: String? = null
    var vehicleColour: String? = null
    var vehicleVin: String? = null
    var licenseExpiry: String? = null
    var isValid: Boolean = false
    var isDiskExpired: Boolean = false

    init {
        // The leading % yields an empty element at index 0, so "%MVL%a" splits into ["", "MVL",
        // "a"]. The reads below need at least 15 elements, or construction throws.
        val licenseArray =
            barcode.split("%".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

        if (Config.DEBUG) {
            for (i in licenseArray.indices) {
                Log.d("Pelvazo", "$i: ${licenseArray[i]}")
            }
        }

        // Logs the length even when DEBUG is off.
        Log.d("Pelvazo", "barcode : " + barcode.length)

        if (barcode.startsWith("%MVL")) {
            vehicleRegistration = licenseArray[6]
            vehicleMake = licenseArray[9]
            vehicleModel = licenseArray[10]
            vehicleColour = licenseArray[11]
            vehicleVin = licenseArray[12]
            licenseExpiry = licenseArray[14]

            checkExpiry()

            isValid = true
        } else if (barcode.startsWith("%LC")) {
            vehicleRegistration = licenseArray[6]
            vehicleMake = licenseArray[9]
            vehicleModel = licenseArray[10]
            vehicleColour = licenseArray[11]
            vehicleVin = licenseArray[12]
            licenseExpiry = licenseArray[14]

            checkExpiry()

            isValid = true
        } else {
            isValid = false
        }
    }

    private fun checkExpiry() {
        val df = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        val todayDate = Date()

        try {
            val dtExpiryDate = if (licenseExpiry != null) df.parse(licenseExpiry!!) else null
            // The expiry parses to midnight at the start of that day, so on the expiry day itself
            // the disc already counts as expired. An unparseable date is only printed and leaves
            // isDiskExpired false.
            if (todayDate.after(dtExpiryDate!!)) isDiskExpired = true
        } catch (e: ParseException) {
            e.printStackTrace()
        }

    }

    val summary: String get() {
        // Null fields appear as the text "null" in the joined string.
        val expiredText = if (isDiskExpired == true) "(Disk Expired)" else ""
        return vehicleRegistration +
                " " + expiredText +
                "\n" + vehicleColour + " " + vehicleMake + " " + vehicleModel
    }
}
