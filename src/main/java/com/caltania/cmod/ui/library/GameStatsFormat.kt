/*
 * Turns library statistics (byte counts, playtime millis, last-played epoch millis) into short
 * display strings; the three functions share no state.
 */
package com.caltania.cmod.ui.library

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

fun formatBinarySize(bytes: Long): String {
    val units = arrayOf("", "", "", "", "")
    var idx = 0
    var v = bytes.toDouble()
    // Divides by 1024 until below 1024 or at the last unit; 3,000,000 bytes ends near 2.86 with
    // idx 2.
    while (v >= 1024.0 && idx < units.size - 1) {
        v /= 1024.0
        idx++
    }
    return if (idx == 0) "$bytes${units[idx]}"
    else String.format(Locale.US, "", v, units[idx])
}

fun formatPlaytime(playtimeMillis: Long): String {
    // Floors to whole minutes but never below 1; 3,900,000 ms gives 65, so hours 1 and minutes 5.
    val totalMinutes = (playtimeMillis / 60_000).coerceAtLeast(1L)
    val hours   = totalMinutes / 60
    val minutes = totalMinutes % 60
    return when {
        hours > 0 && minutes > 0 -> "${hours}${minutes}"
        hours > 0 -> "${hours}"
        else -> "${minutes}"
    }
}

fun formatLastPlayed(lastPlayedMillis: Long): String {
    val currentYear = Calendar.getInstance().get(Calendar.YEAR)
    val cal = Calendar.getInstance().also { it.timeInMillis = lastPlayedMillis }
    // The year is shown only for dates outside the current calendar year.
    val pattern = if (cal.get(Calendar.YEAR) == currentYear) "MMM d" else "MMM d, yyyy"
    return SimpleDateFormat(pattern, Locale.getDefault()).format(Date(lastPlayedMillis))
}
