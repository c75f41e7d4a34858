/*
 * Namibian licences are parsed entirely by ISO1803DriversLicense; a null hex string throws on
 * construction.
 */
package za.co.pelvazo.selfhosted.app.helper

class NamibiaDriversLicense(hexString: String?): ISO1803DriversLicense(hexString!!)
