/*
 * App-wide constants that more than one part of the back end reads.
 */
package social.tbone

object Tunables {
    /** Relays a new install starts with; Publish.kt falls back to the first six of them. */
    val NEW_INSTALL_RELAYS: List<String> = listOf(
        "wss://relay.damus.io",
        "wss://nos.lol",
        "wss://relay.primal.net",
        "wss://relay.nostr.band",
        "wss://nostr.wine",
        "wss://relay.snort.social",
        "wss://purplepag.es",
    )
}
