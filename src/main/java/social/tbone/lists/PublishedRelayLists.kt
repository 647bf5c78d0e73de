/*
 * Pulls relay URLs from kind-10002 events and Blossom server URLs from kind-10063 events. Each
 * function returns an empty list for any other kind. Otherwise it keeps tags with one name,
 * normalizes their values and drops any that fail. It then removes duplicates, keeping the first,
 * and caps the result. Relay values pass through normalizeRelayUrl, which checks scheme and host
 * before calling RelayPool.normalize.
 */
package social.tbone.lists

import java.net.URI
import java.util.Locale
import social.tbone.media.blossom.BlossomServerUrl
import social.tbone.nostr.Event
import social.tbone.nostr.relay.RelayPool

object PublishedRelayLists {
    /**
     * The caps apply after deduplication, so 150 tags holding 60 distinct URLs yield all 60.
     */
    const val MAX_PREFERRED_RELAYS = 100
    const val MAX_BLOSSOM_SERVERS = 100

    // Kind 10063: Blossom server list
    fun blossomServers(event: Event): List<String> =
        if (event.kind != 10063) {
            emptyList()
        } else {
            // A tag with no value, or one BlossomServerUrl.normalize rejects, is skipped.
            event.parsedTags.asSequence()
                .filter { it.name == "server" }
                .mapNotNull { it.value()?.let { value -> BlossomServerUrl.normalize(value) } }
                .distinct()
                .take(MAX_BLOSSOM_SERVERS)
                .toList()
        }

    // Kind 10002: relay list
    fun allRelays(event: Event): List<String> =
        if (event.kind != RelayFileFormat.RELAY_KIND) {
            emptyList()
        } else {
            event.parsedTags.asSequence()
                .filter { it.name == "r" }
                .mapNotNull { tag -> tag.value()?.let { normalizeRelayUrl(it) } }
                .distinct()
                .take(MAX_PREFERRED_RELAYS)
                .toList()
        }

    fun preferredRelays(event: Event): List<String> =
        if (event.kind != RelayFileFormat.RELAY_KIND) {
            emptyList()
        } else {
            // An r tag with no third element, or one equal to exactly "read", is kept, so
            // write-only relays are left out.
            event.parsedTags.asSequence()
                .filter { it.name == "r" }
                .filter { tag -> tag.value(2).let { it == null || it == "read" } }
                .mapNotNull { tag -> tag.value()?.let { normalizeRelayUrl(it) } }
                .distinct()
                .take(MAX_PREFERRED_RELAYS)
                .toList()
        }

    /**
     * Returns `(url, marker)` pairs preserving the kind-10002 read/write markers:
     *  - `marker == null`  → unmarked or unrecognised marker
     *  - `marker == "read"`  → read only
     *  - `marker == "write"` → write only
     */
    fun allRelaysWithMarkers(event: Event): List<RelayFileFormat.RelayMarker> =
        if (event.kind != RelayFileFormat.RELAY_KIND) {
            emptyList()
        } else {
            event.parsedTags.asSequence()
                .filter { it.name == "r" }
                .mapNotNull { tag ->
                    val rawUrl = tag.value() ?: return@mapNotNull null
                    val url = normalizeRelayUrl(rawUrl) ?: return@mapNotNull null
                    // Markers are lowercased first, so "READ" becomes "read"; any other text
                    // becomes null, the same as no marker.
                    val marker = tag.value(2)?.lowercase(Locale.ROOT)?.takeIf { it == "read" || it == "write" }
                    RelayFileFormat.RelayMarker(url = url, marker = marker)
                }
                .distinctBy { it.url }
                .take(MAX_PREFERRED_RELAYS)
                .toList()
        }

    private fun normalizeRelayUrl(raw: String): String? {
        val value = raw.trim()
        // URI throws on malformed input, and runCatching turns that into null.
        val uri = runCatching { URI(value) }.getOrNull() ?: return null
        // Only ws/wss relays with a host and no user info are accepted.
        val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: return null
        if (scheme != "wss" && scheme != "ws") return null
        val host = uri.host
        if (host.isNullOrBlank()) return null
        if (uri.rawUserInfo != null) return null
        return RelayPool.normalize(value).replaceFirst(Regex("^${Regex.escape(uri.scheme)}://"), "$scheme://")
    }
}
