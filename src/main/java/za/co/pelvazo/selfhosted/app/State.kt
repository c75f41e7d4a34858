/*
 * Singleton holding mutable process-wide values: GPS coordinates, motion and battery status,
 * timestamps, app and OS versions, device identifiers, and the current device and staff records.
 */
package za.co.pelvazo.selfhosted.app

import android.os.Build
import za.co.pelvazo.selfhosted.app.state.Device
import za.co.pelvazo.selfhosted.app.state.Staff

object State {
    var gpsLat: Double = 0.0
    var gpsLong: Double = 0.0
    var MOVING: Boolean = false
    var BATTERY_PERCENTAGE: Int = 0
    var BATTERY_CHARGING: Boolean = false
    var LAST_MOVING: Long = 0
    var STARTED: Long = 0
    var APP_VERSION: String = ""
    /**
     * Read from Build once, when the object is initialised.
     */
    val ANDROID_VERSION: String = Build.VERSION.RELEASE
    val DEVICE_TYPE: String = Build.DEVICE
    var IMEI: String? = null
    var device: Device? = null
    var staff: Staff? = null
}
