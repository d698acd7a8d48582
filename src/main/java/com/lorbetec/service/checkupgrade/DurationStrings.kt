/*
 * Formats an instant as relative text for display; only leading zero units are dropped, and zeros
 * in the middle stay.
 */
package com.lorbetec.service.checkupgrade

import java.time.Duration
import java.time.Instant

/**
 * Describes an instant relative to now, to the second: "in 4m 30s", "1h 0m 5s ago", or "now".
 */
fun toDurationString(instant: Instant, now: Instant = Instant.now()): String {
    val between = Duration.between(now, instant)
    val seconds = between.abs().seconds
    if (seconds == 0L) {
        return "now"
    }
    // For example, 3605 s gives 0d 1h 0m 5s, which becomes 1h 0m 5s; anything under a second
    // truncates to 0 and reads now.
    val parts = listOf(seconds / 86400 to "d", seconds % 86400 / 3600 to "h", seconds % 3600 / 60 to "m", seconds % 60 to "s")
        .dropWhile { it.first == 0L }
        .joinToString(" ") { "${it.first}${it.second}" }
    return if (between.isNegative) "$parts ago" else "in $parts"
}
