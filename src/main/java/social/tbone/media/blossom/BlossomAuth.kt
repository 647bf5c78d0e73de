/*
 * Builds the Authorization header Blossom servers take: a signed kind 24242 event, base64-encoded
 * behind "Nostr ".
 */
package social.tbone.media.blossom

import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import social.tbone.account.signer.NostrSigner
import social.tbone.nostr.Event
import social.tbone.nostr.UnsignedEvent

object BlossomAuth {
    const val KIND = 24242
    private const val LIFETIME_SEC = 10 * 60L

    /**
     * Throws when the signer fails, through getOrThrow. The header is a signed event whose tags
     * are the verb, the lowercased hash, the size and an expiry, with one "server" tag per
     * required server.
     */
    suspend fun header(
        signer: NostrSigner,
        verb: String,
        content: String,
        sha256: String,
        sizeBytes: Long,
        requiredServers: List<String>,
    ): String {
        // Time is in seconds, so with now = 1000 the expiration tag is 1600, ten minutes later.
        val now = System.currentTimeMillis() / 1000
        val tags = listOf(
            tag("t", verb),
            tag("x", sha256.lowercase()),
            tag("size", sizeBytes.toString()),
            tag("expiration", (now + LIFETIME_SEC).toString()),
        ) + requiredServers.map { tag("server", BlossomServerUrl.domain(it)) }
        val event = signer.signEvent(UnsignedEvent(signer.pubkey, now, KIND, tags, content)).getOrThrow()
        val json = Json.encodeToString(Event.serializer(), event)
        return "Nostr " + Base64.getEncoder().encodeToString(json.toByteArray(Charsets.UTF_8))
    }

    /**
     * Builds one tag as a JSON array of strings.
     */
    private fun tag(vararg items: String) = JsonArray(items.map { JsonPrimitive(it) })
}
