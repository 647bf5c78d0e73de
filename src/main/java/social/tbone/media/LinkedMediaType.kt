/*
 * Defines the two kinds of linked media; fromId matches ids ignoring case and returns VIDEO for
 * null or unknown ids.
 */
package social.tbone.media

import kotlinx.serialization.Serializable

@Serializable
enum class LinkedMediaType(val id: String, val label: String) {
    VIDEO("video", "Video"),
    AUDIO("audio", "Audio");
    companion object {
        fun fromId(id: String?): LinkedMediaType =
            entries.firstOrNull { it.id.equals(id, ignoreCase = true) } ?: VIDEO
    }
}
