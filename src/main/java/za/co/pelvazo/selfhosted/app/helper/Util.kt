/*
 * Groups stateless helpers: reading the IMEI into State, loading a saved image, reformatting
 * dates, converting between bytes and hex text, clearing the session, showing a yes/no dialog,
 * formatting durations and checking login. Instances hold no fields, so each call can use a fresh
 * Util(). fullLogout and checkLoggedIn work on the shared State, so their results depend on
 * whatever set State.staff.
 */
package za.co.pelvazo.selfhosted.app.helper

import android.app.Activity
import android.content.Context
import android.graphics.BitmapFactory
import android.telephony.TelephonyManager
import android.widget.ImageView

import androidx.appcompat.app.AlertDialog

import java.io.File
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

import za.co.pelvazo.selfhosted.app.State

class Util {

    fun getIMEI(context: Context) {
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

        try {
            // Any exception, such as a missing phone-state permission, stores null instead.
            State.IMEI = telephonyManager.imei;
        } catch (e: Exception) {
            State.IMEI = null;
        }
    }

    fun setImage(context: Context, imageViewId: Int, fileName: String) {
        // The context must be an Activity or this cast throws; when the file is absent, the view
        // is left unchanged.
        val imageView = (context as Activity).findViewById<ImageView>(imageViewId)
        val filePath =
            context.filesDir.path + File.separator + fileName
        val file = File(filePath)
        if (file.exists()) {
            val bitmap = BitmapFactory.decodeFile(filePath)
            imageView.setImageBitmap(bitmap)
        }
    }

    fun convertDate(originalDate: String): String {
        val originalFormat = SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH)
        // Converts dd/MM/yyyy to yyyy-MM-dd; input that does not parse is returned unchanged.
        val targetFormat = SimpleDateFormat("yyyy-MM-dd")
        try {
            val date = originalFormat.parse(originalDate)!!
            return targetFormat.format(date)
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return originalDate
    }

    fun bytes2HexString(b: ByteArray, size: Int): String {
        var ret = ""
        for (i in 0 until size) {
            // Masking with 0xFF maps negative bytes to 0..255: byte -1 gives "ff", then "FF". Byte
            // 10 gives "a", padded to "0A". size must not exceed b.size.
            var hex = Integer.toHexString(b[i].toInt() and 0xFF)
            if (hex.length == 1) {
                hex = "0" + hex
            }
            ret += hex.uppercase(Locale.getDefault())
        }
        return ret
    }

    fun hexStringToByteArray(s: String): ByteArray {
        val len = s.length
        val data = ByteArray(len / 2)
        var i = 0
        while (i < len) {
            // high nibble from the first character, low nibble from the second
            data[i / 2] = (((s[i].digitToIntOrNull(16) ?: -1) shl 4) + s[i + 1].digitToIntOrNull(16)!!).toByte()
            i += 2
        }
        return data
    }


    fun fullLogout(context: Context) {
        State.staff = null
        State.device = null

        // Clears every key in AppPrefs, not only the login entries.
        val prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
        val editor = prefs.edit()
        editor.clear()
        editor.apply()
    }

    fun showConfirmationDialog(
        context: Context,
        onConfirm: () -> Unit,
        onCancel: () -> Unit,
        title: String = "Confirm Action",
        message: String = "Are you sure you want to do this?"
    ) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(title)
        builder.setMessage(message)
        builder.setPositiveButton("Yes") { _, _ -> onConfirm() }
        builder.setNegativeButton("No") { _, _ -> onCancel() }
        builder.show()
    }

    fun humanTime(secondsParam: Long): String {

        var seconds = secondsParam

        // A year is taken as exactly 365 days. Example: 90061 seconds gives 1 day, 1 hour, 1
        // minute and 1 second. A negative input makes every part negative, so it reaches the else
        // branch: -90061 prints "-1 seconds".
        val years = seconds / 31536000
        seconds %= 31536000
        val days = seconds / 86400
        seconds %= 86400
        val hours = seconds / 3600
        seconds %= 3600
        val minutes = seconds / 60
        seconds %= 60

        return when {
            years > 0 -> "$years years $days days $hours hours $minutes minutes $seconds seconds"
            days > 0 -> "$days days $hours hours $minutes minutes $seconds seconds"
            hours > 0 -> "$hours hours $minutes minutes $seconds seconds"
            minutes > 0 -> "$minutes minutes $seconds seconds"
            else -> "$seconds seconds"
        }
    }




        /**
         * Returns false when no staff is set; otherwise it returns the staff's loggedIn flag.
         */
        fun checkLoggedIn(): Boolean {

        if(State.staff == null){
        return false;
        }


        return State.staff!!.loggedIn;

    }


}
