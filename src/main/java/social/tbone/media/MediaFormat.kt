/*
 * Turns raw numbers and server strings into short display text: byte counts in binary units,
 * relative ages that fall back to a calendar date, date and time stamps, bare hosts and file names
 * without extensions. The functions hold no state and format with Locale.US. The date helpers
 * build a new SimpleDateFormat on each call, which uses the default time zone.
 */
package social.tbone.media

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

object MediaFormat {
    /**
     * Bytes → "1.4 MB", "812 KB", "9.9 GB". Binary scaling, up to two decimals
     * with trailing zeros dropped; negative sizes show a dash.
     */
    fun bytes(size: Long): String {
        if (size < 0) return "—"
        if (size < 1024) return "$size B"
        val units = listOf("KB", "MB", "GB", "TB")
        var v = size / 1024.0
        var idx = 0
        // Divides until the value is under 1024 or the unit is TB, so larger sizes stay in TB. For
        // example, 1,500,000 bytes becomes 1464.84 and then 1.43 at idx 1, giving "1.43 MB".
        while (v >= 1024.0 && idx < units.lastIndex) { v /= 1024.0; idx++ }
        // Uses fewer decimals as values grow, keeping about three significant digits: 812.4 gives
        // "812", 12.34 gives "12.3" and 1.5 gives "1.50", which is trimmed to "1.5".
        val pattern = if (v >= 100.0) "%.0f" else if (v >= 10.0) "%.1f" else "%.2f"
        val formatted = String.format(Locale.US, pattern, v)
        // Only strip zeros that follow a decimal point.
        val trimmed = if ('.' in formatted) formatted.trimEnd('0').trimEnd('.') else formatted
        return trimmed + " " + units[idx]
    }

    fun age(createdAtMillis: Long, now: Long = System.currentTimeMillis()): String {
        // Minutes are truncated, so 90 minutes gives "1 h ago", 29 days gives "29 d ago" and 30
        // days or more shows the plain date.
        val delta = now - createdAtMillis
        // A creation time later than now is shown as "just now" rather than as a negative age.
        if (delta < 0) return "just now"
        val m = TimeUnit.MILLISECONDS.toMinutes(delta)
        return when {
            m < 1 -> "just now"
            m < 60 -> "$m m ago"
            m < 60 * 24 -> "${m / 60} h ago"
            m < 60 * 24 * 30 -> "${m / (60 * 24)} d ago"
            else -> date(createdAtMillis)
        }
    }

    fun date(createdAtMillis: Long): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(createdAtMillis))

    fun timestamp(createdAtMillis: Long): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date(createdAtMillis))

    /** Strip scheme + path from a server URL → just the host, lower-cased. */
    fun host(server: String): String =
        server.substringAfter("://", server).substringBefore('/').lowercase()

    /**
     * Drop the extension (and only the extension) from a file name. Returns the
     * original name unchanged when there's no extension.
     */
    fun baseName(name: String): String {
        // Only the last dot is cut, so "a.tar.gz" gives "a.tar", and a name such as ".profile"
        // gives an empty string.
        if ('.' !in name) return name
        return name.substringBeforeLast('.')
    }
}
