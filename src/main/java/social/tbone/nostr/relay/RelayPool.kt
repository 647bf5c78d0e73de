/*
 * Relay URL rules shared by publishing and relay-list import: one normalized form per relay, and
 * the check that a URL is a ws(s) relay at all.
 */
package social.tbone.nostr.relay

import java.net.URI

object RelayPool {
    /**
     * Trims, lowercases the scheme and host and drops trailing slashes, so "WSS://Relay.X/" and
     * "wss://relay.x" give the same URL. Text without a scheme is only trimmed.
     */
    fun normalize(url: String): String {
        val t = url.trim().trimEnd('/')
        val sep = t.indexOf("://")
        if (sep <= 0) return t
        val rest = t.substring(sep + 3)
        val host = rest.substringBefore('/')
        return t.substring(0, sep).lowercase() + "://" + host.lowercase() + rest.substring(host.length)
    }

    /** True for a ws:// or wss:// URL with a host and no user info. */
    fun isValidRelayUrl(url: String): Boolean {
        val uri = runCatching { URI(url.trim()) }.getOrNull() ?: return false
        val scheme = uri.scheme?.lowercase() ?: return false
        return (scheme == "ws" || scheme == "wss") && !uri.host.isNullOrBlank() && uri.rawUserInfo == null
    }
}
