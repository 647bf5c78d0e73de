/*
 * Messages a client sends to a relay, in their NIP-01 JSON array form.
 */
package social.tbone.nostr.relay

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import social.tbone.nostr.Event

sealed class ClientMessage {
    abstract fun toJson(): String

    /** ["EVENT", <event>] */
    data class Publish(val event: Event) : ClientMessage() {
        override fun toJson(): String = buildJsonArray {
            add(JsonPrimitive("EVENT"))
            add(Json.encodeToJsonElement(Event.serializer(), event))
        }.toString()
    }
}
