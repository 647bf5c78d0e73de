/*
 * Immutable serializable record describing one blob: its hash, location, file details, size,
 * mirrors, source and time added.
 */
package social.tbone.platform.desktop

import kotlinx.serialization.Serializable

/**
 * Defaulted fields may be absent when decoding, so addedAtSec then becomes the current epoch
 * seconds at decode time.
 */
@Serializable
data class DesktopBlossomBlob(
    val sha256: String,
    val url: String,
    val server: String,
    val filename: String,
    val mime: String,
    val sizeBytes: Long = 0,
    val mirrors: List<String> = emptyList(),
    val source: String = "LINKED",
    val addedAtSec: Long = System.currentTimeMillis() / 1000,
)
