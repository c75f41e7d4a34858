/*
 * Sets up process-wide state when the app starts. It calls the IMEI helper, copies the bundled
 * logo into private storage once, stores the app version in State, and logs device details. It
 * also holds one lazily built Volley request queue that the whole process shares.
 */
package za.co.pelvazo.selfhosted.app

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.Log
import androidx.core.content.res.ResourcesCompat
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import java.io.File
import java.io.FileOutputStream
import za.co.pelvazo.selfhosted.app.helper.Util

class PelvazoApp : Application() {

    /** One Volley queue for the whole app, so its dispatcher threads are started once. */
    val requestQueue: RequestQueue by lazy { Volley.newRequestQueue(this) }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
    }

    private fun copyLogoFromDrawableIfNeeded(context: Context) {
        val logoFile = File(context.filesDir, "logo.png")
        // The copy runs only while logo.png is missing from filesDir, so later launches reuse the
        // file that StartupActivity shows by that name.
        if (!logoFile.exists()) {
            val logoDrawable: Drawable? = ResourcesCompat.getDrawable(context.resources, R.drawable.logo, null)
            // The cast requires the logo resource to be a BitmapDrawable, and any other drawable
            // type throws here.
            val bitmap = (logoDrawable as BitmapDrawable).bitmap

            // Save the bitmap to internal storage
            FileOutputStream(logoFile).use { out ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
            }
        }
    }

    override fun onCreate() {
        super.onCreate()

        Util().getIMEI(applicationContext)
        copyLogoFromDrawableIfNeeded(applicationContext)

        // Get app version
        try {
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            State.APP_VERSION = pInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            // Used when the package lookup fails, and shown in the startup log below.
            State.APP_VERSION = "0.0.0"
        }

        Log.d(Config.TAG, "Pelvazo Application starting...")
        Log.d(Config.TAG, "IMEI: ${State.IMEI}")
        Log.d(Config.TAG, "App Version: ${State.APP_VERSION}")
        Log.d(Config.TAG, "Android Version: ${State.ANDROID_VERSION}")
        Log.d(Config.TAG, "Android Device: ${State.DEVICE_TYPE}")
    }
}
