/*
 * Turns a Mastodon account into a FacebookProfileData snapshot of posts, either from the REST
 * account and statuses JSON or from an RSS feed of the account. The API path reads the account
 * fields, then walks each status once: top-level, non-boost statuses become posts keyed by status
 * id, and replies addressed to the account's own id are collected under the id they answer. A
 * second pass attaches one such reply to each post as a pinned comment and sorts the posts newest
 * first. The RSS path scrapes channel and item tags with regular expressions. Both paths share
 * htmlToPlainText for text and computeFingerprint for stable ids, and the object holds no state
 * besides its Json instance.
 */
package social.tbone.bridge

import java.security.MessageDigest
import java.time.Instant
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/**
 * Pure parsers for Mastodon accounts. Two input shapes are supported:
 *
 *  • The Mastodon REST API account payload plus its statuses payload.
 *  • A plain RSS 2.0 feed, used as a fallback.
 *
 * Boosts are skipped, and the author's replies to their own statuses are
 * folded into the parent post as a pinned comment instead of standing alone.
 */
internal object MastodonBridgeParser {

    /**
     * ignoreUnknownKeys lets the many payload fields that are never read pass without error, and
     * isLenient accepts relaxed JSON syntax; both parse calls below share this instance.
     */
    private val lenientJson = Json { ignoreUnknownKeys = true; isLenient = true }

    /**
     * Parse a Mastodon account payload and its statuses payload into a
     * [FacebookProfileData] snapshot.
     */
    fun parseApiResponses(
        accountJson: String,
        statusesJson: String,
        handle: SocialBridgeUrlNormalizer.MastodonHandle,
    ): FacebookProfileData {
        // Malformed JSON or a top-level value that is not an object throws here, and nothing in
        // this method catches it.
        val account = lenientJson.parseToJsonElement(accountJson).jsonObject
        // A blank id leaves pageId null and, through the check further down, drops every reply
        // instead of stitching it.
        val accountId = account.str("id")?.trim().orEmpty()
        // Whitespace-only names count as empty after trim, so the chain runs display_name, then
        // username, then the handle's username.
        val displayName = account.str("display_name")?.trim().orEmpty().ifEmpty {
            account.str("username")?.trim().orEmpty().ifEmpty { handle.username }
        }
        val noteHtml = account.str("note") ?: ""
        val bio = htmlToPlainText(noteHtml)
        // The static variant is preferred, and a value that is not http(s) or ends in the
        // /missing.png placeholder path becomes null.
        val avatarUrl = (account.str("avatar_static") ?: account.str("avatar"))
            ?.takeIf { it.startsWith("http") && !it.endsWith("/missing.png") }
        val bannerUrl = (account.str("header_static") ?: account.str("header"))
            ?.takeIf { it.startsWith("http") && !it.endsWith("/missing.png") }

        // The statuses payload must be a JSON array, otherwise this throws.
        val statuses = lenientJson.parseToJsonElement(statusesJson).jsonArray
        // Insertion order follows the payload; if a status id repeats, the later post replaces the
        // earlier value but keeps the first position.
        val topPosts = LinkedHashMap<String, FacebookPostData>()
        // Maps a parent status id to the account's replies to it, in payload order until they are
        // sorted below.
        val stitchReplies = LinkedHashMap<String, MutableList<ParsedSelfReply>>()

        statuses.forEach { element ->
            val status = element as? JsonObject ?: return@forEach
            // Skip boosts.
            if (status["reblog"] is JsonObject) return@forEach
            // Statuses without a string id or with an unparseable created_at are dropped whole,
            // replies included.
            val statusId = status.str("id") ?: return@forEach
            val createdAtSec = parseIsoSeconds(status.str("created_at")) ?: return@forEach
            val content = htmlToPlainText(status.str("content") ?: "")
            // A blank content warning becomes null; when present it is carried as the post's
            // content warning.
            val cws = status.str("spoiler_text")?.trim().orEmpty().ifBlank { null }
            val permalinkUrl = status.str("url")?.takeIf { it.startsWith("http") } ?: handle.canonicalUrl

            // The set drops a URL repeated across attachments while keeping first-seen order.
            val mediaUrls = LinkedHashSet<String>()
            (status["media_attachments"] as? JsonArray)?.forEach { mediaEl ->
                val media = mediaEl as? JsonObject ?: return@forEach
                val mediaType = media.str("type")?.lowercase().orEmpty()
                // The type is lowercased first, so only image and gifv attachments are kept; video
                // and audio are ignored.
                if (mediaType != "image" && mediaType != "gifv") return@forEach
                val url = media.str("url") ?: media.str("preview_url")
                if (!url.isNullOrBlank() && url.startsWith("http")) mediaUrls.add(url)
            }
            val card = status["card"] as? JsonObject
            val cardUrl = card?.str("url")?.takeIf { it.startsWith("http") }
            val cardTitle = card?.str("title")?.trim().orEmpty().ifBlank { null }

            val inReplyToId = status.str("in_reply_to_id")
            val inReplyAccountId = status.str("in_reply_to_account_id")
            // Replies never become standalone posts; the author's replies to
            // their own statuses are attached to the parent status.
            if (!inReplyToId.isNullOrBlank()) {
                // Replies to other accounts are discarded outright; only replies whose target
                // account equals this account's id are kept for stitching.
                if (accountId.isNotBlank() && inReplyAccountId == accountId) {
                    val urls = LinkedHashSet<String>()
                    // Card URLs that also appear in the text are counted once because the set
                    // deduplicates them.
                    extractInlineUrls(content).forEach { urls.add(it) }
                    if (cardUrl != null) urls.add(cardUrl)
                    // Keyed by the parent's id, so a reply is only used if that parent survives as
                    // a top-level post; a reply to a reply is keyed by the intermediate reply,
                    // which never enters topPosts.
                    stitchReplies.getOrPut(inReplyToId) { ArrayList() }.add(
                        ParsedSelfReply(
                            statusId = statusId,
                            createdAtSec = createdAtSec,
                            text = content,
                            urls = urls.toList(),
                            imageUrls = mediaUrls.toList(),
                        ),
                    )
                }
                return@forEach
            }

            // The scope is lowercased inside computeFingerprint, so the same instance, username
            // and status id always give the same fingerprint across runs.
            val fingerprint = computeFingerprint("masto", "${handle.instanceHost}/${handle.username}", statusId)
            val post = FacebookPostData(
                fingerprint = fingerprint,
                postId = statusId,
                createdAtSec = createdAtSec,
                text = content,
                linkTitle = cardTitle,
                linkUrl = cardUrl,
                contentWarning = cws,
                permalinkUrl = permalinkUrl,
                imageUrls = mediaUrls.toList(),
            )
            // Statuses with nothing publishable are left out and so can never receive a pinned
            // comment.
            if (post.hasPublishableContent) topPosts[statusId] = post
        }

        val withReplies = topPosts.map { (statusId, post) ->
            val replies = stitchReplies[statusId].orEmpty().sortedBy { it.createdAtSec }
            // Picks the earliest reply that carries a URL, else the earliest reply; with replies
            // at 100 (no URL) and 200 (one link), the one at 200 wins. Other replies are
            // discarded.
            val headline = replies.firstOrNull { it.urls.isNotEmpty() } ?: replies.firstOrNull()
            if (headline == null) post else {
                // The separate "masto-reply" prefix keeps the comment's fingerprint distinct from
                // a post fingerprint built from the same status id.
                val commentFingerprint = computeFingerprint(
                    "masto-reply",
                    "${handle.instanceHost}/${handle.username}",
                    headline.statusId,
                )
                val pinnedComment = FacebookPinnedCommentData(
                    fingerprint = commentFingerprint,
                    commentId = headline.statusId,
                    authorName = displayName,
                    authorId = accountId.takeIf { it.isNotBlank() },
                    createdAtSec = headline.createdAtSec,
                    text = headline.text,
                    extractedUrls = headline.urls,
                    imageUrls = headline.imageUrls,
                )
                // An unpublishable pinned comment leaves the post exactly as it was.
                if (pinnedComment.hasPublishableContent) post.copy(pinnedComment = pinnedComment) else post
            }
        }.sortedByDescending { it.createdAtSec }

        return FacebookProfileData(
            canonicalUrl = handle.canonicalUrl,
            pageId = accountId.takeIf { it.isNotBlank() },
            name = displayName,
            bio = bio,
            avatarUrl = avatarUrl,
            bannerUrl = bannerUrl,
            posts = withReplies,
        )
    }

    /**
     * Parse an RSS feed of the account. Returns null when neither an
     * `<item` nor a `<channel` marker is present.
     */
    fun parseRssFallback(
        rssXml: String,
        handle: SocialBridgeUrlNormalizer.MastodonHandle,
    ): FacebookProfileData? {
        // A feed with a channel but no items still returns a profile, just with an empty post
        // list.
        if (!rssXml.contains("<item", ignoreCase = true) && !rssXml.contains("<channel", ignoreCase = true)) {
            return null
        }
        // Channel-level tags are searched only in the text before the first item, so an item's
        // title or description is not taken as the channel's.
        val channel = rssXml.substringBefore("<item")
        // A blank title falls back to the handle's username; HTML entities are unescaped only when
        // the result is built.
        val title = extractXmlTag(channel, "title")?.trim().orEmpty().ifBlank { handle.username }
        val description = htmlToPlainText(extractXmlTag(channel, "description", unescape = true) ?: "")
        // Channel avatar from the `<image><url>` element.
        val avatarUrl = Regex("<image>.*?<url>(.*?)</url>.*?</image>", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE))
            .find(channel)?.groupValues?.getOrNull(1)?.trim()?.takeIf { it.startsWith("http") }

        val items = ArrayList<FacebookPostData>()
        // The word boundary keeps tags such as `<items>` from matching, and the lazy body stops at
        // the first closing tag.
        val itemRe = Regex("<item\\b[^>]*>(.*?)</item>", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE))
        itemRe.findAll(rssXml).forEach { match ->
            val itemXml = match.groupValues[1]
            val guid = extractXmlTag(itemXml, "guid")?.trim()
            val link = extractXmlTag(itemXml, "link")?.trim()
            val description = extractXmlTag(itemXml, "description", unescape = true) ?: ""
            val descriptionPlain = htmlToPlainText(description)
            val pubDate = extractXmlTag(itemXml, "pubDate")?.trim()
            // A missing or unparseable pubDate takes the current clock time, so such items sort as
            // newest.
            val createdAtSec = parseRfc1123Seconds(pubDate) ?: (System.currentTimeMillis() / 1000L)
            val images = LinkedHashSet<String>()
            // media:content / enclosure carry attached images in the feed.
            val mediaRe = Regex("<(?:media:content|enclosure)\\b[^>]*url=[\"']([^\"']+)[\"'][^>]*>", RegexOption.IGNORE_CASE)
            // Captures the url attribute of each media:content or enclosure tag in the item.
            mediaRe.findAll(itemXml).forEach { mm ->
                val attrStr = mm.value.lowercase()
                val url = FacebookHtmlParser.unescapeHtml(mm.groupValues[1])
                // && binds tighter than ||: a tag counts as an image when its type mentions image/
                // or when it has no type at all, so type="audio/mpeg" is rejected while an untyped
                // enclosure is kept.
                val isImageHint = attrStr.contains("type=") && attrStr.contains("image/") ||
                    !attrStr.contains("type=")
                if (url.startsWith("http") && isImageHint) images.add(url)
            }
            // The id falls back from guid to link to the timestamp plus the first 60 characters of
            // text.
            val fingerprint = computeFingerprint("masto-rss", "${handle.instanceHost}/${handle.username}", guid ?: link ?: "$createdAtSec:${descriptionPlain.take(60)}")
            val postId = guid?.substringAfterLast('/')
            val post = FacebookPostData(
                fingerprint = fingerprint,
                postId = postId,
                createdAtSec = createdAtSec,
                text = descriptionPlain,
                permalinkUrl = link ?: handle.canonicalUrl,
                imageUrls = images.toList(),
            )
            if (post.hasPublishableContent) items.add(post)
        }

        return FacebookProfileData(
            canonicalUrl = handle.canonicalUrl,
            name = FacebookHtmlParser.unescapeHtml(title),
            bio = description,
            avatarUrl = avatarUrl,
            posts = items.distinctBy { it.fingerprint }.sortedByDescending { it.createdAtSec },
        )
    }

    /**
     * Convert a Mastodon HTML body (`<p>`/`<br>` + occasional anchors)
     * into plain text. Hashtag/mention links collapse to their visible
     * text; links whose text is empty, truncated or a bare domain become
     * the full URL.
     */
    internal fun htmlToPlainText(html: String): String {
        // Blank input returns an empty string without running any of the regexes.
        if (html.isBlank()) return ""
        var working = html
        // Anchors first — promote `<a>` text into either link or text.
        working = Regex("<a\\b[^>]*href=[\"']([^\"']+)[\"'][^>]*>(.*?)</a>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
            .replace(working) { match ->
                val href = FacebookHtmlParser.unescapeHtml(match.groupValues[1]).trim()
                // Markup nested inside the anchor is removed so only its visible text is compared.
                val inner = Regex("<[^>]+>").replace(match.groupValues[2], "").trim()
                val innerPlain = FacebookHtmlParser.unescapeHtml(inner)
                // Order matters: "#foo" or "@bob" stays as text; empty or ellipsis-cut text such
                // as "example.com/pa…" becomes the href; a bare domain such as "example.com"
                // becomes the href; "click here" stays as text; anything else falls back to the
                // href.
                when {
                    innerPlain.startsWith("#") ||
                        innerPlain.startsWith("@") -> innerPlain
                    href.startsWith("http") && (innerPlain.isEmpty() || innerPlain.contains("…") || innerPlain.contains("...")) -> href
                    // Catches visible text that looks like a domain: it has a dot, no scheme, and
                    // is not simply the href itself.
                    href.startsWith("http") && !innerPlain.contains("://") && !innerPlain.equals(href, ignoreCase = true) && innerPlain.contains('.') -> href
                    innerPlain.isNotBlank() -> innerPlain
                    else -> href
                }
            }
        // Line breaks become newlines, and a paragraph boundary becomes a blank line before the
        // remaining p tags are stripped.
        working = Regex("<br\\s*/?>", RegexOption.IGNORE_CASE).replace(working, "\n")
        working = Regex("</p>\\s*<p[^>]*>", RegexOption.IGNORE_CASE).replace(working, "\n\n")
        working = Regex("</?p[^>]*>", RegexOption.IGNORE_CASE).replace(working, "")
        // Any tag still left is removed, and entities are unescaped only afterwards, so escaped
        // "&lt;" text is not stripped as a tag.
        working = Regex("<[^>]+>").replace(working, "")
        working = FacebookHtmlParser.unescapeHtml(working)
        // Collapses three or more newlines to one blank line, so "a\n\n\n\nb" becomes "a\n\nb".
        working = working.replace(Regex("\\n{3,}"), "\n\n").trim()
        return working
    }

    /**
     * Returns only the first occurrence of the tag, matched case-insensitively with a lazy body,
     * or null when the tag is absent.
     */
    private fun extractXmlTag(xml: String, tag: String, unescape: Boolean = false): String? {
        val regex = Regex(
            "<$tag\\b[^>]*>(.*?)</$tag>",
            setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE),
        )
        val match = regex.find(xml) ?: return null
        val raw = match.groupValues.getOrNull(1)?.trim() ?: return null
        // Entity-escaped HTML (no CDATA wrapper) is decoded when asked, so its tags can be stripped.
        if (unescape && !raw.startsWith("<![CDATA[")) return FacebookHtmlParser.unescapeHtml(raw)
        // Peel off a CDATA wrapper if present.
        return raw.removePrefix("<![CDATA[").removeSuffix("]]>").trim()
    }

    private fun extractInlineUrls(text: String): List<String> =
        Regex("https?://[^\\s<>\"']+", RegexOption.IGNORE_CASE)
            .findAll(text)
            .map { it.value.trimEnd('.', ',', ';', ')', ']', '!') }
            .toList()

    /**
     * Any string that Instant.parse rejects gives null rather than an exception, and the caller
     * then drops the status.
     */
    private fun parseIsoSeconds(iso: String?): Long? {
        if (iso.isNullOrBlank()) return null
        return runCatching { Instant.parse(iso.trim()).epochSecond }.getOrNull()
    }

    /**
     * Expects dates such as "Tue, 3 Jun 2008 11:05:30 GMT"; any other format gives null.
     */
    private fun parseRfc1123Seconds(date: String?): Long? {
        if (date.isNullOrBlank()) return null
        return runCatching {
            ZonedDateTime.parse(date.trim(), DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond()
        }.getOrNull()
    }

    /**
     * Hashes "prefix|lowercased scope|id" with SHA-256 and keeps the first 32 hex characters (128
     * bits); the id itself keeps its case.
     */
    private fun computeFingerprint(prefix: String, scope: String, id: String): String {
        val raw = "$prefix|${scope.lowercase(Locale.ROOT)}|$id"
        return MessageDigest.getInstance("SHA-256")
            .digest(raw.toByteArray())
            .joinToString("") { "%02x".format(it) }
            .take(32)
    }

    /**
     * Only JSON strings are returned; numbers, booleans, null, objects and arrays all give null,
     * so an unquoted numeric id is treated as missing.
     */
    private fun JsonObject.str(key: String): String? =
        (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

    /**
     * Holds a self-reply's fields between the status loop and the stitching pass.
     */
    private data class ParsedSelfReply(
        val statusId: String,
        val createdAtSec: Long,
        val text: String,
        val urls: List<String>,
        val imageUrls: List<String>,
    )
}
