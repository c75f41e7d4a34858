/*
 * Parses a driver-licence record held as a hex string by cutting it into groups at two-character
 * delimiters and converting each group to text or a dashed date. The constructor splits on "D7",
 * then decodes group 1 as the mandatory section and group 2 as optional personal data. Every field
 * is therefore filled, or an exception is thrown, before construction ends.
 */
package za.co.pelvazo.selfhosted.app.helper

import android.util.Log

open class ISO1803DriversLicense(hexString: String) {

    // Mandatory Data Section 2 => "F7" Data Section

    var surname: String? = null
    var initials: String? = null
    // Issue dates
    private var licenseFirstIssueDate: String? = null
    private var dateOfBirth: String? = null
    private var validFrom: String? = null
    var validTo: String? = null

    // Details
    var issuedBy: String? = null
    private var prefix: String? = null
    var licenseNumber: String? = null
    private var licenseCode: String? = null

    // Optional Data Section 3

    var gender: String? = null


    private var dataGroups:List<String>


    init {
        // Group 0 is not used. Fewer than three groups makes the indexing below throw.
        dataGroups = splitHex(hexString,"D7") //parsing to hexLine correctly so that it is a split array.
        Log.d("Pelvazo","Hex Array Size: ${dataGroups.size}")
        val mandatorySection = dataGroups[1]
        decodeMandatorySection(mandatorySection)
        decodeOptionalPersonal(dataGroups[2])

    }
    private fun decodeMandatorySection(mandatorySection:String){
        val data = splitHex(mandatorySection, "F7")
        // Text fields are hex-decoded to bytes and read as UTF-8. At least nine "F7"-separated
        // entries are required.
        surname = String(Util().hexStringToByteArray(data[0]))
        initials = String(Util().hexStringToByteArray(data[1]))
        dateOfBirth = formatDate(data[2])
        validFrom = formatDate(data[3])
        validTo = formatDate(data[4])
        issuedBy = String(Util().hexStringToByteArray(data[5]))
        prefix = String(Util().hexStringToByteArray(data[6]))
        licenseNumber =String(Util().hexStringToByteArray(data[7]))
        // The ninth entry holds the licence code and the first-issue date, which are split again
        // on "3B".
        val licenseDetailArray = splitHex(data[8],"3B")
        licenseCode = String(Util().hexStringToByteArray(licenseDetailArray[0]))
        licenseFirstIssueDate = formatDate(licenseDetailArray[1])
        Log.d("Pelvazo","Hex Surname: $surname")
        Log.d("Pelvazo","Hex Initials: $initials")
        Log.d("Pelvazo","Hex dateOfBirth: $dateOfBirth")
        Log.d("Pelvazo","Hex validFrom: $validFrom")
        Log.d("Pelvazo","Hex validTo: $validTo")
        Log.d("Pelvazo","Hex issuedBy: $issuedBy")
        Log.d("Pelvazo","Hex licenseNumber: $licenseNumber")
        Log.d("Pelvazo","Hex licenseCode: $licenseCode")
        Log.d("Pelvazo","Hex licenseFirstIssueDate: $licenseFirstIssueDate")
    }
    private fun decodeOptionalPersonal(personalData:String){
        val holderDetails = personalData.split("F7".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val genderNumber = holderDetails[0]
        Log.d("Pelvazo","genderNumber: $genderNumber")
        // Any code other than the two listed yields "Unknown".
        gender =  when (genderNumber) {
            "01" -> "Male"
            "32" -> "Female"
            else -> "Unknown"
        }
    }

    /**
     * Inserts dashes after the fourth and sixth characters, so "12345678" becomes "1234-56-78".
     * Input shorter than six characters throws.
     */
    private fun formatDate(cardDate: String):String {
        val sb = StringBuilder(cardDate)
        sb.insert(4, "-")
        sb.insert(7, "-")

        return sb.toString()
    }

    /**
     * Walks the text two characters at a time, so a delimiter only matches at even offsets. For
     * example, "41D742" with "D7" gives ["41","42"], while "4D7A" gives one group.
     */
    private fun splitHex(input: String, delimiter: String): List<String> {
        val result = mutableListOf<String>()
        if (delimiter.length != 2) {
            throw IllegalArgumentException("Delimiter must be 2 characters long")
        }
        var current = StringBuilder()
        for (i in input.indices step 2) {
            // An odd trailing character is kept in the current group instead of being dropped.
            if (i == input.length - 1) {
                current.append(input[i])
                break
            }
            val currentTwoChars = input.substring(i, i + 2)
            if (currentTwoChars == delimiter) {
                result.add(current.toString())
                current = StringBuilder()
            } else {
                current.append(currentTwoChars)
            }
        }
        // A trailing delimiter adds no empty group, but leading or doubled delimiters do yield
        // empty strings.
        if (current.isNotEmpty()) {
            result.add(current.toString())
        }
        return result
    }
}
