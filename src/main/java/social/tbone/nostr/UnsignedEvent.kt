/*
 * A Nostr event before it has an id and a signature.
 */
package social.tbone.nostr

import kotlinx.serialization.json.JsonArray

data class UnsignedEvent(
    val pubkey: String,
    val createdAt: Long,
    val kind: Int,
    val tags: List<JsonArray>,
    val content: String,
)
