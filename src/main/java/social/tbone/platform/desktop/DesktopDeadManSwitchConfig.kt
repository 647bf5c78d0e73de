/*
 * Holds serializable check-in settings and computes when an enabled switch expires.
 */
package social.tbone.platform.desktop

import kotlinx.serialization.Serializable

@Serializable
data class DesktopDeadManSwitchConfig(
    val enabled: Boolean = false,
    val hidden: Boolean = false,
    val intervalHours: Int = 72,
    val lastCheckInSec: Long = System.currentTimeMillis() / 1000L,
    val lastTriggeredSec: Long? = null,
) {
    /**
     * Hours below one count as one: check-in 1000 with interval 0 gives deadline 4600.
     */
    fun deadlineSec(): Long =
        lastCheckInSec + intervalHours.coerceAtLeast(1) * 60L * 60L

    fun isExpired(nowSec: Long = System.currentTimeMillis() / 1000L): Boolean =
        enabled && nowSec >= deadlineSec()
}
