/*
 * The blob descriptor a Blossom server answers with; a field the server left out is null.
 */
package social.tbone.media.blossom

import kotlinx.serialization.Serializable

@Serializable
data class BlossomUploadResult(
    val url: String? = null,
    val sha256: String? = null,
    val size: Long? = null,
    val type: String? = null,
)
