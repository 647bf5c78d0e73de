/*
 * A signed Nostr event in its NIP-01 form, serializable to the JSON that relays expect.
 */
package social.tbone.nostr

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive

@Serializable
data class Event(
    val id: String,
    val pubkey: String,
    @SerialName("created_at") val createdAt: Long,
    val kind: Int,
    val tags: List<JsonArray>,
    val content: String,
    val sig: String,
) {
    /** One tag as text: [name] is its first item, value(i) its item i or null. */
    class Tag(private val items: List<String?>) {
        val name: String? get() = items.getOrNull(0)
        fun value(index: Int = 1): String? = items.getOrNull(index)
    }

    val parsedTags: List<Tag>
        get() = tags.map { tag -> Tag(tag.map { (it as? JsonPrimitive)?.content }) }
}
