/*
 * Keeps the process alive with a foreground service whose ongoing notification opens MainActivity
 * when tapped. Callers use the companion's start and stop; each start command re-creates the
 * channel, rebuilds the notification and promotes the service to the foreground.
 */
package org.ralteno.v2.notify

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import org.ralteno.v2.Logx
import org.ralteno.v2.MainActivity
import org.ralteno.v2.R

/**
 * Foreground keep-alive service that keeps the app alive in the background with an
 * ongoing notification. The periodic fetch itself is done by [FetchWorker].
 */
class KeepAliveService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nm = getSystemService(NotificationManager::class.java)!!
        // Creating a channel with an existing id is harmless, so this safely repeats on every
        // start command.
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL, getString(R.string.pref_reliable_service),
                NotificationManager.IMPORTANCE_MIN)
        )
        val notification = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.icon_notification)
            .setContentTitle(getString(R.string.notify_background_connection_enabled))
            .setOngoing(true)
            .setContentIntent(PendingIntent.getActivity(this, 0,
                Intent(this, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE))
            .build()
        // From Android 14 a foreground service must declare a type; older versions receive 0.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING else 0
        // This must follow soon after startForegroundService, or the system stops the app.
        ServiceCompat.startForeground(this, NOTIF_ID, notification, type)
        Logx.i("keep-alive service started")
        // START_STICKY asks the system to restart the service after it is killed.
        return START_STICKY
    }

    companion object {
        private const val CHANNEL = "keep_alive"
        private const val NOTIF_ID = 1

        fun start(context: Context) {
            // Start failures are logged instead of thrown, so callers never crash here.
            runCatching {
                context.startForegroundService(Intent(context, KeepAliveService::class.java))
            }.onFailure { Logx.w("keep-alive start failed", it) }
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, KeepAliveService::class.java))
        }
    }
}
