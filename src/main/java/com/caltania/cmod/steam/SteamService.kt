/*
 * Foreground service that keeps the Steam session running while Steam is enabled in SteamSettings,
 * with an ongoing notification that opens SteamActivity. Each start command opens the session.
 * Removing the task, destroying the service or calling shutdown closes the session.
 */
package com.caltania.cmod.steam

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.caltania.cmod.R
import com.caltania.cmod.stores.DownloadNotifications
import com.caltania.cmod.ui.uiStr
import kotlin.jvm.JvmStatic

class SteamService : Service() {
    override fun onCreate() {
        super.onCreate()
        // The setting is checked before startForeground, so a disabled setting never posts the
        // notification.
        if (!SteamSettings.enabled(this)) return stopSelf()
        // The "steam" channel must exist before the notification below refers to it.
        getSystemService(NotificationManager::class.java).also { DownloadNotifications.channel(this, "steam") }
        val open = PendingIntent.getActivity(this, 0, Intent(this, SteamActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
        startForeground(
            NOTIFICATION_ID,
            Notification.Builder(this, "steam")
                .setSmallIcon(R.drawable.ic_steam)
                .setContentTitle("Ludashi · Steam")
                .setContentText(uiStr(R.string.ludashi_steam_session))
                .setContentIntent(open)
                .build(),
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The setting is checked again on each start because it can change between starts.
        if (!SteamSettings.enabled(this)) {
            stopSelf()
            return START_NOT_STICKY
        }
        SteamSession.open(applicationContext)
        // Not sticky, so the system does not recreate the service after killing it.
        return START_NOT_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        stopForeground(STOP_FOREGROUND_REMOVE)
        SteamSession.close()
        stopSelf()
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        stopForeground(STOP_FOREGROUND_REMOVE)
        getSystemService(NotificationManager::class.java).cancel(NOTIFICATION_ID)
        SteamSession.close()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
    companion object {
        const val NOTIFICATION_ID = 310

        @JvmStatic
        fun shutdown(context: Context) {
            context.getSystemService(NotificationManager::class.java).cancel(NOTIFICATION_ID)
            context.stopService(Intent(context, SteamService::class.java))
            // The session is closed here as well as in onDestroy, so it closes even when the
            // service was not running and onDestroy never runs.
            SteamSession.close()
        }
    }
}
