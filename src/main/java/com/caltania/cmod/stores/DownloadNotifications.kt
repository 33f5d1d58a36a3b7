/*
 * Builds and posts low-importance download progress notifications that open the Steam, GOG or itch
 * store screens when tapped. Call channel first to register the channel id that build and update
 * then pass to Notification.Builder. update throttles posts per notification id through the shared
 * last map, then calls build. build picks the tap target per store and reports progress in
 * thousandths through progress.
 */
package com.caltania.cmod.stores

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import com.caltania.cmod.R
import com.caltania.cmod.gog.GogActivity
import com.caltania.cmod.steam.SteamActivity
import com.caltania.cmod.ui.uiStr
import java.util.concurrent.ConcurrentHashMap

object DownloadNotifications {
    /**
     * Maps a notification id to the elapsedRealtime of its last post; concurrent, so several
     * threads can call update at once.
     */
    private val last = ConcurrentHashMap<Int, Long>()

    fun channel(context: Context, id: String) {
        context.getSystemService(NotificationManager::class.java).createNotificationChannel(NotificationChannel(id, uiStr(R.string.ludashi_download_channel), NotificationManager.IMPORTANCE_LOW).apply { description = uiStr(R.string.ludashi_download_channel_help) })
    }

    fun build(context: Context, channel: String, store: String, game: String, done: Long = 0, total: Long = 0, stage: String = "", ongoing: Boolean = true, showProgress: Boolean = true): Notification {
        val intent = when (store) {
            "Steam" -> Intent(context, SteamActivity::class.java).putExtra("steam_tab", 1)
            "GOG" -> Intent(context, GogActivity::class.java).putExtra("gog_tab", 1)
            else -> Intent(context, StoreActivity::class.java).putExtra("store", "itch").putExtra("tab", 1)
        }
        // Each store gets its own request code, so their PendingIntents stay separate and
        // FLAG_UPDATE_CURRENT refreshes only that store's extras.
        val pending = PendingIntent.getActivity(context, when(store){"Steam"->310;"GOG"->311;else->312}, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // progress gives thousandths, so done=250, total=1000 gives 250*100/1000 = 25%.
        val text = listOf(game, stage).filter { it.isNotBlank() }.joinToString(" · ") + if (showProgress && total > 0) " · ${(progress(done,total)*100/1000)}%" else ""
        val builder = Notification.Builder(context, channel)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("Ludashi · $store")
            .setSubText(uiStr(R.string.ludashi_downloads))
            .setContentText(text)
            .setStyle(Notification.BigTextStyle().bigText(text))
            .setContentIntent(pending)
            .setOnlyAlertOnce(true)
            .setOngoing(ongoing)
            .setAutoCancel(!ongoing)
        if (ongoing && showProgress) {
            // Max 1000 matches progress's scale; an unknown total shows an indeterminate bar.
            if (total > 0) builder.setProgress(1000, progress(done, total), false) else builder.setProgress(0,0,true)
        }
        return builder.build()
    }

    fun progress(done: Long, total: Long): Int =
        if (total > 0) (done.toDouble() / total * 1000).toInt().coerceIn(0, 1000) else 0

    fun update(context: Context, id: Int, channel: String, store: String, game: String, done: Long, total: Long, stage: String, force: Boolean = false, active: Boolean = true) {
        val now = SystemClock.elapsedRealtime()
        // Throttle to at most one update per second per notification unless forced
        if (!force && now - (last[id] ?: -2000L) < 1000L) return
        last[id] = now
        // Exceptions from building or posting are dropped, but last was already stamped, so the
        // next second's calls are still throttled.
        runCatching { context.getSystemService(NotificationManager::class.java).notify(id, build(context, channel, store, game, done, total, stage, showProgress = active)) }
    }
}
