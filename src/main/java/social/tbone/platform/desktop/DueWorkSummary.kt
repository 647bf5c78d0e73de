/*
 * Holds counts from one pass of due work, plus whether DMs were triggered.
 */
package social.tbone.platform.desktop

data class DueWorkSummary(
    val publishedScheduledNotes: Int,
    val failedScheduledNotes: Int,
    val triggeredDms: Boolean,
    val publishedDmsNotes: Int,
    val syncedBridges: Int,
)
