/*
 * Holds serializable metadata for a linked media item and derives display values from it: its
 * offered video heights and a clock-style duration.
 */
package social.tbone.media

import kotlinx.serialization.Serializable

@Serializable
data class LinkedMediaInfo(
    val url: String,
    val title: String,
    val uploader: String = "",
    val durationSeconds: Long? = null,
    val thumbnailUrl: String? = null,
    val extractor: String = "",
    val providerName: String = "",
    /** Defaults to [url] when not given. */
    val webpageUrl: String = url,
    val formats: List<LinkedMediaFormatOption> = emptyList(),
) {
    /**
     * Only video formats with a positive height count, deduplicated and highest first; heights
     * 720, 1080, 720 give [1080, 720].
     */
    val availableHeights: List<Int>
        get() = formats
            .filter { it.hasVideo && (it.height ?: 0) > 0 }
            .mapNotNull { it.height }
            .distinct()
            .sortedDescending()

    /**
     * Null when the duration is missing, zero or negative.
     */
    val formattedDuration: String?
        get() = durationSeconds?.takeIf { it > 0L }?.let { seconds ->
            val h = seconds / 3600
            val m = (seconds % 3600) / 60
            val s = seconds % 60
            // 3725 seconds gives "1:02:05", while 125 gives "2:05".
            if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
        }
}
