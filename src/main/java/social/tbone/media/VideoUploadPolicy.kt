/*
 * Pure rules for video uploads: whether a clip's display height calls for a re-encode, whether the
 * re-encoded file should replace the original by size, and whether a byte count fits the upload
 * ceiling.
 */
package social.tbone.media

/**
 * Holds no state, so calls can come in any order. Equal sizes keep the original, because
 * preferTranscoded needs a strictly smaller result (300 vs 300 gives false). A file of exactly
 * 524,288,000 bytes still passes isWithinCeiling.
 */
object VideoUploadPolicy {
    /** A video at or below this height needs no transcode; only > 1280 is transcoded. */
    const val TARGET_HEIGHT = 1280

    /** Size ceiling for the file to upload. */
    const val MAX_BYTES = 500L * 1024 * 1024  // 500 MiB

    /**
     * True when [displayHeight] (in px) exceeds [TARGET_HEIGHT] and therefore needs
     * re-encode. A non-positive height is treated as "transcode", so only a height
     * known to be ≤1280 skips it (e.g. 1920 → transcode; 1080 → skip).
     */
    fun needsTranscode(displayHeight: Int): Boolean =
        displayHeight <= 0 || displayHeight > TARGET_HEIGHT

    /**
     * True when the re-encoded artefact should be preferred over the native file:
     * it is non-empty and either the original size is unknown or it is smaller.
     */
    fun preferTranscoded(transcodedBytes: Long, originalBytes: Long): Boolean =
        transcodedBytes > 0 && (originalBytes <= 0 || transcodedBytes < originalBytes)

    /** True when [bytes] is within the size ceiling. */
    fun isWithinCeiling(bytes: Long): Boolean = bytes <= MAX_BYTES
}
