package social.tbone.bridge

import kotlinx.serialization.Serializable

/**
 * Export shape for a bridge account, carrying its private key alongside
 * the public profile data.
 */
@Serializable
data class ExportedBridgeAccount(
    val pubkey: String,
    val privkeyHex: String,
    val displayName: String? = null,
    val pictureUrl: String? = null,
    val relays: List<String> = emptyList(),
    // Treated as configured when the field is absent.
    val relayListConfigured: Boolean = true,
)
