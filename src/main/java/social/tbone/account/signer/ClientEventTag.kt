/*
 * Appends a client tag naming this app to an unsigned event, unless tagging is disabled or a
 * client tag is already there. It returns the result as a new event made with copy.
 */
package social.tbone.account.signer

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import social.tbone.nostr.UnsignedEvent

/**
 * Single source of truth for the `client` tag stamped onto outgoing events by
 * [ClientTaggingSigner].
 */
object ClientEventTag {
    const val TAG_NAME = "client"
    const val CLIENT_NAME = "T-Bone"

    /**
     * Returns [event] with a `["client", "T-Bone"]` tag appended when [enabled]
     * and no `client` tag is already present; otherwise returns [event]
     * unchanged (so an explicitly-supplied tag, or the opt-out case, is never
     * clobbered).
     */
    fun decorate(event: UnsignedEvent, enabled: Boolean): UnsignedEvent {
        if (!enabled) return event
        if (event.tags.any { it.isClientTag() }) return event
        val tag = buildJsonArray {
            add(JsonPrimitive(TAG_NAME))
            add(JsonPrimitive(CLIENT_NAME))
        }
        // The new tag goes last, so existing tags keep their order.
        return event.copy(tags = event.tags + listOf(tag))
    }

    private fun JsonArray.isClientTag(): Boolean {
        val first = getOrNull(0) as? JsonPrimitive ?: return false
        if (first.content != TAG_NAME) return false
        val second = getOrNull(1) as? JsonPrimitive ?: return false
        // A tag like ["client"] or ["client", ""] does not count here, so decorate still appends
        // its own tag beside it.
        return second.content.isNotEmpty()
    }
}
