package social.tbone.bridge

/**
 * URL, MIME type, SHA-256 hash and optional size and dimensions of uploaded media.
 */
data class UploadedBridgeMedia(
    val url: String,
    val mime: String,
    val sha256: String,
    val sizeBytes: Long = 0,
    val width: Int? = null,
    val height: Int? = null,
)
