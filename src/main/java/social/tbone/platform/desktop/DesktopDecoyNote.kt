/*
 * Serializable note record; its update time defaults to current epoch seconds at construction.
 */
package social.tbone.platform.desktop

import kotlinx.serialization.Serializable

@Serializable
data class DesktopDecoyNote(
    val id: String,
    val title: String,
    val body: String,
    val updatedAtSec: Long = System.currentTimeMillis() / 1000L,
)
