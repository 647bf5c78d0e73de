/*
 * Lists the video quality choices, from the uncapped BEST down to a 360-pixel height cap, and
 * resolves a stored id back to one of them.
 */
package social.tbone.media

import kotlinx.serialization.Serializable

/**
 * User-facing video-quality picker. [maxHeight] is the height cap in pixels;
 * null means no cap.
 */
@Serializable
enum class LinkedVideoQuality(val id: String, val label: String, val maxHeight: Int?) {
    BEST("best", "Best", null),
    P2160("2160p", "2160p (4K)", 2160),
    P1440("1440p", "1440p", 1440),
    P1080("1080p", "1080p", 1080),
    P720("720p", "720p", 720),
    P480("480p", "480p", 480),
    P360("360p", "360p", 360);

    companion object {
        /**
         * Matching ignores case, so "2160P" gives P2160, while null or unknown ids give BEST, the
         * uncapped choice.
         */
        fun fromId(id: String?): LinkedVideoQuality =
            entries.firstOrNull { it.id.equals(id, ignoreCase = true) } ?: BEST
    }
}
