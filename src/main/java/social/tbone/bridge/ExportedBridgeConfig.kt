package social.tbone.bridge

import kotlinx.serialization.Serializable

/**
 * Exported bridge configuration.
 * Contains the source info and the bridge's Nostr public key.
 */
@Serializable
data class ExportedBridgeConfig(
    val platform: String = BridgePlatform.FACEBOOK.id,
    val fbUrl: String,
    val fbPageId: String? = null,
    val fbName: String,
    val fbBio: String = "",
    val fbAvatarUrl: String? = null,
    val nostrPubkey: String,
    val nostrAvatarUrl: String? = null,
    val nostrBannerUrl: String? = null,
    val syncIntervalMinutes: Int = 60,
    val enabled: Boolean = true,
    val includeSourceLink: Boolean = false,
    val bridgePinnedComments: Boolean = true,
    val createdAt: Long,
    val lastSyncAt: Long? = null,
    val lastStatus: String? = null,
    val syncedPostCount: Int = 0
)
