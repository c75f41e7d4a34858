/*
 * Checks the three paths that send a location report to the test server, each adding exactly one
 * entry. Battery level and charging state are set on the shadow BatteryManager first, so the
 * foreground service's first report carries 77 and true. A simulated GPS fix then reaches the
 * report sent after one background-task period. With the service destroyed and the last run moved
 * back, opening the main screen sends a third report.
 */
package za.co.pelvazo.selfhosted.app

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import za.co.pelvazo.selfhosted.app.services.ForegroundService
import za.co.pelvazo.selfhosted.app.tasks.BackgroundTasks
import java.time.Duration

class BackgroundTest : AppTest() {
    @Test
    fun startupServiceTimerAndOverdueMainEachReportLocationAndBattery() {
        logIn()
        grantAll()
        shadowOf(app.getSystemService(Context.BATTERY_SERVICE) as BatteryManager).apply {
            setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 77)
            setIsCharging(true)
        }
        Robolectric.buildActivity(StartupActivity::class.java).create()
        started(MainActivity::class.java)
        // The count is taken only after startup, so reports sent during startup do not affect the
        // totals checked below.
        val before = server.locations.size
        // The service is built from the intent the startup screen queued, so it starts the same
        // way the app starts it.
        val service = Robolectric.buildService(ForegroundService::class.java, shadowOf(app).nextStartedService).create()
        waitFor { server.locations.size == before + 1 }
        val first = server.locations.last()
        assertEquals(1, first["device_id"].asInt)
        assertEquals(77, first["battery_percent"].asInt)
        assertEquals(true, first["battery_charging"].asBoolean)

        val location = Location(LocationManager.GPS_PROVIDER).apply { latitude = -26.2041; longitude = 28.0473 }
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(location)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Config.BACKGROUND_TASK_FREQUENCY.toLong()))
        waitFor { server.locations.size == before + 2 }
        assertEquals(-26.2041, server.locations.last()["gps_lat"].asDouble, 0.0)
        assertEquals(28.0473, server.locations.last()["gps_long"].asDouble, 0.0)

        service.destroy()
        // Moving the last run six minutes back makes it overdue, and that alone makes building
        // MainActivity send a report.
        BackgroundTasks.lastRun = System.currentTimeMillis() - 6 * 60 * 1000
        Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor { server.locations.size == before + 3 }
        // One more period, a short sleep and an idle must add nothing: the count stays at three,
        // so the destroyed service's timer no longer reports.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Config.BACKGROUND_TASK_FREQUENCY.toLong()))
        Thread.sleep(300)
        idle()
        assertEquals(before + 3, server.locations.size)
    }
}
