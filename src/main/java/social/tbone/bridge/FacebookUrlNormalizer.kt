/*
 * Turns user-typed Facebook handles, ids or URLs into one canonical URL string, or null when the
 * input is not accepted. normalize has two routes. Input with no '/' or ':' is checked as a bare
 * handle or numeric id. Anything else is parsed as a URI, its host is checked against
 * ALLOWED_HOSTS, and its path segments are matched against special prefixes before the
 * single-handle fallback. displayHandle turns the canonical URLs back into short labels, and both
 * methods share extractQueryParam for the id query value.
 */
package social.tbone.bridge

import java.net.URI
import java.net.URLDecoder
import java.util.Locale

/**
 * Normalises Facebook profile / page URLs into a canonical
 * `https://www.facebook.com/<handle>` form.
 *
 * Facebook accounts often appear under the same identifier through multiple
 * URL variants (`m.facebook.com`, `mbasic.facebook.com`, query strings,
 * trailing slashes); this maps them to a single representation per account.
 *
 * Accepted inputs:
 *   - plain handle (`zuck`, `meta`)
 *   - `@`-prefixed handle (`@zuck`)
 *   - bare numeric id (becomes `profile.php?id=<id>`)
 *   - mobile / desktop URLs (`facebook.com/...`, `www.facebook.com/...`,
 *     `m.facebook.com/...`, `mbasic.facebook.com/...`, `web.facebook.com/...`)
 *   - `https://facebook.com/profile.php?id=12345`
 *   - `https://www.facebook.com/people/<slug>/<id>/` and
 *     `https://www.facebook.com/pages/<slug>/<id>/` (a trailing numeric id is
 *     kept as `?id=` on the canonical URL)
 *   - `https://www.facebook.com/p/<slug>`
 *   - `https://www.facebook.com/pg/<slug>`
 *
 * Rejected inputs (returns null):
 *   - non-facebook hosts
 *   - bare hostnames or domains typed instead of a handle
 *   - URLs whose first path segment is a known non-profile section
 *     (login, watch, marketplace, settings, ...)
 *   - empty handles or handles outside the allowed character set
 */
object FacebookUrlNormalizer {

    /**
     * Compared against the lowercased host by exact match, so any subdomain not listed here is
     * rejected.
     */
    private val ALLOWED_HOSTS = setOf(
        "facebook.com",
        "www.facebook.com",
        "m.facebook.com",
        "mbasic.facebook.com",
        "web.facebook.com",
        "mobile.facebook.com",
        "touch.facebook.com",
        "fb.com",
        "www.fb.com",
        "m.fb.com",
    )

    /**
     * Matched against the lowercased first path segment, only after the profile.php, people/pages,
     * p and pg cases have been tried.
     */
    private val IGNORED_FIRST_SEGMENTS = setOf(
        "home.php",
        "login",
        "login.php",
        "watch",
        "marketplace",
        "notifications",
        "messages",
        "settings",
        "help",
        "policies",
        "privacy",
        "sharer",
        "sharer.php",
        "dialog",
        "plugins",
    )

    // Facebook vanity handles: letters, digits, periods, dashes, underscores.
    private val HANDLE_REGEX = Regex("^[A-Za-z0-9._-]{1,100}$")
    /**
     * Ids stay strings end to end, so 30 digits never overflow a numeric type.
     */
    private val NUMERIC_ID_REGEX = Regex("^[0-9]{1,30}$")

    /**
     * @return canonical `https://www.facebook.com/<handle>` or
     *         `https://www.facebook.com/profile.php?id=<id>` / null if [raw]
     *         can't be resolved to a known profile or named page.
     */
    fun normalize(raw: String): String? {
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) return null

        // Bare handle / numeric id (no URL structure).
        if (!trimmed.contains('/') && !trimmed.contains(':')) {
            // The trim runs after removing '@', so "@ zuck" still yields "zuck".
            val handle = trimmed.removePrefix("@").trim()
            if (handle.isEmpty()) return null
            if (NUMERIC_ID_REGEX.matches(handle)) {
                return "https://www.facebook.com/profile.php?id=$handle"
            }
            // Rejects inputs such as "example.com" or "fb.com", while "john.doe" passes on to the
            // handle check.
            if (handle.lowercase() in ALLOWED_HOSTS || handle.lowercase().endsWith(".com") || handle.lowercase().endsWith(".org") || handle.lowercase().endsWith(".net") || handle.lowercase().endsWith(".io")) {
                // User typed a hostname or domain instead of a handle.
                return null
            }
            return if (HANDLE_REGEX.matches(handle)) "https://www.facebook.com/$handle" else null
        }

        // A scheme is added so that URI parses "facebook.com/zuck" with a host rather than as a
        // relative path.
        val withScheme = if (trimmed.startsWith("http://", ignoreCase = true) || trimmed.startsWith("https://", ignoreCase = true)) {
            trimmed
        } else {
            "https://$trimmed"
        }

        // Malformed input, such as a string with spaces, makes the URI constructor throw, and that
        // becomes null here.
        val uri = runCatching { URI(withScheme) }.getOrNull() ?: return null
        val host = uri.host?.lowercase() ?: return null
        if (host !in ALLOWED_HOSTS) return null

        // rawPath keeps percent-escapes, so segments stay encoded, and empty pieces from "//" or
        // trailing slashes are dropped: "/zuck/" gives ["zuck"].
        val segments = uri.rawPath.orEmpty().trim('/').split('/').filter { it.isNotBlank() }
        if (segments.isEmpty()) return null

        val first = segments[0]
        val firstLower = first.lowercase(Locale.ROOT)

        // /profile.php?id=12345
        if (firstLower == "profile.php") {
            // For "?ref=x&id=123" this yields "123", already URL-decoded.
            val id = extractQueryParam(uri.rawQuery, "id")?.trim()
            return if (!id.isNullOrEmpty() && NUMERIC_ID_REGEX.matches(id)) {
                "https://www.facebook.com/profile.php?id=$id"
            } else {
                null
            }
        }

        // /people/<slug>/<id> or /pages/<slug>/<id> — preserve the numeric id by converting to ?id=.
        if (firstLower == "people" || firstLower == "pages") {
            // A lone "/people" or "/pages" falls through to the handle check below.
            if (segments.size >= 2) {
                // Only the final segment is tested: "/people/jane/123/photos" has no numeric tail,
                // so the whole path is kept.
                val maybeId = segments.last()
                if (NUMERIC_ID_REGEX.matches(maybeId)) {
                    return "https://www.facebook.com/profile.php?id=$maybeId"
                }
                // No trailing numeric id: keep the full path.
                return "https://www.facebook.com/" + segments.joinToString("/")
            }
        }

        // /p/<slug>
        if (firstLower == "p" && segments.size >= 2) {
            // The slug is copied without a HANDLE_REGEX check, unlike the pg case.
            return "https://www.facebook.com/p/${segments[1]}"
        }

        // /pg/<slug> — reduced to the plain slug.
        if (firstLower == "pg" && segments.size >= 2) {
            val slug = segments[1]
            return if (HANDLE_REGEX.matches(slug)) "https://www.facebook.com/$slug" else null
        }

        if (firstLower in IGNORED_FIRST_SEGMENTS) return null

        // Plain handle, single segment.
        val cleanHandle = first.removePrefix("@")
        // Only the first segment counts, so "/zuck/photos" becomes ".../zuck".
        if (!HANDLE_REGEX.matches(cleanHandle)) return null
        return "https://www.facebook.com/$cleanHandle"
    }

    /**
     * Returns the human-facing handle for a canonical URL: the path without
     * surrounding slashes, or `id:<id>` for `profile.php?id=<id>` URLs. Falls
     * back to [canonicalUrl] when it can't be parsed or has no path.
     */
    fun displayHandle(canonicalUrl: String): String {
        val uri = runCatching { URI(canonicalUrl) }.getOrNull() ?: return canonicalUrl
        val path = uri.rawPath.orEmpty().trim('/')
        if (path.equals("profile.php", ignoreCase = true)) {
            val id = extractQueryParam(uri.rawQuery, "id")
            if (!id.isNullOrBlank()) return "id:$id"
        }
        return path.ifBlank { canonicalUrl }
    }

    private fun extractQueryParam(rawQuery: String?, key: String): String? {
        if (rawQuery.isNullOrBlank()) return null
        // The first pair whose undecoded key equals key exactly, case-sensitively, wins. A bare
        // "id" with no '=' gives an empty value.
        return rawQuery.split('&').firstNotNullOfOrNull { pair ->
            val idx = pair.indexOf('=')
            val k = if (idx >= 0) pair.substring(0, idx) else pair
            if (k == key) {
                val v = if (idx >= 0) pair.substring(idx + 1) else ""
                // URLDecoder turns '+' into a space. A bad escape such as "%zz" throws, and the
                // raw value is kept.
                runCatching { URLDecoder.decode(v, "UTF-8") }.getOrDefault(v)
            } else {
                null
            }
        }
    }
}
