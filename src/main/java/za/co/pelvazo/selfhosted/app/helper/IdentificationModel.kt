/*
 * Holds identity details read from a 720-byte payload or from several text barcode formats,
 * exposed through read-only properties and two formatted strings. The byte constructor decodes
 * through the deserialize library. The text constructor splits on a format-specific separator and
 * copies fields by position.
 */
package za.co.pelvazo.selfhosted.app.helper

import android.graphics.Bitmap
import android.util.Log
import co.za.fenvinor.zardc.deserialize
import co.za.fenvinor.zardc.dlcard.DrivingLicenseCard

/**
 * Every property is set only inside a constructor, so its values are fixed once the object exists.
 */
class IdentificationModel {
    var idNumber: String? = null
        private set
    var name: String? = null
        private set
    var type: String? = null
        private set
    private var dateOfBirth: String? = null
    private var documentNumber: String? = null
    private var licenseCode: String? = null
    var gender: String? = null
        private set
    var expiry: String? = null
        private set
    var photo: Bitmap? = null
        private set

    constructor(barcodeBytes: ByteArray) {
        when {
            // Only a 720-byte payload is handled. Any other size leaves every property null, type
            // included.
            barcodeBytes.size == 720 -> {
                //South Africa license
                val drivingLicenseCard: DrivingLicenseCard? = deserialize.Decode(barcodeBytes)
                type = "SA Driver's License"
                // A null decode result marks type as "invalid" and leaves the other fields null.
                if (drivingLicenseCard != null) {
                    expiry = Util().convertDate(drivingLicenseCard.Card.DateValidUntil)
                    documentNumber = drivingLicenseCard.DrivingLicense.CertificateNumber
                    name = drivingLicenseCard.Person.Initials + " " + drivingLicenseCard.Person.Surname
                    idNumber = drivingLicenseCard.IdentityDocument.Number
                    gender = drivingLicenseCard.Person.Gender
                    photo = deserialize.DecodeImage("co.za.pelvazo.selfhosted.app", drivingLicenseCard)
                } else type = "invalid"
            }
        }
    }

    constructor(barcode: String?) {
        // The three checks are separate ifs, not a chain. Text matching more than one is parsed by
        // each in turn, and the last match's values overwrite earlier ones.
        if (barcode != null && barcode.startsWith("%TDL")) {
            // South Africa Temp Driver Licence
            val stringArr = barcode.split("%".toRegex()).dropLastWhile { it.isEmpty() }
                .toTypedArray()
            // Splitting on a leading "%" gives "" at index 0, so at least nine pieces are needed.
            this.idNumber = stringArr[7]
            this.name = stringArr[8]
            this.type = "SA Temporary Driver's License"
        }
        if (barcode != null && barcode.contains("|")) {
            // South Africa ID Card
            /* Format:
                    Will have a "|" delimiter to split the string
                    Array Pos 0: Surname
                    Array Pos 1: Full Names
                    Array Pos 4: ID Number
             */
            val stringArr = barcode.split("\\|".toRegex()).dropLastWhile { it.isEmpty() }
                .toTypedArray()
            // At least five fields are needed, and the name is the full names followed by the
            // surname.
            this.idNumber = stringArr[4]
            this.name = stringArr[1] + " " + stringArr[0]
            this.type = "SA ID Card"
        }
        if (barcode != null && barcode.startsWith("100,100")) {
            this.type = "Mozambique Drivers License"
            // The first two pieces are the "100,100" prefix. At least 17 pieces are needed, since
            // index 16 is read.
            val stringArr =
                barcode.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            Log.d("Pelvazo", "$barcode $stringArr")
            this.name = stringArr[2]
            this.idNumber = stringArr[3]
            this.dateOfBirth = stringArr[4]
            this.documentNumber = stringArr[5]
            val dateRange = stringArr[7]
            this.licenseCode = stringArr[8]
            this.gender = stringArr[11]
            val isLabour =
                stringArr[16].toByteArray()
            // The validity range is "from-to"; the second part is the expiry date
            val stringArr2 =
                dateRange.split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            // For example, a range "A - B" splits into "A " and " B", and trimming gives "B".
            this.expiry = stringArr2[1].trim { it <= ' ' }
        }
    }

    fun simpleString(): String {
        // Null fields print as "null".
        return String.format("Name:%s, %s", this.name, this.idNumber)
    }

    fun sadlString(): String {
        // Produces five CRLF-separated lines. documentNumber is set only by the 720-byte and
        // "100,100" paths.
        return String.format(
            "Name:%s\r\nLic#:%s\r\nGender:%s\r\nExpiry:%s\r\nID: %s",
            this.name, this.documentNumber, this.gender, this.expiry, this.idNumber
        )
    }
}
