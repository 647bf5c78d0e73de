/*
 * Lists the audio quality choices and the value each passes to yt-dlp's --audio-quality.
 */
package social.tbone.media

import kotlinx.serialization.Serializable

/** [ytDlpQualityArg] is yt-dlp's VBR level ("0" is best) or a bitrate such as "192K". */
@Serializable
enum class LinkedAudioQuality(val id: String, val label: String, val ytDlpQualityArg: String) {
    BEST("best", "Best", "0"),
    K320("320k", "320 kbps", "320K"),
    K192("192k", "192 kbps", "192K"),
    K128("128k", "128 kbps", "128K");

    companion object {
        /** Matching ignores case; null or unknown ids give BEST. */
        fun fromId(id: String?): LinkedAudioQuality =
            entries.firstOrNull { it.id.equals(id, ignoreCase = true) } ?: BEST
    }
}
