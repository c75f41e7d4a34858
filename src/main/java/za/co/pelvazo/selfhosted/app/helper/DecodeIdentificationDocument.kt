/*
 * Turns a scanned identity barcode, given as raw bytes, text or both, into display fields. The
 * constructor tests the formats in a fixed order, and only the first matching branch fills fields,
 * some through the deserialize library, NamibiaDriversLicense or IdentificationModel. Afterwards
 * the object is only read, through its fields, summary and toString.
 */
package za.co.pelvazo.selfhosted.app.helper

import android.graphics.Bitmap
import co.za.fenvinor.zardc.deserialize
import co.za.fenvinor.zardc.dlcard.DrivingLicenseCard

class DecodeIdentificationDocument(barcode: String?, barcodeBytes: ByteArray?) {
    var idNumber: String? = ""
    var name: String? = ""
    var firstName: String? = ""
    var surname: String? = ""
    var gender: String? = ""
    private var driversLicenseExpiry: String? = ""
    var photo: Bitmap? = null
    var idType: String? = null

    init {
        // With null bytes the length stays 0 and the hex text stays empty, so neither byte-based
        // branch can match and only the text checks run.
        var barcodeLength = 0
        var barcodeHex = ""
        if (barcodeBytes != null) {
            barcodeLength = barcodeBytes.size
            barcodeHex = Util().bytes2HexString(barcodeBytes, barcodeLength)
        }
        when {
            // This is tested before any text check, so a 720-byte payload wins even when text is
            // also given. If Decode returns null, this branch still ends the when and the defaults
            // remain.
            barcodeLength == 720 -> {
                //South Africa license
                val drivingLicenseCard: DrivingLicenseCard? = deserialize.Decode(barcodeBytes)
                if (drivingLicenseCard != null) {
                    firstName = drivingLicenseCard.Person.Initials
                    surname = drivingLicenseCard.Person.Surname
                    name = "$firstName $surname"
                    idNumber = drivingLicenseCard.IdentityDocument.Number
                    driversLicenseExpiry = Util().convertDate(drivingLicenseCard.Card.DateValidUntil)
                    gender = drivingLicenseCard.Person.Gender
                    photo = deserialize.DecodeImage("za.co.pelvazo.selfhosted.app", drivingLicenseCard)
                    idType = "Drivers License ZA"
                }
            }
            // firstName and surname are not set here, so they stay "" and summary shows only the
            // id number.
            barcodeHex.startsWith("A00000024801000") -> {
                val iso1803DriversLicense: ISO1803DriversLicense = NamibiaDriversLicense(barcodeHex)
                name = "${iso1803DriversLicense.initials} ${iso1803DriversLicense.surname}"
                idNumber = iso1803DriversLicense.licenseNumber
                driversLicenseExpiry = iso1803DriversLicense.validTo
                gender = iso1803DriversLicense.gender
                idType = "Drivers License ${iso1803DriversLicense.issuedBy}"
            }
            // Exactly 13 characters is taken whole as the id. This runs before the "|" test, so a
            // 13-character string containing "|" lands here.
            barcode != null && barcode.length == 13 -> {
                // South Africa ID Book
                this.idNumber = barcode
                this.idType = "ID Book ZA"
            }
            // At least five fields must remain after trailing empties are dropped, or the indexing
            // throws; for example "S|F|a|b|N" gives name "F S" and id "N".
            barcode != null && barcode.contains("|") -> {
                // South Africa ID Card
                /* Format:
                        Will have a "|" delimiter to split the string
                        Array Pos 0: Surname
                        Array Pos 1: Full Names
                        Array Pos 4: ID Number
                 */
                val stringArr = barcode.split("\\|".toRegex()).dropLastWhile { it.isEmpty() }
                    .toTypedArray()
                this.idNumber = stringArr[4]
                this.name = "${stringArr[1]} ${stringArr[0]}"
                this.idType = "ID Card ZA"
            }
            // Because the text starts with "%", the split yields "" at index 0 and "TDL" at index
            // 1, so index 7 is the sixth field after the tag and at least nine pieces are needed.
            barcode != null && barcode.startsWith("%TDL") -> {
                // South Africa Temp Driver Licence
                val stringArr = barcode.split("%".toRegex()).dropLastWhile { it.isEmpty() }
                    .toTypedArray()
                this.idNumber = stringArr[7]
                this.name = stringArr[8]
                this.idType = "Temp Drivers License ZA"
            }
            barcode != null && barcode.contains("100,100") -> {
                // Cutting at the first "100,100" lets IdentificationModel's startsWith check pass.
                // Earlier branches already excluded text containing "|", so only its "100,100"
                // branch can apply.
                val cutIndex = barcode.indexOf("100,100")
                val identificationModel = IdentificationModel(barcode.substring(cutIndex))
                this.idNumber = identificationModel.idNumber
                this.name = identificationModel.name
                this.gender = identificationModel.gender
                this.driversLicenseExpiry = identificationModel.expiry
                this.idType = "Drivers License MZ"
            }
            barcode != null && barcode.length > 2 -> {
                //Anything else
                this.idNumber = barcode
                this.idType = "Barcode"
            }
        }
    }
    val summary: String get() {
        // Only the 720-byte branch sets firstName and surname, so every other path returns
        // idNumber alone.
        return if (this.firstName!="" && this.surname!=""){
            "$firstName $surname \n" + this.idNumber
        }else{
            this.idNumber.toString()
        }
    }
    override fun toString(): String {
        val showPhoto:String = if (this.photo!=null){ "Yes" }else{ "No"  }
        return "DecodeIdentificationDocument{" +
                "idNumber='" + idNumber + '\'' +
                ", idType='" + idType + '\'' +
                ", name='" + name + '\'' +
                ", gender='" + gender + '\'' +
                ", driversLicenseExpiry='" + driversLicenseExpiry + '\'' +
                ", photo=" + showPhoto +
                '}'
    }
}
