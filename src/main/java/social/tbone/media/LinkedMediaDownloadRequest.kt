/*
 * Holds a serializable request to download linked media: a required URL plus media type, format
 * and quality choices.
 */
package social.tbone.media

import kotlinx.serialization.Serializable

/**
 * Only url is required; when decoding, absent fields take these defaults, so the two nullable
 * strings stay null unless supplied.
 */
@Serializable
data class LinkedMediaDownloadRequest(
    val url: String,
    val mediaType: LinkedMediaType = LinkedMediaType.VIDEO,
    val videoFormat: LinkedVideoFormat = LinkedVideoFormat.MP4,
    val audioFormat: LinkedAudioFormat = LinkedAudioFormat.MP3,
    val videoQuality: LinkedVideoQuality = LinkedVideoQuality.BEST,
    val audioQuality: LinkedAudioQuality = LinkedAudioQuality.BEST,
    val explicitFormatId: String? = null,
    val targetBlossomServer: String? = null
)
