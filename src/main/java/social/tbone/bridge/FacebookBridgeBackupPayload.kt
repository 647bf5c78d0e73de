/*
 * Serializable backup record bundling an exported account, bridge settings and bridged posts with
 * an export timestamp.
 */
package social.tbone.bridge

import kotlinx.serialization.Serializable

@Serializable
data class FacebookBridgeBackupPayload(
    val formatVersion: Int = CURRENT_FORMAT_VERSION,
    val exportedAt: Long,
    val account: ExportedBridgeAccount,
    val bridge: ExportedBridgeConfig,
    val bridgedPosts: List<ExportedBridgedPost> = emptyList(),
) {
    companion object {
        /**
         * Default for formatVersion, so new payloads take this version unless another is passed.
         */
        const val CURRENT_FORMAT_VERSION = 1
    }
}
