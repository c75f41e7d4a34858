package za.co.pelvazo.selfhosted.app.state

import android.content.Context
import za.co.pelvazo.selfhosted.app.Config
import za.co.pelvazo.selfhosted.app.helper.JWT as Token

/**
 * The logged-in staff member, read from the JWT the server issued (JWT is the raw token). Its
 * body's "staff" object holds id and name.
 */
class Staff(val JWT: String) {
    private val token = Token(JWT)
    private val staff = token.getBodyObject("staff")
    private var loggedOut = false

    val id: Int? = staff?.optInt("id")
    val name: String? = staff?.optString("name")

    /** Logged in until logout or until the token expires. */
    val loggedIn: Boolean
        get() = !loggedOut && !token.isExpired()

    /** Forgets the stored user token. */
    fun logout(context: Context) {
        context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit()
            .remove(Config.USER_TOKEN)
            .apply()
        loggedOut = true
    }
}
