/*
 * Turns one Bluesky profile JSON document and one author-feed JSON document into a single
 * FacebookProfileData. parse reads the profile fields first, then walks the feed items once,
 * sorting each into either a top-level post keyed by its URI or a self-reply grouped under its
 * thread root URI. After the loop, each top-level post takes at most one self-reply as its pinned
 * comment, and the posts are ordered newest first. Private helpers pull images, link cards and
 * quoted posts out of embeds, collect link facet URLs, restore truncated URLs in text, parse
 * timestamps and build hashed fingerprints. The object keeps no mutable state between calls.
 */
package social.tbone.bridge

import java.security.MessageDigest
import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

/**
 * Parser that converts Bluesky profile and author-feed JSON into [FacebookProfileData].
 *
 * Just JSON in, model out.
 */
object BlueskyBridgeParser {
    /**
     * Unknown keys are ignored and lenient syntax is accepted, so extra fields in API payloads do
     * not fail parsing.
     */
    private val lenientJson = Json { ignoreUnknownKeys = true; isLenient = true }

    // ── Public API ──────────────────────────────────────────────────

    /**
     * @param profileJson  raw profile JSON
     * @param feedJson     raw author feed JSON
     * @param canonicalUrl URL used when no profile or post link can be built
     */
    fun parse(
        profileJson: String,
        feedJson: String,
        canonicalUrl: String,
    ): FacebookProfileData {
        // Malformed JSON, or a root that is not an object, throws here without being caught, and
        // the same holds for feedJson below.
        val profile = lenientJson.parseToJsonElement(profileJson).jsonObject
        val did = profile.str("did")?.trim().orEmpty()
        val handle = profile.str("handle")?.trim().orEmpty()
        // The name falls back from the trimmed displayName to the handle and then to a fixed
        // label, so it is never empty.
        val displayName = profile.str("displayName")?.trim()?.takeIf { it.isNotEmpty() }
            ?: handle.takeIf { it.isNotEmpty() }
            ?: "Bluesky User"
        val bio = profile.str("description")?.trim().orEmpty()
        // Only values starting with "http" are kept; anything else becomes null.
        val avatarUrl = profile.str("avatar")?.takeIf { it.startsWith("http") }
        val bannerUrl = profile.str("banner")?.takeIf { it.startsWith("http") }

        val feed = lenientJson.parseToJsonElement(feedJson).jsonObject
        // A missing or non-array "feed" gives an empty list and so a profile with no posts.
        val feedItems = feed["feed"] as? JsonArray ?: JsonArray(emptyList())

        // Insertion order follows the feed, and a repeated URI overwrites the earlier entry; the
        // final order comes from the sort after the merge.
        val topPostsByUri = LinkedHashMap<String, FacebookPostData>()
        // Keys are thread root URIs, the same form as the keys of topPostsByUri, which is what
        // lets replies be joined to posts at merge time.
        val selfRepliesByRootUri = mutableMapOf<String, MutableList<ParsedSelfReply>>()

        for (itemEl in feedItems) {
            val item = itemEl as? JsonObject ?: continue
            // Skip reposts (items with a "reason" field)
            if (item["reason"] is JsonObject) continue
            val post = item["post"] as? JsonObject ?: continue
            val postAuthor = post["author"] as? JsonObject ?: continue
            val postAuthorDid = postAuthor.str("did").orEmpty()
            // A post by another author is dropped only when both DIDs are known; if either is
            // blank, the post is kept.
            if (did.isNotBlank() && postAuthorDid.isNotBlank() && postAuthorDid != did) continue

            val uri = post.str("uri") ?: continue
            val record = post["record"] as? JsonObject ?: continue
            // Items without a createdAt that parses are skipped entirely, since both ordering and
            // reply selection depend on it.
            val createdAtSec = record.str("createdAt")?.let { parseIsoSeconds(it) } ?: continue
            val rkey = uri.substringAfterLast('/')
            val authorHandle = postAuthor.str("handle")?.takeIf { it.isNotBlank() } ?: handle
            val postUrl = if (authorHandle.isNotBlank() && rkey.isNotBlank())
                "https://bsky.app/profile/$authorHandle/post/$rkey"
            else
                canonicalUrl

            val rawText = record.str("text").orEmpty()
            val facetUrls = extractFacetUrls(record["facets"] as? JsonArray)
            val expandedText = expandTruncatedLinks(rawText, facetUrls)

            // Extract embed data (images, link preview, quote posts)
            val embed = post["embed"] as? JsonObject
            val embedInfo = extractEmbedInfo(embed)

            // Determine if this is a self-reply (thread) or a top-level post
            val replyNode = item["reply"] as? JsonObject
            // An item counts as a reply if either the feed's reply view or the record's own reply
            // reference is present.
            val hasReplyRecord = record["reply"] as? JsonObject != null

            if (replyNode == null && !hasReplyRecord) {
                // Top-level post; its self-replies are attached later.
                val rawLinks = facetUrls.filter { link ->
                    !expandedText.contains(link, ignoreCase = true) && link != embedInfo.linkUrl
                }
                val linksLine = rawLinks.joinToString("\n").takeIf { it.isNotBlank() }
                val fullText = buildString {
                    append(expandedText.trim())
                    if (linksLine != null) {
                        if (isNotEmpty()) append("\n\n")
                        append(linksLine)
                    }
                }.trim()

                // The fingerprint scope prefers the DID over the handle, so the hash stays stable
                // across handle changes whenever a DID is known.
                val fingerprintSourceId = did.ifBlank { handle }
                val fingerprint = computeFingerprint("bsky", fingerprintSourceId, rkey)
                val parsedPost = FacebookPostData(
                    fingerprint = fingerprint,
                    postId = rkey,
                    createdAtSec = createdAtSec,
                    text = fullText,
                    sharedAuthor = embedInfo.quotedAuthor,
                    sharedText = embedInfo.quotedText,
                    linkTitle = embedInfo.linkTitle,
                    linkUrl = embedInfo.linkUrl,
                    permalinkUrl = postUrl,
                    imageUrls = embedInfo.imageUrls,
                )
                // Posts that fail hasPublishableContent are not stored, so self-replies rooted at
                // them are never read during the merge.
                if (parsedPost.hasPublishableContent) {
                    topPostsByUri[uri] = parsedPost
                }
            } else {
                // This looks like a reply — check if it's a self-reply by the same author
                val replyRoot = replyNode?.get("root") as? JsonObject
                val replyParent = replyNode?.get("parent") as? JsonObject
                val rootAuthorDid = (replyRoot?.get("author") as? JsonObject)?.str("did")
                val parentAuthorDid = (replyParent?.get("author") as? JsonObject)?.str("did")

                // The root URI falls back to the record's reply.root when the feed item has no
                // reply view.
                val rootPostUri = replyRoot?.str("uri")
                    ?: ((record["reply"] as? JsonObject)?.get("root") as? JsonObject)?.str("uri")

                val isSelfThread = !rootPostUri.isNullOrBlank() &&
                    (did.isBlank() || rootAuthorDid == did || rootPostUri.startsWith("at://$did/")) &&
                    (did.isBlank() || parentAuthorDid == null || parentAuthorDid == did)

                if (isSelfThread) {
                    // URLs combine the facet links and the link card URL, with duplicates removed
                    // in first-seen order.
                    val allUrls = buildList {
                        addAll(facetUrls)
                        embedInfo.linkUrl?.let { add(it) }
                    }.distinct()

                    // The non-null assertion holds because isSelfThread requires a non-blank
                    // rootPostUri.
                    selfRepliesByRootUri.getOrPut(rootPostUri!!) { mutableListOf() }
                        .add(
                            ParsedSelfReply(
                                rkey = rkey,
                                createdAtSec = createdAtSec,
                                text = expandedText.trim(),
                                urls = allUrls,
                                imageUrls = embedInfo.imageUrls,
                            )
                        )
                }
            }
        }

        // Now merge self-replies into their root posts
        val finalPosts = topPostsByUri.map { (uri, post) ->
            val replies = selfRepliesByRootUri[uri].orEmpty().sortedBy { it.createdAtSec }
            // Pick the first self-reply with URLs as the "pinned" analog,
            // or else the earliest self-reply
            val bestReply = replies.firstOrNull { it.urls.isNotEmpty() } ?: replies.firstOrNull()

            // The "bsky-reply" prefix keeps a reply's fingerprint apart from a post fingerprint
            // built from the same scope and rkey. For example, replies at t=10 with no URL and
            // t=20 with a URL give the t=20 reply.
            if (bestReply != null) {
                val fp = computeFingerprint(
                    "bsky-reply",
                    did.ifBlank { handle },
                    bestReply.rkey,
                )
                val sourceComment = FacebookPinnedCommentData(
                    fingerprint = fp,
                    commentId = bestReply.rkey,
                    authorName = displayName,
                    authorId = did.takeIf { it.isNotBlank() },
                    createdAtSec = bestReply.createdAtSec,
                    text = bestReply.text,
                    extractedUrls = bestReply.urls,
                    imageUrls = bestReply.imageUrls,
                )
                // If the chosen reply has nothing publishable, the post stays as it was rather
                // than falling back to another reply.
                if (sourceComment.hasPublishableContent) {
                    post.copy(pinnedComment = sourceComment)
                } else {
                    post
                }
            } else {
                post
            }
        }.sortedByDescending { it.createdAtSec }

        // The canonical URL is built from the handle when one exists; otherwise the caller's URL
        // is used.
        return FacebookProfileData(
            canonicalUrl = handle.takeIf { it.isNotBlank() }?.let { "https://bsky.app/profile/$it" }
                ?: canonicalUrl,
            pageId = did.takeIf { it.isNotBlank() },
            name = displayName,
            bio = bio,
            avatarUrl = avatarUrl,
            bannerUrl = bannerUrl,
            posts = finalPosts,
        )
    }

    // ── Embed extraction ────────────────────────────────────────────

    private data class EmbedInfo(
        val imageUrls: List<String> = emptyList(),
        val linkTitle: String? = null,
        val linkUrl: String? = null,
        val quotedAuthor: String? = null,
        val quotedText: String? = null,
    )

    /**
     * Dispatches on the embed's $type, with the nested functions writing into the shared local
     * variables below; an unknown or missing type returns all-empty values.
     */
    private fun extractEmbedInfo(embed: JsonObject?): EmbedInfo {
        if (embed == null) return EmbedInfo()

        /**
         * mutableSetOf keeps insertion order while dropping repeated image URLs.
         */
        val imageUrls = mutableSetOf<String>()
        var linkTitle: String? = null
        var linkUrl: String? = null
        var quotedAuthor: String? = null
        var quotedText: String? = null

        fun parseImagesObj(imgObj: JsonObject?) {
            (imgObj?.get("images") as? JsonArray)?.forEach { imgEl ->
                val img = imgEl as? JsonObject ?: return@forEach
                // Prefers fullsize and falls back to thumb; values that are blank or not "http"
                // are discarded.
                val fullsize = img.str("fullsize") ?: img.str("thumb")
                if (!fullsize.isNullOrBlank() && fullsize.startsWith("http")) {
                    imageUrls.add(fullsize)
                }
            }
        }

        fun parseExternalObj(extObj: JsonObject?) {
            val ext = extObj?.get("external") as? JsonObject ?: return
            // Each call overwrites the link URL and title, so a missing or non-http uri leaves
            // linkUrl null.
            linkUrl = ext.str("uri")?.takeIf { it.startsWith("http") }
            linkTitle = ext.str("title")?.trim()?.takeIf { it.isNotEmpty() }
            // The external thumbnail is used only if no images were collected first, which matters
            // for recordWithMedia, where images are parsed before the external card.
            if (imageUrls.isEmpty()) {
                val thumb = ext.str("thumb")?.takeIf { it.startsWith("http") }
                if (thumb != null) imageUrls.add(thumb)
            }
        }

        fun parseRecordObj(recObj: JsonObject?) {
            val rec = recObj?.get("record") as? JsonObject ?: return
            // Handles both nestings: a record view wrapped inside "record", as under
            // recordWithMedia, or the record view itself.
            val recordView = rec["record"] as? JsonObject ?: rec
            val author = recordView["author"] as? JsonObject
            quotedAuthor = author?.str("displayName")?.takeIf { it.isNotBlank() }
                ?: author?.str("handle")?.takeIf { it.isNotBlank() }
            val value = recordView["value"] as? JsonObject
            quotedText = value?.str("text")?.trim()?.takeIf { it.isNotEmpty() }
        }

        /**
         * A missing $type becomes the empty string, which matches no branch and leaves every field
         * empty.
         */
        when (embed.str("\$type") ?: "") {
            "app.bsky.embed.images#view" -> {
                parseImagesObj(embed)
            }
            "app.bsky.embed.external#view" -> {
                parseExternalObj(embed)
            }
            "app.bsky.embed.record#view" -> {
                parseRecordObj(embed)
            }
            "app.bsky.embed.recordWithMedia#view" -> {
                // Extract images/external from media
                val media = embed["media"] as? JsonObject
                parseImagesObj(media)
                parseExternalObj(media)
                // Extract quoted post
                parseRecordObj(embed)
            }
            "app.bsky.embed.video#view" -> {
                // A video contributes only its thumbnail as an image.
                val thumb = embed.str("thumbnail")?.takeIf { it.startsWith("http") }
                if (thumb != null) imageUrls.add(thumb)
            }
        }

        return EmbedInfo(
            imageUrls = imageUrls.toList(),
            linkTitle = linkTitle,
            linkUrl = linkUrl,
            quotedAuthor = quotedAuthor,
            quotedText = quotedText,
        )
    }

    // ── URL helpers ─────────────────────────────────────────────────

    /** Extract URLs from richtext facets (authoritative source for link targets). */
    private fun extractFacetUrls(facets: JsonArray?): List<String> {
        if (facets == null) return emptyList()
        // LinkedHashSet drops repeated URLs while keeping their first order.
        val urls = LinkedHashSet<String>()
        facets.forEach { facetEl ->
            val facet = facetEl as? JsonObject ?: return@forEach
            val features = facet["features"] as? JsonArray ?: return@forEach
            features.forEach { featEl ->
                val feat = featEl as? JsonObject ?: return@forEach
                // Only link features are collected; other facet feature types are ignored.
                if (feat.str("\$type") == "app.bsky.richtext.facet#link") {
                    val uri = feat.str("uri")?.takeIf { it.startsWith("http") }
                    if (uri != null) urls.add(uri)
                }
            }
        }
        return urls.toList()
    }

    /**
     * Bluesky display text often truncates long URLs with "...".
     * If the text contains "..." and we have facet URLs, try to match them up
     * to restore the full URLs.
     */
    private fun expandTruncatedLinks(text: String, facetUrls: List<String>): String {
        // The text is returned unchanged unless there are facet URLs and a literal "..." in the
        // text.
        if (facetUrls.isEmpty() || !text.contains("...")) return text

        // For each facet URL, check if a truncated version appears in the text
        var result = text
        for (fullUrl in facetUrls) {
            // The display text usually shows something like "example.com/path..."
            // without the scheme, or with a trailing "..." replacing part of the URL.
            val display = fullUrl
                .removePrefix("https://")
                .removePrefix("http://")
                .removePrefix("www.")

            // Find the beginning of the URL in the text (before the "...")
            val prefix = display.take(18) // first 18 chars should be unique enough
            if (prefix.length >= 10) {
                val truncatedPattern = Regex(Regex.escape(prefix) + """[^\s]*\.\.\.""")
                result = truncatedPattern.replaceFirst(result, Regex.escapeReplacement(fullUrl))
            }
        }
        return result
    }

    // ── Helpers ──────────────────────────────────────────────────────

    private fun parseIsoSeconds(iso: String?): Long? {
        if (iso.isNullOrBlank()) return null
        // Blank input, or anything Instant.parse rejects, gives null instead of throwing, and the
        // caller then skips the item.
        return runCatching { Instant.parse(iso.trim()).epochSecond }.getOrNull()
    }

    private fun computeFingerprint(prefix: String, scope: String, id: String): String {
        // The scope is lowercased so that handle case does not change the hash, while the id is
        // kept as is; the SHA-256 hex string is cut to 32 characters.
        val keyBase = "$prefix|${scope.lowercase()}|$id"
        val digest = MessageDigest.getInstance("SHA-256").digest(keyBase.toByteArray())
        return digest.joinToString("") { "%02x".format(it) }.take(32)
    }

    /**
     * Returns null for an absent key, a JSON null, a nested object or array, and numeric or
     * boolean primitives.
     */
    private fun JsonObject.str(key: String): String? =
        (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

    /**
     * Holds a self-reply's data from the feed loop until the merge step picks at most one per root
     * post.
     */
    private data class ParsedSelfReply(
        val rkey: String,
        val createdAtSec: Long,
        val text: String,
        val urls: List<String>,
        val imageUrls: List<String>,
    )
}
