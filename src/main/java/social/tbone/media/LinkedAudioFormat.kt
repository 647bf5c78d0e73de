/*
 * Lists the audio formats a user can extract linked media to; ORIGINAL keeps the source codec.
 */
package social.tbone.media

import kotlinx.serialization.Serializable

@Serializable
enum class LinkedAudioFormat(val id: String, val label: String, val extension: String, val mime: String) {
    MP3("mp3", "MP3", "mp3", "audio/mpeg"),
    M4A("m4a", "M4A", "m4a", "audio/mp4"),
    OPUS("opus", "Opus", "opus", "audio/opus"),
    // Keeps the source codec, so no fixed extension.
    ORIGINAL("original", "Original", "", "audio/mpeg");

    companion object {
        /** Matching ignores case; null or unknown ids give MP3. */
        fun fromId(id: String?): LinkedAudioFormat =
            entries.firstOrNull { it.id.equals(id, ignoreCase = true) } ?: MP3
    }
}
