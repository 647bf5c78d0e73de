/*
 * A serializable record that links a source post's fingerprint to its Nostr event ID, with
 * timestamps in seconds.
 */
package social.tbone.platform.desktop

import kotlinx.serialization.Serializable

/**
 * The defaults let decoding succeed when the preview, media count or permalink fields are missing.
 */
@Serializable
data class DesktopBridgedPostRecord(
    val fingerprint: String,
    val nostrEventId: String,
    val sourceCreatedAtSec: Long,
    val syncedAtSec: Long,
    val textPreview: String = "",
    val mediaCount: Int = 0,
    val permalinkUrl: String? = null,
)
