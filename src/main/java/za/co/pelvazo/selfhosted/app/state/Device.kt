package za.co.pelvazo.selfhosted.app.state

import za.co.pelvazo.selfhosted.app.helper.JWT as Token

/**
 * The logged-in device, read from the JWT the server issued (JWT is the raw token, sent as the
 * Authorization bearer). Its body's "device" object holds id, site_id, name and imei.
 */
class Device(val JWT: String) {
    private val token = Token(JWT)
    private val device = token.getBodyObject("device")

    val id: Int? = device?.optInt("id")
    val siteId: Int? = device?.optInt("site_id")
    val name: String? = device?.optString("name")
    val imei: String? = device?.optString("imei")

    /** Logged in while the token has not expired. */
    val loggedIn: Boolean
        get() = !token.isExpired()

    /** When the token expires, as JWT.isExpired found it. */
    val expires: String
        get() = token.expires
}
