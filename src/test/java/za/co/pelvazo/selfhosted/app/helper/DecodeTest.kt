/*
 * Tests DecodeIdentificationDocument and SAVehicleLicense on hand-built barcodes. The format is
 * chosen from the content: a pipe-separated card, a bare 13-digit number, a %-delimited temporary
 * licence, a comma-separated MZ licence, ISO 18013 hex, or a binary licence scan. Anything else is
 * treated as a plain barcode. Licence bytes that do not match leave the string fields empty and
 * idType and photo null, without throwing.
 */
package za.co.pelvazo.selfhosted.app.helper

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import za.co.pelvazo.selfhosted.app.AppTest

class DecodeTest : AppTest() {
    /**
     * By default the bytes are the encoding of the text, which is enough for the formats read as
     * text.
     */
    private fun decode(barcode: String, bytes: ByteArray = barcode.toByteArray()) = DecodeIdentificationDocument(barcode, bytes)

    /**
     * Each byte becomes two uppercase hex digits; for example "B" gives "42".
     */
    private fun hex(text: String) = text.toByteArray().joinToString("") { "%02X".format(it) }

    @Test
    fun decodesEachIdDocumentFormat() {
        val card = decode("DLAMINI|SIPHO JOHN|M|RSA|8001015009087|01 JAN 1980|RSA|Citizen|10 MAR 2019|")
        // The name is the second field followed by the first, giving names then surname.
        assertEquals(listOf("8001015009087", "SIPHO JOHN DLAMINI", "ID Card ZA"), listOf(card.idNumber, card.name, card.idType))
        assertEquals("ID Book ZA", decode("8001015009087").idType)
        val temp = decode("%TDL%a%b%c%d%e%8001015009087%S DLAMINI%")
        assertEquals(listOf("8001015009087", "S DLAMINI", "Temp Drivers License ZA"), listOf(temp.idNumber, temp.name, temp.idType))
        val mozambique = decode("MZ100,100,JOAO MACHAVA,110100123456A,1985-05-05,DL998877,X,2020/01/01-2030/01/01,B,x,x,M,x,x,x,x,N")
        assertEquals(listOf("110100123456A", "JOAO MACHAVA", "M", "Drivers License MZ"),
            listOf(mozambique.idNumber, mozambique.name, mozambique.gender, mozambique.idType))
        // The MZ expiry is the end of the date range field and keeps its slashes.
        assertTrue(mozambique.toString().contains("driversLicenseExpiry='2030/01/01'"))
        // ISO 18013 hex: D7 separates the groups, F7 the fields, 3B the licence code from its first issue
        val namibiaHex = "A000000248010001D7" + hex("SHIPANGA") + "F7" + hex("T") + "F719800101F720200101F720300101F7" +
            hex("NAM") + "F7" + hex("N") + "F7" + hex("12345678") + "F7" + hex("B") + "3B20100101D701F700"
        val namibiaBytes = Util().hexStringToByteArray(namibiaHex)
        // The bytes are also passed as ISO-8859-1 text, so each byte stays one char.
        val namibia = decode(String(namibiaBytes, Charsets.ISO_8859_1), namibiaBytes)
        assertEquals(listOf("12345678", "T SHIPANGA", "Male", "Drivers License NAM"),
            listOf(namibia.idNumber, namibia.name, namibia.gender, namibia.idType))
        // The Namibian expiry comes out with dashes, unlike the MZ form.
        assertTrue(namibia.toString().contains("driversLicenseExpiry='2030-01-01'"))
        val other = decode("QR-VISITOR-0042")
        // Unrecognised text is used whole as both the ID number and the summary, with type
        // Barcode.
        assertEquals(listOf("QR-VISITOR-0042", "Barcode", "QR-VISITOR-0042"), listOf(other.idNumber, other.idType, other.summary))
    }

    @Test
    fun aLicenceScanThatDoesNotFitLeavesTheFieldsEmpty() {
        val good = licenceScan("S", "DLAMINI", "M", "8001015009087", "31/12/2030", "CERT42")
        val licence = decode(String(good, Charsets.ISO_8859_1), good)
        assertEquals(listOf("S", "DLAMINI", "8001015009087", "M"), listOf(licence.firstName, licence.surname, licence.idNumber, licence.gender))
        assertTrue(licence.toString().contains("driversLicenseExpiry='2030-12-31'"))
        // The photo embedded in the licence decodes to a 4 by 3 image.
        assertEquals(listOf(4, 3), listOf(licence.photo!!.width, licence.photo!!.height))

        // Changing only the first byte to 'X' is enough to make the scan unrecognised.
        val bad = good.copyOf().also { it[0] = 'X'.code.toByte() }
        val unknown = decode(String(bad, Charsets.ISO_8859_1), bad)
        assertEquals(listOf("", "", ""), listOf(unknown.idNumber, unknown.firstName, unknown.surname))
        assertNull(unknown.idType)
        assertNull(unknown.photo)
    }

    @Test
    fun licenceDiscsAreReadAndExpiredOnesMarked() {
        val disc = SAVehicleLicense(vehicleDisc)
        assertEquals(listOf("CA123456", "TOYOTA", "COROLLA", "White", "AHTKB3CE402345678", "2030-03-31"),
            listOf(disc.vehicleRegistration, disc.vehicleMake, disc.vehicleModel, disc.vehicleColour, disc.vehicleVin, disc.licenseExpiry))
        assertTrue(disc.isValid)
        assertFalse(disc.isDiskExpired)
        val expired = SAVehicleLicense(vehicleDisc.replace("2030-03-31", "2020-03-31"))
        // Moving the expiry from 2030 to 2020 flips isDiskExpired, and the summary adds the (Disk
        // Expired) marker.
        assertTrue(expired.isDiskExpired)
        assertEquals("CA123456 (Disk Expired)\nWhite TOYOTA COROLLA", expired.summary)
        // A short %-delimited string is not read as a valid disc.
        assertFalse(SAVehicleLicense("%XYZ%1%").isValid)
    }
}
