/*
 * Turns the HTML of a public Telegram channel preview page into a FacebookProfileData with channel
 * name, bio, avatar and posts. parseChannelHtml reads the channel header with regexes, then splits
 * the page at each message wrap div and builds one FacebookPostData per chunk. It uses the private
 * helpers for message text, plain-text conversion, timestamps and fingerprints. The object holds
 * only precompiled regexes, so calls share no mutable state.
 */
package social.tbone.bridge

import java.security.MessageDigest
import java.time.Instant

/**
 * Parses public Telegram channel preview pages (https://t.me/s/channel_username).
 */
object TelegramBridgeParser {

    private val TITLE_REGEX =
        Regex("""<div[^>]*class=["'][^"']*tgme_channel_info_header_title[^"']*["'][^>]*>(.*?)</div>""", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE))

    private val DESC_REGEX =
        Regex("""<div[^>]*class=["'][^"']*tgme_channel_info_description[^"']*["'][^>]*>(.*?)</div>""", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE))

    private val CHANNEL_AVATAR_REGEX =
        Regex("""<i[^>]*class=["'][^"']*tgme_page_photo_image[^"']*["'][^>]*>.*?<img[^>]*src=["']([^"']+)["']""", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE))

    private val OG_TITLE_REGEX =
        Regex("""<meta[^>]*property=["']og:title["'][^>]*content=["']([^"']+)["']""", RegexOption.IGNORE_CASE)

    private val OG_IMAGE_REGEX =
        Regex("""<meta[^>]*property=["']og:image["'][^>]*content=["']([^"']+)["']""", RegexOption.IGNORE_CASE)

    private val DATA_POST_REGEX = Regex("""data-post=["']([^"']+)["']""", RegexOption.IGNORE_CASE)

    private val DATETIME_REGEX = Regex("""<time[^>]*datetime=["']([^"']+)["']""", RegexOption.IGNORE_CASE)

    private val PHOTO_BG_REGEX =
        Regex("""tgme_widget_message_photo_wrap[^>]*style=["'][^"']*background-image:\s*url\(\s*['"]?([^'")\s]+)['"]?\s*\)""", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE))

    private val LINK_PREVIEW_HREF_REGEX =
        Regex("""<a[^>]*class=["'][^"']*tgme_widget_message_link_preview[^"']*["'][^>]*href=["']([^"']+)["']""", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE))

    private val LINK_PREVIEW_TITLE_REGEX =
        Regex("""<div[^>]*class=["'][^"']*link_preview_title[^"']*["'][^>]*>(.*?)</div>""", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE))

    private val FORWARDED_FROM_REGEX =
        Regex("""class=["'][^"']*tgme_widget_message_forwarded_from_name[^"']*["'][^>]*>(.*?)</(?:a|span)>""", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE))

    /**
     * Returns null only when neither the channel info marker nor the message marker appears, so a
     * page that is not a channel preview yields no profile. Otherwise it always returns a profile,
     * with the username as the name when no title is found.
     */
    fun parseChannelHtml(html: String, channelUsername: String): FacebookProfileData? {
        if (!html.contains("tgme_channel_info", ignoreCase = true) &&
            !html.contains("tgme_widget_message", ignoreCase = true)
        ) {
            return null
        }

        val canonicalUrl = "https://t.me/s/$channelUsername"

        // Prefers the header title div and falls back to og:title with the contact prefix removed,
        // e.g. "Telegram: Contact @news" becomes "news".
        val rawTitle = TITLE_REGEX.find(html)?.groupValues?.getOrNull(1)?.let { stripTagsClean(it) }
            ?: OG_TITLE_REGEX.find(html)?.groupValues?.getOrNull(1)?.let {
                FacebookHtmlParser.unescapeHtml(it)?.trim()?.removePrefix("Telegram: Contact @")?.trim()
            }
        val name = rawTitle?.takeIf { it.isNotBlank() } ?: channelUsername

        val bio = DESC_REGEX.find(html)?.groupValues?.getOrNull(1)?.let { htmlToPlainText(it) }.orEmpty()

        val avatarRaw = CHANNEL_AVATAR_REGEX.find(html)?.groupValues?.getOrNull(1)
            ?: OG_IMAGE_REGEX.find(html)?.groupValues?.getOrNull(1)
        // Keeps the avatar only if it is an http URL and not the generic Telegram logo, so a
        // channel without its own photo gets a null avatar.
        val avatarUrl = avatarRaw?.let { FacebookHtmlParser.unescapeHtml(it) }
            ?.takeIf { it.startsWith("http") && !it.contains("telegram.org/img/t_logo") }

        val posts = mutableListOf<FacebookPostData>()
        val wrapMarker = """<div class="tgme_widget_message_wrap"""
        // The split matches this exact case-sensitive, double-quoted marker; drop(1) discards the
        // page header before the first message, and each chunk runs up to the next marker.
        val chunks = html.split(wrapMarker).drop(1)

        for (chunk in chunks) {
            // Service messages are skipped only when they carry neither text nor a photo.
            if (chunk.contains("tgme_widget_message_service_msg", ignoreCase = true) &&
                !chunk.contains("tgme_widget_message_text", ignoreCase = true) &&
                !chunk.contains("tgme_widget_message_photo_wrap", ignoreCase = true)
            ) continue

            val dataPost = DATA_POST_REGEX.find(chunk)?.groupValues?.getOrNull(1)?.trim() ?: continue
            val msgId = dataPost.substringAfterLast('/').takeIf { it.isNotBlank() } ?: continue

            val datetimeIso = DATETIME_REGEX.find(chunk)?.groupValues?.getOrNull(1)?.trim()
            // Messages without a time that Instant.parse accepts are dropped entirely.
            val createdAtSec = parseIsoSeconds(datetimeIso) ?: continue

            val textHtml = extractMessageTextHtml(chunk).orEmpty()
            val textPlain = htmlToPlainText(textHtml)

            // A set, so a background URL repeated within one message is stored once.
            val images = mutableSetOf<String>()
            PHOTO_BG_REGEX.findAll(chunk).forEach { m ->
                val u = FacebookHtmlParser.unescapeHtml(m.groupValues[1]).trim()
                if (u.startsWith("http")) images.add(u)
            }

            val linkUrl = LINK_PREVIEW_HREF_REGEX.find(chunk)?.groupValues?.getOrNull(1)
                ?.let { FacebookHtmlParser.unescapeHtml(it)?.trim() }
                ?.takeIf { it.startsWith("http") }
            val linkTitle = LINK_PREVIEW_TITLE_REGEX.find(chunk)?.groupValues?.getOrNull(1)
                ?.let { stripTagsClean(it) }
                ?.takeIf { it.isNotBlank() }

            val forwardedFrom = FORWARDED_FROM_REGEX.find(chunk)?.groupValues?.getOrNull(1)
                ?.let { stripTagsClean(it) }
                ?.takeIf { it.isNotBlank() }

            // The fingerprint depends only on the lowercased channel and the message id, so the
            // same message parsed twice gets the same value, which the de-duplication of the
            // result relies on.
            val fp = computeFingerprint("tg", channelUsername, msgId)
            val permalink = "https://t.me/$dataPost"

            // The forward prefix is added only when there is text, so a forwarded photo-only post
            // keeps empty text.
            val finalText = if (forwardedFrom != null && textPlain.isNotBlank()) {
                "Forwarded from $forwardedFrom:\n$textPlain"
            } else {
                textPlain
            }

            val post = FacebookPostData(
                fingerprint = fp,
                postId = msgId,
                createdAtSec = createdAtSec,
                text = finalText,
                imageUrls = images.toList(),
                linkTitle = linkTitle,
                linkUrl = linkUrl,
                permalinkUrl = permalink,
            )
            // Posts that hasPublishableContent rejects are left out of the result.
            if (post.hasPublishableContent) posts.add(post)
        }

        // Posts with repeated fingerprints keep their first occurrence, then the list is ordered
        // newest first by createdAtSec.
        return FacebookProfileData(
            canonicalUrl = canonicalUrl,
            pageId = channelUsername.lowercase(),
            name = name,
            bio = bio,
            avatarUrl = avatarUrl,
            posts = posts.distinctBy { it.fingerprint }.sortedByDescending { it.createdAtSec },
        )
    }

    // Returns the inner HTML of the message text div, following nested divs to its matching close tag.
    private fun extractMessageTextHtml(chunk: String): String? {
        val start = Regex("""<div\b[^>]*class=["'][^"']*tgme_widget_message_text[^"']*["'][^>]*>""", RegexOption.IGNORE_CASE)
            .find(chunk) ?: return null
        // openEnd is the first index after the opening tag. Each nested div opening raises the
        // depth and each closing lowers it, e.g. "x<div>y</div>z</div>" yields "x<div>y</div>z".
        val openEnd = start.range.last + 1
        var depth = 1
        var pos = openEnd
        val tag = Regex("""<(/?)div\b[^>]*>""", RegexOption.IGNORE_CASE)
        for (m in tag.findAll(chunk, startIndex = openEnd)) {
            if (m.groupValues[1] == "/") {
                depth--
                if (depth == 0) return chunk.substring(openEnd, m.range.first)
            } else {
                depth++
            }
            pos = m.range.last + 1
        }
        // When the divs never balance, returns text up to the end of the last div tag seen, or an
        // empty string if no div tag follows.
        return chunk.substring(openEnd, pos.coerceAtMost(chunk.length))
    }

    private fun htmlToPlainText(html: String): String {
        if (html.isBlank()) return ""
        var s = html
        s = Regex("""<a\b[^>]*href=["']([^"']+)["'][^>]*>(.*?)</a>""", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
            .replace(s) { m ->
                val href = FacebookHtmlParser.unescapeHtml(m.groupValues[1]).trim()
                val text = stripTagsClean(m.groupValues[2])
                when {
                    text.startsWith("#") || text.startsWith("@") -> text
                    href.startsWith("http") && text.isBlank() -> href
                    href.startsWith("http") && !text.contains("://") && !href.contains(text, ignoreCase = true) ->
                        "$text ($href)"
                    else -> text.ifBlank { href }
                }
            }
        // Line breaks become newlines before the remaining tags are stripped, or they would be
        // lost.
        s = s.replace(Regex("""<br\s*/?>""", RegexOption.IGNORE_CASE), "\n")
        s = s.replace(Regex("""<[^>]+>"""), "")
        // Unescaping after tag removal keeps escaped angle brackets in the text from being
        // stripped as tags.
        s = FacebookHtmlParser.unescapeHtml(s)
        // Collapses three or more newlines into one blank line.
        s = s.replace(Regex("""\n{3,}"""), "\n\n")
        return s.trim()
    }

    private fun stripTagsClean(html: String): String {
        val noTags = html.replace(Regex("""<[^>]+>"""), "")
        return FacebookHtmlParser.unescapeHtml(noTags).trim()
    }

    private fun parseIsoSeconds(iso: String?): Long? {
        if (iso.isNullOrBlank()) return null
        // Strings Instant.parse rejects give null instead of throwing.
        return runCatching { Instant.parse(iso.trim()).epochSecond }.getOrNull()
    }

    private fun computeFingerprint(prefix: String, scope: String, id: String): String {
        // E.g. "tg|news|123"; the SHA-256 hex string has 64 characters and its first 32 are kept.
        val raw = "$prefix|${scope.lowercase()}|$id"
        return MessageDigest.getInstance("SHA-256")
            .digest(raw.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
            .take(32)
    }
}
