/*
 * Outcome counts for one bridge sync, all defaulting to zero.
 */
package social.tbone.bridge

data class BridgeSyncResult(
    val bridgeId: Long,
    val postsPublished: Int = 0,
    val pinnedCommentsPublished: Int = 0,
    val mediaUploaded: Int = 0,
    val totalFetched: Int = 0,
    val error: String? = null,
) {
    /**
     * Success means no error was recorded.
     */
    val isSuccess: Boolean get() = error == null
}
