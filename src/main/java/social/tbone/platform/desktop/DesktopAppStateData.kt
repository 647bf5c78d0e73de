/*
 * Holds the desktop app's persisted state as one kotlinx-serializable record; every field has a
 * default, so stored data missing fields still decodes to a usable state.
 */
package social.tbone.platform.desktop

import kotlinx.serialization.Serializable
import social.tbone.Tunables

/**
 * A fresh install starts with schemaVersion 1, no active account and the built-in relay and media
 * server lists.
 */
@Serializable
data class DesktopAppStateData(
    val schemaVersion: Int = 1,
    val activePubkeyHex: String? = null,
    val accounts: List<DesktopAccountRecord> = emptyList(),
    val relays: List<String> = Tunables.NEW_INSTALL_RELAYS,
    val blossomServers: List<String> = DEFAULT_BLOSSOM_SERVERS,
    val defaultBlossomServer: String = DEFAULT_BLOSSOM_SERVERS.first(),
    val mediaBlobs: List<DesktopBlossomBlob> = emptyList(),
    val bridges: List<DesktopBridgeRecord> = emptyList(),
    val scheduledNotes: List<DesktopScheduledNoteRecord> = emptyList(),
    val deadManSwitch: DesktopDeadManSwitchConfig = DesktopDeadManSwitchConfig(),
    val security: DesktopSecurityConfig = DesktopSecurityConfig(),
) {
    companion object {
        /**
         * Order matters: the first entry becomes defaultBlossomServer, so this list must stay
         * non-empty or first() throws.
         */
        val DEFAULT_BLOSSOM_SERVERS = listOf(
            "https://nostr.download",
            "https://blossom.primal.net",
            "https://blossom.nostr.build",
            "https://cdn.satellite.earth",
            "https://blossom.band",
            "https://cdn.nostrcheck.me",
        )
    }
}
