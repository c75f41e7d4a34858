/*
 * Runs as a foreground service with a low-importance notification, so GPS updates and the periodic
 * task keep running. onCreate creates the channel, enters the foreground, subscribes the listener
 * to the GPS provider and posts the first task run. The runnable then posts itself again on the
 * same handler after each run. onDestroy removes both the pending run and the listener.
 */
package za.co.pelvazo.selfhosted.app.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import za.co.pelvazo.selfhosted.app.Config
import za.co.pelvazo.selfhosted.app.R
import za.co.pelvazo.selfhosted.app.State
import za.co.pelvazo.selfhosted.app.tasks.BackgroundTasks

/**
 * Keeps State.gpsLat and gpsLong from the location provider's updates, and runs BackgroundTasks
 * at once and then every Config.BACKGROUND_TASK_FREQUENCY ms, until it is destroyed.
 */
class ForegroundService : Service() {
    /**
     * The handler uses the main looper, so BackgroundTasks runs on the main thread. The delay
     * counts from the end of each run, so a slow run pushes back the next one.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val locationManager: LocationManager by lazy { getSystemService(LOCATION_SERVICE) as LocationManager }

    /**
     * requestLocationUpdates without a looper delivers on the calling thread's looper, which is
     * the main one here, so State is written from the main thread.
     */
    private val locationListener = LocationListener { location ->
        State.gpsLat = location.latitude
        State.gpsLong = location.longitude
    }

    private val backgroundTasks = object : Runnable {
        override fun run() {
            BackgroundTasks.run(this@ForegroundService)
            handler.postDelayed(this, Config.BACKGROUND_TASK_FREQUENCY.toLong())
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    // onCreate runs once however often the service is started, so there is one timer.
    override fun onCreate() {
        super.onCreate()
        val channel = NotificationChannel(
            CHANNEL_ID, getString(R.string.bg_service_name), NotificationManager.IMPORTANCE_LOW
        )
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.fg_service_name))
            .setSmallIcon(R.drawable.logo)
            .build()
        // The overload that takes a service type exists only from Q onwards, so older versions use
        // the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }

        // Started only once every permission is granted (StartupActivity).
        locationManager.requestLocationUpdates(
            LocationManager.GPS_PROVIDER, Config.BACKGROUND_TASK_FREQUENCY.toLong(), 0f, locationListener
        )
        handler.post(backgroundTasks)
    }

    override fun onDestroy() {
        // Removing both stops the self-posting loop and the GPS subscription; without this, the
        // listener would keep writing State after the service ends.
        handler.removeCallbacks(backgroundTasks)
        locationManager.removeUpdates(locationListener)
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL_ID = "background"
        private const val NOTIFICATION_ID = 1
    }
}
