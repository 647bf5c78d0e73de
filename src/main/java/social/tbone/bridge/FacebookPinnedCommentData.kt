/*
 * Holds one pinned comment's content as plain data; only the fingerprint lacks a default.
 */
package social.tbone.bridge

data class FacebookPinnedCommentData(
    val fingerprint: String,
    val commentId: String? = null,
    val authorName: String = "",
    val authorId: String? = null,
    val createdAtSec: Long = 0,
    val text: String = "",
    val extractedUrls: List<String> = emptyList(),
    val imageUrls: List<String> = emptyList(),
    val isExplicitlyPinned: Boolean = false,
) {
    /**
     * Whitespace-only text with both URL lists empty gives false.
     */
    val hasPublishableContent: Boolean
        get() = text.isNotBlank() || extractedUrls.isNotEmpty() || imageUrls.isNotEmpty()
}
