package social.tbone.bridge

/**
 * One Facebook post's publishable content, in plain data.
 *
 * @property fingerprint Fingerprint identifying the post.
 * @property postId The Facebook post id. Null when unknown.
 * @property createdAtSec Unix-seconds timestamp.
 * @property text Main body text.
 * @property sharedAuthor Optional shared/reposted original author
 *   when the post is itself a share. Null for first-party posts.
 * @property sharedText Optional shared/reposted original body text.
 *   Same nullability convention as [sharedAuthor].
 * @property linkTitle Link-preview title, when the post is a link share.
 * @property linkDomain Link domain, paired with [linkTitle].
 * @property linkUrl The full URL of the shared link.
 * @property contentWarning Content-warning label, when the post is
 *   wrapped in one. Null for ordinary posts.
 * @property permalinkUrl Optional permalink of the post.
 * @property imageUrls Image URLs attached to the post.
 * @property pinnedComment Pinned-comment metadata, when present.
 */
data class FacebookPostData(
    val fingerprint: String,
    val postId: String? = null,
    val createdAtSec: Long,
    val text: String = "",
    val sharedAuthor: String? = null,
    val sharedText: String? = null,
    val linkTitle: String? = null,
    val linkDomain: String? = null,
    val linkUrl: String? = null,
    val contentWarning: String? = null,
    val permalinkUrl: String? = null,
    val imageUrls: List<String> = emptyList(),
    val pinnedComment: FacebookPinnedCommentData? = null,
) {
    /**
     * True when the post carries any "publishable" payload: body text,
     * shared text, a link title or images.
     */
    val hasPublishableContent: Boolean
        get() = text.isNotBlank() ||
            !sharedText.isNullOrBlank() ||
            !linkTitle.isNullOrBlank() ||
            imageUrls.isNotEmpty()
}
