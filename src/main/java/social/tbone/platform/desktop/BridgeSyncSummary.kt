package social.tbone.platform.desktop

import social.tbone.bridge.BridgePlatform

/** Summary of one bridge sync pass. */
data class BridgeSyncSummary(
    val bridgeId: String,
    val platform: BridgePlatform,
    val fetchedPosts: Int,
    val publishedPosts: Int,
    val skippedAlreadySynced: Int,
    val error: String? = null,
)
