/*
 * Turns raw Facebook HTML into FacebookProfileData by two routes. parsePagePluginHtml lifts one
 * embedded props object out of a page-plugin response. parseDesktopProfileHtml reads meta tags
 * plus every application/json script block, walking each parsed tree with walkJsonObjects to pick
 * up header fields, bio and timeline story nodes. Story nodes become posts through
 * extractStoryNode, which also gathers page-authored comments via collectSameAuthorComments and
 * maybeAddComment; parsePostPermalinkForPinnedComment reuses that comment path on a post
 * permalink, and merge combines two parsed profiles by fingerprint or near-identical text and
 * time.
 */
package social.tbone.bridge

import java.net.URI
import java.net.URLDecoder
import java.security.MessageDigest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlin.math.abs

/**
 * Parses Facebook HTML into structured profile data.
 */
object FacebookHtmlParser {

    /**
     * isLenient lets parseToJsonElement accept input that strict JSON would reject, such as
     * unquoted strings; any parse failure is still caught by runCatching at each call site.
     */
    private val lenientJson = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    /**
     * Includes the surrounding quotes so it matches the quoted string form rather than a bare
     * identifier; extractJsonObjectAfterMarker searches forward from its first occurrence only.
     */
    private const val PAGE_PLUGIN_MARKER = "\"PagePluginV2.react\""

    /**
     * Captures the body of each script whose type is application/json; the lazy group with
     * DOT_MATCHES_ALL spans newlines and stops at the first closing script tag.
     */
    private val SCRIPT_JSON_REGEX = Regex(
        """<script\b[^>]*type\s*=\s*["']application/json["'][^>]*>(.*?)</script>""",
        setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL),
    )

    /**
     * Matches whole meta tags only; attributes are pulled out separately by ATTR_REGEX in
     * extractMetaTags.
     */
    private val META_TAG_REGEX = Regex("""<meta\b[^>]*>""", RegexOption.IGNORE_CASE)
    /**
     * Fallback title source when no og:title meta exists; group 1 is the raw, still HTML-escaped
     * title text.
     */
    private val TITLE_REGEX = Regex("""<title[^>]*>(.*?)</title>""", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
    /**
     * Group 1 is the attribute name, group 2 a double-quoted value and group 3 a single-quoted
     * value; unquoted attribute values are not matched, so such attributes are skipped.
     */
    private val ATTR_REGEX = Regex("""([a-zA-Z0-9_:-]+)\s*=\s*(?:"([^"]*)"|'([^']*)')""")

    /** Finds HTTP(S) URLs in plain text. */
    private val INLINE_URL_REGEX = Regex("""https?://[^\s<>"'\u0000-\u001F]+""", RegexOption.IGNORE_CASE)

    /**
     * Returns null when the marker, the props object, its parse or a non-blank pageName is
     * missing; every other field is optional. Each post's permalink is the page's canonicalUrl,
     * because these props supply no per-post link.
     */
    fun parsePagePluginHtml(html: String, canonicalUrl: String): FacebookProfileData? {
        val propsJson = extractJsonObjectAfterMarker(html, PAGE_PLUGIN_MARKER, "\"props\":")
            ?: return null

        val props = runCatching { lenientJson.parseToJsonElement(propsJson).jsonObject }.getOrNull()
            ?: return null

        // pageName is the only required field; a blank name makes the whole result null.
        val name = props.str("pageName")?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val pageId = props.str("pageID")?.trim()?.takeIf { it.isNotEmpty() }
        val bio = props.str("pageDescription")?.trim().orEmpty()
        // Only values starting with http are kept, so relative or empty picture URLs become null.
        val avatar = props.str("profilePicURL")?.takeIf { it.startsWith("http") }
        val banner = props.str("coverPhotoURL")?.takeIf { it.startsWith("http") }

        val posts = mutableListOf<FacebookPostData>()
        // A missing or non-array timelinePosts is treated as an empty list rather than a failure.
        val timeline = props["timelinePosts"] as? JsonArray ?: JsonArray(emptyList())
        for (node in timeline) {
            val obj = node as? JsonObject ?: continue
            // createdTime must parse as a Long; posts without it are skipped, because the
            // timestamp feeds both the fingerprint and the final sort.
            val createdAt = obj.long("createdTime") ?: continue
            val message = obj.str("message")?.trim().orEmpty()
            val linkTitle = obj.str("linkTitle")?.trim()?.takeIf { it.isNotEmpty() }
            val linkDomain = obj.str("linkDomain")?.trim()?.takeIf { it.isNotEmpty() }
            val attached = obj["attachedStory"] as? JsonObject
            val repostAuthor = attached?.str("actorName")?.trim()?.takeIf { it.isNotEmpty() }
            val repostText = attached?.str("message")?.trim()?.takeIf { it.isNotEmpty() }
            // A linked set keeps first-seen order while dropping repeated image URLs.
            val images = linkedSetOf<String>()
            val albumUrls = obj["albumPhotoURLs"] as? JsonArray
            // When albumPhotoURLs is a non-empty array, photoURL is never consulted, even if none
            // of the album entries is an http URL.
            if (albumUrls != null && albumUrls.isNotEmpty()) {
                albumUrls.forEach { el ->
                    val url = (el as? JsonPrimitive)?.contentOrNull?.trim()
                    if (!url.isNullOrEmpty() && url.startsWith("http")) images.add(url)
                }
            } else {
                obj.str("photoURL")?.trim()?.takeIf { it.startsWith("http") }?.let { images.add(it) }
            }
            // A shared story's photo is the last fallback, used only when the post itself yielded
            // no image.
            if (images.isEmpty() && attached != null) {
                attached.str("photoURL")?.trim()?.takeIf { it.startsWith("http") }?.let { images.add(it) }
            }
            // Fingerprints are scoped by pageId, or canonicalUrl when no id exists; with no postId
            // the key is built from time, image count and text, and the repost text stands in when
            // the post's own message is blank.
            val fp = computePostFingerprint(pageId ?: canonicalUrl, null, createdAt, message.ifBlank { repostText.orEmpty() }, images.size)
            val post = FacebookPostData(
                fingerprint = fp,
                postId = null,
                createdAtSec = createdAt,
                text = message,
                sharedAuthor = repostAuthor,
                sharedText = repostText,
                linkTitle = linkTitle,
                linkDomain = linkDomain,
                permalinkUrl = canonicalUrl,
                imageUrls = images.toList(),
            )
            // Posts are filtered by hasPublishableContent before being collected.
            if (post.hasPublishableContent) posts.add(post)
        }

        // distinctBy keeps the first post seen for each fingerprint, then the list is ordered
        // newest first.
        val deduped = posts.distinctBy { it.fingerprint }.sortedByDescending { it.createdAtSec }
        return FacebookProfileData(
            canonicalUrl = canonicalUrl,
            pageId = pageId,
            name = name,
            bio = bio,
            avatarUrl = avatar,
            bannerUrl = banner,
            posts = deduped,
        )
    }

    /**
     * Returns null when the title looks like a login wall or error page, or when no usable name
     * survives; every other field is best effort. Script header data overrides the cleaned title,
     * and story nodes become posts only after all scripts are scanned, because extractStoryNode
     * needs the final pageId and name.
     */
    fun parseDesktopProfileHtml(html: String, canonicalUrl: String): FacebookProfileData? {
        val metaTags = extractMetaTags(html)
        // The unescape and trim apply only to the title-tag fallback; an og:title value is used
        // exactly as extractMetaTags stored it.
        val titleRaw = metaTags["og:title"] ?: TITLE_REGEX.find(html)?.groupValues?.getOrNull(1)
            ?.let { unescapeHtml(it) }?.trim()

        // Checked early so a login or not-found page yields null without parsing any script.
        if (titleRaw != null && isLoginWallTitle(titleRaw)) return null

        var pageId: String? = null
        // The explicit type arguments make name nullable; a later profile_header_renderer user
        // name overrides this value.
        var name: String? = titleRaw?.let<String, String?> { cleanFacebookTitle(it) }
        var bio: String? = null
        // og:image is the first avatar choice; header profile pictures are only consulted when it
        // is missing or not an http URL.
        var avatar = metaTags["og:image"]?.takeIf { it.startsWith("http") }
        var cover: String? = null

        // Insertion-ordered map so the first post for each fingerprint wins via putIfAbsent.
        val postsByFingerprint = LinkedHashMap<String, FacebookPostData>()
        val storyNodes = mutableListOf<JsonObject>()

        // Each JSON script is parsed independently; unparseable blocks are skipped so one bad
        // block does not lose the rest.
        for (script in SCRIPT_JSON_REGEX.findAll(html)) {
            val json = script.groupValues[1].trim()
            if (json.isEmpty()) continue
            val root = runCatching { lenientJson.parseToJsonElement(json) }.getOrNull() ?: continue

            // Every object at any depth is visited, so these checks match wherever the keys
            // appear; later matches of name and id overwrite earlier ones, while avatar, cover and
            // bio keep the first value found.
            walkJsonObjects(root) { obj ->
                val header = obj["profile_header_renderer"] as? JsonObject
                val user = header?.get("user") as? JsonObject
                if (user != null) {
                    (user.str("name")?.trim()?.takeIf { n -> n.isNotEmpty() })?.let { name = it }
                    (user.str("id")?.trim()?.takeIf { id -> id.isNotEmpty() })?.let { pageId = it }
                    if (avatar == null) {
                        val large = (user["profilePicLarge"] as? JsonObject)?.str("uri")
                        val medium = (user["profilePicMedium"] as? JsonObject)?.str("uri")
                        // The large picture is preferred over the medium one; a non-http result
                        // leaves avatar null, so a later header object can still fill it.
                        avatar = (large ?: medium)?.takeIf { it.startsWith("http") }
                    }
                    if (cover == null) {
                        val coverPhoto = user["cover_photo"] as? JsonObject
                        val img = (coverPhoto?.get("photo") as? JsonObject)?.get("image") as? JsonObject
                        cover = img?.str("uri")?.takeIf { it.startsWith("http") }
                    }
                }

                // Description sources are tried in order: delegate page, the object's own
                // best_description, then profile status text; a blank result leaves bio unset so
                // later objects can still supply one.
                if (bio.isNullOrBlank()) {
                    val delegate = obj["delegate_page"] as? JsonObject
                    val delegateBest = (delegate?.get("best_description") as? JsonObject)?.str("text")
                    val bestDesc = (obj["best_description"] as? JsonObject)?.str("text")
                    val statusText = (obj["profile_status_text"] as? JsonObject)?.str("text")
                    (delegateBest ?: bestDesc ?: statusText)?.trim()?.takeIf { it.isNotEmpty() }?.let { bio = it }
                }

                // Story nodes are only collected here; turning them into posts waits until the
                // final pageId and name are known.
                val feedUnits = obj["timeline_list_feed_units"] as? JsonObject
                val edges = feedUnits?.get("edges") as? JsonArray
                if (edges != null) {
                    for (edge in edges) {
                        val node = (edge as? JsonObject)?.get("node") as? JsonObject ?: continue
                        storyNodes.add(node)
                    }
                }
            }
        }

        // og:description is used only when no script provided a bio; its leading counts sentence
        // is stripped by extractBioFromOgDescription.
        if (bio.isNullOrBlank()) {
            val ogDesc = metaTags["og:description"]?.trim().orEmpty()
            bio = extractBioFromOgDescription(ogDesc, name)
        }

        // A script-supplied name is rechecked against the login-wall patterns; with no name left,
        // the whole parse returns null.
        name = name?.trim()?.takeIf { it.isNotEmpty() && !isLoginWallTitle(it) } ?: return null

        for (node in storyNodes) {
            // Posts use the same scope rule as parsePagePluginHtml, pageId when known, else
            // canonicalUrl.
            val post = extractStoryNode(node, pageId ?: canonicalUrl, canonicalUrl, pageId, name!!)
            if (post != null && post.hasPublishableContent) {
                postsByFingerprint.putIfAbsent(post.fingerprint, post)
            }
        }

        return FacebookProfileData(
            canonicalUrl = canonicalUrl,
            pageId = pageId,
            name = name!!,
            bio = bio.orEmpty().trim(),
            avatarUrl = avatar,
            bannerUrl = cover,
            posts = postsByFingerprint.values.sortedByDescending { it.createdAtSec },
        )
    }

    /**
     * Extracts author-pinned comment data from a post permalink HTML response.
     * Scans script JSON for first-level comments authored by the Page,
     * URLs in body ranges/attachments, and explicit pinned markers.
     */
    fun parsePostPermalinkForPinnedComment(
        html: String,
        pageId: String?,
        pageName: String,
        canonicalUrl: String,
    ): FacebookPinnedCommentData? {
        // Candidates from every script are pooled in document order before one is chosen.
        val authorComments = mutableListOf<FacebookPinnedCommentData>()
        for (script in SCRIPT_JSON_REGEX.findAll(html)) {
            val json = script.groupValues[1].trim()
            // A cheap case-insensitive substring test skips blocks that cannot hold an author key
            // before paying for a JSON parse.
            if (json.isEmpty() || !json.contains("author", ignoreCase = true)) continue
            val root = runCatching { lenientJson.parseToJsonElement(json) }.getOrNull() ?: continue
            // pageId, or canonicalUrl when absent, scopes the comment fingerprints; each call
            // keeps its own seen set, so deduplication happens only within one script's tree.
            collectSameAuthorComments(root, pageId, pageName, canonicalUrl, pageId ?: canonicalUrl, authorComments)
        }
        // Selection happens once over all scripts, so a pinned comment in a later script still
        // beats an earlier unpinned one.
        return selectBestPinnedAuthorComment(authorComments)
    }

    /**
     * Primary's posts seed the map; each secondary post either joins as new or is folded into the
     * first matching entry, filling only fields that entry lacks. Profile fields prefer primary
     * unless blank or null, with the avatar chosen by size hint.
     */
    fun merge(primary: FacebookProfileData, secondary: FacebookProfileData?): FacebookProfileData {
        if (secondary == null) return primary

        val posts = LinkedHashMap<String, FacebookPostData>()
        for (post in primary.posts) posts[post.fingerprint] = post
        for (post in secondary.posts) {
            // A linear scan per secondary post; a match is an identical fingerprint or
            // postsRepresentSameStory, and posts added from secondary earlier in this loop are
            // candidates too.
            val existingKey = posts.entries.firstOrNull { (_, p) ->
                p.fingerprint == post.fingerprint || postsRepresentSameStory(p, post)
            }?.key
            if (existingKey == null) {
                posts[post.fingerprint] = post
            } else {
                // The existing entry keeps its text, time, images and fingerprint; only postId,
                // permalink and pinnedComment can be filled from the other copy.
                val prev = posts.getValue(existingKey)
                posts[existingKey] = prev.copy(
                    postId = prev.postId ?: post.postId,
                    permalinkUrl = when {
                        // A real post link is preferred over a profile-root fallback, with the
                        // existing entry's link winning when both qualify.
                        isPostPermalink(prev.permalinkUrl, primary.canonicalUrl) -> prev.permalinkUrl
                        isPostPermalink(post.permalinkUrl, primary.canonicalUrl) -> post.permalinkUrl
                        else -> prev.permalinkUrl ?: post.permalinkUrl
                    },
                    pinnedComment = prev.pinnedComment ?: post.pinnedComment,
                )
            }
        }

        // Secondary's avatar wins only when primary has none or its size hint is strictly larger;
        // for example s960x960 beats p320x320 since 960 > 320.
        val bestAvatar = when {
            !secondary.avatarUrl.isNullOrBlank() && isHigherResAvatar(secondary.avatarUrl, primary.avatarUrl) ->
                secondary.avatarUrl
            !primary.avatarUrl.isNullOrBlank() -> primary.avatarUrl
            else -> secondary.avatarUrl
        }

        // Name and bio fall back only when blank; pageId and banner only when null.
        return FacebookProfileData(
            canonicalUrl = primary.canonicalUrl,
            pageId = primary.pageId ?: secondary.pageId,
            name = primary.name.ifBlank { secondary.name },
            bio = primary.bio.ifBlank { secondary.bio },
            avatarUrl = bestAvatar,
            bannerUrl = primary.bannerUrl ?: secondary.bannerUrl,
            posts = posts.values.sortedByDescending { it.createdAtSec },
        )
    }

    /**
     * A digits-only postId makes the key depend on scope and id alone; otherwise time, image count
     * and the first 120 characters of normalized text form the key. The key is hashed with SHA-256
     * and cut to 32 hex characters. Example: scope ' Page1 ' with postId '123' hashes
     * 'page1|id:123'.
     */
    fun computePostFingerprint(scope: String, postId: String?, createdAtSec: Long, text: String, imageCount: Int): String {
        val normalizedScope = scope.trim().lowercase()
        val key = when {
            // Ids containing any non-digit character fall through to the content-based key.
            !postId.isNullOrBlank() && postId.all { it.isDigit() } -> "$normalizedScope|id:$postId"
            else -> {
                val normalizedText = normalizeForKey(text)
                "$normalizedScope|t:$createdAtSec|m:$imageCount|x:${normalizedText.take(120)}"
            }
        }
        // Each byte becomes two lowercase hex digits, giving 64 characters before take(32).
        return MessageDigest.getInstance("SHA-256")
            .digest(key.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
            .take(32)
    }

    /**
     * Any non-blank commentId, numeric or not, decides the key alone; without one, up to 160
     * normalized text characters and up to 200 characters of joined, lowercased URLs are used,
     * hashed and truncated like post fingerprints.
     */
    fun computeCommentFingerprint(scope: String, commentId: String?, text: String, urls: List<String>): String {
        val normalizedScope = scope.trim().lowercase()
        val key = when {
            !commentId.isNullOrBlank() -> "$normalizedScope|cid:${commentId.trim()}"
            else -> {
                val normalizedText = normalizeForKey(text)
                val urlKey = urls.joinToString("|") { it.trim().lowercase() }.take(200)
                "$normalizedScope|cx:${normalizedText.take(160)}|cu:$urlKey"
            }
        }
        return MessageDigest.getInstance("SHA-256")
            .digest(key.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
            .take(32)
    }

    fun isPostPermalink(url: String?, canonicalProfileUrl: String): Boolean {
        if (url.isNullOrBlank()) return false
        val cleaned = url.trim().trimEnd('/')
        val root = canonicalProfileUrl.trim().trimEnd('/')
        if (cleaned.equals(root, ignoreCase = true)) return false
        return cleaned.contains("/posts/", ignoreCase = true) ||
            cleaned.contains("/photos/", ignoreCase = true) ||
            cleaned.contains("/videos/", ignoreCase = true) ||
            cleaned.contains("/permalink/", ignoreCase = true) ||
            cleaned.contains("story_fbid=", ignoreCase = true) ||
            cleaned.contains("pfbid", ignoreCase = true)
    }

    /**
     * Only http(s) strings are touched; anything else comes back trimmed. For /l.php links on
     * l.facebook.com or lm.facebook.com, the first u query parameter is URL-decoded and used when
     * it is itself http(s); tracking parameters are then stripped either way.
     */
    fun unwrapFacebookRedirectUrl(rawUrl: String): String {
        val trimmed = rawUrl.trim()
        if (!trimmed.startsWith("http://", ignoreCase = true) &&
            !trimmed.startsWith("https://", ignoreCase = true)
        ) return trimmed

        var result = trimmed
        runCatching {
            val uri = URI(trimmed)
            val host = uri.host?.lowercase() ?: ""
            if (host == "l.facebook.com" || host == "lm.facebook.com") {
                val path = uri.path ?: ""
                if (path.startsWith("/l.php")) {
                    val query = uri.rawQuery ?: ""
                    // Uses rawQuery and splits on & before decoding, so an encoded & inside the
                    // target URL stays within the u value.
                    val encoded = query.split('&').mapNotNull { pair ->
                        val idx = pair.indexOf('=')
                        if (idx > 0 && pair.substring(0, idx) == "u") {
                            // A malformed percent escape throws here and is absorbed by the
                            // enclosing runCatching, leaving result as the trimmed input.
                            URLDecoder.decode(pair.substring(idx + 1), "UTF-8")
                        } else null
                    }.firstOrNull()
                    if (!encoded.isNullOrBlank() && (encoded.startsWith("http://", ignoreCase = true) ||
                            encoded.startsWith("https://", ignoreCase = true))
                    ) {
                        result = encoded
                    }
                }
            }
        }

        return stripFbclidParam(result)
    }

    /**
     * Drops query parameters named fbclid, __tn__ and __cft__[0] (its brackets literal or
     * percent-encoded), matched case-insensitively, and rebuilds the URL from string pieces of the
     * original. The input is returned untouched when it does not parse as a URI (literal brackets
     * aside), has no query, or loses no parameter.
     */
    private fun stripFbclidParam(url: String): String {
        val uri = runCatching { URI(url.replace("[", "%5B").replace("]", "%5D")) }.getOrNull() ?: return url
        if (uri.rawQuery == null) return url
        val query = url.substringAfter('?').substringBefore('#')
        val parts = query.split('&')
        val kept = parts.filter { pair ->
            val key = pair.substringBefore('=').lowercase().replace("%5b", "[").replace("%5d", "]")
            key != "fbclid" && key != "__tn__" && key != "__cft__[0]"
        }
        if (kept.size == parts.size) return url
        val newQuery = if (kept.isEmpty()) null else kept.joinToString("&")
        // Everything before the first '?', so scheme, host and path are all kept.
        val path = url.substringBefore('?')
        val fragment = url.substringAfter('#').takeIf { url.contains('#') && it.isNotEmpty() }
        return buildString {
            append(path)
            if (newQuery != null) append('?').append(newQuery)
            if (fragment != null) append('#').append(fragment)
        }
    }

    /**
     * Compares the first 60 characters of normalized text. Identical timestamps with equal
     * prefixes always match, even for empty text; otherwise timestamps within 120 seconds match
     * only when the prefix has at least 24 characters, so short or empty texts never pair across
     * different times.
     */
    private fun postsRepresentSameStory(a: FacebookPostData, b: FacebookPostData): Boolean {
        val ta = normalizeForKey(a.text).take(60)
        val tb = normalizeForKey(b.text).take(60)
        if (a.createdAtSec == b.createdAtSec && ta == tb) return true
        val dt = abs(a.createdAtSec - b.createdAtSec)
        if (dt <= 120 && ta.length >= 24 && ta == tb) return true
        return false
    }

    /**
     * Reads the first creation time, permalink and message text found anywhere under the story
     * node, collects attachment images, and picks one page-authored comment. Returns null when no
     * creation time is found.
     */
    private fun extractStoryNode(
        node: JsonObject,
        scope: String,
        canonicalUrl: String,
        pageId: String?,
        pageName: String,
    ): FacebookPostData? {
        val postId = node.str("post_id")?.takeIf { it.isNotBlank() }
        // Top-level values are read first; the walk below only fills those still missing, and only
        // nested permalinks must start with http.
        var createdAtSec = node.long("creation_time")
        var text = ""
        var permalinkUrl = node.str("wwwURL") ?: node.str("permalink_url")
        val images = linkedSetOf<String>()

        walkJsonObjects(node) { obj ->
            if (createdAtSec == null) createdAtSec = obj.long("creation_time")
            if (permalinkUrl == null) {
                permalinkUrl = (obj.str("wwwURL") ?: obj.str("permalink_url"))?.takeIf { it.startsWith("http") }
            }
            if (text.isEmpty()) {
                val msg = (obj["message"] as? JsonObject)?.str("text")?.trim().orEmpty()
                if (msg.isNotEmpty()) text = msg
            }
            // Attachments sitting directly on Comment objects are skipped so comment images do not
            // become post images; objects nested under a comment are still visited.
            if (obj.str("__typename") != "Comment") {
                val attachments = obj["attachments"] as? JsonArray
                attachments?.forEach { collectAttachmentImages(it, images) }
            }
        }

        val authorComments = mutableListOf<FacebookPinnedCommentData>()
        // Same page-author comment scan used for permalink pages, scoped like this post's
        // fingerprint.
        collectSameAuthorComments(node, pageId, pageName, canonicalUrl, scope, authorComments)
        val pinnedComment = selectBestPinnedAuthorComment(authorComments)

        val ts = createdAtSec ?: return null
        val fp = computePostFingerprint(scope, postId, ts, text, images.size)
        return FacebookPostData(
            fingerprint = fp,
            postId = postId,
            createdAtSec = ts,
            text = text,
            permalinkUrl = permalinkUrl ?: canonicalUrl,
            imageUrls = images.toList(),
            pinnedComment = pinnedComment,
        )
    }

    /**
     * Walks JSON and collects first-level comments authored by the Page.
     * Explicit `pinned_comment` objects are marked as pinned.
     */
    private fun collectSameAuthorComments(
        root: JsonElement,
        pageId: String?,
        pageName: String,
        canonicalUrl: String,
        scopeId: String,
        out: MutableList<FacebookPinnedCommentData>,
    ) {
        // One seen set per call, shared by all three detection paths below, so a comment found
        // both as pinned_comment and as a plain comment node is added once.
        val seen = HashSet<String>()

        // For each object, a pinned_comment wrapper is tried first (its inner comment, else the
        // wrapper itself), then featured interesting_top_level_comments entries, then the object
        // itself if it looks like a comment.
        walkJsonObjects(root) { obj ->
            (obj["pinned_comment"] as? JsonObject)?.let { pinnedWrapper ->
                (pinnedWrapper["comment"] as? JsonObject)?.let { comment ->
                    maybeAddComment(pageId, pageName, canonicalUrl, scopeId, seen, out, comment, forcedPinned = true, fromInterestingTop = true)
                } ?: maybeAddComment(pageId, pageName, canonicalUrl, scopeId, seen, out, pinnedWrapper, forcedPinned = true, fromInterestingTop = true)
            }

            (obj["interesting_top_level_comments"] as? JsonArray)?.forEach { el ->
                val comment = (el as? JsonObject)?.get("comment") as? JsonObject ?: return@forEach
                maybeAddComment(pageId, pageName, canonicalUrl, scopeId, seen, out, comment, forcedPinned = false, fromInterestingTop = true)
            }

            // An object counts as a comment by its __typename, or by having an author together
            // with body or preferred_body.
            val isCommentNode = obj.str("__typename") == "Comment" ||
                (obj.containsKey("author") && (obj.containsKey("body") || obj.containsKey("preferred_body")))
            if (!isCommentNode) return@walkJsonObjects

            // The walk visits a parent before its children, so a pinned wrapper's inner comment is
            // recorded as pinned before this plain pass reaches it and is then skipped as seen.
            maybeAddComment(pageId, pageName, canonicalUrl, scopeId, seen, out, obj, forcedPinned = false, fromInterestingTop = false)
        }
    }

    /**
     * Candidates keep discovery order, so within each tier (pinned, has URLs, any) the earliest
     * found wins.
     */
    private fun selectBestPinnedAuthorComment(candidates: List<FacebookPinnedCommentData>): FacebookPinnedCommentData? {
        if (candidates.isEmpty()) return null
        candidates.firstOrNull { it.isExplicitlyPinned }?.let { return it }
        candidates.firstOrNull { it.extractedUrls.isNotEmpty() }?.let { return it }
        return candidates.firstOrNull()
    }

    /**
     * Builds a comment record and appends it to out only when it is top-level, written by the
     * page, publishable, eligible and unseen; a repeat sighting can only upgrade an existing entry
     * to pinned.
     */
    private fun maybeAddComment(
        pageId: String?,
        pageName: String,
        canonicalUrl: String,
        scopeId: String,
        seen: HashSet<String>,
        out: MutableList<FacebookPinnedCommentData>,
        commentObj: JsonObject,
        forcedPinned: Boolean,
        fromInterestingTop: Boolean,
    ) {
        // A missing or non-integer depth counts as 0, so only comments with an explicit nonzero
        // depth are rejected.
        val depth = (commentObj["depth"] as? JsonPrimitive)?.intOrNull ?: 0
        if (depth != 0) return

        val author = commentObj["author"] as? JsonObject ?: return
        if (!isSameFacebookAuthor(commentObj, author, pageId, pageName, canonicalUrl)) return

        // preferred_body text wins over body; a preferred_body without text falls through to body,
        // and no text in either becomes empty.
        val text = commentObj["preferred_body"]?.let { body ->
            (body as? JsonObject)?.str("text")
        } ?: commentObj["body"]?.let { (it as? JsonObject)?.str("text") }.orEmpty()
        // Redirect links in the text are replaced by their targets before URLs are extracted and
        // before the text is fingerprinted.
        val cleanedText = unwrapUrlsInText(text.trim())

        val urls = linkedSetOf<String>()
        extractUrlsFromComment(commentObj, cleanedText, urls)

        val images = linkedSetOf<String>()
        commentObj["attachments"]?.let { attachments ->
            (attachments as? JsonArray)?.forEach { collectAttachmentImages(it, images) }
        }

        val isPinned = forcedPinned || isPinnedCommentObject(commentObj)
        // legacy_fbid is preferred over id; whichever is found becomes the dedupe key and the
        // fingerprint's sole input.
        val commentId = commentObj.str("legacy_fbid") ?: commentObj.str("id")
        // A missing created_time is stored as 0.
        val createdAt = commentObj.long("created_time") ?: 0L
        val fp = computeCommentFingerprint(scopeId, commentId, cleanedText, urls.toList())
        val data = FacebookPinnedCommentData(
            fingerprint = fp,
            commentId = commentId,
            authorName = author.str("name").orEmpty(),
            authorId = author.str("id"),
            createdAtSec = createdAt,
            text = cleanedText,
            extractedUrls = urls.toList(),
            imageUrls = images.toList(),
            isExplicitlyPinned = isPinned,
        )

        if (!data.hasPublishableContent) return
        // Only pinned comments, featured `interesting_top_level_comments`, or comments that
        // publish links/images.
        val eligible = isPinned || fromInterestingTop || data.extractedUrls.isNotEmpty() ||
            data.imageUrls.isNotEmpty()
        if (!eligible) return
        // Without an id the fingerprint is the key, so id-less comments dedupe by normalized text
        // and URLs.
        val dedupeKey = commentId ?: fp
        if (seen.add(dedupeKey)) {
            out.add(data)
        } else if (isPinned) {
            val idx = out.indexOfFirst { (it.commentId ?: it.fingerprint) == dedupeKey }
            if (idx >= 0 && !out[idx].isExplicitlyPinned) {
                out[idx] = out[idx].copy(isExplicitlyPinned = true)
            }
        }
    }

    /**
     * Tries four signals in order: matching author id, an author URL that normalizes to
     * canonicalUrl, an author badge with a matching or blank page name, and a name match when the
     * author type is Page or absent. Example: author 'Example Page' typed User with no badge and
     * no id or URL match returns false.
     */
    private fun isSameFacebookAuthor(
        commentObj: JsonObject,
        author: JsonObject,
        pageId: String?,
        pageName: String,
        canonicalUrl: String,
    ): Boolean {
        val authorId = author.str("id")?.trim()
        if (!pageId.isNullOrBlank() && !authorId.isNullOrBlank() && authorId == pageId.trim()) {
            return true
        }

        val authorUrl = author.str("url")?.trim()
        if (!authorUrl.isNullOrBlank()) {
            // Compared case-insensitively with canonicalUrl exactly as passed, so this signal only
            // fires when canonicalUrl is in the form FacebookUrlNormalizer.normalize returns.
            val normalized = FacebookUrlNormalizer.normalize(authorUrl)
            if (normalized != null && normalized.equals(canonicalUrl, ignoreCase = true)) {
                return true
            }
        }

        val hasAuthorBadge = hasAuthorIdentityBadge(commentObj)
        val authorName = author.str("name")?.trim().orEmpty()
        // With a blank pageName, any author badge alone is accepted.
        if (hasAuthorBadge && (pageName.isBlank() || authorName.equals(pageName.trim(), ignoreCase = true))) {
            return true
        }

        val authorType = author.str("__typename")
        if (pageName.isNotBlank() && authorName.equals(pageName.trim(), ignoreCase = true) &&
            (authorType.equals("Page", ignoreCase = true) || authorType == null)
        ) {
            return true
        }

        return false
    }

    /**
     * Boolean flags are checked first; otherwise the whole badge renderer is serialized and
     * matched on the substring 'pin' anywhere in it, keys included.
     */
    private fun isPinnedCommentObject(commentObj: JsonObject): Boolean {
        if ((commentObj["is_pinned"] as? JsonPrimitive)?.booleanOrNull == true) return true
        if ((commentObj["is_author_pinned"] as? JsonPrimitive)?.booleanOrNull == true) return true

        val badgeRenderer = commentObj["comment_upper_badge_renderer"]
        if (badgeRenderer is JsonObject) {
            val rawBadge = badgeRenderer.toString().lowercase()
            if (rawBadge.contains("pin")) return true
        }
        return false
    }

    /**
     * Searches the badge renderer subtree for an is_author flag, an author-badge typename, or a
     * label reading author or creator; once found, the remaining visits return at once though the
     * walk still reaches them.
     */
    private fun hasAuthorIdentityBadge(commentObj: JsonObject): Boolean {
        val badges = commentObj["comet_comment_author_name_and_badges_renderer"] as? JsonObject
            ?: return false
        var found = false
        walkJsonObjects(badges) { obj ->
            if (found) return@walkJsonObjects
            if ((obj["is_author"] as? JsonPrimitive)?.booleanOrNull == true) {
                found = true
                return@walkJsonObjects
            }
            val typeName = (obj.str("__typename") ?: "").lowercase()
            if (typeName.contains("authorbadge") || typeName.contains("author_badge")) {
                found = true
                return@walkJsonObjects
            }
            val label = obj.str("text") ?: obj.str("label") ?: obj.str("badge_text") ?: ""
            if (label.trim().equals("author", ignoreCase = true) ||
                label.trim().equals("creator", ignoreCase = true)
            ) {
                found = true
            }
        }
        return found
    }

    /**
     * Gathers URLs from plain-text matches, from entity links in body ranges, and from link fields
     * anywhere under attachments. Each is unwrapped from redirects and kept only if
     * isExternalOrLinkUrl accepts it; the linked set drops duplicates while keeping first-seen
     * order.
     */
    private fun extractUrlsFromComment(commentObj: JsonObject, cleanedText: String, out: LinkedHashSet<String>) {
        INLINE_URL_REGEX.findAll(cleanedText).forEach { match ->
            val cleaned = unwrapFacebookRedirectUrl(match.value.trimEnd('.', ',', ';', ')', ']', '!'))
            if (isExternalOrLinkUrl(cleaned)) out.add(cleaned)
        }

        // Both bodies are read, since ranges may appear on either.
        for (bodyKey in listOf("preferred_body", "body")) {
            val body = commentObj[bodyKey] as? JsonObject ?: continue
            val ranges = body["ranges"] as? JsonArray ?: continue
            for (range in ranges) {
                val entity = (range as? JsonObject)?.get("entity") as? JsonObject ?: continue
                val url = entity.str("external_url") ?: entity.str("url") ?: continue
                val cleaned = unwrapFacebookRedirectUrl(url)
                if (isExternalOrLinkUrl(cleaned)) out.add(cleaned)
            }
        }

        val attachments = commentObj["attachments"] as? JsonArray ?: return
        // Per object, external_url is preferred, then web_link.url, target.external_url, and
        // finally a bare url.
        walkJsonObjects(attachments) { obj ->
            val url = obj.str("external_url")
                ?: (obj["web_link"] as? JsonObject)?.str("url")
                ?: (obj["target"] as? JsonObject)?.str("external_url")
                ?: obj.str("url")
            if (!url.isNullOrBlank()) {
                val cleaned = unwrapFacebookRedirectUrl(url)
                if (isExternalOrLinkUrl(cleaned)) out.add(cleaned)
            }
        }
    }

    /**
     * Skips the regex pass unless the text contains a redirect path or an fbclid parameter;
     * otherwise every inline URL is passed through unwrapFacebookRedirectUrl.
     */
    private fun unwrapUrlsInText(text: String): String {
        if (!text.contains("facebook.com/l.php", ignoreCase = true) &&
            !text.contains("fbclid=", ignoreCase = true)
        ) return text
        return INLINE_URL_REGEX.replace(text) { match ->
            unwrapFacebookRedirectUrl(match.value)
        }
    }

    /**
     * Rejects non-http(s) strings, URLs containing fbcdn.net or fbsbx.com, and hashtag pages;
     * every other http(s) URL counts, including ordinary facebook.com links.
     */
    private fun isExternalOrLinkUrl(url: String): Boolean {
        if (!url.startsWith("http://", ignoreCase = true) && !url.startsWith("https://", ignoreCase = true)) {
            return false
        }
        val lower = url.lowercase()
        if (lower.contains("fbcdn.net") || lower.contains("fbsbx.com")) return false
        if (lower.contains("facebook.com/hashtag/")) return false
        return true
    }

    /**
     * For each object with a media child, takes the first http URI among viewer_image,
     * photo_image, image, preferred_thumbnail.image and thumbnailImage, so one media object adds
     * at most one image.
     */
    private fun collectAttachmentImages(attachment: JsonElement, out: LinkedHashSet<String>) {
        walkJsonObjects(attachment) { obj ->
            val media = obj["media"] as? JsonObject ?: return@walkJsonObjects
            val uri = (media["viewer_image"] as? JsonObject)?.str("uri")
                ?: (media["photo_image"] as? JsonObject)?.str("uri")
                ?: (media["image"] as? JsonObject)?.str("uri")
                ?: ((media["preferred_thumbnail"] as? JsonObject)?.get("image") as? JsonObject)?.str("uri")
                ?: (media["thumbnailImage"] as? JsonObject)?.str("uri")
            if (!uri.isNullOrBlank() && uri.startsWith("http")) out.add(uri)
        }
    }

    /**
     * Finds the first marker, the first keyPrefix after it, then the next '{', and returns the
     * balanced object text by counting braces outside string literals; backslash escapes are
     * honored so a quoted brace or quote does not end it. Returns null when an anchor is missing
     * or the braces never balance.
     */
    private fun extractJsonObjectAfterMarker(source: String, marker: String, keyPrefix: String): String? {
        val markerIdx = source.indexOf(marker)
        if (markerIdx < 0) return null
        val keyIdx = source.indexOf(keyPrefix, markerIdx)
        if (keyIdx < 0) return null
        val start = source.indexOf('{', keyIdx + keyPrefix.length)
        if (start < 0) return null

        var depth = 0
        var inString = false
        var escaped = false
        for (i in start until source.length) {
            val c = source[i]
            if (inString) {
                if (escaped) escaped = false
                else if (c == '\\') escaped = true
                else if (c == '"') inString = false
                continue
            }
            when (c) {
                '"' -> inString = true
                '{' -> depth++
                '}' -> {
                    // Scanning starts at the opening brace, so depth returns to 0 only at its
                    // matching close.
                    depth--
                    if (depth == 0) return source.substring(start, i + 1)
                }
            }
        }
        return null
    }

    /**
     * Maps each meta tag's property, or else its name, lowercased, to its unescaped content; the
     * first tag with a given key wins, and tags lacking a key or content are skipped.
     */
    private fun extractMetaTags(html: String): Map<String, String> {
        val tags = mutableMapOf<String, String>()
        for (match in META_TAG_REGEX.findAll(html)) {
            val tag = match.value
            val attrs = mutableMapOf<String, String>()
            for (attrMatch in ATTR_REGEX.findAll(tag)) {
                // Attribute names are lowercased, so a repeated attribute in one tag keeps its
                // last value.
                val key = attrMatch.groupValues[1].lowercase()
                val value = attrMatch.groupValues[2].ifEmpty { attrMatch.groupValues[3] }
                attrs[key] = unescapeHtml(value)
            }
            val key = attrs["property"] ?: attrs["name"] ?: continue
            attrs["content"]?.let { tags.putIfAbsent(key.lowercase(), it) }
        }
        return tags
    }

    /**
     * Removes a leading counts sentence by cutting after 'talking about this.' or, failing that,
     * after 'likes.'; otherwise strips a leading 'Name.' prefix. Example: 'Foo. 1,234 likes.
     * Bakery in town' gives 'Bakery in town'.
     */
    private fun extractBioFromOgDescription(ogDesc: String, name: String?): String {
        if (ogDesc.isBlank()) return ""
        val talking = ogDesc.indexOf("talking about this.", ignoreCase = true)
        if (talking >= 0) return ogDesc.substring(talking + "talking about this.".length).trim()
        val likes = ogDesc.indexOf("likes.", ignoreCase = true)
        if (likes >= 0) return ogDesc.substring(likes + "likes.".length).trim()
        if (!name.isNullOrBlank() && ogDesc.startsWith("$name.", ignoreCase = true)) {
            return ogDesc.substring(name.length + 1).trim()
        }
        return ogDesc
    }

    /**
     * Suffixes are removed in sequence, so 'Foo - Home | Facebook' becomes 'Foo' and 'Foo |
     * Facebook' also becomes 'Foo'.
     */
    private fun cleanFacebookTitle(title: String): String =
        title.removeSuffix(" - Home | Facebook")
            .removeSuffix(" | Facebook")
            .removeSuffix(" - Facebook")
            .trim()

    /**
     * Exactly 'facebook', or any of the listed phrases, marks a login or error page; checks run on
     * lowercased text.
     */
    private fun isLoginWallTitle(title: String): Boolean {
        val lower = title.lowercase()
        return lower == "facebook" ||
            lower.contains("log in or sign up") ||
            lower.contains("log into facebook") ||
            lower.contains("content not found") ||
            lower.contains("page not found")
    }

    /**
     * Compares the first number of the first s or p prefixed WxH pattern (2 to 4 digits each);
     * URLs without one count as 400. So a candidate marked s200x200 does not beat an unmarked
     * existing URL, while s960x960 does.
     */
    private fun isHigherResAvatar(candidate: String, existing: String?): Boolean {
        if (existing.isNullOrBlank()) return true
        fun sizeHint(url: String): Int {
            Regex("""[sp](\d{2,4})x(\d{2,4})""").find(url)?.let {
                return it.groupValues.getOrNull(1)?.toIntOrNull() ?: 400
            }
            return 400
        }
        return sizeHint(candidate) > sizeHint(existing)
    }

    /**
     * Lowercases, collapses whitespace runs to one space and trims; used by every text-based
     * fingerprint and story comparison.
     */
    private fun normalizeForKey(text: String): String {
        val lower = text.lowercase()
        val collapsed = Regex("""\s+""").replace(lower, " ")
        return collapsed.trim()
    }

    /**
     * Named entities are replaced first, then hexadecimal and decimal numeric references, and
     * &amp; last; invalid code points are left as written. Decoding &amp; last keeps '&amp;lt;'
     * as the literal text '&lt;'.
     */
    internal fun unescapeHtml(input: String): String {
        if (!input.contains('&')) return input
        var out = input
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&quot;", "\"")
            .replace("&#039;", "'")
            .replace("&#39;", "'")
            .replace("&apos;", "'")
            .replace("&nbsp;", " ")
        // A digit run too long for Int makes toIntOrNull return null, leaving the reference as
        // written.
        out = Regex("""&#x([0-9A-Fa-f]+);""").replace(out) { m ->
            m.groupValues[1].toIntOrNull(16)?.let { cp ->
                if (Character.isValidCodePoint(cp)) String(Character.toChars(cp)) else m.value
            } ?: m.value
        }
        out = Regex("""&#(\d+);""").replace(out) { m ->
            m.groupValues[1].toIntOrNull()?.let { cp ->
                if (Character.isValidCodePoint(cp)) String(Character.toChars(cp)) else m.value
            } ?: m.value
        }
        return out.replace("&amp;", "&")
    }

    /**
     * Pre-order depth-first: the visitor sees an object before any of its descendants, and array
     * elements in order; recursion depth follows JSON nesting depth.
     */
    private fun walkJsonObjects(element: JsonElement, visitor: (JsonObject) -> Unit) {
        when (element) {
            is JsonObject -> {
                visitor(element)
                element.values.forEach { walkJsonObjects(it, visitor) }
            }
            is JsonArray -> element.forEach { walkJsonObjects(it, visitor) }
            else -> Unit
        }
    }

    /**
     * Returns only JSON string values; numbers, booleans, null and nested structures give null.
     */
    private fun JsonObject.str(key: String): String? =
        (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

    /**
     * longOrNull parses the primitive's content, so both numbers and numeric strings are accepted;
     * anything else gives null.
     */
    private fun JsonObject.long(key: String): Long? =
        (this[key] as? JsonPrimitive)?.longOrNull
}
