package za.co.pelvazo.selfhosted.app.tasks

import android.content.Context
import android.os.BatteryManager
import za.co.pelvazo.selfhosted.app.State
import za.co.pelvazo.selfhosted.app.network.API

/**
 * The periodic work of ForegroundService (and of MainActivity when it is overdue): the battery
 * state into State, then a location report to the server.
 */
object BackgroundTasks {
    /** Epoch ms of the last run, 0 until the first. */
    var lastRun: Long = 0

    fun run(context: Context) {
        val battery = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        State.BATTERY_PERCENTAGE = battery.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        State.BATTERY_CHARGING = battery.isCharging
        API().sendLocation(context)
        lastRun = System.currentTimeMillis()
    }
}
