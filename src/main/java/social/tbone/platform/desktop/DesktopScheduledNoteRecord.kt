/*
 * Holds one scheduled note as a kotlinx-serializable data class. Omitted fields fall back to
 * defaults such as empty lists, a pending status and a creation time in whole epoch seconds, which
 * is the clock in milliseconds divided by 1000 when the record is built.
 */
package social.tbone.platform.desktop

import kotlinx.serialization.Serializable

/**
 * Desktop-side persisted record of a scheduled note.
 *
 * Stores the user's intent (author, content, poll, media, timestamps)
 * rather than a signed event.
 */
@Serializable
data class DesktopScheduledNoteRecord(
    val id: String,
    val authorPubkeyHex: String,
    val content: String,
    val mediaUrls: List<String> = emptyList(),
    val contentWarning: String = "",
    val extraHashtags: List<String> = emptyList(),
    val pollEnabled: Boolean = false,
    val pollOptions: List<String> = emptyList(),
    val pollMultiple: Boolean = false,
    val scheduledForSec: Long = 0,
    /** True for a DMs compose, false for a public note. */
    val isDms: Boolean = false,
    /** One of the STATUS_* values below. */
    val status: String = STATUS_PENDING,
    /** Id of the published event, if any. */
    val publishedEventId: String? = null,
    val lastError: String? = null,
    val createdAtSec: Long = System.currentTimeMillis() / 1000,
) {
    /**
     * Status is stored as a plain string, so these constants are the only guide to its values.
     */
    companion object {
        const val STATUS_PENDING = "PENDING"
        const val STATUS_PUBLISHED = "PUBLISHED"
        const val STATUS_FAILED = "FAILED"
        const val STATUS_CANCELLED = "CANCELLED"
    }
}
