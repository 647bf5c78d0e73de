/*
 * Serializable record linking one source post's fingerprint and timestamps to its Nostr event id,
 * with optional pinned-comment details.
 */
package social.tbone.bridge

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding accept records that lack mediaCount, the permalink or the pinned-comment
 * fields.
 */
@Serializable
data class ExportedBridgedPost(
    val postFingerprint: String,
    val fbCreatedAt: Long,
    val nostrEventId: String,
    val textPreview: String,
    val mediaCount: Int = 0,
    val syncedAt: Long,
    val permalinkUrl: String? = null,
    val pinnedCommentFingerprint: String? = null,
    val pinnedCommentEventId: String? = null
)
