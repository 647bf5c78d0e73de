/*
 * Describes one selectable download format, derives whether it carries video or audio from its
 * codec strings, and builds a one-line label for it.
 */
package social.tbone.media

import kotlinx.serialization.Serializable

/** One quality/format choice the user can pick for a linked item. */
@Serializable
data class LinkedMediaFormatOption(
    val formatId: String,
    val ext: String = "",
    val resolution: String = "",
    val height: Int? = null,
    val width: Int? = null,
    val fps: Int? = null,
    val vcodec: String = "",
    val acodec: String = "",
    val abrKbps: Int? = null,
    val filesizeBytes: Long? = null,
    val formatNote: String = "",
) {
    /**
     * A codec counts as present only when it is non-blank and not "none" in any letter case, so
     * "NONE" or "" both mean absent.
     */
    val hasVideo: Boolean get() = vcodec.isNotBlank() && !vcodec.equals("none", ignoreCase = true)
    val hasAudio: Boolean get() = acodec.isNotBlank() && !acodec.equals("none", ignoreCase = true)

    /** UI label like "1080p60 · mp4" followed by the formatted size when known. */
    val displayLabel: String
        get() = buildString {
            // The first matching branch names the format, in this order: video height, video
            // resolution, audio bitrate, note, and finally the raw formatId.
            if (hasVideo && height != null && height > 0) {
                append("${height}p")
                // Frame rate is appended only above 30, so height 1080 with fps 60 gives
                // "1080p60", while fps 30 gives just "1080p".
                fps?.takeIf { it > 30 }?.let { append("$it") }
            } else if (hasVideo && resolution.isNotBlank()) {
                append(resolution)
            } else if (hasAudio && abrKbps != null && abrKbps > 0) {
                append("${abrKbps}kbps audio")
            } else if (formatNote.isNotBlank()) {
                append(formatNote)
            } else {
                append(formatId)
            }
            if (ext.isNotBlank()) append(" · ${ext.lowercase()}")
            // Formats with video but no audio get " +audio" appended after the extension.
            if (hasVideo && !hasAudio) append(" +audio")
            // Size is shown only when it is known and positive.
            filesizeBytes?.takeIf { it > 0 }?.let { append(" · ${MediaFormat.bytes(it)}") }
        }
}
