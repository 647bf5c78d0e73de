/*
 * Turns user-typed Bluesky, Mastodon and Telegram handles or profile URLs into the identifiers the
 * fetcher asks each platform for, or null when the input is not accepted. FacebookUrlNormalizer
 * does the same for Facebook.
 */
package social.tbone.bridge

import java.net.URI

object SocialBridgeUrlNormalizer {

    /** A Fediverse account: username on an instance, with its profile URL and @user@host form. */
    data class MastodonHandle(
        val username: String,
        val instanceHost: String,
    ) {
        val canonicalUrl: String get() = "https://$instanceHost/@$username"
        val displayHandle: String get() = "@$username@$instanceHost"
    }

    private val BSKY_HANDLE_REGEX = Regex("^[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)+$")
    private val DID_REGEX = Regex("^did:(plc|web):[A-Za-z0-9._:%-]+$")
    private val FEDI_USER_REGEX = Regex("^[A-Za-z0-9_.-]{1,64}$")
    private val HOST_REGEX = Regex("^[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)+(:[0-9]{1,5})?$")
    private val TELEGRAM_REGEX = Regex("^[A-Za-z][A-Za-z0-9_]{3,31}$")

    /**
     * A handle ("alice.bsky.social", "@alice.bsky.social"), a DID, or a bsky.app profile URL give
     * the actor (handle lowercased, DID as written).
     */
    fun extractBlueskyActor(url: String): String? {
        val t = url.trim().removePrefix("@")
        if (t.isEmpty()) return null
        if (DID_REGEX.matches(t)) return t
        if (!t.contains('/')) return t.lowercase().takeIf { BSKY_HANDLE_REGEX.matches(it) }
        val uri = uriOf(t) ?: return null
        if (uri.host?.lowercase()?.removePrefix("www.") != "bsky.app") return null
        val segments = uri.rawPath.orEmpty().split('/').filter { it.isNotBlank() }
        if (segments.size < 2 || segments[0] != "profile") return null
        return extractBlueskyActor(java.net.URLDecoder.decode(segments[1], "UTF-8").takeIf { !it.contains('/') } ?: return null)
    }

    /**
     * "@user@host", "user@host" or "https://host/@user" give the handle; a remote account's
     * profile URL "https://host/@user@home" gives the account on its own instance, home.
     */
    fun parseMastodonHandle(url: String): MastodonHandle? {
        val t = url.trim()
        if (t.isEmpty()) return null
        val (user, host) = if (!t.contains('/')) {
            val parts = t.removePrefix("@").split('@')
            if (parts.size != 2) return null
            parts[0] to parts[1]
        } else {
            val uri = uriOf(t) ?: return null
            val first = uri.rawPath.orEmpty().split('/').firstOrNull { it.isNotBlank() } ?: return null
            if (!first.startsWith("@")) return null
            val remote = first.removePrefix("@").split('@')
            remote[0] to (remote.getOrNull(1) ?: uri.rawAuthority ?: return null)
        }
        if (!FEDI_USER_REGEX.matches(user) || !HOST_REGEX.matches(host)) return null
        return MastodonHandle(username = user, instanceHost = host.lowercase())
    }

    /** "durov", "@durov", "t.me/durov" or "https://t.me/s/durov" give "durov". */
    fun normalizeTelegramChannel(url: String): String? {
        val t = url.trim().removePrefix("@")
        if (t.isEmpty()) return null
        val name = if (!t.contains('/')) t else {
            val uri = uriOf(t) ?: return null
            val host = uri.host?.lowercase()?.removePrefix("www.") ?: return null
            if (host != "t.me" && host != "telegram.me") return null
            val segments = uri.rawPath.orEmpty().split('/').filter { it.isNotBlank() }
            (if (segments.firstOrNull() == "s") segments.getOrNull(1) else segments.firstOrNull()) ?: return null
        }
        return name.takeIf { TELEGRAM_REGEX.matches(it) }
    }

    private fun uriOf(text: String): URI? {
        val withScheme = if (text.contains("://")) text else "https://$text"
        return runCatching { URI(withScheme) }.getOrNull()
    }
}
