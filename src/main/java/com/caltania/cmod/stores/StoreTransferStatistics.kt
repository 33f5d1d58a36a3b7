/*
 * Formats a transfer's rate in MiB per second and its time left into one small text line, showing
 * an estimating label while no time can be computed.
 */
package com.caltania.cmod.stores

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.caltania.cmod.R
import com.caltania.cmod.ui.uiStr
import java.util.Locale

// Seconds left, rounded up; null while the rate is unknown or the transfer is complete.
internal fun remainingTime(done: Long, total: Long, speed: Long): Long? =
    if (speed > 0 && total > done) (total - done + speed - 1) / speed else null

@Composable
internal fun StoreTransferStatistics(done: Long, total: Long, speed: Long) {
    val remaining = remainingTime(done, total, speed)?.let { seconds ->
        when {
            // 3725 seconds shows as 1h 02m, and leftover seconds are dropped at this scale.
            seconds >= 3600 -> String.format("%dh %02dm", seconds / 3600, seconds % 3600 / 60)
            seconds >= 60 -> String.format("%dm %02ds", seconds / 60, seconds % 60)
            else -> "${seconds}s"
        }
    }
    // Speed is bytes per second divided by 1,048,576, so 1,572,864 shows as 1.5, using the device
    // locale's decimal separator.
    Text(
        uiStr(
            R.string.store_transfer_rate,
            String.format(Locale.getDefault(), "%.1f", speed / 1_048_576.0),
            remaining ?: uiStr(R.string.store_estimating),
        ),
        style = MaterialTheme.typography.bodySmall,
    )
}
