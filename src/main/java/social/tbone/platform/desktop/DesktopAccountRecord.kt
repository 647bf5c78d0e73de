package social.tbone.platform.desktop

import kotlinx.serialization.Serializable

/**
 * Stored record describing one Nostr account.
 *
 * @param pubkeyHex Nostr public key, hex.
 * @param npub bech32 representation of the public key.
 * @param label User-provided human label. Empty string when not set.
 * @param createdAtSec Unix seconds when this record was created.
 */
@Serializable
data class DesktopAccountRecord(
    val pubkeyHex: String,
    val npub: String,
    val label: String = "",
    val createdAtSec: Long = System.currentTimeMillis() / 1000,
)
