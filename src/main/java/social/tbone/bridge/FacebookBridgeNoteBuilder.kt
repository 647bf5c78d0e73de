/*
 * Builds unsigned kind-1 Nostr events from a scraped Facebook post or pinned comment plus media
 * that has already been uploaded. Each builder works in the same order. It collects text parts and
 * joins them with blank lines, then adds one imeta tag per media item. It then scans the finished
 * content for hashtags to make t tags, and clamps the timestamp to a one-day window before now.
 * The reply builder also adds root e and p tags and keeps its time after the parent's. No state is
 * kept between calls.
 */
package social.tbone.bridge

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import social.tbone.nostr.UnsignedEvent

object FacebookBridgeNoteBuilder {
    /**
     * A hashtag must start the text or follow whitespace and have 2 to 50 letters, digits or
     * underscores. Group 1 holds the tag without its #, so "a#bc" and "#a" do not match.
     */
    private val HASHTAG_REGEX = Regex("(?:^|\\s)#([A-Za-z0-9_]{2,50})")
    /**
     * Timestamps older than now minus this many seconds (one day) are replaced with now.
     */
    private const val MAX_BACKDATE_SEC = 24L * 60L * 60L

    /**
     * Parts are added in a fixed order: main text, shared text, link, media URLs, then the
     * optional permalink. nowSec defaults to the current Unix time in seconds but can be passed in
     * to fix the clock.
     */
    fun buildNote(
        pubkey: String,
        post: FacebookPostData,
        uploadedMedia: List<UploadedBridgeMedia>,
        includeSourceLink: Boolean = false,
        nowSec: Long = System.currentTimeMillis() / 1000L
    ): UnsignedEvent {
        val parts = mutableListOf<String>()
        val mainText = post.text.trim()
        if (mainText.isNotEmpty()) {
            parts += mainText
        }
        val sharedText = post.sharedText?.trim().orEmpty()
        // Shared text is skipped when the main text already contains its first 40 characters,
        // ignoring case, which catches a reshare that is quoted inline.
        if (sharedText.isNotEmpty() && !mainText.contains(sharedText.take(40), ignoreCase = true)) {
            val sharedAuthor = post.sharedAuthor?.trim().orEmpty()
            val sharedHeader = sharedAuthor.takeIf { it.isNotEmpty() }?.let { "Shared from $it:" }
            parts += sharedHeader?.let { "$it\n$sharedText" } ?: sharedText
        }

        val linkTitle = post.linkTitle?.trim().orEmpty()
        val linkDomain = post.linkDomain?.trim().orEmpty()
        val linkUrl = post.linkUrl?.trim().orEmpty()
        // When the URL is not already in the main text, it is added with the title above it,
        // unless the main text already holds that title.
        if (linkUrl.isNotEmpty() && !mainText.contains(linkUrl, ignoreCase = true)) {
            parts += if (linkTitle.isNotEmpty() && !mainText.contains(linkTitle, ignoreCase = true)) {
                "$linkTitle\n$linkUrl"
            } else {
                linkUrl
            }
        } else if (linkTitle.isNotEmpty() && !mainText.contains(linkTitle, ignoreCase = true)) {
            parts += if (linkDomain.isNotEmpty()) {
                "$linkTitle ($linkDomain)"
            } else {
                linkTitle
            }
        }

        if (uploadedMedia.isNotEmpty()) {
            parts += uploadedMedia.joinToString(separator = "\n") { it.url }
        }

        if (includeSourceLink) {
            post.permalinkUrl
                ?.takeIf { it.isNotBlank() }
                ?.let { parts += it }
        }

        // Parts are separated by blank lines; with no parts the content is empty.
        val content = parts.joinToString(separator = "\n\n").trim()
        val tags = mutableListOf<JsonArray>()
        post.contentWarning?.trim()?.takeIf { it.isNotEmpty() }?.let { cw ->
            tags += buildJsonArray {
                add(JsonPrimitive("content-warning"))
                add(JsonPrimitive(cw))
            }
        }
        // Each imeta entry leaves out the hash if it is blank, the size if it is not positive, and
        // dim unless both sides are positive.
        uploadedMedia.forEach { media ->
            tags += buildJsonArray {
                add(JsonPrimitive("imeta"))
                add(JsonPrimitive("url ${media.url}"))
                add(JsonPrimitive("m ${media.mime}"))
                if (media.sha256.isNotBlank()) {
                    add(JsonPrimitive("x ${media.sha256}"))
                }
                if (media.sizeBytes > 0L) {
                    add(JsonPrimitive("size ${media.sizeBytes}"))
                }
                val width = media.width
                val height = media.height
                if (width != null && height != null && width > 0 && height > 0) {
                    add(JsonPrimitive("dim ${width}x${height}"))
                }
            }
        }
        val seenTags = mutableSetOf<String>()
        // Tags are taken from the whole content, including shared text and link titles, then
        // lowercased and deduplicated, so "#Foo #foo" gives one t tag.
        HASHTAG_REGEX.findAll(content).forEach { match ->
            val tag = match.groupValues[1].lowercase()
            if (seenTags.add(tag)) {
                tags += buildJsonArray {
                    add(JsonPrimitive("t"))
                    add(JsonPrimitive(tag))
                }
            }
        }

        // Keep the original timestamp only if it lies within the allowed backdate window
        val floor = nowSec - MAX_BACKDATE_SEC
        // For example, with nowSec 100000 the floor is 13600, so a post time of 10000 or of 100500
        // becomes 100000, while 50000 is kept.
        val effectiveCreatedAt = if (post.createdAtSec < floor || post.createdAtSec > nowSec) {
            nowSec
        } else {
            post.createdAtSec
        }

        return UnsignedEvent(
            pubkey = pubkey,
            createdAt = effectiveCreatedAt,
            kind = 1,
            tags = tags,
            content = content
        )
    }

    /**
     * Content is the comment text, then extracted URLs not already in that text, then media URLs.
     * The reply points at the parent as its root.
     */
    fun buildPinnedCommentReply(
        pubkey: String,
        parentEventId: String,
        parentCreatedAtSec: Long,
        comment: FacebookPinnedCommentData,
        uploadedMedia: List<UploadedBridgeMedia>,
        relayHint: String = "",
        nowSec: Long = System.currentTimeMillis() / 1000L
    ): UnsignedEvent {
        val parts = mutableListOf<String>()
        val commentText = comment.text.trim()
        if (commentText.isNotEmpty()) parts += commentText
        val newUrls = comment.extractedUrls.filter {
            it.isNotBlank() && !commentText.contains(it, ignoreCase = true)
        }
        if (newUrls.isNotEmpty()) parts += newUrls.joinToString("\n")
        if (uploadedMedia.isNotEmpty()) {
            parts += uploadedMedia.joinToString(separator = "\n") { it.url }
        }

        val content = parts.joinToString(separator = "\n\n").trim()
        val tags = mutableListOf<JsonArray>()

        // The relay hint is sent even when empty, keeping the marker in the fourth position.
        tags += buildJsonArray {
            add(JsonPrimitive("e"))
            add(JsonPrimitive(parentEventId))
            add(JsonPrimitive(relayHint))
            add(JsonPrimitive("root"))
        }
        // The p tag carries the same pubkey that authors the reply.
        tags += buildJsonArray {
            add(JsonPrimitive("p"))
            add(JsonPrimitive(pubkey))
        }

        uploadedMedia.forEach { media ->
            tags += buildJsonArray {
                add(JsonPrimitive("imeta"))
                add(JsonPrimitive("url ${media.url}"))
                add(JsonPrimitive("m ${media.mime}"))
                if (media.sha256.isNotBlank()) add(JsonPrimitive("x ${media.sha256}"))
                if (media.sizeBytes > 0L) add(JsonPrimitive("size ${media.sizeBytes}"))
                val w = media.width; val h = media.height
                if (w != null && h != null && w > 0 && h > 0) add(JsonPrimitive("dim ${w}x${h}"))
            }
        }

        val seenTags = mutableSetOf<String>()
        HASHTAG_REGEX.findAll(content).forEach { match ->
            val tag = match.groupValues[1].lowercase()
            if (seenTags.add(tag)) {
                tags += buildJsonArray {
                    add(JsonPrimitive("t"))
                    add(JsonPrimitive(tag))
                }
            }
        }

        // The reply must not be older than its parent, but never later than now
        val floor = nowSec - MAX_BACKDATE_SEC
        // Example: now 100000 and parent 99990 with comment time 99980 gives max(99980, 99991) =
        // 99991. A parent stamped at now gives now.
        val commentTime = if (comment.createdAtSec in floor..nowSec) comment.createdAtSec else nowSec
        val createdAt = maxOf(
            commentTime,
            (parentCreatedAtSec + 1).coerceAtMost(nowSec)
        )

        return UnsignedEvent(
            pubkey = pubkey,
            createdAt = createdAt,
            kind = 1,
            tags = tags,
            content = content
        )
    }
}
