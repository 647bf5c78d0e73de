/*
 * Lists the video containers a user can request, each carrying a lookup id, a display label, a
 * file extension and a MIME type, which fromId resolves from a stored id.
 */
package social.tbone.media

import kotlinx.serialization.Serializable

/**
 * Container the user wants for a linked video, with its file extension and MIME.
 */
@Serializable
enum class LinkedVideoFormat(
    val id: String,
    val label: String,
    val extension: String,
    val mime: String,
) {
    MP4("mp4", "MP4", "mp4", "video/mp4"),
    WEBM("webm", "WebM", "webm", "video/webm"),
    // Keeps the source container, so no fixed extension.
    ORIGINAL("original", "Original", "", "video/mp4");

    companion object {
        /**
         * Matching ignores case, and null, empty or unmatched ids give MP4 rather than ORIGINAL.
         */
        fun fromId(id: String?): LinkedVideoFormat =
            entries.firstOrNull { it.id.equals(id, ignoreCase = true) } ?: MP4
    }
}
