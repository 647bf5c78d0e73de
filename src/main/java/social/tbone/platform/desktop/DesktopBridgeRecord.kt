/*
 * Serializable record of one desktop bridge, pairing a source profile with a Nostr key and holding
 * its sync settings, last outcome and bridged posts.
 */
package social.tbone.platform.desktop

import kotlinx.serialization.Serializable
import social.tbone.bridge.BridgePlatform

@Serializable
data class DesktopBridgeRecord(
    val id: String,
    val platformId: String = BridgePlatform.FACEBOOK.id,
    val canonicalUrl: String,
    val handle: String,
    val displayName: String,
    val bio: String = "",
    val nostrPubkeyHex: String,
    val enabled: Boolean = true,
    val includeSourceLink: Boolean = false,
    val pollIntervalMinutes: Int = 60,
    val createdAtSec: Long = System.currentTimeMillis() / 1000L,
    val lastSyncSec: Long? = null,
    val lastStatus: String? = null,
    val bridgedPosts: List<DesktopBridgedPostRecord> = emptyList(),
) {
    /**
     * Has no backing field, so it is resolved from platformId on each read and only the id string
     * is serialized.
     */
    val platform: BridgePlatform
        get() = BridgePlatform.fromId(platformId)

    /**
     * Zero for a new record, since bridgedPosts defaults to empty.
     */
    val syncedPostCount: Int get() = bridgedPosts.size
}
