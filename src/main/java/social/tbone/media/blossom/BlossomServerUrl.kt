/*
 * Blossom server URL rules: one normalized form per server, blob URLs and the bare domain.
 */
package social.tbone.media.blossom

import java.net.URI

object BlossomServerUrl {
    /** Lowercased scheme and host without trailing slashes, or null for anything but an http(s) URL with a host. */
    fun normalize(raw: String): String? {
        val t = raw.trim().trimEnd('/')
        val uri = runCatching { URI(t) }.getOrNull() ?: return null
        val scheme = uri.scheme?.lowercase() ?: return null
        if (scheme != "http" && scheme != "https") return null
        if (uri.host.isNullOrBlank()) return null
        val rest = t.substringAfter("://")
        val authority = rest.substringBefore('/')
        return "$scheme://${authority.lowercase()}${rest.substring(authority.length)}"
    }

    /** <server>/<sha256>[.ext] */
    fun blob(server: String, sha256: String, ext: String): String {
        val base = normalize(server) ?: server.trimEnd('/')
        return if (ext.isBlank()) "$base/$sha256" else "$base/$sha256.$ext"
    }

    /** The host of [server], or the text itself when it has none. */
    fun domain(server: String): String =
        runCatching { URI(server.trim()).host }.getOrNull()?.lowercase() ?: server
}
